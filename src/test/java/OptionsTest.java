/*
 * Changes sound and game length in Options, then restarts without clearing the record stores. It
 * checks that both settings are read back and then used.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void soundAndGameLengthAreKeptAfterARestart() throws Exception {
        Phone.toMainMenu(true);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);  // Options
        Phone.action(Canvas.FIRE);  // Sound off
        Phone.action(Canvas.DOWN);
        // FIRE steps the game length, here from 3 to 5.
        Phone.action(Canvas.FIRE);  // Game Length 3 -> 5
        Phone.key(-7);
        assertEquals(MastermindScreen.STATE_MAIN_MENU, Phone.menuState());

        // launch(false) keeps the record stores, so the new values must come back.
        Phone.launch(false);
        assertFalse(Phone.midlet.isSoundEnabled());
        assertEquals(5, Phone.midlet.getGameLength());
        Phone.awaitMenuState(1, 6000);
        Thread.sleep(100);
        // With sound off, no tune object exists once the title is shown.
        assertNull(Phone.field(Phone.midlet, "sound"));

        Phone.action(Canvas.FIRE);
        // A game length of 5 gives 60000 × 5 / 2 = 150000 ms per match.
        assertEquals(60000 * 5 / 2, Phone.intField(Phone.startFriendly(), "matchDuration"));
    }
}
