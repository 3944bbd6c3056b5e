/*
 * Draws the screens outside the race and the text of the game's glyph font, and turns menu input
 * into actions. paint picks by screen: the loading progress, the menu rows with the highlight and
 * the on/off word, or the team title and flag. keyPressed moves the shared slots and hands new
 * games, resumes and exits to GameBase. Text is measured, wrapped and drawn glyph by glyph,
 * through the index wordOf finds in game.glyphChars, with game.spacing as the line height, while a
 * painter thread repaints every 50 ms as long as screen is 0.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's base canvas: the loading, menu and team screens, the text drawn with the game font,
 * sounds, vibration and the menu codes. The race itself (screen 2) is drawn by RaceCanvas.
 */
public abstract class SpriteDecoder extends Canvas implements Runnable {
    public GameBase game;
    /**
     * The same array as state.texts: rows 28 and 29 are the words shown for values 1 and 0, and
     * row 30 is the team screen title.
     */
    public String[] strings;
    /**
     * 0 loading, 1 main menu, 2 the race, 3 team choice.
     */
    public int screen;
    /**
     * The race is paused.
     */
    public boolean inMenu;
    public boolean paintPending;
    /**
     * The last soft key pressed: -6 left, -7 right.
     */
    public int lastSoftKey;
    public int exitCode;
    public CommandListener listener;
    public Command nextCommand;
    public Command continueCommand;
    private final Random random = new Random();
    /**
     * The keypad spelling of each registered name; the n-th is menu action n.
     */
    private final Vector menuCodes = new Vector();
    /**
     * Keys typed since a code last fired, with '-' standing for each key that is no digit.
     */
    private final StringBuffer typed = new StringBuffer();
    /**
     * The thread that repaints the loading screen.
     */
    private Thread painter;

    /**
     * Reads in 1 KB chunks until the stream ends, closes it and returns all the bytes.
     */
    public static byte[] readAll(final InputStream inputStream) throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        int n;
        while ((n = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, n);
        }
        inputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    public static Image decodeSprite(final byte[] data) {
        return ImageDecoder.decode(data);
    }

    /**
     * Plays once, and only when slots[2] is 1; the clip is cast to a Sound.
     */
    public void playSound(final Object clip) {
        if (this.game.state.slots[2] == 1) {
            ((Sound) clip).play(1);
        }
    }

    /**
     * Only ms is used, and only when the game was built with vibration on.
     */
    public final void vibrate(final int frequency, final int ms) {
        if (this.game.vibration) {
            Display.getDisplay(this.game).vibrate(ms);
        }
    }

    /**
     * Returns 0 to n - 1; Random.nextInt throws for an n of 0 or less.
     */
    public final int randomInt(final int n) {
        return this.random.nextInt(n);
    }

    /**
     * Registers the name, spelled on the phone keypad, as the next menu code.
     */
    public final void addMenuCode(final String name) {
        final StringBuffer code = new StringBuffer();
        for (int i = 0; i < name.length(); ++i) {
            final char c = name.charAt(i);
            // Lowercase letters become their keypad digit, so "endlevel" becomes "36353835"; every
            // other character is kept as it is.
            code.append((c >= 'a' && c <= 'z') ? "22233344455566677778889999".charAt(c - 'a') : c);
        }
        this.menuCodes.addElement(code.toString());
    }

    /**
     * Adds the key to what was typed and returns the action whose code it now ends with, or -1. A
     * key that is no digit breaks any code typed so far.
     */
    public final int menuAction(final int keyCode) {
        // The typed keys are kept until a code fires, and the earliest registered code that the
        // tail matches wins: after 9, 3, 6, 3, 5, 3, 8, 3, 5 the tail 36353835 fires the code
        // registered for "endlevel".
        this.typed.append((keyCode >= '0' && keyCode <= '9') ? (char)keyCode : '-');
        final String keys = this.typed.toString();
        for (int i = 0; i < this.menuCodes.size(); ++i) {
            if (keys.endsWith((String)this.menuCodes.elementAt(i))) {
                this.typed.setLength(0);
                return i;
            }
        }
        return -1;
    }

    /**
     * The first word that holds c, or -1.
     */
    private static int wordOf(final String[] words, final char c) {
        // glyphChars entries are single characters, so for them the result is the glyph index.
        for (int i = 0; i < words.length; ++i) {
            if (words[i].indexOf(c) != -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each character a word holds becomes that word's first character.
     */
    public final String localize(final String s, final String[] words) {
        // With words {"aáà"}, 'á' becomes 'a'; characters in no word stay as they are.
        final StringBuffer text = new StringBuffer();
        for (int i = 0; i < s.length(); ++i) {
            final int word = wordOf(words, s.charAt(i));
            text.append((word == -1) ? s.charAt(i) : words[word].charAt(0));
        }
        return text.toString();
    }

    /**
     * The width of the widest line.
     */
    public final int textWidth(final String s) {
        // A '\n' restarts the count, and characters with no glyph add nothing; an empty string
        // gives 0.
        int widest = 0;
        int width = 0;
        for (int i = 0; i < s.length(); ++i) {
            final int c = wordOf(this.game.glyphChars, s.charAt(i));
            if (s.charAt(i) == '\n') {
                width = 0;
            }
            else if (c != -1) {
                width += this.game.font[c].getWidth();
            }
            if (width > widest) {
                widest = width;
            }
        }
        return widest;
    }

    public final int textHeight(final String s) {
        // One more line than newlines: "" is one line and "a\nb" two, each game.spacing high.
        int lines = 1;
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == '\n') {
                ++lines;
            }
        }
        return lines * this.game.spacing;
    }

    /**
     * Draws the text line by line; the anchor places each line (left, centre or right) and the
     * whole block (top or bottom) as in MIDP.
     */
    public final void drawText(final Graphics graphics, final String s, final Image[] font, final int x, int y, final int anchor) {
        // BOTTOM lifts the block by its whole height, so the last line ends at y.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.textHeight(s);
        }
        int start = 0;
        // end runs one past the string so that the last line, which has no '\n', is drawn too.
        for (int end = 0; end <= s.length(); ++end) {
            if (end < s.length() && s.charAt(end) != '\n') {
                continue;
            }
            final String line = s.substring(start, end);
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left -= this.textWidth(line) / 2;
            }
            else if ((anchor & Graphics.RIGHT) != 0) {
                left -= this.textWidth(line);
            }
            // Characters with no glyph are skipped and take no space, matching textWidth.
            for (int i = 0; i < line.length(); ++i) {
                final int c = wordOf(this.game.glyphChars, line.charAt(i));
                if (c != -1) {
                    graphics.drawImage(font[c], left, y, Graphics.LEFT | Graphics.TOP);
                    left += font[c].getWidth();
                }
            }
            y += this.game.spacing;
            start = end + 1;
        }
    }

    /**
     * Breaks the text at spaces so that no line is wider than width; line breaks already in it
     * stay.
     */
    public final String wrapText(final String s, final int width) {
        final StringBuffer text = new StringBuffer();
        String line = null;
        int start = 0;
        for (int end = 0; end <= s.length(); ++end) {
            // A word ends at a space, a '\n' or the end of the string; a word wider than width is
            // never split and stands on a line of its own.
            if (end < s.length() && s.charAt(end) != ' ' && s.charAt(end) != '\n') {
                continue;
            }
            final String word = s.substring(start, end);
            if (line == null) {
                line = word;
            }
            else if (this.textWidth(new StringBuffer().append(line).append(' ').append(word).toString()) > width) {
                // With the test's "Race result Championship\nGo!" and a width one more than
                // "Championship", this emits "Race result" when "Championship" would not fit after
                // it.
                text.append(line).append('\n');
                line = word;
            }
            else {
                line = new StringBuffer().append(line).append(' ').append(word).toString();
            }
            // A '\n' in the input ends the line as it is; the last line gets no '\n' added.
            if (end == s.length() || s.charAt(end) == '\n') {
                text.append(line);
                if (end < s.length()) {
                    text.append('\n');
                }
                line = null;
            }
            start = end + 1;
        }
        return text.toString();
    }

    /**
     * The template with every token replaced by value.
     */
    public static String compose(final String template, final String token, final String value) {
        final StringBuffer text = new StringBuffer();
        int start = 0;
        int at;
        // Matches are found left to right without overlap: "# of #" with "#" and "4th" gives "4th
        // of 4th".
        while ((at = template.indexOf(token, start)) != -1) {
            text.append(template.substring(start, at)).append(value);
            start = at + token.length();
        }
        return text.append(template.substring(start)).toString();
    }

    public void paint(final Graphics graphics) {
        final int width = this.getWidth();
        // Before load sets the logo, the loading screen draws nothing; after that, paintProgress
        // gets the gauge value.
        if (this.screen == 0) {
            if (this.game.state.logo != null) {
                this.game.paintProgress(graphics, this.game.gauge.getValue());
            }
            return;
        }
        graphics.setColor(this.game.colors[(this.screen == 1) ? 0 : 1]);
        graphics.fillRect(0, 0, width, this.getHeight());
        graphics.drawImage(this.game.state.logo, width / 2, 4, Graphics.HCENTER | Graphics.TOP);
        // Content starts 8 pixels below the logo, which sits 4 pixels from the top.
        int y = 12 + this.game.state.logo.getHeight();
        if (this.screen == 1) {
            for (int i = 0; i < this.game.labels.length; ++i) {
                String row = this.game.labels[i];
                // A row holding ':' shows text row 28 after it when its value is 1, and row 29
                // otherwise.
                if (row.indexOf(':') != -1) {
                    row = new StringBuffer().append(row).append(' ').append(this.strings[(this.game.values[i] == 1) ? 28 : 29]).toString();
                }
                // The highlight bar reaches 2 pixels above and below the text line.
                if (i == this.game.state.slots[0]) {
                    graphics.setColor(0xF1AA8F);
                    graphics.fillRect(0, y - 2, width, this.game.spacing + 4);
                }
                this.drawText(graphics, row, this.game.font, width / 2, y, Graphics.HCENTER | Graphics.TOP);
                y += this.game.spacing + 6;
            }
        }
        else {
            this.drawText(graphics, this.strings[30], this.game.font, width / 2, y, Graphics.HCENTER | Graphics.TOP);
            // The chosen team's flag sits two line heights under the title.
            graphics.drawImage(this.game.images[this.game.state.slots[1]], width / 2, y + this.game.spacing * 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Menu: up/down (2/8) move the highlight, fire (5) picks. Team: left/right (4/6) change the
     * team, fire (5) starts the game. Race: a soft key pauses; while paused the left one resumes
     * and the right one leaves for the menu.
     */
    public void keyPressed(final int keyCode) {
        // Soft keys are recorded on every screen, before the screen's own handling.
        if (keyCode == -6 || keyCode == -7) {
            this.lastSoftKey = keyCode;
        }
        final int action = this.getGameAction(keyCode);
        final int[] slots = this.game.state.slots;
        if (this.screen == 1) {
            final int rows = this.game.labels.length;
            if (action == UP || keyCode == KEY_NUM2) {
                // Moving up adds rows - 1 instead of subtracting 1 so that the modulo stays
                // positive: with 4 rows, row 0 goes to 3.
                slots[0] = (slots[0] + rows - 1) % rows;
            }
            else if (action == DOWN || keyCode == KEY_NUM8) {
                slots[0] = (slots[0] + 1) % rows;
            }
            else if (action == FIRE || keyCode == KEY_NUM5) {
                // Row 0 opens the team choice, row 1 resumes a stored race, a row with ':' flips
                // its value and lays out again, and any other row ends the MIDlet.
                if (slots[0] == 0) {
                    this.screen = 3;
                }
                else if (slots[0] == 1) {
                    this.game.resume();
                }
                else if (this.game.labels[slots[0]].indexOf(':') != -1) {
                    this.game.values[slots[0]] = 1 - this.game.values[slots[0]];
                    this.game.layoutItems();
                }
                else {
                    this.game.destroyApp(true);
                    this.game.notifyDestroyed();
                }
            }
            this.repaint();
        }
        else if (this.screen == 3) {
            final int teams = this.game.images.length;
            if (action == LEFT || keyCode == KEY_NUM4) {
                // The same wrap over the flag count: with 18 teams, team 0 goes left to 17.
                slots[1] = (slots[1] + teams - 1) % teams;
            }
            else if (action == RIGHT || keyCode == KEY_NUM6) {
                slots[1] = (slots[1] + 1) % teams;
            }
            else if (action == FIRE || keyCode == KEY_NUM5) {
                this.game.startJob(1);
            }
            this.repaint();
        }
        else if (this.screen == 2 && (keyCode == -6 || keyCode == -7)) {
            if (!this.inMenu) {
                this.pause();
            }
            else if (keyCode == -6) {
                this.inMenu = false;
                this.showNotify();
            }
            else {
                this.game.leaveRace();
            }
        }
    }

    final void pause() {
        this.inMenu = true;
        this.hideNotify();
        this.repaint();
    }

    /**
     * On the loading screen, starts the thread that repaints the progress.
     */
    public void showNotify() {
        // The alive check keeps repeated calls from starting a second painter while one is
        // running.
        if (this.screen == 0 && (this.painter == null || !this.painter.isAlive())) {
            (this.painter = new Thread(this)).start();
        }
        this.repaint();
    }

    public void run() {
        // Ends once a job or the menu moves screen off 0; the last repaint draws the new screen.
        while (this.screen == 0) {
            this.repaint();
            try {
                Thread.sleep(50L);
            }
            catch (InterruptedException ex) {}
        }
        this.repaint();
    }
}
