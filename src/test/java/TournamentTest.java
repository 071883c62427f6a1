/*
 * Drives the game through the Phone helper to check two flows. The first test starts a tournament
 * as Brazil and plays one group match, then checks the group table against the score. It then
 * restarts, resumes and compares the saved tables, and checks that a second tournament start warns
 * about overwriting. The second test forces shoot-out mode in a friendly and checks that kicks
 * over the bottom line move the shoot-out round on without adding match goals.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TournamentTest {

    /** Points never rise down a group's table, and every team has played the given count. */
    static void assertTables(MastermindScreen menu, int played) throws Exception {
        // order is read by reflection; each of the 4 rows lists team columns from the top of the
        // table down, so neighbours are compared pairwise.
        byte[][] order = (byte[][]) Phone.field(menu, "order");
        for (int row = 0; row < 4; row++) {
            for (int pos = 0; pos < 4; pos++) {
                assertEquals(played, menu.getStat(row, 0, order[row][pos]));
                if (pos > 0) {
                    assertTrue(menu.getStat(row, 6, order[row][pos - 1]) >= menu.getStat(row, 6, order[row][pos]));
                }
            }
        }
    }

    @Test
    public void startPlayAGroupMatchAndResumeAfterARestart() throws Exception {
        Phone.toMainMenu(true);
        Phone.midlet.saveSettings(false, false, 2);
        Phone.action(Canvas.FIRE);  // New Game
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);  // Tournament
        Phone.action(Canvas.FIRE);  // Brazil
        MastermindScreen menu = Phone.menu();
        assertEquals(MastermindScreen.STATE_STANDINGS, Phone.menuState());
        assertEquals(0, menu.getRound());
        // With nobody having played, all points are equal, so the ordering check passes for any
        // order.
        assertTables(menu, 0);
        assertTrue(Phone.midlet.hasTournament());

        Phone.action(Canvas.FIRE);
        MatchScreen match = Phone.awaitMatch();
        // The player's side is the false squad and the opponent the true one, and the scores below
        // are read the same way.
        assertEquals("Brazil", match.getTeamName(false));
        assertEquals(menu.getNextOpponent(), match.getTeamName(true));
        Phone.playToEnd(match);
        int scored = match.getSquad(false).getGoals();
        int conceded = match.getSquad(true).getGoals();
        assertEquals(MastermindScreen.STATE_RESULTS, Phone.menuState());
        Phone.action(Canvas.FIRE);
        assertEquals(MastermindScreen.STATE_STANDINGS, Phone.menuState());
        assertEquals(1, menu.getRound());
        assertTables(menu, 1);
        // The player's team is the column holding 0 in its group row; for a row {5, 0, 9, 12} the
        // loop stops at column 1.
        int row = Phone.intField(menu, "playerGroup");
        byte[][] groups = (byte[][]) Phone.field(menu, "groups");
        int column = 0;
        while (groups[row][column] != 0) {
            column++;
        }
        assertEquals(scored, menu.getStat(row, 4, column));
        assertEquals(conceded, menu.getStat(row, 5, column));
        // Column 6 must follow win 3, draw 1, loss 0: 2-1 gives 3, 1-1 gives 1, 0-2 gives 0.
        assertEquals(scored > conceded ? 3 : scored == conceded ? 1 : 0, menu.getStat(row, 6, column));
        // The snapshot is taken before the restart so the resumed menu can be compared byte for
        // byte.
        byte[] tables = menu.serialize();

        Phone.toMainMenu(false);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);  // Resume Tournament
        assertEquals(MastermindScreen.STATE_STANDINGS, Phone.menuState());
        assertArrayEquals(tables, Phone.menu().serialize());
        assertEquals("Brazil", Phone.midlet.getTeamName());

        Phone.key(-7);
        Phone.action(Canvas.FIRE);  // New Game
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);  // Tournament
        // With a tournament saved, choosing Tournament again must stop at the warning rather than
        // go on to the team list.
        assertEquals(MastermindScreen.STATE_OVERWRITE_WARNING, Phone.menuState());
    }

    /** Rolls the free ball over the bottom goal line at x during a shoot-out, past both keepers. */
    private static void shootOutKickOverTheBottomLine(MatchScreen match, int x) throws Exception {
        // Neither selected player keeps the ball and both keepers go to x 700, out of its path, so
        // only the ball's own movement decides the kick.
        Squad[] squads = {match.getSquad(false), match.getSquad(true)};
        for (int i = 0; i < 2; i++) {
            squads[i].getSelectedUnit().setHasBall(false);
            squads[i].getKeeper().setX(700);
        }
        match.setBallHeld(false);
        match.setBallX(x);
        match.setBallY(match.getFieldHeight() - 5);
        // Only the speed goes through toFixed; the heading and state are set as raw ints before
        // one frame is played.
        Phone.setField(match, "ballSpeed", Integer.valueOf(MainMidlet.toFixed(100)));
        Phone.setField(match, "ballHeading", Integer.valueOf(12868));
        Phone.setField(match, "gameState", Integer.valueOf(3));
        Phone.play(match, Canvas.UP, 1);
    }

    @Test
    public void aShootOutKickAtTheBottomEndIsRecordedOnTheBoard() throws Exception {
        Phone.toMainMenu(true);
        MatchScreen match = Phone.startFriendly();
        // One frame with FIRE takes the kick-off before shoot-out mode is switched on.
        Phone.play(match, Canvas.FIRE, 1); // kick-off
        Phone.setField(match, "shootout", Boolean.TRUE);

        shootOutKickOverTheBottomLine(match, 340);
        // A shoot-out kick must not reach the match score; it shows only as roundIndex moving on.
        assertEquals(0, match.getSquad(false).getGoals() + match.getSquad(true).getGoals());
        assertEquals(1, Phone.intField(match, "roundIndex"));
        assertEquals(16, Phone.intField(match, "nextState"));

        // A kick at another x moves the round on by one again and leaves nextState at 16.
        shootOutKickOverTheBottomLine(match, 200);
        assertEquals(2, Phone.intField(match, "roundIndex"));
        assertEquals(16, Phone.intField(match, "nextState"));
    }
}
