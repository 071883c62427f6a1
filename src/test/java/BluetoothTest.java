/*
 * Runs the two-player Join flow over BlueCove's emulated Bluetooth stack and checks the menu's
 * status text, the search object's flags and, with a second JVM started from SecondPhone, a linked
 * match seen from both sides. Each test walks the menu with toJoinGame and then reads the menu and
 * the midlet's connection by reflection through Phone. awaitSearchEnd polls the search's stopped
 * flag, so later asserts see a finished search. The name-ascending order runs the tests a to d in
 * sequence, and d ends by setting the stack property back to the emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Canvas;

import com.intel.bluetooth.BlueCoveImpl;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two-player over BlueCove's emulated stack: this JVM is one device (it opens BlueCove's
 * registry), a second process is the other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {

    /**
     * Goes from the main menu to New Game, then UP onto two player, then confirm. DOWN then moves
     * from Create, the first entry, to Join. The local device is obtained first, which starts
     * BlueCove's stack in this JVM before the menu searches.
     */
    private static void toJoinGame() throws Exception {
        Phone.toMainMenu(true);
        LocalDevice.getLocalDevice();
        Phone.action(Canvas.FIRE);  // New Game
        Phone.action(Canvas.UP);    // Two player
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);  // Join game
    }

    private static String banner() throws Exception {
        return (String) Phone.field(Phone.menu(), "statusText");
    }

    private static BluetoothSppClient search() throws Exception {
        return (BluetoothSppClient) Phone.field(Phone.midlet, "connection");
    }

    /**
     * Polls every 50 ms until the connection's stopped flag is true or the time is up. A timeout
     * returns quietly, and the caller's assert reports it.
     */
    private static void awaitSearchEnd(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!((Boolean) Phone.field(search(), "stopped")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    @Test
    public void a_noServiceShowsNoDevicesFoundAndAnUnknownNameLeavesNoStreams() throws Exception {
        toJoinGame();
        awaitSearchEnd(60000);
        // No other device is on the emulated stack, so the finished search must leave text 93 as
        // the status.
        assertEquals(MainMidlet.getText(93), banner());
        // A name that no search found must leave both streams of the connection null.
        Phone.midlet.connectTo("Nobody");
        assertNull(search().getInputStream());
        assertNull(search().getOutputStream());
    }

    @Test
    public void b_cancelDuringTheSearchGoesBackAndListsNothing() throws Exception {
        toJoinGame();
        // The half-second delay lets the search begin before key -7 cancels it. The menu must be
        // back in the two-player state at once.
        Thread.sleep(500);
        Phone.key(-7);
        assertEquals(MastermindScreen.STATE_TWO_PLAYER, Phone.menuState());
        awaitSearchEnd(60000);
        // The search still runs to its end after the cancel, and its result must not move the menu
        // away from the two-player state.
        assertTrue(((Boolean) Phone.field(search(), "inquiryDone")).booleanValue());
        assertEquals(MastermindScreen.STATE_TWO_PLAYER, Phone.menuState());
    }

    @Test
    public void c_twoPhonesFindEachOtherAndStartALinkedMatch() throws Exception {
        toJoinGame();
        // The first search is cancelled and left to finish before the second phone starts. The
        // later Join below therefore begins a new search that can find it.
        Phone.key(-7);
        awaitSearchEnd(60000);
        // Surefire's test class path is preferred, with this JVM's class path as the fallback, so
        // the child can load SecondPhone, Phone and the game.
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The child uses the emulator stack and the RMI registry on localhost, which is the one
        // this JVM opened, so both devices share one emulated radio. Stderr is merged into stdout
        // so that one reader sees all the child's output.
        Process second = new ProcessBuilder("java", "-Djava.awt.headless=true", "-Dbluecove.stack=emulator",
                "-Dbluecove.emu.rmiRegistryHost=localhost", "-cp", classpath, "SecondPhone")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(second.getInputStream()));
        try {
            String line = out.readLine();
            // Skips emulator log lines until SecondPhone reports that it is waiting. If the child
            // exits first, line is null and the assert below fails.
            while (line != null && !line.startsWith("WAITING")) {
                line = out.readLine();
            }
            assertEquals("WAITING " + MainMidlet.getText(90), line);

            Phone.action(Canvas.DOWN);
            Phone.action(Canvas.FIRE);  // Join game
            // The menu reaches the opponent list once the search finds the child's game. The
            // status then starts with the count 1.
            Phone.awaitMenuState(MastermindScreen.STATE_CHOOSE_OPPONENT, 60000);
            assertEquals("1" + MainMidlet.getText(92), banner());
            String[] services = (String[]) Phone.field(Phone.menu(), "menuItems");
            assertEquals(1, services.length);
            // Connecting from the only entry leads straight to team selection, where FIRE picks
            // the first team, Brazil.
            Phone.action(Canvas.FIRE);  // connect
            assertEquals(MastermindScreen.STATE_SELECT_TEAM, Phone.menuState());
            Phone.action(Canvas.FIRE);  // Brazil
            MatchScreen match = Phone.awaitMatch(20000);
            // This side joined, so its match is the linked client and has its own team as home.
            assertTrue(match.linked);
            assertTrue(match.isClient());
            assertEquals("Brazil", match.getTeamName(false));
            assertEquals("Argentina", match.getTeamName(true));

            while (line != null && !line.startsWith("MATCH")) {
                line = out.readLine();
            }
            // The child's view is the mirror image: linked, not the client, with Argentina as home
            // and Brazil away.
            assertEquals("MATCH true false Argentina Brazil", line);
        } finally {
            // destroy runs even when an assert fails, so no second emulator process outlives the
            // test.
            second.destroy();
        }
    }

    @Test
    public void d_withBluetoothOffJoinShowsNoDevicesFound() throws Exception {
        Phone.toMainMenu(true);
        // BlueCove is shut down and then pointed at a stack that is not present, so the next use
        // of the stack fails as it would with Bluetooth off.
        BlueCoveImpl.shutdown();
        BlueCoveImpl.setConfigProperty("bluecove.stack", "bluez"); // no such stack here: Bluetooth is off
        try {
            Phone.action(Canvas.FIRE);  // New Game
            Phone.action(Canvas.UP);    // Two player
            Phone.action(Canvas.FIRE);
            Phone.action(Canvas.DOWN);
            Phone.action(Canvas.FIRE);  // Join game
            // Waits up to 100 rounds of 50 ms for the status to become text 93, because it may
            // change only after the key has returned.
            for (int i = 0; i < 100 && !MainMidlet.getText(93).equals(banner()); i++) {
                Thread.sleep(50);
            }
            assertEquals(MainMidlet.getText(93), banner());
        } finally {
            // Restores the emulator stack for whatever runs next in this JVM.
            BlueCoveImpl.shutdown();
            BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
        }
    }
}
