import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in headless MicroEmulator, as the host does, and sends keys
 * to its SceneCanvas.
 */
public class Phone {

    static MainMidlet midlet;
    static SceneCanvas canvas;

    static synchronized void start() throws Exception {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "640", "320", "MainMidlet"});
            for (int i = 0; i < 200 && canvas == null; i++) {
                Thread.sleep(50);
                midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
                if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof SceneCanvas) {
                    canvas = (SceneCanvas) Display.getDisplay(midlet).getCurrent();
                }
            }
        }
    }

    /** Presses and releases a game action (Canvas.FIRE, Canvas.UP, ...). */
    static void action(int gameAction) throws Exception {
        key(canvas.getKeyCode(gameAction));
    }

    static void key(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static int menuState() throws Exception {
        return ((Integer) field(field(midlet, "gameMenu"), "state")).intValue();
    }

    /** Waits up to the given time for the menu to reach a state; returns the state it has then. */
    static int awaitMenuState(int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (menuState() != wanted && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return menuState();
    }
}
