/*
 * Opens the pause menu from a running friendly with key -6 and checks Continue, Formations and
 * Substitution. The menu and the match stay the same objects throughout, so returning shows the
 * very match that was paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseMenuTest {

    @Test
    public void continueFormationsAndSubstitution() throws Exception {
        Phone.toMainMenu(true);
        MatchScreen match = Phone.startFriendly();
        Squad home = match.getSquad(false);
        // One FIRE tick kicks off before the game is paused.
        Phone.play(match, Canvas.FIRE, 1);

        Phone.key(-6);
        assertSame(Phone.menu(), Phone.canvas.getScene());
        assertEquals(MastermindScreen.STATE_PAUSE_MENU, Phone.menuState());
        Phone.action(Canvas.FIRE); // Continue
        assertSame(match, Phone.canvas.getScene());

        Phone.key(-6);
        // Two DOWNs from Continue reach Formations.
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE); // Formations
        assertEquals(MastermindScreen.STATE_FORMATIONS, Phone.menuState());
        Phone.action(Canvas.DOWN);
        // The second formation in the list has index 1, and choosing it returns to the pause menu.
        Phone.action(Canvas.FIRE); // 4 - 3 - 3
        assertEquals(1, home.getFormation());
        assertEquals(MastermindScreen.STATE_PAUSE_MENU, Phone.menuState());

        // Substitute 1's name is kept so it can be checked against unit 1 after the swap.
        String substitute = home.getSubstitute(1);
        // The cursor is still on Formations, so one DOWN reaches Substitution.
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE); // Substitution
        assertEquals(MastermindScreen.STATE_SUBSTITUTION, Phone.menuState());
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE); // player 1 off
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE); // substitute 1 on
        // Once the substitute is on, the match resumes and unit 1 carries the substitute's name.
        assertSame(match, Phone.canvas.getScene());
        assertEquals(substitute, home.getUnit(1).getName());
    }
}
