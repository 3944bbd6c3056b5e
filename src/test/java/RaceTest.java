/*
 * These tests exercise the race screen through the canvas: pausing and resuming, drawing a ground
 * tile, two entered codes that move the racers, a mistyped code that must change nothing, and
 * leaving a race then continuing it. Every test starts with newGame() and race(), then sends key
 * events and reads the canvas's fields directly or through number() and field(). Some comparisons
 * need the racers' state from an earlier moment, and rows() supplies those as snapshots.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RaceTest extends GameTest {

    /**
     * Clones each of the four racers' int arrays, so the snapshot keeps its values while the live
     * carStates arrays go on changing.
     */
    private static int[][] rows() {
        final int[][] rows = new int[4][];
        for (int i = 0; i < 4; ++i) {
            rows[i] = (int[])canvas.carStates[i].clone();
        }
        return rows;
    }

    @Test
    public void aSoftKeyPausesTheRaceAndTheLeftOneResumesIt() {
        newGame();
        race();
        key(SOFT_RIGHT);
        assertTrue(canvas.inMenu);
        sleep(200);
        // The reading is taken 200 ms after the pause, then checked again 300 ms later; an
        // unchanged raceTime shows the clock is frozen while the menu is open.
        final int paused = number("raceTime");
        sleep(300);
        assertEquals(paused, number("raceTime"));
        key(SOFT_LEFT);
        assertFalse(canvas.inMenu);
        until("the clock runs again", () -> number("raceTime") > paused);
        assertEquals(1, canvas.state);
    }

    @Test
    public void aGroundTileAfterTheAnimatedOnesIsDrawnFromItsImage() {
        newGame();
        race();
        canvas.hideNotify();
        final Image tile = Image.createImage(40, 40);
        final Graphics paint = tile.getGraphics();
        // A colour that nothing else draws, so the pixels that come from this tile can be counted
        // in the rendered frame.
        paint.setColor(0xFF00FF);
        paint.fillRect(0, 0, 40, 40);
        ((Image[])field("tileImages"))[64] = tile;
        // id 64, which the loader keeps, in the cell at the middle of the view
        ((byte[])field("groundMap"))[(number("cameraX") + 64) / 32 + (number("cameraY") + 64) / 32 * number("tileCols")] = 64;
        // The 128-by-128 frame is the view whose middle, 64 pixels in, located the cell above;
        // with 32-pixel cells and a cameraX of 100, for example, the column is (100 + 64) / 32 =
        // 5.
        final Image frame = Image.createImage(128, 128);
        canvas.renderFrame(frame.getGraphics());
        final int[] argb = new int[128 * 128];
        frame.getRGB(argb, 0, 128, 0, 0, 128, 128);
        int drawn = 0;
        for (int i = 0; i < argb.length; ++i) {
            // The alpha byte is masked off, so only the RGB value is compared.
            drawn += (argb[i] & 0xFFFFFF) == 0xFF00FF ? 1 : 0;
        }
        assertTrue(drawn > 0);
    }

    @Test
    public void telependLinesTheRacersUpBeforeTheLastCheckpoints() {
        newGame();
        race();
        code("83537363");
        // trackPoints holds four ints per line.
        final int lines = canvas.trackPoints.length / 4;
        for (int i = 0; i < 4; ++i) {
            assertEquals(lines - 1 - i, canvas.carStates[i][12]);
        }
    }

    @Test
    public void aMistypedCodeDoesNothing() {
        newGame();
        race();
        key(SOFT_LEFT);
        sleep(200);
        final int[][] rows = rows();
        type("363593835");
        type("75478");
        key(DOWN);
        type("606");
        // Compares the values element by element, so any racer state the typed digits changed
        // would fail the test; levelIndex still 0 shows no stage was skipped.
        assertArrayEquals(rows, rows());
        assertEquals(0, number("levelIndex"));
        key(SOFT_LEFT);
    }

    @Test
    public void skipgamePlaysTheWholeSeasonThroughItsPanels() {
        newGame();
        race();
        code("75474263");
        until("the menu after the final panel", () -> canvas.screen == 1);
        // placed on each finish line, the player wins all five stages: 4 points each
        assertTrue(canvas.exitCode >= 20);
    }

    @Test
    public void aLeftRaceIsStoredAndContinueGoesOnWhereItWasLeft() {
        newGame();
        race();
        // Holding '2' for 1.5 s moves the player, so the stored race differs from a fresh start.
        canvas.keyPressed('2');
        sleep(1500);
        canvas.keyReleased('2');
        key(SOFT_LEFT);
        sleep(200);
        final int[][] rows = rows();
        final int clock = number("raceTime");
        final int coins = number("coinsCollected");
        final int coinsLeft = canvas.coinCount;
        key(SOFT_RIGHT);
        assertEquals(1, canvas.screen);
        // DOWN then FIRE picks the second menu entry, which the test expects to continue the
        // stored race.
        key(DOWN);
        key(FIRE);
        until("the race again", () -> canvas.screen == 2 && canvas.state == 1);
        assertEquals(0, number("levelIndex"));
        assertEquals(coins, number("coinsCollected"));
        assertEquals(coinsLeft, canvas.coinCount);
        final int[][] now = rows();
        final int since = number("raceTime") - clock;
        // The clock must resume from the stored value rather than restart, and advance by less
        // than 1024 during the reload.
        assertTrue(since >= 0 && since < 1024);
        // racing starts again: the options hint slides in on the side of the last soft key, the right
        assertEquals(128 - ((javax.microedition.lcdui.Image)field("optionsImage")).getWidth(), number("wipeX"));
        for (int i = 0; i < 4; ++i) {
            // Each racer keeps its stored field 12 value.
            assertEquals(rows[i][12], now[i][12]);
            // no racer goes 12 units in a 1024th of a second
            final int dx = now[i][0] - rows[i][0], dy = now[i][1] - rows[i][1], near = 2048 + 12 * since;
            assertTrue("racer " + i + " where it was", dx * dx + dy * dy < near * near);
        }
    }
}
