/*
 * Drives the main menu through real key presses: its rows, the sound toggle, Continue with nothing
 * stored, and the team wrap.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

public class MenuTest extends GameTest {

    @Test
    public void theStartReachesTheMenuWithItsFourRows() {
        toMenu();
        assertArrayEquals(new String[] { "New game", "Continue", "Sound:", "Exit" }, game.labels);
        // There are 18 flags, and the clock separator the canvas uses is the ':' glyph.
        assertEquals(18, canvas.carIcons.length);
        assertEquals(':', game.glyphChars[java.util.Arrays.asList(game.font).indexOf(canvas.hudDigits[2])].charAt(0));
    }

    @Test
    public void theSoundRowTogglesWhatPlaySoundDoes() {
        toMenu();
        // Two steps down reach row 2, "Sound:".
        key(DOWN);
        key(DOWN);
        // Fire flips the row's value and calls layoutItems; slots[2] is expected to follow it, and
        // playSound to print nothing while it is 0.
        key(FIRE);
        assertEquals(0, game.state.slots[2]);
        assertEquals("", played());
        key(FIRE);
        assertEquals(1, game.state.slots[2]);
        assertTrue(played().startsWith("Sound:"));
    }

    private static String played() {
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            canvas.playSound(game.menuMusic);
        }
        finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void continueWithNoStoredRaceStaysOnTheMenu() throws Exception {
        toMenu();
        try {
            // With the store gone, resume's open fails, so the menu must still be showing after
            // the wait.
            RecordStore.deleteRecordStore("race");
        }
        catch (RecordStoreNotFoundException ex) {}
        key(DOWN);
        key(FIRE);
        sleep(300);
        assertEquals(1, canvas.screen);
    }

    @Test
    public void theTeamScreenChangesTeamAndWraps() {
        toMenu();
        key(FIRE);
        assertEquals(3, canvas.screen);
        game.state.slots[1] = 0;
        // Left from team 0 wraps to 17, then two rights pass 0 to reach 1.
        key(LEFT);
        assertEquals(17, game.state.slots[1]);
        key(RIGHT);
        key(RIGHT);
        assertEquals(1, game.state.slots[1]);
    }
}
