/*
 * Starts the game and moves it between screens: startApp builds the race canvas once and starts
 * job 0, and startJob shows the loading screen and runs a job on a new thread through run, which
 * ends on the menu after loading and on the race screen after any other job. Loading turns /text
 * into the text table, one transparent glyph image per character used, and the menu rows. A race
 * left under way is kept as record 1 of the store "race", which resume reads and the Next command
 * deletes.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet's base: it makes the race canvas, runs the loading jobs on their own thread while
 * the canvas shows the progress, answers the menu, and stores a race that is left in one record.
 */
public abstract class GameBase extends MIDlet implements CommandListener, Runnable {
    /**
     * Shared with the canvas, which startApp sets as state.canvas.
     */
    public GameState state;
    public int mode;
    public int lives;
    /**
     * The team flags.
     */
    public Image[] images;
    public int scale = 4;
    public String[] labels;
    /**
     * Each menu row's value: 1 or 0 for a row whose label holds ':'.
     */
    public int[] values;
    /**
     * showMenu passes it to playSound, which casts it to a Sound when sound is on.
     */
    public Object menuMusic;
    /**
     * For glyph c of font, the characters it draws.
     */
    public String[] glyphChars;
    /**
     * Index-matched with glyphChars; 0-9 are the digits and 10 is ':', as load lists those first.
     */
    public Image[] font;
    /**
     * Default font height: the height of each glyph and the line step for drawing and measuring
     * text.
     */
    public int spacing;
    public byte pad = 2;
    public int margin = 0;
    public int gap = 4;
    /**
     * Scroll marks, up and down.
     */
    public Image[] arrows;
    public String separator = "\n";
    final boolean vibration;
    /**
     * Backgrounds for SpriteDecoder.paint: element 0 on the menu, element 1 on the other screens
     * it draws.
     */
    final int[] colors;
    private final boolean sound;
    /**
     * Runs from 0 to 100; startJob resets it, load ends at 100, and paintProgress shows it.
     */
    final Gauge gauge = new Gauge(null, false, 100, 0);
    private RaceCanvas canvas;
    /**
     * 0 load, 1 new game, 2 next level, 3 resume the stored race.
     */
    private int job;
    private byte[] race;

    protected GameBase(final GameState state, final boolean sound, final boolean vibration, final int[] colors) {
        this.state = state;
        this.sound = sound;
        this.vibration = vibration;
        this.colors = colors;
    }

    public abstract void loadFlags(Gauge gauge);

    public abstract void paintProgress(Graphics g, int progress);

    public abstract void layoutItems();

    /**
     * The null check keeps a later startApp from building a second canvas or loading again.
     */
    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new RaceCanvas();
            this.canvas.game = this;
            this.canvas.listener = this;
            this.canvas.nextCommand = new Command("Next", Command.SCREEN, 1);
            this.canvas.continueCommand = new Command("Continue", Command.SCREEN, 1);
            this.state.canvas = this.canvas;
            Display.getDisplay(this).setCurrent(this.canvas);
            this.startJob(0);
        }
    }

    protected void pauseApp() {
        if (this.canvas.screen == 2 && this.canvas.isRacing()) {
            this.canvas.pause();
        }
    }

    protected void destroyApp(final boolean unconditional) {
        // canvas is still null if the MIDlet ends before startApp has run.
        if (this.canvas != null && this.canvas.isRacing()) {
            this.store(this.canvas.saveGame());
        }
    }

    public void commandAction(final Command command, final Displayable displayable) {
        this.canvas.hideNotify();
        // Continue starts job 2, the next level; Next drops the stored race before going back to
        // the menu.
        if (command == this.canvas.continueCommand) {
            this.startJob(2);
        }
        else if (command == this.canvas.nextCommand) {
            try {
                RecordStore.deleteRecordStore("race");
            }
            catch (Exception ex) {}
            this.showMenu();
        }
    }

    final void startJob(final int job) {
        // job is set before the thread starts, since run reads it; screen is 0 before showNotify,
        // which starts the progress painter only on that screen.
        this.job = job;
        this.gauge.setValue(0);
        this.canvas.screen = 0;
        this.canvas.showNotify();
        new Thread(this).start();
    }

    public void run() {
        try {
            if (this.job == 0) {
                this.load();
            }
            else if (this.job == 1) {
                this.canvas.startNewGame(this.state.slots[1], this.gauge);
            }
            else if (this.job == 2) {
                this.canvas.loadLevel(this.gauge);
            }
            else {
                this.canvas.loadGame(this.race, this.gauge);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // A failed job was only printed; the screen still leaves 0 here, which also ends the
        // painter loop in SpriteDecoder.run.
        if (this.job == 0) {
            this.showMenu();
        }
        else {
            this.canvas.screen = 2;
            this.canvas.showNotify();
        }
    }

    private void load() throws IOException {
        this.state.logo = Image.createImage("/logo.png");
        final String text = new String(SpriteDecoder.readAll(this.getClass().getResourceAsStream("/text")), "UTF-8");
        final Vector rows = new Vector();
        int start = 0;
        int end;
        // A trailing newline adds no empty row: "a\nb\n" gives two rows.
        while ((end = text.indexOf('\n', start)) != -1) {
            rows.addElement(text.substring(start, end));
            start = end + 1;
        }
        if (start < text.length()) {
            rows.addElement(text.substring(start));
        }
        this.state.texts = new String[rows.size()];
        rows.copyInto(this.state.texts);
        this.canvas.strings = this.state.texts;
        // One glyph per character: the digits and ':' first, then whatever else the texts use.
        final StringBuffer chars = new StringBuffer("0123456789:");
        for (int i = 0; i < text.length(); ++i) {
            // Newlines get no glyph, and indexOf skips characters already listed.
            if (text.charAt(i) != '\n' && chars.toString().indexOf(text.charAt(i)) == -1) {
                chars.append(text.charAt(i));
            }
        }
        final Font device = Font.getDefaultFont();
        this.spacing = device.getHeight();
        this.glyphChars = new String[chars.length()];
        this.font = new Image[chars.length()];
        for (int c = 0; c < this.font.length; ++c) {
            final int width = device.charWidth(chars.charAt(c));
            // A new mutable image starts white in MIDP; below, pure white pixels become 0, which
            // createRGBImage with alpha takes as transparent, while other pixels keep the alpha
            // getRGB gave.
            final Image image = Image.createImage(width, this.spacing);
            final Graphics graphics = image.getGraphics();
            graphics.setColor(0);
            graphics.setFont(device);
            graphics.drawChar(chars.charAt(c), 0, 0, Graphics.LEFT | Graphics.TOP);
            final int[] argb = new int[width * this.spacing];
            image.getRGB(argb, 0, width, 0, 0, width, this.spacing);
            for (int p = 0; p < argb.length; ++p) {
                if ((argb[p] & 0xFFFFFF) == 0xFFFFFF) {
                    argb[p] = 0;
                }
            }
            this.font[c] = Image.createRGBImage(argb, width, this.spacing, true);
            this.glyphChars[c] = String.valueOf(chars.charAt(c));
        }
        this.loadFlags(this.gauge);
        this.labels = new String[4];
        // The menu labels are text rows 24 to 27; paint also reads rows 28 to 30.
        System.arraycopy(this.state.texts, 24, this.labels, 0, 4);
        this.values = new int[4];
        for (int j = 0; j < 4; ++j) {
            // Values start at 0; a ':' row starts at 1 only when sound is on.
            if (this.labels[j].indexOf(':') != -1 && this.sound) {
                this.values[j] = 1;
            }
        }
        this.arrows = new Image[] { Image.createImage(7, 4), Image.createImage(7, 4) };
        this.layoutItems();
        this.canvas.buildHud();
        // The clock's separator: ':' follows the ten digits in the font.
        this.canvas.hudDigits[2] = this.font[10];
        this.canvas.carIcons = this.images;
        this.canvas.collectGarbage();
        this.gauge.setValue(100);
    }

    final void showMenu() {
        this.canvas.screen = 1;
        this.canvas.playSound(this.menuMusic);
        this.canvas.showNotify();
    }

    /**
     * Continue: loads the stored race, if there is one.
     */
    final void resume() {
        try {
            // Opening with false throws when nothing is stored, and the catch keeps the menu
            // without starting a job.
            final RecordStore recordStore = RecordStore.openRecordStore("race", false);
            this.race = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            this.startJob(3);
        }
        catch (Exception ex) {}
    }

    /**
     * Back to the menu from a paused race, storing it when it is in progress.
     */
    final void leaveRace() {
        this.canvas.screen = 1;
        if (this.canvas.isRacing()) {
            this.store(this.canvas.saveGame());
        }
        // Cleared so the next race does not start paused.
        this.canvas.inMenu = false;
        this.showMenu();
    }

    private void store(final byte[] race) {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("race", true);
            // The first save adds the record, id 1 in a fresh store; later saves overwrite it. A
            // failure is only printed.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(race, 0, race.length);
            }
            else {
                recordStore.setRecord(1, race, 0, race.length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
