/*
 * These tests drive a new game through the stage flow: the intro panel and countdown, the track
 * type and racer movement of each stage, the result panels leading to the next stage, the season
 * table's drawing of two-digit ranks, and the final panel leading back to the menu. The stage is
 * chosen or ended by codes, and walkPanels and fireThrough then step through the panels. The
 * checks read canvas.state and canvas.screen, with state 1 as racing and screen 1 as the menu. The
 * two ink helpers count drawn pixels, so a rendered region can be compared with the glyphs that
 * should fill it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StageTest extends GameTest {

    @Test
    public void aNewGameShowsTheIntroPanelThenTheCountdownThenRaces() {
        newGame();
        assertEquals(0, number("levelIndex"));
        fireThrough(2);
        assertEquals(0, canvas.state);
        until("racing", () -> canvas.state == 1);
    }

    @Test
    public void eachTrackTypeLoadsItsStageAndItsRacersMoveWhenDriven() {
        newGame();
        // The expected trackType for each stage, and the key that drives forward on it: '2' on the
        // first three, RIGHT on the fourth.
        final int[] types = { 1, 2, 4, 3 };
        final int[] forward = { '2', '2', '2', RIGHT };
        for (int stage = 0; stage < 4; ++stage) {
            if (stage > 0) {
                // skipto0N finishes the stage and makes stage N - 1 the next
                code("7547860" + (stage + 1));
                walkPanels(6);
                until("the next intro panel", () -> canvas.screen == 2 && canvas.state == 2);
            }
            assertEquals(types[stage], number("trackType"));
            race();
            final int[][] start = new int[4][];
            for (int i = 0; i < 4; ++i) {
                start[i] = new int[] { canvas.carStates[i][0], canvas.carStates[i][1] };
            }
            canvas.keyPressed(forward[stage]);
            sleep(1500);
            canvas.keyReleased(forward[stage]);
            for (int i = 0; i < 4; ++i) {
                final int dx = canvas.carStates[i][0] - start[i][0], dy = canvas.carStates[i][1] - start[i][1];
                // Each racer must have moved more than 1024 units in 1.5 s; both sides are
                // compared squared.
                assertTrue("stage " + stage + " racer " + i + " moved", dx * dx + dy * dy > 1024 * 1024);
            }
        }
    }

    @Test
    public void finishingAStageWalksTheResultPanelsThenLoadsTheNext() {
        newGame();
        race();
        // endlevel: the player stands before the finish line and drives over it
        code("36353835");
        canvas.keyPressed('2');
        until("the race result", () -> canvas.state == 3);
        canvas.keyReleased('2');
        // The result state holds four standings, and after the panels there are 18.
        assertEquals(4, canvas.standings.length);
        walkPanels(6);
        assertEquals(18, canvas.standings.length);
        until("the next intro panel", () -> canvas.screen == 2 && canvas.state == 2);
        assertEquals(1, number("levelIndex"));
        assertEquals(2, number("trackType"));
    }

    @Test
    public void theSeasonTableShowsTwoDigitRanksWhole() {
        newGame();
        race();
        // skipto01: the stage ends and its panels lead to the season table
        code("75478601");
        walkPanels(5);
        until("the season table, open", () -> canvas.state == 6 && canvas.popupHeight == -1);
        canvas.keyPressed(DOWN);
        // Holding DOWN scrolls until scrollIndex reaches maxScroll, the last position the table
        // allows.
        until("the foot of the table", () -> canvas.scrollIndex == number("maxScroll"));
        canvas.keyReleased(DOWN);
        canvas.hideNotify();
        final int rank = canvas.scrollIndex + 1;
        // The top visible row's rank is scrollIndex + 1, and a rank above 9 has two digits.
        assertTrue(rank > 9);
        final Image frame = Image.createImage(128, 128);
        canvas.renderFrame(frame.getGraphics());
        // the top row's rank, left of its points, shows every pixel of both its digits
        final int top = 11 + canvas.panelOffset + 6;
        // The ink in the region must equal the ink of both digit glyphs together, for example
        // those of '1' and '2' for rank 12; a clipped digit would come out short.
        assertEquals(ink(canvas.digitImages[rank / 10]) + ink(canvas.digitImages[rank % 10]),
                ink(frame, 11, top, 29, canvas.digitHeight + 3));
    }

    /**
     * Counts the whole glyph.
     */
    private static int ink(final Image glyph) {
        return ink(glyph, 0, 0, glyph.getWidth(), glyph.getHeight());
    }

    /**
     * The pixels of a region that are drawn: in a glyph, those not transparent; in a frame, those
     * neither the panel's white nor the player's highlight.
     */
    private static int ink(final Image image, final int x, final int y, final int width, final int height) {
        final int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, x, y, width, height);
        int ink = 0;
        for (int i = 0; i < argb.length; ++i) {
            final int rgb = argb[i] & 0xFFFFFF;
            // A mutable image, such as the frame made by createImage(width, height), is counted by
            // colour; any other image is counted by a nonzero alpha byte, taken with argb >>> 24.
            if (image.isMutable() ? rgb != 0xFFFFFF && rgb != 0xF1AA8F : argb[i] >>> 24 != 0) {
                ++ink;
            }
        }
        return ink;
    }

    @Test
    public void afterTheLastStageTheFinalPanelLeadsBackToTheMenu() throws Exception {
        newGame();
        // A one-record store named "race" is created so the test can check at the end that
        // finishing the season removes it.
        final RecordStore stored = RecordStore.openRecordStore("race", true);
        stored.addRecord(new byte[1], 0, 1);
        stored.closeRecordStore();
        race();
        // skipto06: after this stage comes the final panel
        code("75478606");
        walkPanels(6);
        until("the final panel", () -> canvas.state == 7);
        fireThrough(7);
        until("the menu", () -> canvas.screen == 1);
        // The exit code is the player's season score.
        assertEquals(canvas.scores[canvas.playerIndex], canvas.exitCode);
        final String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, so both null and a list without
        // "race" pass.
        assertTrue(stores == null || !Arrays.asList(stores).contains("race"));
    }
}
