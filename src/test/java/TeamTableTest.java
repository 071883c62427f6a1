import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Resource 24 read by loadPlayer, with the names edited by updatePlayer (store "d"). */
public class TeamTableTest {

    @Test
    public void editedNamesReplaceTheTablesOwnPerTeam() throws Exception {
        Phone.launch(true);
        MainMidlet midlet = Phone.midlet;
        String[] teams = midlet.getTeamNames();
        assertEquals(16, teams.length);
        String untouched = midlet.loadPlayer(teams[4], 0, false, false).getUnit(2).getName();

        midlet.updatePlayer("Able", 3, 2);
        midlet.updatePlayer("Baker", 5, 11);
        midlet.updatePlayer("Charlie", 3, 4);
        midlet.updatePlayer("Dog", 3, 2);

        Squad edited = midlet.loadPlayer(teams[3], 0, false, false);
        assertEquals(teams[3], edited.getName());
        assertEquals("Dog", edited.getUnit(2).getName());
        assertEquals("Charlie", edited.getUnit(4).getName());
        assertEquals("Baker", midlet.loadPlayer(teams[5], 0, false, false).getLabelAt(0));
        assertEquals(untouched, midlet.loadPlayer(teams[4], 0, false, false).getUnit(2).getName());
        assertEquals(11, edited.getUnitCount());
        assertEquals(0, edited.freeLabelSlots());
    }
}
