import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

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
        final int[] types = { 1, 2, 4, 3 };
        final int[] forward = { '2', '2', '2', RIGHT };
        for (int stage = 0; stage < 4; ++stage) {
            if (stage > 0) {
                // skipto0N finishes the stage and makes stage N - 1 the next
                code("7547860" + (stage + 1));
                walkPanels();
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
        assertEquals(4, canvas.standings.length);
        walkPanels();
        assertEquals(18, canvas.standings.length);
        until("the next intro panel", () -> canvas.screen == 2 && canvas.state == 2);
        assertEquals(1, number("levelIndex"));
        assertEquals(2, number("trackType"));
    }

    @Test
    public void afterTheLastStageTheFinalPanelLeadsBackToTheMenu() throws Exception {
        newGame();
        final RecordStore stored = RecordStore.openRecordStore("race", true);
        stored.addRecord(new byte[1], 0, 1);
        stored.closeRecordStore();
        race();
        // skipto06: after this stage comes the final panel
        code("75478606");
        walkPanels();
        until("the final panel", () -> canvas.state == 7);
        fireThrough(7);
        until("the menu", () -> canvas.screen == 1);
        assertEquals(canvas.scores[canvas.playerIndex], canvas.exitCode);
        final String[] stores = RecordStore.listRecordStores();
        assertTrue(stores == null || !Arrays.asList(stores).contains("race"));
    }
}
