/*
 * Checks the first launch: screen size, the intro and title states with their tune, the main menu,
 * and quitting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void introTitleWithTuneMainMenuAndQuit() throws Exception {
        Phone.launch(true);
        assertEquals(640, Phone.canvas.getWidth());
        assertEquals(320, Phone.canvas.getHeight());
        assertSame(Phone.menu(), Phone.canvas.getScene());
        // State 0 is the intro, and the title, state 1, must follow within 6 s.
        assertEquals(0, Phone.menuState());
        assertEquals(1, Phone.awaitMenuState(1, 6000));
        // The tune is read 100 ms after the title appears and must be playing.
        Thread.sleep(100);
        Sound tune = (Sound) Phone.field(Phone.midlet, "sound");
        assertEquals(Sound.SOUND_PLAYING, tune.getState());

        Phone.action(Canvas.FIRE);
        assertEquals(MastermindScreen.STATE_MAIN_MENU, Phone.menuState());
        // Leaving the title stops that same Sound.
        assertEquals(Sound.SOUND_STOPPED, tune.getState());

        MainMidlet quitting = Phone.midlet;
        // Key -7 on the main menu quits, so the emulator no longer holds this midlet as the
        // current MIDlet.
        Phone.key(-7);
        assertNotSame(quitting, MIDletBridge.getCurrentMIDlet());
    }
}
