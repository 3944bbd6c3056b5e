import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once, in-process in the emulator, and drives its canvas through its keys.
 */
public abstract class GameTest {
    static final int FIRE = -5, LEFT = -3, RIGHT = -4, DOWN = -2, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GameBase game;
    static RaceCanvas canvas;
    /**
     * What is printed to System.err, where the emulator's event thread reports what a paint throws.
     */
    static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    @BeforeClass
    public static void startMidlet() {
        if (game == null) {
            System.setErr(new PrintStream(errors, true));
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "RangeRoverG4Challenge" });
            until("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != null);
            game = (GameBase) MIDletBridge.getCurrentMIDlet();
            until("the canvas is shown", () -> Display.getDisplay(game).getCurrent() != null);
            canvas = (RaceCanvas) Display.getDisplay(game).getCurrent();
            until("the menu", () -> canvas.screen == 1);
        }
    }

    @AfterClass
    public static void nothingWasThrown() {
        final String printed = errors.toString();
        errors.reset();
        System.out.print(printed);
        assertFalse(printed, printed.contains("Exception"));
    }

    static void until(final String what, final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(final long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * A private field of the canvas, read as the race stands.
     */
    static Object field(final String name) {
        try {
            final java.lang.reflect.Field field = RaceCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        }
        catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }

    static int number(final String name) {
        return ((Integer)field(name)).intValue();
    }

    /**
     * From the intro panel: fire, the countdown, and the race under way.
     */
    static void race() {
        fireThrough(2);
        until("racing", () -> canvas.state == 1);
    }

    /**
     * Fire through the result panels from 3 to the last given, in order.
     */
    static void walkPanels(final int last) {
        for (int panel = 3; panel <= last; ++panel) {
            final int state = panel;
            until("panel " + panel, () -> canvas.state == state);
            fireThrough(panel);
        }
    }

    /**
     * A press and release, handled on the emulator's event thread between paints, as on the phone.
     */
    static void key(final int code) {
        final AtomicBoolean handled = new AtomicBoolean();
        Display.getDisplay(game).callSerially(() -> {
            canvas.keyPressed(code);
            canvas.keyReleased(code);
            handled.set(true);
        });
        until("key " + code + " handled", handled::get);
    }

    static void type(final String keys) {
        for (int i = 0; i < keys.length(); ++i) {
            key(keys.charAt(i));
        }
    }

    /**
     * Back on the menu, with New game highlighted, from wherever the last test left the game.
     */
    static void toMenu() {
        until("no job running", () -> canvas.screen != 0);
        if (canvas.screen == 2) {
            if (!canvas.inMenu) {
                key(SOFT_LEFT);
            }
            key(SOFT_RIGHT);
            // as for a player, the paused loop has ended before a new one is asked for
            until("the game loop ends", () -> !((Thread)field("gameThread")).isAlive());
        }
        if (canvas.screen == 3) {
            canvas.screen = 1;
        }
        until("the menu", () -> canvas.screen == 1);
        while (game.state.slots[0] != 0) {
            key(DOWN);
        }
    }

    /**
     * From the menu: a new game with the first team, on the intro panel of stage 0.
     */
    static void newGame() {
        toMenu();
        key(FIRE);
        until("the team screen", () -> canvas.screen == 3);
        game.state.slots[1] = 0;
        key(FIRE);
        until("the intro panel of stage 0", () -> canvas.screen == 2 && canvas.state == 2);
    }

    /**
     * Fire until the panel the game shows is no longer the given state.
     */
    static void fireThrough(final int state) {
        until("the panel after state " + state, () -> {
            if (canvas.state == state) {
                key(FIRE);
                sleep(200);
            }
            return canvas.state != state;
        });
    }

    /**
     * Pauses and types a menu code (its name spelled on the keypad), then resumes.
     */
    static void code(final String digits) {
        key(SOFT_LEFT);
        type(digits);
        key(SOFT_LEFT);
    }
}
