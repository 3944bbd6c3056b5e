/*
 * Checks the pure helpers on the running game: palette decoding, text wrapping and measuring,
 * token replacement, and the keypad menu codes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FrameworkTest extends GameTest {

    /**
     * The header length 15 puts the pixels at byte 17, right after the three RGB triples.
     */
    private static int[] pixels(final byte format) {
        // 3x1: palette black, red, green; pixels 0, 1, 2
        final Image image = SpriteDecoder.decodeSprite(new byte[] { 0, 15, 0, 3, 0, 1, format, 3, 0, 0, 0, (byte)255, 0, 0, 0, (byte)255, 0, 0, 1, 2 });
        final int[] argb = new int[3];
        image.getRGB(argb, 0, 3, 0, 0, 3, 1);
        return argb;
    }

    @Test
    public void spriteBlobsMapPaletteIndexesWithIndexZeroTransparentOnlyForNegativeFormats() {
        // Format -61 is negative, so index 0 turns fully transparent; with 67 it stays opaque
        // black.
        assertArrayEquals(new int[] { 0, 0xFFFF0000, 0xFF00FF00 }, pixels((byte)-61));
        assertEquals(0xFF000000, pixels((byte)67)[0]);
    }

    @Test
    public void wrapTextBreaksAtSpacesWithinTheWidthAndKeepsLineBreaks() {
        final String text = "Race result Championship\nGo!";
        final int width = canvas.textWidth("Championship") + 1;
        final String wrapped = canvas.wrapText(text, width);
        assertEquals("Race result\nChampionship\nGo!", wrapped);
        assertEquals(3 * game.spacing, canvas.textHeight(wrapped));
        // Wrapping text that already fits within the width gives it back unchanged.
        assertEquals(wrapped, canvas.wrapText(wrapped, width));
        assertTrue(canvas.textWidth(wrapped) <= width);
    }

    @Test
    public void composeReplacesEveryToken() {
        assertEquals("4th of 4th", SpriteDecoder.compose("# of #", "#", "4th"));
        assertEquals("none", SpriteDecoder.compose("none", "#", "1st"));
    }

    @Test
    public void menuCodesAreTheNamesSpelledOnTheKeypad() {
        // A lone 9 ends no code.
        assertEquals(-1, canvas.menuAction('9'));
        final String endlevel = "36353835";
        for (int i = 0; i < endlevel.length() - 1; ++i) {
            assertEquals(-1, canvas.menuAction(endlevel.charAt(i)));
        }
        // The last digit completes 36353835, the first registered code.
        assertEquals(0, canvas.menuAction('5'));
        // the typed keys are forgotten once a code fires, and a key that is no digit breaks one
        assertEquals(-1, canvas.menuAction('5'));
        for (final char c : "7547860".toCharArray()) {
            canvas.menuAction(c);
        }
        // The key -1 is recorded as '-', so the first run of digits cannot join with the second.
        assertEquals(-1, canvas.menuAction(-1));
        for (final char c : "7547860".toCharArray()) {
            canvas.menuAction(c);
        }
        // Only the second run, ended by 6, completes code 8.
        assertEquals(8, canvas.menuAction('6'));
    }
}
