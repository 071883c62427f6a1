/*
 * Runs the creating side of BluetoothTest in its own JVM and reports to the parent through stdout
 * lines that start with WAITING and MATCH. It uses Phone just as the tests do, so it has its own
 * temp home and record stores.
 */
import javax.microedition.lcdui.Canvas;

/**
 * The second phone of the two-player test, in a process of its own: it creates a game, waits
 * for the opponent, picks Argentina and prints what its match holds.
 */
public class SecondPhone {

    public static void main(String[] args) throws Exception {
        Phone.toMainMenu(true);
        Phone.action(Canvas.FIRE);  // New Game
        Phone.action(Canvas.UP);    // Two player
        Phone.action(Canvas.FIRE);
        // The second FIRE picks Create game, the first two-player entry.
        Phone.action(Canvas.FIRE);  // Create game
        System.out.println("WAITING " + Phone.field(Phone.menu(), "statusText"));
        // Waits up to two minutes for the joining phone to connect.
        Phone.awaitMenuState(MastermindScreen.STATE_SELECT_TEAM, 120000);
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.FIRE);  // Argentina
        MatchScreen match = Phone.awaitMatch(60000);
        System.out.println("MATCH " + match.linked + " " + match.isClient() + " " + match.getTeamName(false)
                + " " + match.getTeamName(true));
        // exit ends the JVM even while the emulator's threads are still running.
        System.exit(0);
    }
}
