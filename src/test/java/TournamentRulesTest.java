/*
 * Drives MastermindScreen's tournament directly with recordResult, passing Brazil's score first.
 * It checks group tables, knockout progress, elimination and the saved record. Every test starts a
 * new tournament for Brazil on the running midlet's menu. Group data is read by reflection: groups
 * and order are byte tables with one row per group and four columns, and getStat reads a statistic
 * by row, stat index and column.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** MastermindScreen's tournament: group tables, the knockout bracket and its record (store "b"). */
public class TournamentRulesTest {

    /**
     * Stat indices for getStat, in the order the assertions below rely on.
     */
    private static final int PLAYED = 0, WON = 1, DRAWN = 2, LOST = 3, FOR = 4, AGAINST = 5, POINTS = 6;

    private static MastermindScreen newTournament() throws Exception {
        Phone.running();
        MastermindScreen menu = Phone.menu();
        menu.startTournament("Brazil");
        return menu;
    }

    /**
     * Returns the column that holds the given team index in a group row, or -1 if the team is not
     * in that row.
     */
    private static int column(MastermindScreen menu, int row, int team) throws Exception {
        byte[][] groups = (byte[][]) Phone.field(menu, "groups");
        for (int col = 0; col < 4; col++) {
            if (groups[row][col] == team) {
                return col;
            }
        }
        return -1;
    }

    /** Sorted by points, then goal difference, then goals scored, all descending. */
    private static void assertSorted(MastermindScreen menu) throws Exception {
        // For each row, order lists the columns from first place to last.
        byte[][] order = (byte[][]) Phone.field(menu, "order");
        for (int row = 0; row < 4; row++) {
            for (int pos = 1; pos < 4; pos++) {
                int a = order[row][pos - 1];
                int b = order[row][pos];
                int[] keyA = {menu.getStat(row, POINTS, a), menu.getStat(row, FOR, a) - menu.getStat(row, AGAINST, a),
                        menu.getStat(row, FOR, a)};
                int[] keyB = {menu.getStat(row, POINTS, b), menu.getStat(row, FOR, b) - menu.getStat(row, AGAINST, b),
                        menu.getStat(row, FOR, b)};
                // Keys are compared in turn, and k stops at the last key, so a full tie compares
                // equal and passes. For example, 4 points, +1 and 3 goals sorts ahead of 4 points,
                // +1 and 2 goals.
                int k = 0;
                while (k < 2 && keyA[k] == keyB[k]) {
                    k++;
                }
                assertTrue("row " + row + " pos " + pos, keyA[k] >= keyB[k]);
            }
        }
    }

    @Test
    public void groupResultsGivePointsAndSortTheTables() throws Exception {
        MastermindScreen menu = newTournament();
        int row = 2;
        // Brazil is team 0 in group row 2, and team 14 is its first group opponent.
        int brazil = column(menu, row, 0);
        int firstOpponent = column(menu, row, 14);

        // A 2-0 win gives Brazil 3 points and the opponent a loss with 2 goals against.
        menu.recordResult(2, 0);
        assertEquals(3, menu.getStat(row, POINTS, brazil));
        assertEquals(1, menu.getStat(row, WON, brazil));
        assertEquals(1, menu.getStat(row, LOST, firstOpponent));
        assertEquals(0, menu.getStat(row, POINTS, firstOpponent));
        assertEquals(2, menu.getStat(row, AGAINST, firstOpponent));
        assertSorted(menu);

        // A 1-1 draw adds 1 point, making 4.
        menu.recordResult(1, 1);
        assertEquals(4, menu.getStat(row, POINTS, brazil));
        assertEquals(1, menu.getStat(row, DRAWN, brazil));
        assertSorted(menu);

        // After 0-3, Brazil has scored 2+1+0 = 3 and conceded 0+1+3 = 4.
        menu.recordResult(0, 3);
        assertEquals(3, menu.getStat(row, PLAYED, brazil));
        assertEquals(1, menu.getStat(row, LOST, brazil));
        assertEquals(3, menu.getStat(row, FOR, brazil));
        assertEquals(4, menu.getStat(row, AGAINST, brazil));
        // Every team in every group has played three, with 3 points per win plus 1 per draw. This
        // shows the other group matches were played as well.
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                int s = menu.getStat(r, WON, c) * 3 + menu.getStat(r, DRAWN, c);
                assertEquals(s, menu.getStat(r, POINTS, c));
                assertEquals(3, menu.getStat(r, WON, c) + menu.getStat(r, DRAWN, c) + menu.getStat(r, LOST, c));
            }
        }
        assertSorted(menu);
        // Three group results make round 3.
        assertEquals(3, menu.getRound());
    }

    @Test
    public void winningEveryKnockoutWinsTheTournament() throws Exception {
        MastermindScreen menu = newTournament();
        // Three 7-0 wins put Brazil through its group.
        for (int i = 0; i < 3; i++) {
            menu.recordResult(7, 0);
        }
        assertFalse(menu.isEliminated());
        menu.recordResult(2, 1);
        menu.recordResult(1, 0);
        assertFalse(menu.isFinished());
        // After two knockout wins, the final opponent is read before the final is played.
        String finalist = menu.getNextOpponent();
        menu.recordResult(3, 2);
        assertTrue(menu.isFinished());
        assertFalse(menu.isEliminated());
        // winner holds the team index, which is 0 for Brazil.
        assertEquals(0, Phone.intField(menu, "winner"));
        assertNotEquals("Brazil", finalist);
    }

    @Test
    public void aKnockoutLossIsOutAndTheBracketIsCompleted() throws Exception {
        MastermindScreen menu = newTournament();
        for (int i = 0; i < 3; i++) {
            menu.recordResult(7, 0);
        }
        // The opponent is read before Brazil loses to it.
        String opponent = menu.getNextOpponent();
        menu.recordResult(0, 1);
        assertTrue(menu.isEliminated());
        assertFalse(menu.isFinished());
        // playOutKnockouts plays the remaining ties, so the tournament ends with another team as
        // winner.
        menu.playOutKnockouts();
        assertTrue(menu.isFinished());
        assertNotEquals(0, Phone.intField(menu, "winner"));
        // semiFinals packs four team indices into 4-bit fields, and with 16 teams each fits in 0
        // to 15. For example, 0x4321 holds teams 1, 2, 3 and 4, read from the low end.
        int quarterWinners = Phone.intField(menu, "semiFinals");
        boolean opponentWent = false;
        for (int shift = 0; shift < 16; shift += 4) {
            // No semi-finalist is Brazil, and one of them is the team that knocked it out.
            assertNotEquals(0, (quarterWinners >> shift) & 15);
            opponentWent |= Phone.midlet.getTeamNames()[(quarterWinners >> shift) & 15].equals(opponent);
        }
        assertTrue(opponentWent);
    }

    @Test
    public void aKnockoutTieIsOutAsThePartnerAdvances() throws Exception {
        MastermindScreen menu = newTournament();
        for (int i = 0; i < 3; i++) {
            menu.recordResult(7, 0);
        }
        // A knockout draw does not let Brazil through.
        menu.recordResult(1, 1);
        assertTrue(menu.isEliminated());
    }

    @Test
    public void lastInTheGroupIsOut() throws Exception {
        MastermindScreen menu = newTournament();
        for (int i = 0; i < 3; i++) {
            // Three 0-7 losses leave Brazil last in its group and out.
            menu.recordResult(0, 7);
        }
        assertTrue(menu.isEliminated());
    }

    @Test
    public void theRecordReadsBackAsWritten() throws Exception {
        MastermindScreen menu = newTournament();
        for (int i = 0; i < 4; i++) {
            menu.recordResult(3, 1);
        }
        // Four results bring the record to round 4 before it is written.
        byte[] saved = menu.serialize();
        // Starting a new tournament overwrites the state, so the read-back must restore all of it.
        // Writing it again must then give identical bytes.
        menu.startTournament("Japan");
        menu.deserialize(saved);
        assertArrayEquals(saved, menu.serialize());
        assertEquals(4, menu.getRound());
        assertEquals("Brazil", menu.getPlayerTeamName());
    }
}
