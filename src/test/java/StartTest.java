import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void introThenTitleThenFireShowsMainMenu() throws Exception {
        Phone.start();
        assertEquals(640, Phone.canvas.getWidth());
        assertEquals(320, Phone.canvas.getHeight());
        assertSame(Phone.field(Phone.midlet, "gameMenu"), Phone.canvas.getScene());
        assertEquals(0, Phone.menuState());
        assertEquals(1, Phone.awaitMenuState(1, 6000));
        Phone.action(Canvas.FIRE);
        assertEquals(MastermindScreen.STATE_MENU_RESUME, Phone.menuState());
    }
}
