/*
 * Renames Argentina's player 1 through Options → Team Edit and a TextBox. It then restarts with
 * the record stores kept and checks the new name in a fresh friendly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class TeamEditTest {

    @Test
    public void anEditedNameShowsInTheListTheMatchAndAfterARestart() throws Exception {
        Phone.toMainMenu(true);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);  // Options
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        // Two DOWNs from the first Options entry reach Team Edit.
        Phone.action(Canvas.FIRE);  // Team Edit
        Phone.action(Canvas.DOWN);
        // DOWN picks the second team, Argentina.
        Phone.action(Canvas.FIRE);  // Argentina
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);  // player 1
        // Choosing a player shows a TextBox in place of the canvas.
        TextBox box = (TextBox) Display.getDisplay(Phone.midlet).getCurrent();
        box.setString("Tester");
        // The midlet's command handler is called directly with its own ok command, as if that
        // command had been chosen.
        Phone.midlet.commandAction((Command) Phone.field(Phone.midlet, "okCommand"), box);
        // Waits up to 2 s for the canvas to come back.
        for (int i = 0; i < 100 && Display.getDisplay(Phone.midlet).getCurrent() == box; i++) {
            Thread.sleep(20);
        }
        assertTrue(Display.getDisplay(Phone.midlet).getCurrent() instanceof SceneCanvas);
        assertEquals("Tester", ((Squad) Phone.field(Phone.menu(), "editedSquad")).getUnit(1).getName());
        // Three -7 presses back out to the main menu.
        Phone.key(-7);
        Phone.key(-7);
        Phone.key(-7);

        // launch(false) keeps the record stores, so the rename must have been saved there.
        Phone.toMainMenu(false);
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.FIRE);
        // RIGHT and FIRE make Argentina home, so the test checks the home squad's unit 1.
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.FIRE);  // Argentina
        Phone.action(Canvas.FIRE);
        assertEquals("Tester", Phone.awaitMatch().getSquad(false).getUnit(1).getName());
    }
}
