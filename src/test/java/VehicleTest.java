/*
 * Checks how Vehicle maps headings onto eight directions, and its arrival check against the place
 * computeTarget gives, using a player from a loaded Brazil squad.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VehicleTest {

    /**
     * These are numbered as getDirection returns them, going from south through east and north to
     * west.
     */
    private static final int SOUTH = 0, SOUTHEAST = 1, EAST = 2, NORTHEAST = 3, NORTH = 4, NORTHWEST = 5, WEST = 6,
            SOUTHWEST = 7;

    /**
     * Degrees become fixed point and are wrapped, so -90 behaves as 270 and lands on WEST.
     */
    private static int heading(int degrees) {
        return MainMidlet.wrapAngle(MainMidlet.toFixed(degrees));
    }

    @Test
    public void headingsFallIntoEightDirectionsAndBack() throws Exception {
        Phone.running();
        Vehicle player = Phone.midlet.loadSquad("Brazil", 0, false, false).getUnit(5);
        // The cases show that 0 degrees is north and that angles grow clockwise. 80 and 100 both
        // give EAST, and 10 and 350 both give NORTH, so each direction covers the span around its
        // multiple of 45.
        int[][] cases = {{10, NORTH}, {30, NORTHEAST}, {80, EAST}, {100, EAST}, {135, SOUTHEAST}, {180, SOUTH},
                {225, SOUTHWEST}, {260, WEST}, {315, NORTHWEST}, {350, NORTH}, {-90, WEST}};
        for (int i = 0; i < cases.length; i++) {
            player.setHeading(heading(cases[i][0]));
            assertEquals("heading " + cases[i][0], cases[i][1], player.getDirection());
        }
        for (int direction = 0; direction < 8; direction++) {
            player.setHeading(Vehicle.directionToAngle(direction));
            assertEquals(direction, player.getDirection());
        }
    }

    @Test
    public void aPlayerArrivesWithinSixPixelsAndOtherwiseTurnsToHisPlace() throws Exception {
        Phone.running();
        Squad squad = Phone.midlet.loadSquad("Brazil", 0, false, false);
        Vehicle player = squad.getUnit(5);
        int[] place = player.computeTarget(false);
        // An offset of 6 on both axes, about 8.5 pixels in a straight line, still counts as
        // arrived.
        player.setX(place[0] + 6);
        player.setY(place[1] - 6);
        assertTrue(player.arriveAtTarget(false));

        player.setX(place[0] - 100);
        player.setY(place[1]);
        assertFalse(player.arriveAtTarget(false));
        // From 100 pixels west the player turns EAST toward his place; from 100 below, at larger
        // y, he turns NORTH, so y grows downward.
        assertEquals(EAST, player.getDirection());
        player.setX(place[0]);
        player.setY(place[1] + 100);
        assertFalse(player.arriveAtTarget(false));
        assertEquals(NORTH, player.getDirection());
    }
}
