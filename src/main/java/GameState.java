import javax.microedition.lcdui.Image;

public class GameState {
    public Image logo;
    public Image[] flags;
    /**
     * The text table, one entry per line of /text; the canvas reads the same array as strings.
     */
    public String[] texts;
    /**
     * 0 the highlighted menu row, 1 the chosen team, 2 sound on (1) or off (0).
     */
    public int[] slots = new int[3];
    SpriteDecoder canvas;

    public String wrapRow(final String row, final int width) {
        return this.canvas.wrapText(row, width);
    }
}
