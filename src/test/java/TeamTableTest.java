/*
 * Loads squads from the built-in team table and checks that renamePlayer's edits apply only to
 * their own team and index. When two edits hit the same place, the later one wins.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Resource 24 read by loadSquad, with the names edited by renamePlayer (store "d"). */
public class TeamTableTest {

    @Test
    public void editedNamesReplaceTheTablesOwnPerTeam() throws Exception {
        Phone.launch(true);
        MainMidlet midlet = Phone.midlet;
        String[] teams = midlet.getTeamNames();
        assertEquals(16, teams.length);
        // Team 4's player at index 2 is read before any edit, so the test can show it is left
        // alone.
        String untouched = midlet.loadSquad(teams[4], 0, false, false).getUnit(2).getName();

        // The first and fourth calls hit the same team and index, so Dog must replace Able.
        midlet.renamePlayer("Able", 3, 2);
        // Index 11 is past the eleven starters, 0 to 10, so it names the first substitute.
        midlet.renamePlayer("Baker", 5, 11);
        midlet.renamePlayer("Charlie", 3, 4);
        midlet.renamePlayer("Dog", 3, 2);

        Squad edited = midlet.loadSquad(teams[3], 0, false, false);
        assertEquals(teams[3], edited.getName());
        assertEquals("Dog", edited.getUnit(2).getName());
        assertEquals("Charlie", edited.getUnit(4).getName());
        assertEquals("Baker", midlet.loadSquad(teams[5], 0, false, false).getSubstitute(0));
        assertEquals(untouched, midlet.loadSquad(teams[4], 0, false, false).getUnit(2).getName());
        // A freshly loaded squad has eleven on the field and no substitutions made.
        assertEquals(11, edited.getUnitCount());
        assertEquals(0, edited.substitutionsMade());
    }
}
