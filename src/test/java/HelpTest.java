/*
 * Walks Help → Game Help → back and then Help → Controls → back, checking the menu states on the
 * way. It also checks that the help text scrolls one line per key. The text view replaces the menu
 * as the scene, so the test polls for it before using it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HelpTest {

    @Test
    public void gameHelpScrollsAndControlsShow() throws Exception {
        Phone.toMainMenu(true);
        // Two DOWNs from the first main-menu entry reach Help.
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);  // Help
        assertEquals(MastermindScreen.STATE_HELP, Phone.menuState());
        Phone.action(Canvas.FIRE);  // Game Help
        // Polls up to 100 times at 20 ms, since the scene may not have been swapped when the key
        // returns.
        for (int i = 0; i < 100 && !(Phone.canvas.getScene() instanceof TextViewScene); i++) {
            Thread.sleep(20);
        }
        TextViewScene help = (TextViewScene) Phone.canvas.getScene();
        // More than 12 lines are needed so that there is something to scroll.
        assertTrue(((Vector) Phone.field(help, "lines")).size() > 12);
        // Starting from offset 0, DOWN, DOWN and UP leave offset 1.
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.UP);
        assertEquals(1, Phone.intField(help, "scrollOffset"));
        // Key -7 returns to the same menu object, still in the help state.
        Phone.key(-7);
        assertSame(Phone.menu(), Phone.canvas.getScene());
        assertEquals(MastermindScreen.STATE_HELP, Phone.menuState());

        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);  // Controls
        assertEquals(MastermindScreen.STATE_CONTROLS, Phone.menuState());
        Phone.key(-7);
        assertEquals(MastermindScreen.STATE_HELP, Phone.menuState());
    }
}
