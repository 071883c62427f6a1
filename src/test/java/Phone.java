/*
 * Shared test driver that launches MainMidlet inside headless MicroEmulator and feeds key presses
 * and match ticks to it. The running midlet and its SceneCanvas are kept in static fields. Every
 * helper reads the game's private state by reflection, so the field names here must match the
 * game's. Tests call launch, running or toMainMenu first, because the other helpers dereference
 * canvas and midlet. One temp home per JVM holds all of that JVM's record stores, and only a clean
 * launch clears them.
 */
import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in headless MicroEmulator as the host does, with its record stores in a folder
 * of its own, and sends keys to its SceneCanvas.
 */
public class Phone {

    /**
     * Set by launch, and null until the emulator shows the canvas.
     */
    static MainMidlet midlet;
    static SceneCanvas canvas;
    /**
     * Created once per JVM. user.home points here so that MicroEmulator's .microemulator folder
     * lands inside it.
     */
    private static File home;

    /** Starts the game, after quitting a running one; clean starts with no record stores. */
    static void launch(boolean clean) throws Exception {
        if (home == null) {
            home = java.nio.file.Files.createTempDirectory("phone").toFile();
            System.setProperty("user.home", home.getPath());
            System.setProperty("java.awt.headless", "true");
        }
        // Only a game that is still the current MIDlet is quit. One that has already quit is left
        // alone.
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.quitGame();
        }
        if (clean) {
            // A clean start removes the emulator's folder, record stores included, so saved
            // settings, matches and names are all gone.
            delete(new File(home, ".microemulator"));
        }
        // Both fields are cleared so the wait below cannot return the previous game's objects.
        midlet = null;
        canvas = null;
        // The emulator gets file-based record stores, the system class loader and a 640 by 320
        // resizable screen.
        Headless.main(new String[]{"--rms", "file", "--appclassloader", "system",
                "--resizableDevice", "640", "320", "MainMidlet"});
        // Polls every 50 ms for up to 10 s until the new MIDlet shows a SceneCanvas. If it never
        // does, canvas stays null.
        for (int i = 0; i < 200 && canvas == null; i++) {
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() instanceof MainMidlet) {
                midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
                if (Display.getDisplay(midlet).getCurrent() instanceof SceneCanvas) {
                    canvas = (SceneCanvas) Display.getDisplay(midlet).getCurrent();
                }
            }
        }
    }

    /** Starts a clean game unless one runs already. */
    static void running() throws Exception {
        // A game that has quit counts as not running, and so does a MIDlet other than the stored
        // one.
        if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) {
            launch(true);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        // listFiles returns null for a plain file or a missing folder, which ends the recursion.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    /** Starts the game and passes the intro and the title. */
    static void toMainMenu(boolean clean) throws Exception {
        launch(clean);
        // State 1 is the title that follows the intro, and FIRE on it opens the main menu.
        awaitMenuState(1, 6000);
        action(Canvas.FIRE);
    }

    /** New Game, Friendly, the first team, then the first of the others: Brazil against Argentina. */
    static MatchScreen startFriendly() throws Exception {
        // The four FIREs are New Game, Friendly, the first team and the first remaining team.
        for (int i = 0; i < 4; i++) {
            action(Canvas.FIRE);
        }
        return awaitMatch();
    }

    /** Plays with FIRE until a goal has been scored. */
    static void playToGoal(MatchScreen match) throws Exception {
        // Plays ten ticks per round until either side scores, with no cap on the number of rounds.
        while (match.getSquad(false).getGoals() + match.getSquad(true).getGoals() == 0) {
            play(match, Canvas.FIRE, 10);
        }
    }

    /** Presses and releases a game action (Canvas.FIRE, Canvas.UP, ...). */
    static void action(int gameAction) throws Exception {
        key(canvas.getKeyCode(gameAction));
    }

    static void key(int keyCode) throws Exception {
        // Press and release go straight to the canvas handlers on this thread. The 50 ms pause
        // gives other threads time before the next key.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        Thread.sleep(50);
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass is
        // not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static int intField(Object owner, String name) throws Exception {
        // Any Number field works, whether byte, short, int or long, truncated to int.
        return ((Number) field(owner, name)).intValue();
    }

    static MastermindScreen menu() throws Exception {
        return (MastermindScreen) field(midlet, "gameMenu");
    }

    static int menuState() throws Exception {
        return intField(menu(), "state");
    }

    /** Waits up to the given time for the menu to reach a state; returns the state it has then. */
    static int awaitMenuState(int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Times out quietly, leaving the caller to assert on the returned state.
        while (menuState() != wanted && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return menuState();
    }

    /** Waits for the match that the menu starts on its own thread. */
    static MatchScreen awaitMatch() throws Exception {
        return awaitMatch(4000);
    }

    static MatchScreen awaitMatch(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!(canvas.getScene() instanceof MatchScreen) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // After a timeout, this cast throws ClassCastException if a different scene is showing.
        return (MatchScreen) canvas.getScene();
    }

    /**
     * Runs the match's own timer step more often than its timer does, while it is on screen,
     * holding a game action through the ticks.
     */
    static void play(MatchScreen match, int gameAction, int ticks) throws Exception {
        int keyCode = canvas.getKeyCode(gameAction);
        canvas.keyPressed(keyCode);
        for (int i = 0; i < ticks; i++) {
            // Each tick runs holding the match's monitor, so it cannot overlap other code that
            // locks the match. A tick is skipped once the match is off screen, so extra ticks
            // after the final whistle do nothing.
            synchronized (match) {
                if (canvas.getScene() == match) {
                    match.tick();
                }
            }
        }
        canvas.keyReleased(keyCode);
    }

    /** Plays with the arrows and FIRE until the match leaves the screen. */
    static void playToEnd(MatchScreen match) throws Exception {
        // Cycles through seven actions, ten ticks each, for up to 20000 rounds.
        int[] keys = {Canvas.UP, Canvas.UP, Canvas.LEFT, Canvas.FIRE, Canvas.UP, Canvas.RIGHT, Canvas.FIRE};
        for (int i = 0; canvas.getScene() == match && i < 20000; i++) {
            play(match, keys[i % keys.length], 10);
        }
    }
}
