/*
 * Plays a friendly to its first goal, pauses it and serializes it, then loads the bytes into a
 * fresh MatchScreen on the same midlet and canvas. The copy must agree on game state, minute and
 * ball position. It must also agree on each squad's name, goals and a substitute, and on each of
 * the eleven players' name, x position and heading.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A running friendly written by serialize and read back by load, squads and players included. */
public class SaveLoadTest {

    @Test
    public void matchSquadsAndPlayersSurviveTheRoundTrip() throws Exception {
        Phone.toMainMenu(true);
        MatchScreen match = Phone.startFriendly();
        Phone.playToGoal(match);
        Phone.key(-6);
        byte[] saved = match.serialize();

        MatchScreen loaded = new MatchScreen();
        // load is called on a match that start has already set up with arguments of its own. The
        // compared values must therefore come from the saved bytes.
        loaded.start(Phone.midlet, Phone.canvas, 1, false);
        loaded.load(saved);
        assertEquals(Phone.intField(match, "gameState"), Phone.intField(loaded, "gameState"));
        assertEquals(Phone.intField(match, "minute"), Phone.intField(loaded, "minute"));
        assertEquals(match.getBallX(), loaded.getBallX());
        // Side 0 reads the home squad (false) and side 1 the away squad (true).
        for (int side = 0; side < 2; side++) {
            Squad before = match.getSquad(side == 1);
            Squad after = loaded.getSquad(side == 1);
            assertEquals(before.getName(), after.getName());
            assertEquals(before.getGoals(), after.getGoals());
            // Checking substitute 4 shows that the bench is stored, not only the eleven on the
            // field.
            assertEquals(before.getSubstitute(4), after.getSubstitute(4));
            for (int i = 0; i < 11; i++) {
                assertEquals(before.getUnit(i).getName(), after.getUnit(i).getName());
                assertEquals(before.getUnit(i).getPixelX(), after.getUnit(i).getPixelX());
                assertEquals(before.getUnit(i).getHeading(), after.getUnit(i).getHeading());
            }
        }
    }
}
