/*
 * Pauses a friendly after a goal and backs out of it so the game keeps it. It then restarts the
 * midlet with its record stores kept and resumes through the Continue menu. The resumed match must
 * have the same teams, score and minute.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SavedMatchTest {

    @Test
    public void quittingSavesTheFriendlyAndContinueRestoresIt() throws Exception {
        Phone.toMainMenu(true);
        MatchScreen match = Phone.startFriendly();
        Phone.playToGoal(match);
        Phone.key(-6);
        // Minute and goals are read while paused, so they cannot change before the match is left.
        int minute = Phone.intField(match, "minute");
        int homeGoals = match.getSquad(false).getGoals();
        int awayGoals = match.getSquad(true).getGoals();
        // Key -7 from the pause menu leads to the continue menu, and a second -7 leaves it with
        // the match saved.
        Phone.key(-7);
        assertEquals(MastermindScreen.STATE_CONTINUE_MENU, Phone.menuState());
        Phone.key(-7);
        assertTrue(Phone.midlet.hasSavedMatch());

        // A restart without cleaning keeps the saved match, so the title leads to the continue
        // menu instead of the main menu.
        Phone.toMainMenu(false);
        assertEquals(MastermindScreen.STATE_CONTINUE_MENU, Phone.menuState());
        Phone.action(Canvas.FIRE); // Continue
        MatchScreen restored = Phone.awaitMatch();
        // Brazil is home, as startFriendly picked it.
        assertEquals("Brazil", restored.getTeamName(false));
        assertEquals("Argentina", restored.getTeamName(true));
        assertEquals(homeGoals, restored.getSquad(false).getGoals());
        assertEquals(awayGoals, restored.getSquad(true).getGoals());
        assertEquals(minute, Phone.intField(restored, "minute"));
    }
}
