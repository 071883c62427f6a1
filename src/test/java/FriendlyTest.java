/*
 * Plays a whole friendly against the CPU, from the menu to the results screen. Ticks are driven by
 * Phone.play, so the match clock advances without waiting in real time. The test checks three
 * things: the selected player answers the arrows, the teams change ends after minute 45, and the
 * results list one scorer entry per goal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FriendlyTest {

    @Test
    public void friendlyAgainstTheCpuToResultsAndMenu() throws Exception {
        Phone.toMainMenu(true);
        Phone.midlet.saveSettings(false, false, 2);
        Phone.action(Canvas.FIRE);  // New Game
        Phone.action(Canvas.FIRE);  // Friendly
        // RIGHT moves from the first team to Argentina, which becomes home. The next list then
        // starts with Brazil.
        Phone.action(Canvas.RIGHT); // Argentina
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.FIRE);  // the first team left: Brazil
        MatchScreen match = Phone.awaitMatch();
        Squad home = match.getSquad(false);
        Squad away = match.getSquad(true);
        assertEquals("Argentina", home.getName());
        assertEquals("Brazil", away.getName());

        Phone.play(match, Canvas.FIRE, 1); // kick-off
        Vehicle runner = home.getSelectedUnit();
        int x = runner.getScreenX();
        // Fifteen ticks holding LEFT must move the selected player left on screen.
        Phone.play(match, Canvas.LEFT, 15);
        assertTrue(runner.getScreenX() < x);

        int side = home.getSide();
        // FIRE is held for ten ticks at a time until minute 46, after which the home side must
        // have changed ends.
        while (Phone.intField(match, "minute") < 46) {
            Phone.play(match, Canvas.FIRE, 10);
        }
        assertNotEquals(side, home.getSide());

        int[] goals = new int[2];
        // Goals are read before each round of ticks, and UP and FIRE alternate until the match
        // leaves the canvas. The last read is therefore taken before the final round.
        for (int i = 0; Phone.canvas.getScene() == match; i++) {
            goals[0] = home.getGoals();
            goals[1] = away.getGoals();
            Phone.play(match, i % 2 == 0 ? Canvas.UP : Canvas.FIRE, 10);
        }
        assertSame(Phone.menu(), Phone.canvas.getScene());
        assertEquals(MastermindScreen.STATE_RESULTS, Phone.menuState());
        String[] homeScorers = (String[]) Phone.field(Phone.menu(), "homeScorers");
        String[] awayScorers = (String[]) Phone.field(Phone.menu(), "awayScorers");
        assertEquals(home.getGoals(), homeScorers.length);
        assertEquals(away.getGoals(), awayScorers.length);
        assertTrue(goals[0] + goals[1] > 0);
        for (int i = 0; i < awayScorers.length; i++) {
            // Each away scorer entry must be text, a space and a number.
            assertTrue(awayScorers[i], awayScorers[i].matches(".+ \\d+"));
        }
        // FIRE leaves the results for the main menu.
        Phone.action(Canvas.FIRE);
        assertEquals(MastermindScreen.STATE_MAIN_MENU, Phone.menuState());
    }
}
