/*
 * Runs the in-race screen of the game on a 128 by 128 canvas. It loads a level's tile map,
 * checkpoint lines, gates, objects, coins and per-surface physics table from resources, builds
 * rotated sprites, steps a fixed-point simulation for four racers, and draws the world, the HUD
 * and the score panels shown between races. run loops on its own thread: it calls drawOrTick with
 * null to advance updateFrame, then requests a repaint and sleeps until paint calls drawOrTick
 * with a Graphics and clears paintPending, so a tick and a draw never run at once. Every racer,
 * fixed object and moving obstacle is a 28-int row of carStates; one tileMap cell is 2048 units,
 * one screen pixel is 128 units, angles are scaled by 1024 so a full turn is 368640, and sines are
 * scaled to 1024. state picks the step (2 level panel, 0 countdown, 1 race, 3 to 6 score tables, 7
 * final result), and buildHud must run before any level loads because loadLevelData copies
 * digitImages into the HUD.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Inherits from SpriteDecoder the static helpers readAll and decodeSprite, which this class uses
 * for sprite files, and the shared fields such as game, screen, inMenu, strings and listener,
 * which it reads for fonts, layout, text and commands.
 */
public final class RaceCanvas extends SpriteDecoder {
    /**
     * When false, the collision pass ignores contacts between the four racers and only tests them
     * against rows 4 and up. loadLevel sets it true and loadLevelData clears it for track types 1
     * and 3.
     */
    public static boolean rivalsActive;
    /**
     * Slot of the last key pressed, or -1. Many branches use a value other than -1 to mean "some
     * key is down", for example to skip a popup animation.
     */
    private int steerIndex;
    /**
     * Ten key slots in compass order: 0 up or 2, 1 is key 3, 2 right or 6, 3 is key 9, 4 down or
     * 8, 5 is key 7, 6 left or 4, 7 is key 1, 8 fire or 5, 9 is key 0.
     */
    private boolean[] keyHeld;
    /**
     * Loop condition of run. hideNotify clears it, and the thread then leaves after its current
     * frame.
     */
    private boolean running;
    private Thread gameThread;
    private long lastTickMs;
    /**
     * Real milliseconds since the previous tick, capped at 100 by run so a long pause cannot
     * produce a huge physics step.
     */
    private int frameMs;
    /**
     * frameMs rescaled so 1000 ms equals 1024. It is therefore at most 102, and every timer and
     * velocity in the simulation is advanced by it.
     */
    private int timeStep;
    /**
     * Screen phase: -1 before the first load, 0 countdown, 1 racing, 2 level panel, 3 to 6 result
     * tables, 7 final result, -2 finished (run then stops repainting).
     */
    public int state;
    /**
     * Countdown clock. setState(0) starts it at 4096 and updateFrame subtracts timeStep until it
     * drops below 0.
     */
    private int introTimer;
    /**
     * Read from the level file. Types 1 to 4 select the car, bike, boat or raft physics in
     * updateRacing, the sprite file and the surface table layout; type 5 runs no racing physics
     * and draws no coins.
     */
    private int trackType;
    /**
     * Number of ints per surface entry in surfaceData: 4 for types 1, 3 and 4, and 2 otherwise.
     */
    private int dataStride;
    /**
     * Per-surface physics values indexed by (tileMap value - 12) * dataStride. Values of 12 and
     * below all map to entry 0.
     */
    private int[] surfaceData;
    /**
     * One byte per 2048-unit cell, row-major with mapWidth columns. Values 1 to 12 are walls
     * handled by sweepCar through wallEdges and wallNormals, and values above 12 select a surface
     * entry.
     */
    public byte[] tileMap;
    /**
     * Width in cells; the file stores half of it, so it is always even.
     */
    public int mapWidth;
    public int mapHeight;
    /**
     * Four ints per checkpoint: the x and y of one end of a line across the track, then of the
     * other end, in world units at cell centres. The last checkpoint is the finish line.
     */
    public int[] trackPoints;
    private int checkpointCount;
    private int gateCount;
    /**
     * Four ints per gate: the checkpoint index it belongs to, the side sign the player starts on,
     * and the x and y of that checkpoint's midpoint. Only the player is tested against gates.
     */
    private int[] gates;
    public int coinCount;
    /**
     * x,y pairs in world units for the first coinCount coins. A collected coin is overwritten by
     * the last live pair, so the live ones always stay at the front.
     */
    public int[] coinPositions;
    private Image coinImage;
    /**
     * Drawn with digitImages[coinsCollected], so a level must hold fewer than ten coins for the
     * HUD to show the count.
     */
    private int coinsCollected;
    // one row of 28 values per racer and obstacle
    public int[][] carStates;
    /**
     * Rows 4 to 4 + fixedObjectCount - 1 are fixed objects. Rows after them are moving obstacles
     * drawn with obstacleImage.
     */
    public int fixedObjectCount;
    /**
     * quadDrag, linearDrag, surfaceGrip and surfaceFriction are reloaded from surfaceData for each
     * racer's current cell just before its velocity is integrated, so they only ever hold the
     * values of the racer being processed.
     */
    private int quadDrag;
    private int linearDrag;
    private int surfaceGrip;
    private int surfaceFriction;
    /**
     * 360 entries, one per degree, scaled so 1024 is 1.0. Headings use sin for x and -cos for y,
     * so angle 0 points up the screen and angles grow clockwise.
     */
    private static int[] sinTable;
    private static int[] cosTable;
    /**
     * Sixteen heading frames indexed by carStates[i][7]; for rafts all sixteen slots point to the
     * same image.
     */
    private Image[] carFrames;
    /**
     * Set only for the boat sprite: four segments of two endpoints each, picked by
     * carStates[i][24] and rotated to the heading by drawCars to draw a line at the boat.
     */
    private int[] boatOutline;
    private Image[] symbolImages;
    private Image[] climberFrames;
    /**
     * Four crash sprites for bikes, picked by carStates[i][25].
     */
    private Image[] bikeFrames;
    /**
     * Three sprites for the start effect under the player, each built from the same sprite file
     * with different palette entries.
     */
    private Image[] startEffectFrames;
    private Image obstacleImage;
    /**
     * Index of the loaded level. loadLevel increments it before building the file name, so -1
     * loads level0.lev.
     */
    private int levelIndex;
    private int baseSpeed;
    private int maxSpeed;
    private int acceleration;
    /**
     * Raft spin rate in angle units per 1024 time units, kept between 0 and 102400 by
     * updateRacing.
     */
    private int momentum;
    /**
     * Reused by two phases. During the countdown it counts the beeps already played, 0 to 4.
     * During a raft race it is the spin sign, -1 or 1, or 0 until the current first turns the
     * raft.
     */
    private int direction;
    /**
     * Drive values for the five AI modes of track type 1, indexed by carStates[i][15]. Mode 2 is
     * negative, so a car judged stuck reverses.
     */
    private int[] stateSpeeds;
    private int finishedCount;
    /**
     * References to the four racer rows ordered by live race position. updateRacing swaps
     * neighbours by reference and writes each index into column 22.
     */
    private int[][] placements;
    /**
     * Racer rows in finishing order: racers that finished first, then the rest ordered by progress
     * when the player finishes.
     */
    private int[][] finishOrder;
    /**
     * Accumulated timeStep since the start, so raceTime >> 10 is whole seconds.
     */
    private int raceTime;
    /**
     * HUD time as five images drawn right-aligned: minute tens and units in slots 0 and 1, second
     * tens and units in slots 3 and 4.
     */
    public Image[] hudDigits;
    /**
     * Point the compass needle aims at, set by placeRacer for the player only.
     */
    private int targetX;
    private int targetY;
    private Image compassImage;
    /**
     * Four prebuilt place labels, indexed by the player's carStates[0][22].
     */
    private Image[] positionBanners;
    private String titleText;
    private String subtitleText;
    /**
     * Five by six ints created only for track type 5; saveGame and loadGame carry it when present.
     */
    private int[][] bonusData;
    private int sessionFlag;
    private Image optionsImage;
    /**
     * Runs from 0 to 6144 after racing starts while optionsImage slides down off the screen; 6144
     * or more hides it.
     */
    private int wipeProgress;
    private int wipeX;
    private boolean skippingGame;
    /**
     * Range of 32-pixel blocks that drawGroundTiles computes each frame and drawOverlayTiles and
     * drawTopTiles reuse, so the ground must be drawn first.
     */
    private int viewStartCol;
    private int viewStartRow;
    private int viewEndCol;
    private int viewEndRow;
    /**
     * One image per tile id, 105 slots. Ids 34 to 61 are never loaded here because those ids are
     * drawn from tileVariants.
     */
    private Image[] tileImages;
    /**
     * Animated tiles indexed by (id - 34) and then animFrame.
     */
    private Image[][] tileVariants;
    /**
     * One ground tile id per 32-pixel block (two by two cells), with tileCols blocks per row; id 0
     * draws nothing.
     */
    private byte[] groundMap;
    /**
     * Per block, a list of (id, x offset, y offset) triples drawn after the ground and before
     * coins and cars.
     */
    private byte[][] overlayTiles;
    /**
     * Per block, triples in the same layout as overlayTiles, drawn after cars and obstacles so
     * they cover them.
     */
    private byte[][] topTiles;
    /**
     * Used modulo its length while reading tile ids: a read id is decremented until validTiles[(id
     * + 2) % 3] is true, which for ids of 0 and above lands on 1, 4, 7 and so on, or below zero,
     * which is then clamped to 0.
     */
    private boolean[] validTiles;
    private int tileCols;
    private int tileRows;
    /**
     * Top-left of the view in pixels, clamped by setCamera to 0 through maxCameraX and maxCameraY.
     */
    private int cameraX;
    private int cameraY;
    private int maxCameraX;
    private int maxCameraY;
    private int animFrame;
    public Image podiumImage;
    public Image[] digitImages;
    public Image flagImage;
    /**
     * The player's entry id. It is placed at roster[0][0], so the player is always racer 0, and it
     * indexes scores, carIcons and the standings rows.
     */
    public byte playerIndex;
    public byte[] scores;
    public byte[][] roster;
    /**
     * Rows of three bytes: entry id, the number shown in the first column, and points.
     * sortByColumn orders them by points, descending.
     */
    public byte[][] standings;
    /**
     * Horizontal step between HUD digits: the width of the zero glyph plus two pixels.
     */
    public int digitAdvance;
    public int digitHeight;
    /**
     * Height of the top part of the result panel; text and rows are drawn and clipped below it.
     */
    public int panelOffset;
    /**
     * Scroll position of the result panel: pixels in states 2 and 7, rows in states 3 to 6. It is
     * kept between 0 and maxScroll.
     */
    public int scrollIndex;
    public int maxScroll;
    /**
     * Time the scroll key has been held. updateStandings also uses -9999999 in it to mean "no key
     * held".
     */
    public int scrollAccum;
    public int scrollBase;
    public Image[] carIcons;
    /**
     * Height of the opening panel animation; it grows to 118 and is then set to -1, which means
     * the panel is fully open.
     */
    public int popupHeight;
    /**
     * Rows revealed so far in the state 3 to 5 tables, 0 to 4, derived from countdownMs in whole
     * seconds.
     */
    public int countdownStep;
    public int countdownMs;
    public Image previewImage;
    public Image ropeImage;
    /**
     * Time the result panel has been left alone. It is reset by any scroll or fire and, once past
     * 5120, makes renderFrame show a hint label.
     */
    public int overlayTimer;
    /**
     * Four tone clips read by loadSounds: 0 and 1 are the countdown beeps, and 2 or 3 plays when
     * the score table opens. Slots whose read failed stay null.
     */
    private Object[] soundClips;
    private int[] wallEdges;
    private int[] wallNormals;
    public int[] backgroundColors;
    
    public RaceCanvas() {
        this.keyHeld = new boolean[10];
        this.stateSpeeds = new int[5];
        this.validTiles = new boolean[] { true, false, false };
        // Four values per wall tile id (13 ids), read at tile << 2 by sweepCar: the x and y of one
        // end of the tile's wall line and then of the other end, as offsets from the tile's
        // top-left corner in world units.
        this.wallEdges = new int[] { 0, 0, 0, 0, 2048, 0, 1024, 0, 0, 2048, 1024, 2048, 0, 0, 0, 1024, 2048, 2048, 2048, 1024, 2048, 0, 1324, 724, 2048, 2048, 1324, 1324, 0, 2048, 724, 1324, 0, 0, 724, 724, 0, 0, -724, 724, 2048, 0, 1324, -724, 2048, 2048, 2772, 1324, 0, 2048, 1324, 2772 };
        // Two values per wall tile id (13 ids), read at tile << 1 by sweepCar, giving the wall's
        // normal in the same 1024 scale as the sine table; the normal is used to test approach and
        // to reflect velocity.
        this.wallNormals = new int[] { 0, 0, 0, 1024, 0, -1024, 1024, 0, -1024, 0, 724, 724, -724, 724, -724, -724, 724, -724, 724, 724, -724, 724, -724, -724, 724, -724 };
        // Fill colour behind the tiles, indexed by trackType 0 to 5.
        this.backgroundColors = new int[] { 0, 433677, 8170201, 8170201, 433677, 10592673 };
        // scores holds one byte per entry id 0 to 17. roster is then shaped as four groups of four
        // and one group of two, 18 slots in all, so shuffleRoster can deal every id exactly once.
        this.scores = new byte[18];
        (this.roster = new byte[5][4])[4] = new byte[2];
        this.hudDigits = new Image[5];
        try {
            this.compassImage = Image.createImage("/compass.png");
            // Only the array is made here; buildHud draws the four label images once the font is
            // available.
            this.positionBanners = new Image[4];
        }
        catch (Exception ex) {
            System.out.println("GFX INITIAL ERROR");
            System.out.println(ex.toString());
        }
        try {
            RaceCanvas.sinTable = new int[360];
            RaceCanvas.cosTable = new int[360];
            // Fills the first half: degrees 0 to 90 come from computeSin, 91 to 179 mirror them,
            // and each write also stores the negated value 180 degrees later. For example,
            // sin[150] copies sin[30], and sin[210] is -sin[30].
            for (int i = 0; i < RaceCanvas.sinTable.length / 2; ++i) {
                if (i <= 90) {
                    RaceCanvas.sinTable[i] = computeSin(i);
                    // computeSin(90) yields 1023, so the peak is forced to exactly 1024, the
                    // fixed-point 1.0.
                    if (i == 90) {
                        RaceCanvas.sinTable[i] = 1024;
                    }
                }
                else if (i <= 180) {
                    RaceCanvas.sinTable[i] = RaceCanvas.sinTable[180 - i];
                }
                RaceCanvas.sinTable[i + 180] = -RaceCanvas.sinTable[i];
            }
            // cos(j) is read as sin(90 - j), wrapped into 0..359. For example, cos[0] = sin[90] =
            // 1024, and cos[180] reads sin[270] = -1024.
            for (int j = 0; j < 360; ++j) {
                int n = 90 - j;
                if (n < 0) {
                    n += 360;
                }
                RaceCanvas.cosTable[j] = RaceCanvas.sinTable[n];
            }
        }
        catch (Exception ex2) {
            System.out.println("TRIG ERROR");
            System.out.println(ex2.toString());
        }
    }
    
    /**
     * Reads the four tone clips from the resource "/s" and hands the last one to game.menuMusic.
     */
    private void loadSounds() {
        this.soundClips = new Object[4];
        try {
            // Clips are stored back to back in this one resource, so the read order and clip
            // lengths below must match the file exactly.
            final InputStream inputStream = this.getClass().getResourceAsStream("/s");
            for (int i = 0; i < this.soundClips.length; ++i) {
                byte[] array;
                // Clips 0 and 1 are 11 bytes; clips 2 and 3 are 22 bytes.
                if (i == 0 || i == 1) {
                    array = new byte[11];
                }
                else {
                    array = new byte[22];
                }
                final byte[] array2 = new byte[2];
                for (int j = 0; j < array.length; ++j) {
                    // each byte is stored as two hex characters
                    inputStream.read(array2);
                    array[j] = (byte)Integer.parseInt(new StringBuffer().append("").append((char)array2[0]).append((char)array2[1]).toString(), 16);
                }
                // Each decoded byte buffer becomes a Sound of type 1.
                this.soundClips[i] = new Sound(array, 1);
            }
            inputStream.close();
        }
        catch (Exception ex) {}
        // Assigned even when loading failed, in which case menuMusic becomes null.
        this.game.menuMusic = this.soundClips[3];
    }
    
    public final void playSound(final Object o) {
        // Clips that could not be loaded are null, so null is filtered here before reaching the
        // inherited player.
        if (o != null) {
            super.playSound(o);
        }
    }
    
    /**
     * Loads the ten climber symbol images and four climber frames for track type 5. Each file that
     * fails leaves its slot null and prints a message.
     */
    private void loadSymbolImages() {
        this.symbolImages = new Image[10];
        // File i is stored at slot array[i]: for example, /Climber/0.png goes to slot 9 and
        // /Climber/2.png goes to slot 0.
        final int[] array = { 9, 7, 0, 1, 6, 8, 2, 5, 4, 3 };
        for (int i = 0; i < 10; ++i) {
            try {
                this.symbolImages[array[i]] = Image.createImage(new StringBuffer().append("/Climber/").append(i).append(".png").toString());
            }
            catch (Exception ex) {
                System.out.println(new StringBuffer().append("ERROR LOADING SYMBOL NUMBER ").append(i).toString());
            }
        }
        this.climberFrames = new Image[4];
        for (int j = 0; j < 4; ++j) {
            try {
                this.climberFrames[j] = Image.createImage(new StringBuffer().append("/Climber/d").append(j).append(".png").toString());
            }
            catch (Exception ex2) {
                System.out.println(new StringBuffer().append("ERROR LOADING SYMBOL NUMBER ").append(j).toString());
            }
        }
    }
    
    /**
     * Builds sixteen heading frames from one sprite file by padding it into a square and then
     * flipping or rotating it per frame, advancing the gauge once per frame. The pixel bytes
     * follow a header whose first big-endian short is its length minus 2, followed by width and
     * height shorts, with one byte per pixel row-major after it. A failure is printed and leaves
     * later frames null.
     */
    private void loadCarSprites(final String s, final Gauge gauge) {
        this.carFrames = new Image[16];
        if (s.equals("/boat.bsi")) {
            // Only the boat gets an outline; drawCars reads it for track type 2 and indexes it by
            // the paddle frame in column 24.
            this.boatOutline = new int[] { -407, -407, 407, 407, -576, 0, 576, 0, -407, 407, 407, -407, -576, 0, 576, 0 };
        }
        else {
            this.boatOutline = null;
        }
        try {
            final byte[] array = SpriteDecoder.readAll(this.getClass().getResourceAsStream(s));
            // n is the full header size, so source pixel (x, y) is at array[n + y * n2 + x]; n2 is
            // the width and n3 the height.
            final int n = ((array[0] & 0xFF) << 8 | (array[1] & 0xFF)) + 2;
            final int n2 = (array[2] & 0xFF) << 8 | (array[3] & 0xFF);
            final int n3 = (array[4] & 0xFF) << 8 | (array[5] & 0xFF);
            int n4;
            // Side of the square canvas, chosen per track type and source width: 36 or 18 for
            // types 1, 2 and 4, and 57 or 29 otherwise.
            if (this.trackType == 1 || this.trackType == 2 || this.trackType == 4) {
                n4 = ((n2 == 16) ? 36 : 18);
            }
            else {
                n4 = ((n2 == 40) ? 57 : 29);
            }
            // Copy of the header followed by a square pixel area, whose width and height fields
            // are then overwritten below with the square side so decodeSprite reads it as n4 by
            // n4.
            final byte[] array2 = new byte[n + n4 * n4];
            for (int i = 0; i < n; ++i) {
                array2[i] = array[i];
            }
            array2[2] = 0;
            array2[3] = (byte)n4;
            array2[4] = 0;
            array2[5] = (byte)n4;
            // build 16 headings: quarter turns by flipping, the rest by rotation
            for (int j = 0; j < 16; ++j) {
                gauge.setValue(gauge.getValue() + 1);
                for (int k = 0; k < n4; ++k) {
                    for (int l = 0; l < n4; ++l) {
                        // Cleared every frame because the rotated case writes only the pixels
                        // whose source falls inside the sprite; without this, the previous frame's
                        // pixels would remain at the corners.
                        array2[n + k * n4 + l] = 0;
                    }
                }
                // Frames 0 and 8 copy the sprite centred in the square, with frame 8 reversed on
                // both axes, which is a half turn.
                if (j == 0 || j == 8) {
                    for (int n9 = 0; n9 < n3; ++n9) {
                        for (int n10 = 0; n10 < n2; ++n10) {
                            int n11 = n9;
                            int n12 = n10;
                            if (j == 8) {
                                n11 = n3 - n9;
                                n12 = n2 - n10;
                            }
                            // Centring offset. For example, a 16-wide sprite in a 36 square starts
                            // at column 10.
                            final int n13 = n12 + (n4 - n2) / 2;
                            array2[n + ((n11 + (n4 - n3) / 2) * n4 + n13)] = array[n + (n9 * n2 + n10)];
                        }
                    }
                }
                else if (j == 4 || j == 12) {
                    for (int n14 = 0; n14 < n3; ++n14) {
                        for (int n15 = 0; n15 < n2; ++n15) {
                            int n16 = n3 - n14;
                            int n17 = n15;
                            if (j == 12) {
                                n16 = n14;
                                n17 = n2 - n15;
                            }
                            final int n18 = n16 + (n4 - n3) / 2;
                            array2[n + ((n17 + (n4 - n2) / 2) * n4 + n18)] = array[n + (n14 * n2 + n15)];
                        }
                    }
                }
                else {
                    // Angle for the other frames: 359 - 360 * j / 16 in integer degrees. For
                    // example, frame 1 uses 337 and frame 2 uses 314, so the frames step by about
                    // 22.5 degrees.
                    final int n19 = 359 - 360 * j / 16;
                    final int n20 = RaceCanvas.cosTable[n19];
                    final int n21 = RaceCanvas.sinTable[n19];
                    // Maps backwards: each destination pixel's offset from the square's centre is
                    // rotated into source coordinates with the 1024-scaled cos and sin and shifted
                    // right by 10, and is copied only if it lands inside the sprite. Walking the
                    // destination this way leaves no holes.
                    for (int n22 = 0; n22 < n4; ++n22) {
                        for (int n23 = 0; n23 < n4; ++n23) {
                            final int n24 = (n20 * (n23 - n4 / 2) - n21 * (n22 - n4 / 2) >> 10) + n2 / 2;
                            final int n25 = (n21 * (n23 - n4 / 2) + n20 * (n22 - n4 / 2) >> 10) + n3 / 2;
                            if (n24 >= 0 && n25 >= 0 && n24 < n2 && n25 < n3) {
                                array2[n + (n22 * n4 + n23)] = array[n + (n25 * n2 + n24)];
                            }
                        }
                    }
                }
                // The same buffer is decoded once per frame, so it must be complete before each
                // call and is then reused for the next heading.
                this.carFrames[j] = SpriteDecoder.decodeSprite(array2);
            }
            System.gc();
            // Frame 4, one of the quarter-turn frames, doubles as the preview image on the level
            // panel.
            this.previewImage = this.carFrames[this.carFrames.length / 4];
            if (this.trackType == 4) {
                this.bikeFrames = new Image[4];
                final byte[] array3 = SpriteDecoder.readAll(this.getClass().getResourceAsStream("/bike_c.bsi"));
                final int n26 = (array3[0] & 0xFF00 | (array3[1] & 0xFF)) + 2;
                final int n27 = (array3[2] & 0xFF) << 8 | (array3[3] & 0xFF);
                final int n28 = (array3[4] & 0xFF) << 8 | (array3[5] & 0xFF);
                // The bike crash frames use a square whose side is the source height; frames 0 and
                // 2 copy the sprite straight and reversed, and frames 1 and 3 swap its axes.
                final int n29 = n28;
                final byte[] array4 = new byte[n26 + n29 * n29];
                for (int n30 = 0; n30 < n26; ++n30) {
                    array4[n30] = array3[n30];
                }
                array4[2] = 0;
                array4[3] = (byte)n29;
                array4[4] = 0;
                array4[5] = (byte)n29;
                for (int n31 = 0; n31 < 4; ++n31) {
                    for (int n32 = 0; n32 < n29; ++n32) {
                        for (int n33 = 0; n33 < n29; ++n33) {
                            array4[n26 + (n32 * n29 + n33)] = 0;
                        }
                    }
                    if (n31 == 0 || n31 == 2) {
                        for (int n34 = 0; n34 < n28; ++n34) {
                            for (int n35 = 0; n35 < n27; ++n35) {
                                int n36 = n35;
                                int n37 = n34;
                                if (n31 == 2) {
                                    n37 = n28 - n34 - 1;
                                    n36 = n27 - n35;
                                }
                                final int n38 = n36 + (n29 - n27) / 2;
                                array4[n26 + ((n37 + (n29 - n28) / 2) * n29 + n38)] = array3[n26 + (n34 * n27 + n35)];
                            }
                        }
                    }
                    else if (n31 == 1 || n31 == 3) {
                        for (int n39 = 0; n39 < n28; ++n39) {
                            for (int n40 = 0; n40 < n27; ++n40) {
                                int n41 = n28 - n39;
                                int n42 = n40;
                                if (n31 == 3) {
                                    n41 = n39;
                                    n42 = n27 - n40 - 1;
                                }
                                final int n43 = n41 + (n29 - n28) / 2;
                                array4[n26 + ((n42 + (n29 - n27) / 2) * n29 + n43)] = array3[n26 + (n39 * n27 + n40)];
                            }
                        }
                    }
                    this.bikeFrames[n31] = SpriteDecoder.decodeSprite(array4);
                }
                System.gc();
            }
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("ERROR LOADING CARS ").append(ex.toString()).toString());
        }
    }
    
    /**
     * Loads every tile image the current level references, plus the shared images for the level
     * (podium, options, coin, start lamps, obstacle, flag and rope), caching each so a later level
     * only loads what is missing. The gauge moves from 20 to 68.
     */
    private void loadTileImages(final Gauge gauge) {
        // One flag per tile id. Ids come from bytes in the level file and must lie between 0 and
        // 104 to index this array.
        final boolean[] array = new boolean[105];
        for (int i = 0; i < this.groundMap.length; ++i) {
            array[this.groundMap[i]] = true;
        }
        for (int j = 0; j < this.topTiles.length; ++j) {
            if (this.topTiles[j] != null) {
                // Entries are (id, x, y) triples, so only every third byte is an id.
                for (int k = 0; k < this.topTiles[j].length; k += 3) {
                    array[this.topTiles[j][k]] = true;
                }
            }
        }
        for (int l = 0; l < this.overlayTiles.length; ++l) {
            if (this.overlayTiles[l] != null) {
                for (int n = 0; n < this.overlayTiles[l].length; n += 3) {
                    array[this.overlayTiles[l][n]] = true;
                }
            }
        }
        gauge.setValue(20);
        if (this.tileImages == null) {
            this.tileImages = new Image[105];
        }
        if (this.tileVariants == null) {
            this.tileVariants = new Image[28][];
        }
        // Starts at 1 because id 0 is never drawn. Each step moves the gauge through 20 to 65.
        for (int n2 = 1; n2 < array.length; ++n2) {
            gauge.setValue(n2 * 45 / array.length + 20);
            if (array[n2]) {
                // The file name is built from the padded id, (id - 1) / 3 and (id - 1) % 3. For
                // example, id 7 gives "/007_02_0.png" and id 100 gives "/100_33_0.png".
                final int n3 = (n2 - 1) / this.validTiles.length;
                final int n4 = (n2 - 1) % this.validTiles.length;
                String s = new StringBuffer().append("0").append(n2).toString();
                if (n2 < 10) {
                    s = new StringBuffer().append("00").append(n2).toString();
                }
                else if (n2 > 99) {
                    s = new StringBuffer().append("").append(n2).toString();
                }
                String s2 = new StringBuffer().append("").append(n3).toString();
                if (n3 < 10) {
                    s2 = new StringBuffer().append("0").append(n3).toString();
                }
                final String s3 = new StringBuffer().append("").append(n4).toString();
                try {
                    // Ids 34 to 61 are skipped because ground and overlay drawing fetch them from
                    // tileVariants, and images already loaded for an earlier level are kept.
                    if ((n2 < 34 || n2 > 61) && this.tileImages[n2] == null) {
                        this.tileImages[n2] = Image.createImage(new StringBuffer().append("/").append(s).append("_").append(s2).append("_").append(s3).append(".png").toString());
                    }
                }
                catch (Exception ex) {
                    System.out.println(new StringBuffer().append("Problem loading ").append(n2).append(" ").append(s).append("_").append(s2).append("_").append(s3).append(".png ").append(ex.toString()).toString());
                }
            }
        }
        try {
            if (this.podiumImage == null) {
                this.podiumImage = Image.createImage("/podium.png");
            }
            if (this.optionsImage == null) {
                this.optionsImage = Image.createImage("/Options.png");
            }
            if (this.coinImage == null) {
                this.coinImage = Image.createImage("/key.png");
            }
            // Built only once: each pass recolours the palette entries of the two lamps not
            // chosen, decodes the sprite, and restores the pixels it blanked.
            if (this.startEffectFrames == null) {
                this.startEffectFrames = new Image[3];
                final byte[] array2 = SpriteDecoder.readAll(this.getClass().getResourceAsStream("/pci.bsi"));
                final int headerSize = (array2[0] & 0xFF00 | (array2[1] & 0xFF)) + 2;
                final int width = (array2[2] & 0xFF) << 8 | (array2[3] & 0xFF);
                // Holds the offsets of pixels blanked in one pass, so the sprite must contain at
                // most 52 pixels of any one lamp value.
                final short[] array3 = new short[52];
                final int[] array4 = { 10092288, 8440832 };
                // one frame per lit lamp: recolour the palette and blank the other lamps' pixels
                for (int n6 = 0; n6 < 3; ++n6) {
                    // For each lamp other than n6, the three palette bytes at 8 + (lamp + 1) * 3
                    // receive the next colour of array4 in turn.
                    int n7 = 0;
                    for (int n8 = 0; n8 < 3; ++n8) {
                        if (n8 != n6) {
                            array2[8 + (n8 + 1) * 3] = (byte)(array4[n7] >> 16 & 0xFF);
                            array2[9 + (n8 + 1) * 3] = (byte)(array4[n7] >> 8 & 0xFF);
                            array2[10 + (n8 + 1) * 3] = (byte)(array4[n7] & 0xFF);
                            ++n7;
                        }
                    }
                    // Every pixel equal to n6 + 1 is set to 0 and its offset remembered, so it can
                    // be put back after decoding and the next pass starts from the original
                    // pixels.
                    int n9 = 0;
                    for (int n10 = 0; n10 < ((array2[4] & 0xFF) << 8 | (array2[5] & 0xFF)); ++n10) {
                        for (int n11 = 0; n11 < width; ++n11) {
                            if (array2[headerSize + n10 * width + n11] > 0 && array2[headerSize + n10 * width + n11] == n6 + 1) {
                                array3[n9] = (short)(headerSize + n10 * width + n11);
                                array2[array3[n9]] = 0;
                                ++n9;
                            }
                        }
                    }
                    this.startEffectFrames[n6] = SpriteDecoder.decodeSprite(array2);
                    for (int n12 = 0; n12 < n9; ++n12) {
                        array2[array3[n12]] = (byte)(n6 + 1);
                    }
                }
            }
            System.gc();
            // Obstacles are drawn only for boat and raft levels, which are the types that load
            // this image.
            if ((this.trackType == 2 || this.trackType == 3) && this.obstacleImage == null) {
                this.obstacleImage = Image.createImage("/buffalo-1.png");
            }
            if (this.trackType == 5) {
                if (this.flagImage == null) {
                    this.flagImage = Image.createImage("/flag.png");
                }
                if (this.ropeImage == null) {
                    this.ropeImage = Image.createImage("/Climber/rope.png");
                }
            }
        }
        catch (Exception ex2) {
            System.out.println(new StringBuffer().append("ERROR IN MISC GRAPHICS LOADING ").append(ex2.toString()).toString());
        }
        gauge.setValue(68);
    }
    
    /**
     * Public hook so callers can ask for a collection between heavy loading steps.
     */
    public final void collectGarbage() {
        System.gc();
    }
    
    /**
     * Drops every per-level array and image so the heap can be reclaimed before the next level
     * loads. Image arrays are emptied element by element as well as nulled, so any other reference
     * to the same array no longer keeps the images alive.
     */
    private void unloadLevel() {
        this.tileMap = null;
        this.surfaceData = null;
        this.trackPoints = null;
        this.gates = null;
        this.boatOutline = null;
        this.coinPositions = null;
        this.podiumImage = null;
        this.optionsImage = null;
        this.coinImage = null;
        this.ropeImage = null;
        this.startEffectFrames = null;
        clearImages(this.tileImages);
        clearImages(this.carFrames);
        clearImages(this.symbolImages);
        clearImages(this.climberFrames);
        if (this.tileVariants != null) {
            for (int i = 0; i < this.tileVariants.length; ++i) {
                clearImages(this.tileVariants[i]);
                this.tileVariants[i] = null;
            }
        }
        this.tileVariants = null;
        this.tileImages = null;
        this.carFrames = null;
        this.symbolImages = null;
        this.climberFrames = null;
        this.obstacleImage = null;
        if (this.bonusData != null) {
            for (int j = 0; j < this.bonusData.length; ++j) {
                this.bonusData[j] = null;
            }
        }
        this.bonusData = null;
        clearRows(this.overlayTiles);
        clearRows(this.topTiles);
        this.overlayTiles = null;
        this.topTiles = null;
        this.groundMap = null;
        System.gc();
    }
    
    /**
     * Nulls every row of a table; a null table is ignored.
     */
    private static void clearRows(final byte[][] array) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length; ++i) {
            array[i] = null;
        }
    }
    
    /**
     * Nulls every slot of an image array; a null array is ignored.
     */
    private static void clearImages(final Image[] array) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length; ++i) {
            array[i] = null;
        }
    }
    
    /**
     * Picks digit images out of the game font, registers the menu codes, loads the sounds and
     * draws the four place labels sized to the widest localized text.
     */
    public final void buildHud() {
        this.digitImages = new Image[10];
        for (int i = 0; i < 10; ++i) {
            char c = '\0';
            // Scans each glyph string for the digit's character, and the first matching font image
            // wins. If a digit is in no string, its slot stays null.
            while (c < this.game.glyphChars.length) {
                if (this.game.glyphChars[c].indexOf(new StringBuffer().append("").append(i).toString()) != -1) {
                    this.digitImages[i] = this.game.font[c];
                    break;
                }
                else {
                    ++c;
                }
            }
        }
        // Spacing and height are taken from the zero glyph and used for every digit.
        this.digitAdvance = this.digitImages[0].getWidth() + 2;
        this.digitHeight = this.digitImages[0].getHeight();
        // keyPressed acts on the menuAction results 0 to 8: 0 jumps to the finish, 1 places all
        // racers near it, 2 starts skip mode, and 3 to 8 also pick the level index.
        this.addMenuCode("endlevel");
        this.addMenuCode("telepend");
        this.addMenuCode("skipgame");
        this.addMenuCode("skipto01");
        this.addMenuCode("skipto02");
        this.addMenuCode("skipto03");
        this.addMenuCode("skipto04");
        this.addMenuCode("skipto05");
        this.addMenuCode("skipto06");
        this.loadSounds();
        try {
            final String[] array = { "1st", "2nd", "3rd", "4th" };
            int n = 0;
            // All labels share one size: the widest localized text plus 4 pixels, and the text
            // height plus 4.
            for (int i = 0; i < this.positionBanners.length; ++i) {
                array[i] = this.localize(array[i], this.game.glyphChars);
                final int textWidth;
                if ((textWidth = this.textWidth(array[i])) > n) {
                    n = textWidth;
                }
            }
            final int n2 = this.textHeight(array[0]) + 4;
            final int n3 = n + 4;
            for (int j = 0; j < this.positionBanners.length; ++j) {
                this.positionBanners[j] = Image.createImage(n3, n2);
                final Graphics graphics = this.positionBanners[j].getGraphics();
                graphics.setColor(0);
                // A black fill covered by a white fill one pixel inside gives a one-pixel border;
                // the text sits at (2, 2).
                graphics.fillRect(0, 0, n3, n2);
                graphics.setColor(16777215);
                graphics.fillRect(1, 1, n3 - 2, n2 - 2);
                this.drawText(graphics, array[j], this.game.font, 2, 2, Graphics.LEFT | Graphics.TOP);
                array[j] = null;
            }
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("ERROR IN PLACING CREATION ").append(ex.toString()).toString());
        }
    }
    
    /**
     * Restores a save made by saveGame: reads the level index, reloads that level so every array
     * exists, then overwrites the racer rows and race progress in exactly the order saveGame wrote
     * them.
     */
    public final void loadGame(final byte[] array, final Gauge gauge) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(array));
            this.levelIndex = dataInputStream.readByte();
            // loadLevel increments before building the file name, so the saved index is lowered
            // first. For example, a saved 2 becomes 1 here and loadLevel then reads level2.lev.
            --this.levelIndex;
            this.loadLevel(gauge);
            // Only the four racer rows are stored; fixed objects and moving obstacles come back
            // from the level file.
            for (int i = 0; i < 4; ++i) {
                for (int j = 0; j < 28; ++j) {
                    this.carStates[i][j] = dataInputStream.readInt();
                }
            }
            this.playerIndex = dataInputStream.readByte();
            for (int k = 0; k < 18; ++k) {
                this.scores[k] = dataInputStream.readByte();
            }
            for (int l = 0; l < this.roster.length; ++l) {
                for (int n = 0; n < this.roster[l].length; ++n) {
                    this.roster[l][n] = dataInputStream.readByte();
                }
            }
            this.finishedCount = dataInputStream.readInt();
            this.raceTime = dataInputStream.readInt();
            // Stored as racer row numbers with -1 for an empty slot, and turned back into
            // references to the same carStates rows, because updateRacing compares and swaps these
            // entries by reference.
            for (int n2 = 0; n2 < this.placements.length; ++n2) {
                final byte byte1;
                if ((byte1 = dataInputStream.readByte()) == -1) {
                    this.placements[n2] = null;
                }
                else {
                    this.placements[n2] = this.carStates[byte1];
                }
            }
            for (int n3 = 0; n3 < this.finishOrder.length; ++n3) {
                final byte byte2;
                if ((byte2 = dataInputStream.readByte()) == -1) {
                    this.finishOrder[n3] = null;
                }
                else {
                    this.finishOrder[n3] = this.carStates[byte2];
                }
            }
            this.coinsCollected = dataInputStream.readByte();
            this.coinCount = dataInputStream.readByte();
            // The count of positions comes from the freshly loaded level, so the saved data must
            // belong to that same level.
            for (int n4 = 0; n4 < this.coinPositions.length; ++n4) {
                this.coinPositions[n4] = dataInputStream.readInt();
            }
            this.momentum = dataInputStream.readInt();
            this.direction = dataInputStream.readInt();
            this.sessionFlag = dataInputStream.readByte();
            // Present only when loadLevel created the table for track type 5, matching the
            // condition in saveGame.
            if (this.bonusData != null) {
                for (int n5 = 0; n5 < this.bonusData.length; ++n5) {
                    for (int n6 = 0; n6 < this.bonusData[n5].length; ++n6) {
                        this.bonusData[n5][n6] = dataInputStream.readInt();
                    }
                }
            }
            dataInputStream.close();
            // Jumps straight to racing, replacing the level panel that loadLevel selected.
            this.setState(1);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("Fault in the Load Game Method : ").append(ex.toString()).toString());
        }
    }
    
    /**
     * Loads the next level file and sends every racer toward checkpoint 1 with fresh timers, then
     * opens the level panel (state 2). The gauge ends at 99 when the caller set it to 1 first, and
     * at 100 otherwise.
     */
    public final void loadLevel(final Gauge gauge) {
        this.exitCode = 0;
        int n = 100;
        if (gauge.getValue() == 1) {
            n = 99;
        }
        this.unloadLevel();
        // Reset on every level; loadLevelData turns it off again for track types 1 and 3.
        RaceCanvas.rivalsActive = true;
        this.loadLevelData(this.getClass().getResourceAsStream(new StringBuffer().append("/level").append(++this.levelIndex).append(".lev").toString()), gauge);
        // Track type 5 gets a bonus table and the climber images, and the heading, drive and frame
        // columns of the racers are zeroed.
        if (this.trackType == 5) {
            this.bonusData = new int[5][6];
            this.sessionFlag = 0;
            this.loadSymbolImages();
            for (int i = 0; i < 4; ++i) {
                this.carStates[i][7] = 0;
                this.carStates[i][5] = 0;
                this.carStates[i][2] = 0;
            }
        }
        // Each racer starts aiming at checkpoint 1. Column 12 is the current checkpoint, 13 = -1
        // means no bump recovery, 17 and 18 remember the position for the stuck check, 16 = 10240
        // is the first check delay, 15 = 0 is the AI mode, and 25 is cleared to -1.
        for (int j = 0; j < 4; ++j) {
            this.placeRacer(j, 1);
            this.carStates[j][25] = -1;
            this.carStates[j][12] = 1;
            this.carStates[j][13] = -1;
            this.carStates[j][17] = this.carStates[j][0];
            this.carStates[j][18] = this.carStates[j][1];
            this.carStates[j][16] = 10240;
            this.carStates[j][15] = 0;
        }
        // Column 27 = -1 on every row, including objects, because the collision pass only
        // considers rows whose column 27 is -1.
        for (int k = 0; k < this.carStates.length; ++k) {
            this.carStates[k][27] = -1;
        }
        this.setState(2);
        gauge.setValue(n);
    }
    
    /**
     * Writes the racer rows, roster, scores and race progress in the order loadGame reads them,
     * and returns the bytes, or null after printing the error. Large image tables are emptied
     * first to free heap for the streams.
     */
    public final byte[] saveGame() {
        try {
            clearImages(this.tileImages);
            clearImages(this.carFrames);
            clearImages(this.symbolImages);
            clearImages(this.climberFrames);
            System.gc();
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(this.levelIndex);
            for (int i = 0; i < 4; ++i) {
                for (int j = 0; j < 28; ++j) {
                    dataOutputStream.writeInt(this.carStates[i][j]);
                }
            }
            dataOutputStream.writeByte(this.playerIndex);
            for (int k = 0; k < 18; ++k) {
                dataOutputStream.writeByte(this.scores[k]);
            }
            for (int l = 0; l < this.roster.length; ++l) {
                for (int n = 0; n < this.roster[l].length; ++n) {
                    dataOutputStream.writeByte(this.roster[l][n]);
                }
            }
            dataOutputStream.writeInt(this.finishedCount);
            dataOutputStream.writeInt(this.raceTime);
            // Reused for placements and then finishOrder: each reference is matched by identity
            // against racer rows 0 to 3, and -1 is written for an empty or unmatched slot.
            final byte[] array = new byte[4];
            for (int n2 = 0; n2 < this.placements.length; ++n2) {
                array[n2] = -1;
                for (int n3 = 0; n3 < 4; ++n3) {
                    if (this.carStates[n3] == this.placements[n2]) {
                        array[n2] = (byte)n3;
                    }
                }
            }
            for (int n4 = 0; n4 < 4; ++n4) {
                dataOutputStream.writeByte(array[n4]);
            }
            for (int n5 = 0; n5 < this.finishOrder.length; ++n5) {
                array[n5] = -1;
                for (int n6 = 0; n6 < 4; ++n6) {
                    if (this.carStates[n6] == this.finishOrder[n5]) {
                        array[n5] = (byte)n6;
                    }
                }
            }
            for (int n7 = 0; n7 < 4; ++n7) {
                dataOutputStream.writeByte(array[n7]);
            }
            dataOutputStream.writeByte(this.coinsCollected);
            dataOutputStream.writeByte(this.coinCount);
            for (int n8 = 0; n8 < this.coinPositions.length; ++n8) {
                dataOutputStream.writeInt(this.coinPositions[n8]);
            }
            dataOutputStream.writeInt(this.momentum);
            dataOutputStream.writeInt(this.direction);
            dataOutputStream.writeByte(this.sessionFlag);
            if (this.bonusData != null) {
                for (int n9 = 0; n9 < this.bonusData.length; ++n9) {
                    for (int n10 = 0; n10 < this.bonusData[n9].length; ++n10) {
                        dataOutputStream.writeInt(this.bonusData[n9][n10]);
                    }
                }
            }
            byteArrayOutputStream.flush();
            byteArrayOutputStream.close();
            return byteArrayOutputStream.toByteArray();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("Fault in the Save Game Method : ").append(ex.toString()).toString());
            return null;
        }
    }
    
    /**
     * Starts a game from level 0 for the given entry id; levelIndex -1 becomes 0 inside loadLevel,
     * and the gauge is set to 1 so loadLevel stops it at 99 before the final 100.
     */
    public final void startNewGame(final int playerIndex, final Gauge gauge) {
        this.state = -1;
        this.skippingGame = false;
        this.playerIndex = (byte)playerIndex;
        this.levelIndex = -1;
        this.shuffleRoster();
        gauge.setValue(1);
        this.loadLevel(gauge);
        gauge.setValue(100);
    }
    
    /**
     * Clears all 18 scores and deals the 18 entry ids into the roster groups in random order,
     * except that the player's id is forced into roster[0][0].
     */
    private void shuffleRoster() {
        for (byte b = 0; b < 18; ++b) {
            this.scores[b] = 0;
        }
        final Vector<Byte> vector = new Vector<Byte>();
        for (byte b4 = 0; b4 < 18; ++b4) {
            vector.addElement(new Byte(b4));
        }
        for (byte b5 = 0; b5 < 5; ++b5) {
            // The last group has only two slots, and the size check stops dealing once all 18 ids
            // are placed.
            for (int b6 = 0; b6 < 4 && vector.size() > 0; ++b6) {
                int randomInt = this.randomInt(vector.size());
                if (b5 == 0 && b6 == 0) {
                    // the player's own entry takes the first slot of the first group
                    randomInt = this.playerIndex;
                }
                // On the very first pick the vector still holds every id at the index equal to its
                // value, so picking index playerIndex takes exactly the player's id.
                this.roster[b5][b6] = vector.elementAt(randomInt);
                vector.removeElementAt(randomInt);
            }
        }
        vector.removeAllElements();
    }
    
    /**
     * Gives racer n a new target on checkpoint n2 and records which side of that checkpoint line
     * it is on now; the crossing test in updateRacing later fires when that side changes. For the
     * player it also moves the compass target.
     */
    private void placeRacer(final int n, final int n2) {
        // Vector along checkpoint n2's line from its first end to its second.
        final int n3 = this.trackPoints[n2 * 4 + 2] - this.trackPoints[n2 * 4];
        final int n4 = this.trackPoints[n2 * 4 + 3] - this.trackPoints[n2 * 4 + 1];
        // The compass aims at the finish midpoint on the last checkpoint, and otherwise halfway
        // between this checkpoint's midpoint and the next one's.
        if (n == 0) {
            if (n2 == this.checkpointCount - 1) {
                this.targetX = this.trackPoints[n2 * 4] + (n3 >> 1);
                this.targetY = this.trackPoints[n2 * 4 + 1] + (n4 >> 1);
            }
            else {
                final int n5 = this.trackPoints[(n2 + 1) * 4 + 2] - this.trackPoints[(n2 + 1) * 4];
                final int n6 = this.trackPoints[(n2 + 1) * 4 + 3] - this.trackPoints[(n2 + 1) * 4 + 1];
                final int n7 = this.trackPoints[n2 * 4] + (n3 >> 1);
                final int n8 = this.trackPoints[n2 * 4 + 1] + (n4 >> 1);
                final int n9 = this.trackPoints[(n2 + 1) * 4] + (n5 >> 1);
                final int n10 = this.trackPoints[(n2 + 1) * 4 + 1] + (n6 >> 1);
                this.targetX = n7 + n9 >> 1;
                this.targetY = n8 + n10 >> 1;
            }
        }
        // The target is n11/16 of the way along the line, with n11 = randomInt(6) + 5. A result of
        // 0 puts it 5/16 along and a result of 5 puts it 10/16 along, so targets stay off the
        // line's ends.
        final int n11 = this.randomInt(6) + 5;
        final int n12 = n3 * n11 / 16;
        final int n13 = n4 * n11 / 16;
        this.carStates[n][10] = n12 + this.trackPoints[n2 * 4];
        this.carStates[n][11] = n13 + this.trackPoints[n2 * 4 + 1];
        // Column 14 is the stuck timer; it restarts whenever a fresh target is given.
        this.carStates[n][14] = 0;
        // Coordinates are shifted right by 10 before the cross product so the products fit in an
        // int; only the sign is kept, as -1 or 1 in column 20.
        final int n14 = this.trackPoints[n2 * 4 + 2] >> 10;
        final int n15 = this.trackPoints[n2 * 4] >> 10;
        final int n16 = this.trackPoints[n2 * 4 + 3] >> 10;
        final int n17 = this.trackPoints[n2 * 4 + 1] >> 10;
        final int n18 = this.carStates[n][0] >> 10;
        final int n19 = this.carStates[n][1] >> 10;
        if ((n14 - n15) * (n19 - n17) - (n18 - n15) * (n16 - n17) < 0) {
            this.carStates[n][20] = -1;
        }
        else {
            this.carStates[n][20] = 1;
        }
    }
    
    public final boolean isRacing() {
        return !this.skippingGame && this.state == 1;
    }
    
    /**
     * Puts the player halfway between the midpoints of the last two checkpoints, heading at the
     * finish line, with the finish as current checkpoint. Track type 5 only moves the player's y
     * to a quarter of the way from the second point's y to the first's.
     */
    private void placeAtFinish() {
        if (this.trackType == 5) {
            this.carStates[0][1] = (this.trackPoints[1] - this.trackPoints[5]) / 4 + this.trackPoints[5];
        }
        else {
            final int n = this.trackPoints[(this.checkpointCount - 1) * 4];
            final int n2 = this.trackPoints[(this.checkpointCount - 1) * 4 + 1];
            final int n3 = this.trackPoints[(this.checkpointCount - 1) * 4 + 2];
            final int n4 = this.trackPoints[(this.checkpointCount - 1) * 4 + 3];
            final int n5 = n3 + (n - n3) / 2;
            final int n6 = n4 + (n2 - n4) / 2;
            final int n7 = this.trackPoints[(this.checkpointCount - 2) * 4];
            final int n8 = this.trackPoints[(this.checkpointCount - 2) * 4 + 1];
            final int n9 = this.trackPoints[(this.checkpointCount - 2) * 4 + 2];
            final int n10 = this.trackPoints[(this.checkpointCount - 2) * 4 + 3];
            final int n11 = n9 + (n7 - n9) / 2;
            final int n12 = n10 + (n8 - n10) / 2;
            this.carStates[0][0] = n11 + (n5 - n11) / 2;
            this.carStates[0][1] = n12 + (n6 - n12) / 2;
            // angleIndex returns whole degrees, so the result is shifted left by 10 to match the
            // heading scale of column 2.
            this.carStates[0][2] = angleIndex(n5 - n11, n6 - n12) << 10;
            this.carStates[0][12] = this.checkpointCount - 1;
            this.placeRacer(0, this.checkpointCount - 1);
        }
    }
    
    /**
     * In the menu, a completed code triggers one of the jumps below. On the race screen, keys are
     * mapped into keyHeld slots and steerIndex. Outside racing, only up, down and fire count,
     * because the panels only scroll and confirm. Track type 5 reads number keys only.
     */
    public final void keyPressed(final int keyCode) {
        super.keyPressed(keyCode);
        if (super.inMenu) {
            final int menuAction;
            if ((menuAction = this.menuAction(keyCode)) == 0) {
                this.placeAtFinish();
                return;
            }

            if (menuAction == 1) {
                // Racer i is put between checkpoints count - i - 1 and count - i - 2, so the
                // player sits just before the finish and racer 3 sits four checkpoints back; the
                // level needs at least five checkpoints.
                for (int i = 0; i < 4; ++i) {
                    final int n2 = i + 1;
                    final int n3 = i + 2;
                    final int n4 = this.trackPoints[(this.checkpointCount - n2) * 4];
                    final int n5 = this.trackPoints[(this.checkpointCount - n2) * 4 + 1];
                    final int n6 = this.trackPoints[(this.checkpointCount - n2) * 4 + 2];
                    final int n7 = this.trackPoints[(this.checkpointCount - n2) * 4 + 3];
                    final int n8 = n6 + (n4 - n6) / 2;
                    final int n9 = n7 + (n5 - n7) / 2;
                    final int n10 = this.trackPoints[(this.checkpointCount - n3) * 4];
                    final int n11 = this.trackPoints[(this.checkpointCount - n3) * 4 + 1];
                    final int n12 = this.trackPoints[(this.checkpointCount - n3) * 4 + 2];
                    final int n13 = this.trackPoints[(this.checkpointCount - n3) * 4 + 3];
                    final int n14 = n12 + (n10 - n12) / 2;
                    final int n15 = n13 + (n11 - n13) / 2;
                    this.carStates[i][0] = n14 + (n8 - n14) / 2;
                    this.carStates[i][1] = n15 + (n9 - n15) / 2;
                    this.carStates[i][2] = angleIndex(n8 - n14, n9 - n15) << 10;
                    this.carStates[i][12] = this.checkpointCount - n2;
                    this.placeRacer(i, this.checkpointCount - n2);
                }
            }
            else {
                if (menuAction == 2) {
                    this.skippingGame = true;
                    return;
                }
                // Results 3 to 8 set levelIndex to the result minus 4, so result 3 makes the next
                // loadLevel read level0.lev and result 8 reads level5.lev.
                if (menuAction >= 3 && menuAction <= 8) {
                    this.placeAtFinish();
                    final int n16 = this.trackPoints[(this.checkpointCount - 1) * 4];
                    final int n17 = this.trackPoints[(this.checkpointCount - 1) * 4 + 1];
                    final int n18 = this.trackPoints[(this.checkpointCount - 1) * 4 + 2];
                    final int n19 = this.trackPoints[(this.checkpointCount - 1) * 4 + 3];
                    this.carStates[0][0] = n18 + (n16 - n18) / 2;
                    this.carStates[0][1] = n19 + (n17 - n19) / 2;
                    this.levelIndex = menuAction - 4;
                }
            }
        }
        else if (super.screen == 2) {
            if (this.state != 1) {
                final int action;
                // The 2, 8 and 5 keys share slots with up, down and fire.
                if ((action = this.getGameAction(keyCode)) == UP || keyCode == KEY_NUM2) {
                    this.steerIndex = 0;
                    this.keyHeld[0] = true;
                }
                else if (action == DOWN || keyCode == KEY_NUM8) {
                    this.steerIndex = 4;
                    this.keyHeld[4] = true;
                }
                else if (action == FIRE || keyCode == KEY_NUM5) {
                    this.steerIndex = 8;
                    this.keyHeld[8] = true;
                }
                return;
            }
            if (this.trackType != 5) {
                final int action;
                // The number keys fill the compass layout of keyHeld.
                if ((action = this.getGameAction(keyCode)) == LEFT || keyCode == KEY_NUM4) {
                    this.steerIndex = 6;
                    this.keyHeld[6] = true;
                }
                else if (action == RIGHT || keyCode == KEY_NUM6) {
                    this.steerIndex = 2;
                    this.keyHeld[2] = true;
                }
                else if (action == UP || keyCode == KEY_NUM2) {
                    this.steerIndex = 0;
                    this.keyHeld[0] = true;
                }
                else if (action == DOWN || keyCode == KEY_NUM8) {
                    this.steerIndex = 4;
                    this.keyHeld[4] = true;
                }
                else if (action == FIRE || keyCode == KEY_NUM5) {
                    this.steerIndex = 8;
                    this.keyHeld[8] = true;
                }
                else if (keyCode == KEY_NUM1) {
                    this.steerIndex = 7;
                    this.keyHeld[7] = true;
                }
                else if (keyCode == KEY_NUM3) {
                    this.steerIndex = 1;
                    this.keyHeld[1] = true;
                }
                else if (keyCode == KEY_NUM7) {
                    this.steerIndex = 5;
                    this.keyHeld[5] = true;
                }
                else if (keyCode == KEY_NUM9) {
                    this.steerIndex = 3;
                    this.keyHeld[3] = true;
                }
                else if (keyCode == KEY_NUM0) {
                    this.steerIndex = 9;
                    this.keyHeld[9] = true;
                }
            }
            else if (keyCode == KEY_NUM4) {
                this.steerIndex = 6;
                this.keyHeld[6] = true;
            }
            else if (keyCode == KEY_NUM6) {
                this.steerIndex = 2;
                this.keyHeld[2] = true;
            }
            else if (keyCode == KEY_NUM2) {
                this.steerIndex = 0;
                this.keyHeld[0] = true;
            }
            else if (keyCode == KEY_NUM8) {
                this.steerIndex = 4;
                this.keyHeld[4] = true;
            }
            else if (keyCode == KEY_NUM5) {
                this.steerIndex = 8;
                this.keyHeld[8] = true;
            }
            else if (keyCode == KEY_NUM1) {
                this.steerIndex = 7;
                this.keyHeld[7] = true;
            }
            else if (keyCode == KEY_NUM3) {
                this.steerIndex = 1;
                this.keyHeld[1] = true;
            }
            else if (keyCode == KEY_NUM7) {
                this.steerIndex = 5;
                this.keyHeld[5] = true;
            }
            else if (keyCode == KEY_NUM9) {
                this.steerIndex = 3;
                this.keyHeld[3] = true;
            }
            else if (keyCode == KEY_NUM0) {
                this.steerIndex = 9;
                this.keyHeld[9] = true;
            }
        }
    }
    
    public final void keyReleased(final int keyCode) {
        // Any release clears steerIndex, except while racing on track type 5, where no release is
        // handled and a press stays recorded until clearKeys runs.
        if (this.trackType != 5) {
            this.steerIndex = -1;
        }
        // Outside racing only up and down are released here; fire stays set until the panel code
        // acts on it and calls clearKeys.
        if (this.state != 1) {
            this.steerIndex = -1;
            final int action;
            if ((action = this.getGameAction(keyCode)) == UP || keyCode == KEY_NUM2) {
                this.keyHeld[0] = false;
            }
            else if (action == DOWN || keyCode == KEY_NUM8) {
                this.keyHeld[4] = false;
            }
        }
        else if (this.trackType != 5) {
            final int action;
            if ((action = this.getGameAction(keyCode)) == LEFT || keyCode == KEY_NUM4) {
                this.keyHeld[6] = false;
            }
            else if (action == RIGHT || keyCode == KEY_NUM6) {
                this.keyHeld[2] = false;
            }
            else if (action == UP || keyCode == KEY_NUM2) {
                this.keyHeld[0] = false;
            }
            else if (action == DOWN || keyCode == KEY_NUM8) {
                this.keyHeld[4] = false;
            }
            else if (action == FIRE || keyCode == KEY_NUM5) {
                this.keyHeld[8] = false;
            }
            else if (keyCode == KEY_NUM1) {
                this.keyHeld[7] = false;
            }
            else if (keyCode == KEY_NUM3) {
                this.keyHeld[1] = false;
            }
            else if (keyCode == KEY_NUM7) {
                this.keyHeld[5] = false;
            }
            else if (keyCode == KEY_NUM9) {
                this.keyHeld[3] = false;
            }
            else if (keyCode == KEY_NUM0) {
                this.keyHeld[9] = false;
            }
        }
    }
    
    /**
     * Advances one tick for the current state: skip mode, countdown beeps, racing physics, panel
     * animation and scrolling, then the HUD clock digits.
     */
    private void updateFrame() {
        // While skippingGame, fire is toggled every tick so panels keep advancing. During a race
        // the player is held on the finish line.
        if (this.skippingGame) {
            // Toggling each tick produces a fresh fire press and release every other frame.
            if (this.keyHeld[8]) {
                this.keyReleased(KEY_NUM5);
            }
            else {
                this.keyPressed(KEY_NUM5);
            }
            // placeAtFinish makes the last checkpoint current, and the player is then set onto the
            // finish midpoint so the next crossing test ends the race.
            if (this.state == 1) {
                this.placeAtFinish();
                final int n = this.trackPoints[(this.checkpointCount - 1) * 4];
                final int n2 = this.trackPoints[(this.checkpointCount - 1) * 4 + 1];
                final int n3 = this.trackPoints[(this.checkpointCount - 1) * 4 + 2];
                final int n4 = this.trackPoints[(this.checkpointCount - 1) * 4 + 3];
                this.carStates[0][0] = n3 + (n - n3) / 2;
                this.carStates[0][1] = n4 + (n2 - n4) / 2;
            }
        }
        // Countdown: introTimer falls from 4096. Clip 0 plays as it passes 3584, 2560 and 1536,
        // and clip 1 below 1024. direction counts the beeps played, so each plays once.
        if (this.state == 0) {
            this.introTimer -= this.timeStep;
            if ((this.direction == 0 && this.introTimer < 3584) || (this.direction == 1 && this.introTimer < 2560) || (this.direction == 2 && this.introTimer < 1536)) {
                this.playSound(this.soundClips[0]);
                ++this.direction;
            }
            else if (this.direction == 3 && this.introTimer < 1024) {
                this.playSound(this.soundClips[1]);
                ++this.direction;
            }
            if (this.introTimer < 0) {
                // direction is returned to 0 before racing because the raft physics reuses it as
                // the spin sign.
                this.direction = 0;
                this.setState(1);
            }
        }
        else if (this.state == 1) {
            // The options image slides away over 6144 time units, about six seconds.
            if (this.wipeProgress < 6144) {
                this.wipeProgress += this.timeStep;
            }
            // Track type 5 runs no racing physics.
            if (this.trackType != 5) {
                this.updateRacing();
            }
        }
        else if (this.state == 2 || this.state == 7) {
            if (this.overlayTimer < 5120) {
                this.overlayTimer += this.timeStep;
            }
            this.updateResults();
        }
        else if (this.state == 3 || this.state == 4 || this.state == 5 || this.state == 6) {
            // In states 3 to 5 the idle timer starts only after all four rows are revealed; in
            // state 6 it always runs.
            if (((this.state != 6 && this.countdownStep >= 4) || this.state == 6) && this.overlayTimer < 5120) {
                this.overlayTimer += this.timeStep;
            }
            this.updateStandings();
        }
        // Clock digits from raceTime: for example, raceTime 76800 is 75 seconds, shown as 01 and
        // 15. Nothing changes past 99 minutes.
        final int n5;
        final int n6 = (n5 = this.raceTime >> 10) / 60;
        final int n7 = n5 - n6 * 60;
        if (n6 <= 99) {
            this.hudDigits[0] = this.digitImages[n6 / 10];
            this.hudDigits[1] = this.digitImages[n6 % 10];
            this.hudDigits[3] = this.digitImages[n7 / 10];
            this.hudDigits[4] = this.digitImages[n7 % 10];
        }
    }
    
    /**
     * Drives the text panels of states 2 and 7: the opening animation, smooth scrolling while up
     * or down is held, and fire to continue.
     */
    private void updateResults() {
        if (this.popupHeight > -1) {
            // Grows 118 pixels per 1024 time units, about one second; any pressed key opens it at
            // once.
            this.popupHeight += 118 * this.timeStep >> 10;
            if (this.steerIndex != -1) {
                this.clearKeys();
                this.popupHeight = 118;
            }
            if (this.popupHeight >= 118) {
                this.popupHeight = -1;
            }
        }
        // While a scroll key is held, the position is the base plus or minus 5 * spacing * held
        // time >> 10, about five lines per second. On release the base takes the current position,
        // so the next press continues from it.
        this.scrollAccum += this.timeStep;
        if (this.keyHeld[4]) {
            this.overlayTimer = 0;
            this.scrollIndex = this.scrollBase + (5 * this.game.spacing * this.scrollAccum >> 10);
        }
        else if (this.keyHeld[0]) {
            this.overlayTimer = 0;
            this.scrollIndex = this.scrollBase - (5 * this.game.spacing * this.scrollAccum >> 10);
        }
        else {
            this.scrollAccum = 0;
            this.scrollBase = this.scrollIndex;
        }
        if (this.scrollIndex > this.maxScroll) {
            this.scrollIndex = this.maxScroll;
            this.scrollAccum = 0;
            this.scrollBase = this.scrollIndex;
        }
        if (this.scrollIndex < 0) {
            this.scrollIndex = 0;
            this.scrollAccum = 0;
            this.scrollBase = this.scrollIndex;
        }
        // Fire in state 2 starts the countdown. In state 7 it stores the player's total in
        // exitCode, frees the level, stops skip mode and passes nextCommand to the listener.
        if (this.keyHeld[8]) {
            this.overlayTimer = 0;
            if (this.state == 7) {
                this.exitCode = this.scores[this.playerIndex];
                this.unloadLevel();
                this.skippingGame = false;
                this.setState(-2);
                this.listener.commandAction(this.nextCommand, this);
            }
            else {
                this.setState(0);
            }
            this.clearKeys();
        }
    }
    
    /**
     * Drives the score tables of states 3 to 6: the opening animation, revealing one row per
     * second, row-by-row scrolling, and fire to advance to the next table or leave.
     */
    private void updateStandings() {
        if (this.popupHeight > -1) {
            this.popupHeight += 118 * this.timeStep >> 10;
            if (this.steerIndex != -1) {
                this.clearKeys();
                this.popupHeight = 118;
            }
            if (this.popupHeight >= 118) {
                this.popupHeight = -1;
            }
        }
        else if ((this.state == 3 || this.state == 4 || this.state == 5) && this.countdownStep < 4) {
            this.countdownMs += this.frameMs;
            if (this.countdownStep != this.countdownMs / 1000 && this.countdownStep < 4) {
                this.vibrate(100, 300);
            }
            this.countdownStep = this.countdownMs / 1000;
            if (this.steerIndex != -1) {
                this.clearKeys();
                this.countdownStep = 4;
            }
            if (this.countdownStep > 4) {
                this.countdownStep = 4;
            }
        }
        // One row per 204 time units (about 0.2 s) while held. The -9999999 mark set on release
        // makes the first step immediate: after it, the sum is far below -99999 and is reset to 0,
        // so the next step waits a full 204.
        if (this.keyHeld[4]) {
            this.overlayTimer = 0;
            if (this.scrollAccum >= 204 || this.scrollAccum == -9999999) {
                ++this.scrollIndex;
                this.scrollAccum -= 204;
                if (this.scrollAccum < -99999) {
                    this.scrollAccum = 0;
                }
            }
            this.scrollAccum += this.timeStep;
        }
        else if (this.keyHeld[0]) {
            this.overlayTimer = 0;
            if (this.scrollAccum >= 204 || this.scrollAccum == -9999999) {
                --this.scrollIndex;
                this.scrollAccum -= 204;
                if (this.scrollAccum < -99999) {
                    this.scrollAccum = 0;
                }
            }
            this.scrollAccum += this.timeStep;
        }
        else {
            this.scrollAccum = -9999999;
        }
        if (this.scrollIndex > this.maxScroll) {
            this.scrollIndex = this.maxScroll;
            this.scrollAccum = -9999999;
        }
        if (this.scrollIndex < 0) {
            this.scrollIndex = 0;
            this.scrollAccum = -9999999;
        }
        // Fire moves through the tables: 3 to 4 adds the coin round (rankStandings), 4 to 5 adds
        // race points (assignStandings), and 5 to 6 builds the overall table. After that it goes
        // to state 7 once levelIndex is above 3, and otherwise passes continueCommand to the
        // listener.
        if (this.keyHeld[8]) {
            this.overlayTimer = 0;
            this.scrollIndex = 0;
            if (this.state == 3) {
                this.rankStandings();
                this.setState(4);
            }
            else if (this.state == 4) {
                this.assignStandings();
                this.setState(5);
            }
            else if (this.state == 5) {
                // Overall table: one row per entry id with its total score, sorted by points;
                // column 1 stays 0 because drawHud numbers this table by row.
                this.standings = new byte[18][3];
                for (int i = 0; i < this.scores.length; ++i) {
                    this.standings[i][0] = (byte)i;
                    this.standings[i][2] = this.scores[i];
                }
                this.standings=sortByColumn(standings,2);
                this.setState(6);
            }
            else if (this.levelIndex > 3) {
                this.setState(7);
            }
            else {
                this.listener.commandAction(this.continueCommand, this);
            }
            this.clearKeys();
        }
    }
    
    /**
     * Advances one race tick for track types 1 to 4. Per racer it sets drive and steering by input
     * or AI, reads the current cell's surface values and integrates velocity. It then moves
     * obstacles, collects coins, moves racers with swept contact and wall tests, tests gates,
     * checkpoints and the finish, runs AI timers, reorders placements and picks sprite frames.
     * Position moves by velocity * timeStep >> 12.
     */
    private void updateRacing() {
        this.raceTime += this.timeStep;
        final int[] array3 = new int[4];
        final int[] array4 = new int[4];
        final int[] array = new int[4];
        final int[] array2 = new int[4];
        // Car and bike turning: turn radius = baseSpeed / sin(steer angle), rate = speed / radius,
        // damped by 512 + speed / 16, then converted to degrees by * 180 / 3217 and added to the
        // heading. A negative steer such as -40960 reads index -40 + 360 = 320, whose sine is
        // negative, so the turn reverses.
        if (this.trackType == 1 || this.trackType == 4) {
            for (int i = 0; i < 4; ++i) {
                // A steer under one degree is skipped, which also avoids dividing by a zero sine.
                if (this.carStates[i][6] > 0 && this.carStates[i][9] >> 10 != 0) {
                    final int n = this.baseSpeed;
                    int n2;
                    if (this.carStates[i][9] < 0) {
                        n2 = (n << 10) / RaceCanvas.sinTable[(this.carStates[i][9] >> 10) + 360];
                    }
                    else {
                        n2 = (n << 10) / RaceCanvas.sinTable[this.carStates[i][9] >> 10];
                    }
                    // turn rate from speed and steering radius, in degrees
                    final int n3 = (this.carStates[i][6] << 10) / n2;
                    final int n4 = (n3 << 10) / (512 + (this.carStates[i][6] >> 4));
                    final int n5 = (n4 << 10) * 180 / 3217;
                    this.carStates[i][2] += n5 * this.timeStep >> 10;
                    // Headings are kept in 0 to 368640, which is 360 degrees shifted left by 10.
                    if (this.carStates[i][2] >= 368640) {
                        this.carStates[i][2] -= 368640;
                    }
                    else if (this.carStates[i][2] < 0) {
                        this.carStates[i][2] += 368640;
                    }
                    // Bikes keep their velocity pointing along the heading: the speed is measured
                    // from the halved components and re-applied along the new direction, with >> 9
                    // undoing the halving. For example, velocity (2048, 0) at heading 90 gives
                    // isqrt = 1024 and a new vx of 1024 * 1024 >> 9 = 2048.
                    if (this.trackType == 4) {
                        array[i] = RaceCanvas.sinTable[this.carStates[i][2] >> 10];
                        array2[i] = -RaceCanvas.cosTable[this.carStates[i][2] >> 10];
                        final int n13 = this.carStates[i][3] >> 1;
                        final int n14 = this.carStates[i][4] >> 1;
                        final int isqrt = isqrt(n13 * n13 + n14 * n14);
                        this.carStates[i][3] = array[i] * isqrt >> 9;
                        this.carStates[i][4] = array2[i] * isqrt >> 9;
                    }
                }
            }
        }
        if (this.trackType == 1) {
            for (int j = 0; j < 4; ++j) {
                array[j] = RaceCanvas.sinTable[this.carStates[j][2] >> 10];
                array2[j] = -RaceCanvas.cosTable[this.carStates[j][2] >> 10];
                if (j == 0) {
                    // Column 13 is a bump recovery timer: while it is 0 or more, the player has no
                    // drive. It counts up to 256 and then returns to -1.
                    if (this.carStates[0][13] > -1) {
                        this.carStates[0][8] = 0;
                        this.carStates[0][13] += this.timeStep;
                        if (this.carStates[0][13] > 256) {
                            this.carStates[0][13] = -1;
                        }
                    }
                    else if (this.steerIndex != -1) {
                        // Throttle: column 8 is an acceleration ramp that grows each tick, and
                        // column 5 (drive) grows by it up to maxSpeed. When the ramp is negative
                        // from reversing, drive drops to 0 and a push of surfaceFriction along the
                        // heading goes into array3 and array4 instead.
                        if (this.keyHeld[8] || this.keyHeld[0]) {
                            if (this.carStates[0][8] >= 0) {
                                this.carStates[0][8] += 262144 * this.acceleration / 410 * this.timeStep >> 10;
                                this.carStates[j][5] += this.carStates[0][8] * this.timeStep >> 10;
                                if (this.carStates[j][5] > this.maxSpeed) {
                                    this.carStates[j][5] = this.maxSpeed;
                                }
                            }
                            else {
                                this.carStates[j][5] = 0;
                                this.carStates[0][8] = -1;
                                array3[j] = array[j] * this.surfaceFriction;
                                array4[j] = array2[j] * this.surfaceFriction;
                            }
                        }
                        else if (this.keyHeld[4]) {
                            // Reverse is limited to a quarter of maxSpeed, -16384 with the
                            // defaults.
                            if (this.carStates[0][8] <= 0) {
                                this.carStates[0][8] -= 65536 * this.acceleration / 410 * this.timeStep >> 10;
                                this.carStates[j][5] += this.carStates[0][8] * this.timeStep >> 10;
                                if (this.carStates[j][5] < -this.maxSpeed / 4) {
                                    this.carStates[j][5] = -this.maxSpeed / 4;
                                }
                            }
                            else {
                                this.carStates[0][8] = 1;
                                this.carStates[j][5] = 0;
                                array3[j] = -array[j] * this.surfaceFriction;
                                array4[j] = -array2[j] * this.surfaceFriction;
                            }
                        }
                        // Steering is a fixed 40 degrees in column 9, mirrored while driving
                        // backward.
                        if (this.keyHeld[6]) {
                            this.carStates[j][9] = -40960;
                        }
                        else if (this.keyHeld[2]) {
                            this.carStates[j][9] = 40960;
                        }
                        else {
                            this.carStates[j][9] = 0;
                        }
                        if (this.carStates[j][5] < 0) {
                            this.carStates[j][9] = -this.carStates[j][9];
                        }
                    }
                    else {
                        this.carStates[j][9] = 0;
                    }
                }
                else {
                    // AI cars ramp drive toward stateSpeeds[mode] at half the rate (>> 11) and
                    // steer at a point 512 units past their target.
                    if (this.carStates[j][13] > -1) {
                        this.carStates[j][8] = 0;
                        this.carStates[j][13] += this.timeStep;
                        if (this.carStates[j][13] > 256) {
                            this.carStates[j][13] = -1;
                        }
                    }
                    else {
                        this.carStates[j][5] += this.stateSpeeds[this.carStates[j][15]] * this.timeStep >> 11;
                        if (this.carStates[j][5] > this.stateSpeeds[this.carStates[j][15]]) {
                            this.carStates[j][5] = this.stateSpeeds[this.carStates[j][15]];
                        }
                        this.carStates[j][9] = steerToward(array[j], array2[j], this.carStates[j][10] + 512 - this.carStates[j][0], this.carStates[j][11] + 512 - this.carStates[j][1]);
                    }
                }
                // Cell values above 12 select surface entry value - 12; walls and 0 use entry 0.
                int n22;
                if ((n22 = this.tileMap[(this.carStates[j][1] >> 11) * this.mapWidth + (this.carStates[j][0] >> 11)]) > 12) {
                    n22 -= 12;
                }
                else {
                    n22 = 0;
                }
                this.surfaceFriction = this.surfaceData[n22 * this.dataStride];
                this.surfaceGrip = this.surfaceData[n22 * this.dataStride + 1];
                this.quadDrag = this.surfaceData[n22 * this.dataStride + 2];
                this.linearDrag = this.surfaceData[n22 * this.dataStride + 3];
                int n23 = 0;
                int n24 = 0;
                // Side grip: the difference between the velocity the car would have along its
                // heading at its current speed and its actual velocity, scaled by speed / 97. If
                // its size (after >> 5 to avoid overflow) exceeds surfaceGrip, the correction is
                // reversed and tripled.
                if (this.carStates[j][3] != 0 || this.carStates[j][4] != 0) {
                    n23 = (512 * ((array[j] * this.carStates[j][6] >> 10) - this.carStates[j][3]) >> 10) * (this.carStates[j][6] / 97) >> 10;
                    n24 = (512 * ((array2[j] * this.carStates[j][6] >> 10) - this.carStates[j][4]) >> 10) * (this.carStates[j][6] / 97) >> 10;
                    final int n25 = n23 >> 5;
                    final int n26 = n24 >> 5;
                    if (n25 * n25 + n26 * n26 > this.surfaceGrip) {
                        n23 = -n23 * 3;
                        n24 = -n24 * 3;
                    }
                }
                final int n27 = this.carStates[j][3] >> 5;
                final int n28 = this.carStates[j][4] >> 5;
                final int n29 = array3[j] >> 5;
                final int n30 = array4[j] >> 5;
                // When the push in array3/array4 outweighs the current velocity, the car stops
                // dead and starts a bump recovery (column 13 = 0).
                if (n29 * n29 + n30 * n30 > n28 * n28 + n27 * n27) {
                    this.carStates[j][3] = 0;
                    this.carStates[j][4] = 0;
                    this.carStates[j][8] = 0;
                    this.carStates[j][13] = 0;
                }
                else {
                    // Velocity update: linear drag, a quadratic drag built from (v >> 1) * (|v| >>
                    // 3) >> 10 so the product stays in int range, drive along the heading and the
                    // side-grip term, all shifted right by 10, plus the push, then scaled by
                    // timeStep.
                    this.carStates[j][4] += ((-this.linearDrag * this.carStates[j][4] + -this.quadDrag * ((this.carStates[j][4] >> 1) * (((this.carStates[j][4] < 0) ? (-this.carStates[j][4]) : this.carStates[j][4]) >> 3) >> 10) + array2[j] * this.carStates[j][5] + n24 >> 10) + array4[j]) * this.timeStep >> 10;
                    this.carStates[j][3] += ((-this.linearDrag * this.carStates[j][3] + -this.quadDrag * ((this.carStates[j][3] >> 1) * (((this.carStates[j][3] < 0) ? (-this.carStates[j][3]) : this.carStates[j][3]) >> 3) >> 10) + array[j] * this.carStates[j][5] + n23 >> 10) + array3[j]) * this.timeStep >> 10;
                }
            }
        }
        else if (this.trackType == 4) {
            for (int k = 0; k < 4; ++k) {
                array[k] = RaceCanvas.sinTable[this.carStates[k][2] >> 10];
                array2[k] = -RaceCanvas.cosTable[this.carStates[k][2] >> 10];
                // Column 27 is -1 while the bike is upright; after a crash it counts up to 3072
                // and the bike rides on once it is reset.
                if (this.carStates[k][27] == -1) {
                    if (k == 0) {
                        if (this.steerIndex != -1) {
                            // Key 0 stops the drive, and once the bike is still, turns it half
                            // round (184320 = 180 << 10) and consumes the key. Up, down and fire
                            // pick drive levels 25600, 7680 and 15360, which the meter below
                            // reads.
                            if (this.keyHeld[9]) {
                                this.carStates[0][5] = 0;
                                if (this.carStates[0][3] == 0 && this.carStates[0][4] == 0) {
                                    this.carStates[0][2] += 184320;
                                    if (this.carStates[0][2] >= 368640) {
                                        this.carStates[0][2] -= 368640;
                                    }
                                    this.keyHeld[9] = false;
                                }
                            }
                            else if (this.keyHeld[0]) {
                                this.carStates[0][5] = 25600;
                            }
                            else if (this.keyHeld[4]) {
                                this.carStates[0][5] = 7680;
                            }
                            else if (this.keyHeld[8]) {
                                this.carStates[0][5] = 15360;
                            }
                            else if (this.keyHeld[6]) {
                                this.carStates[k][9] = -40960;
                            }
                            else if (this.keyHeld[2]) {
                                this.carStates[k][9] = 40960;
                            }
                            else {
                                this.carStates[k][9] = 0;
                            }
                        }
                        else {
                            this.carStates[k][9] = 0;
                        }
                    }
                    else if (this.carStates[k][15] < 3) {
                        this.carStates[k][9] = steerToward(array[k], array2[k], this.carStates[k][10] + 512 - this.carStates[k][0], this.carStates[k][11] + 512 - this.carStates[k][1]);
                        if (this.carStates[k][15] == 1) {
                            this.carStates[k][5] = 0;
                            if (this.carStates[k][21] == 1024) {
                                this.carStates[k][5] = 15360;
                                this.carStates[k][15] = 0;
                                this.carStates[k][16] = 2048 + (1 + this.randomInt(16)) * 128;
                            }
                        }
                        else if (this.carStates[k][15] == 0) {
                            this.carStates[k][5] = 15360;
                            this.carStates[k][16] -= this.timeStep;
                            if (this.carStates[k][16] < 0) {
                                this.carStates[k][15] = 2;
                            }
                        }
                        else if (this.carStates[k][15] == 2) {
                            this.carStates[k][5] = 25600;
                            if (this.carStates[k][21] <= 0) {
                                this.carStates[k][15] = 1;
                            }
                        }
                    }
                    else if (this.carStates[k][15] == 3) {
                        this.carStates[k][5] = 15360;
                    }
                    else {
                        this.carStates[k][5] = 0;
                    }
                }
                else {
                    this.carStates[k][27] += this.timeStep;
                    if (this.carStates[k][27] > 3072) {
                        this.carStates[k][27] = -1;
                    }
                }
                int n36;
                if ((n36 = this.tileMap[(this.carStates[k][1] >> 11) * this.mapWidth + (this.carStates[k][0] >> 11)]) > 12) {
                    n36 -= 12;
                }
                else {
                    n36 = 0;
                }
                this.surfaceFriction = this.surfaceData[n36 * this.dataStride];
                this.surfaceGrip = this.surfaceData[n36 * this.dataStride + 1];
                this.quadDrag = this.surfaceData[n36 * this.dataStride + 2];
                this.linearDrag = this.surfaceData[n36 * this.dataStride + 3];
                final int n37 = this.carStates[k][3] >> 5;
                final int n38 = this.carStates[k][4] >> 5;
                final int n39 = array3[k] >> 5;
                final int n40 = array4[k] >> 5;
                if (n39 * n39 + n40 * n40 > n38 * n38 + n37 * n37) {
                    this.carStates[k][3] = 0;
                    this.carStates[k][4] = 0;
                    this.carStates[k][8] = 0;
                    this.carStates[k][13] = 0;
                    if (this.carStates[k][27] >= 0 && this.carStates[k][27] < 2048) {
                        this.carStates[k][27] = 2048;
                    }
                }
                else {
                    this.carStates[k][4] += ((-this.linearDrag * this.carStates[k][4] + -this.quadDrag * ((this.carStates[k][4] >> 1) * (((this.carStates[k][4] < 0) ? (-this.carStates[k][4]) : this.carStates[k][4]) >> 3) >> 10) + array2[k] * this.carStates[k][5] + 0 >> 10) + array4[k]) * this.timeStep >> 10;
                    this.carStates[k][3] += ((-this.linearDrag * this.carStates[k][3] + -this.quadDrag * ((this.carStates[k][3] >> 1) * (((this.carStates[k][3] < 0) ? (-this.carStates[k][3]) : this.carStates[k][3]) >> 3) >> 10) + array[k] * this.carStates[k][5] + 0 >> 10) + array3[k]) * this.timeStep >> 10;
                }
                // Column 21 is a 0 to 1024 meter: drive 0 refills it by timeStep / 2 (full in
                // about two seconds), drives below 15360 refill it by timeStep / 8, and 15360
                // holds it. Sprinting at 25600 drains it by timeStep / 4, about four seconds from
                // full, and an empty meter forces drive 7680.
                if (this.carStates[k][15] < 3) {
                    if (this.carStates[k][5] < 15361) {
                        if (this.carStates[k][5] == 0) {
                            this.carStates[k][21] += this.timeStep >> 1;
                        }
                        else if (this.carStates[k][5] != 15360) {
                            this.carStates[k][21] += this.timeStep >> 3;
                        }
                        if (this.carStates[k][21] > 1024) {
                            this.carStates[k][21] = 1024;
                        }
                    }
                    else {
                        if (this.carStates[k][5] == 25600) {
                            this.carStates[k][21] -= this.timeStep >> 2;
                        }
                        if (this.carStates[k][21] < 0) {
                            this.carStates[k][21] = 0;
                            this.carStates[k][5] = 7680;
                        }
                    }
                }
            }
        }
        else if (this.trackType == 2) {
            this.quadDrag = 92;
            this.linearDrag = 1024;
            for (int l = 0; l < 4; ++l) {
                array[l] = RaceCanvas.sinTable[this.carStates[l][2] >> 10];
                array2[l] = -RaceCanvas.cosTable[this.carStates[l][2] >> 10];
                if (l == 0) {
                    if (this.keyHeld[9]) {
                        this.carStates[0][5] = 0;
                    }
                    else if (this.keyHeld[0]) {
                        this.carStates[0][5] = 25600;
                        this.carStates[0][26] = 128;
                    }
                    else if (this.keyHeld[4]) {
                        this.carStates[0][5] = 7680;
                        this.carStates[0][26] = 512;
                    }
                    else if (this.keyHeld[8]) {
                        this.carStates[0][5] = 15360;
                        this.carStates[0][26] = 256;
                    }
                    else if (this.keyHeld[2]) {
                        this.carStates[0][2] += 92160 * this.timeStep >> 10;
                        if (this.carStates[0][2] >= 368640) {
                            this.carStates[0][2] -= 368640;
                        }
                    }
                    else if (this.keyHeld[6]) {
                        this.carStates[0][2] -= 92160 * this.timeStep >> 10;
                        if (this.carStates[0][2] < 0) {
                            this.carStates[0][2] += 368640;
                        }
                    }
                }
                else if (this.carStates[l][15] < 3) {
                    final int steer;
                    if ((steer = steerToward(array[l], array2[l], this.carStates[l][10] + 512 - this.carStates[l][0], this.carStates[l][11] + 512 - this.carStates[l][1])) < 0) {
                        this.carStates[l][2] -= 92160 * this.timeStep >> 10;
                        if (this.carStates[l][2] < 0) {
                            this.carStates[l][2] += 368640;
                        }
                    }
                    else if (steer > 0) {
                        this.carStates[l][2] += 92160 * this.timeStep >> 10;
                        if (this.carStates[l][2] >= 368640) {
                            this.carStates[l][2] -= 368640;
                        }
                    }
                    if (this.carStates[l][15] == 1) {
                        this.carStates[l][5] = 0;
                        if (this.carStates[l][21] == 1024) {
                            this.carStates[l][5] = 15360;
                            this.carStates[l][26] = 256;
                            this.carStates[l][15] = 0;
                            this.carStates[l][16] = 2048 + (1 + this.randomInt(16)) * 128;
                        }
                    }
                    else if (this.carStates[l][15] == 0) {
                        this.carStates[l][5] = 15360;
                        this.carStates[l][26] = 256;
                        this.carStates[l][16] -= this.timeStep;
                        if (this.carStates[l][16] < 0) {
                            this.carStates[l][15] = 2;
                        }
                    }
                    else if (this.carStates[l][15] == 2) {
                        this.carStates[l][5] = 25600;
                        this.carStates[l][26] = 128;
                        if (this.carStates[l][21] <= 0) {
                            this.carStates[l][15] = 1;
                        }
                    }
                }
                else if (this.carStates[l][15] == 3) {
                    this.carStates[l][5] = 15360;
                    this.carStates[l][26] = 256;
                }
                else {
                    this.carStates[l][5] = 0;
                }
                if (this.carStates[l][5] != 0) {
                    this.carStates[l][25] += this.timeStep;
                    if (this.carStates[l][25] > this.carStates[l][26]) {
                        this.carStates[l][25] -= this.carStates[l][26];
                        ++this.carStates[l][24];
                        if (this.carStates[l][24] == 4) {
                            this.carStates[l][24] = 0;
                        }
                    }
                }
                else {
                    this.carStates[l][24] = 0;
                }
                int n58;
                if ((n58 = this.tileMap[(this.carStates[l][1] >> 11) * this.mapWidth + (this.carStates[l][0] >> 11)]) > 12) {
                    n58 -= 12;
                }
                else {
                    n58 = 0;
                }
                // On boat levels each surface entry has two values, added straight into the x and
                // y force sums.
                final int n59 = this.surfaceData[n58 * this.dataStride];
                final int n60 = this.surfaceData[n58 * this.dataStride + 1];
                this.carStates[l][4] += ((-this.linearDrag * this.carStates[l][4] + -this.quadDrag * ((this.carStates[l][4] >> 1) * (((this.carStates[l][4] < 0) ? (-this.carStates[l][4]) : this.carStates[l][4]) >> 3) >> 10) + array2[l] * this.carStates[l][5] + n60 >> 10)) * this.timeStep >> 10;
                this.carStates[l][3] += ((-this.linearDrag * this.carStates[l][3] + -this.quadDrag * ((this.carStates[l][3] >> 1) * (((this.carStates[l][3] < 0) ? (-this.carStates[l][3]) : this.carStates[l][3]) >> 3) >> 10) + array[l] * this.carStates[l][5] + n59 >> 10)) * this.timeStep >> 10;
                if (this.carStates[l][15] < 3) {
                    if (this.carStates[l][5] < 15361) {
                        if (this.carStates[l][5] == 0) {
                            this.carStates[l][21] += this.timeStep >> 1;
                        }
                        else if (this.carStates[l][5] != 15360) {
                            this.carStates[l][21] += this.timeStep >> 3;
                        }
                        if (this.carStates[l][21] > 1024) {
                            this.carStates[l][21] = 1024;
                        }
                    }
                    else {
                        if (this.carStates[l][5] == 25600) {
                            this.carStates[l][21] -= this.timeStep >> 2;
                        }
                        if (this.carStates[l][21] < 0) {
                            this.carStates[l][21] = 0;
                            this.carStates[l][5] = 7680;
                        }
                    }
                }
            }
        }
        else if (this.trackType == 3) {
            this.quadDrag = 92;
            this.linearDrag = 1024;
            for (int n66 = 0; n66 < 4; ++n66) {
                if (n66 == 0) {
                    if (this.keyHeld[6]) {
                        this.carStates[0][5] = 10240;
                        array[0] = -1024;
                        array2[0] = 0;
                    }
                    else if (this.keyHeld[2]) {
                        this.carStates[0][5] = 10240;
                        array[0] = 1024;
                        array2[0] = 0;
                    }
                    else if (this.keyHeld[0]) {
                        this.carStates[0][5] = 10240;
                        array[0] = 0;
                        array2[0] = -1024;
                    }
                    else if (this.keyHeld[4]) {
                        this.carStates[0][5] = 10240;
                        array[0] = 0;
                        array2[0] = 1024;
                    }
                    else if (this.keyHeld[5]) {
                        this.carStates[0][5] = 10240;
                        array[0] = -724;
                        array2[0] = 724;
                    }
                    else if (this.keyHeld[3]) {
                        this.carStates[0][5] = 10240;
                        array[0] = 724;
                        array2[0] = 724;
                    }
                    else if (this.keyHeld[7]) {
                        this.carStates[0][5] = 10240;
                        array[0] = -724;
                        array2[0] = -724;
                    }
                    else if (this.keyHeld[1]) {
                        this.carStates[0][5] = 10240;
                        array[0] = 724;
                        array2[0] = -724;
                    }
                    else {
                        this.carStates[0][5] = 0;
                    }
                }
                else if (this.carStates[n66][15] < 3) {
                    this.carStates[n66][25] -= this.timeStep;
                    this.carStates[n66][5] = 10240;
                    if (this.carStates[n66][25] <= 0) {
                        this.carStates[n66][25] = 1024 + (this.randomInt(3) << 10);
                        final int n68 = this.carStates[n66][10] - this.carStates[n66][0];
                        final int n69 = this.carStates[n66][11] - this.carStates[n66][1];
                        final int isqrt;
                        if ((isqrt = isqrt(n68 * n68 + n69 * n69)) > 0) {
                            this.carStates[n66][26] = (n69 << 10) / isqrt;
                            this.carStates[n66][24] = (n68 << 10) / isqrt;
                        }
                    }
                    array[n66] = this.carStates[n66][24];
                    array2[n66] = this.carStates[n66][26];
                }
                else if (this.carStates[n66][15] == 3) {
                    array[n66] = 1024;
                    array2[n66] = 0;
                    this.carStates[n66][5] = 10240;
                }
                else {
                    this.carStates[n66][5] = 0;
                }
                int n75;
                if ((n75 = this.tileMap[(this.carStates[n66][1] >> 11) * this.mapWidth + (this.carStates[n66][0] >> 11)]) > 12) {
                    n75 -= 12;
                }
                else {
                    n75 = 0;
                }
                final int n76 = this.surfaceData[n75 * this.dataStride];
                final int n77 = this.surfaceData[n75 * this.dataStride + 1];
                this.carStates[n66][4] += ((-this.linearDrag * this.carStates[n66][4] + -this.quadDrag * ((this.carStates[n66][4] >> 1) * (((this.carStates[n66][4] < 0) ? (-this.carStates[n66][4]) : this.carStates[n66][4]) >> 3) >> 10) + array2[n66] * this.carStates[n66][5] + n77 >> 10)) * this.timeStep >> 10;
                this.carStates[n66][3] += ((-this.linearDrag * this.carStates[n66][3] + -this.quadDrag * ((this.carStates[n66][3] >> 1) * (((this.carStates[n66][3] < 0) ? (-this.carStates[n66][3]) : this.carStates[n66][3]) >> 3) >> 10) + array[n66] * this.carStates[n66][5] + n76 >> 10)) * this.timeStep >> 10;
            }
            // Spin: raft surface entries hold the flow vector in their first two values and its
            // unit direction in the last two. The sign of the cross product of the heading with
            // that direction sets direction, and its size feeds momentum, which turns the heading
            // each tick.
            int n80;
            if ((n80 = this.tileMap[(this.carStates[0][1] >> 11) * this.mapWidth + (this.carStates[0][0] >> 11)]) > 12) {
                n80 -= 12;
            }
            else {
                n80 = 0;
            }
            array[0] = RaceCanvas.sinTable[this.carStates[0][2] >> 10];
            array2[0] = -RaceCanvas.cosTable[this.carStates[0][2] >> 10];
            // the current spins the raft depending on how it meets the flow
            final int n81;
            if ((n81 = array[0] * this.surfaceData[n80 * this.dataStride + 3] - array2[0] * this.surfaceData[n80 * this.dataStride + 2]) < 0) {
                this.direction = -1;
            }
            else if (n81 > 0) {
                this.direction = 1;
            }
            if (n81 == 0) {
                // When the heading lines up exactly with the flow, momentum decays by about a
                // third per second (341 * timeStep * momentum >> 20) and snaps to 0 below 1024.
                if (this.momentum > 102400) {
                    this.momentum = 102400;
                }
                if (this.momentum > 1024) {
                    this.momentum -= 341 * this.timeStep * this.momentum >> 20;
                }
                else {
                    this.momentum = 0;
                }
            }
            else {
                this.momentum += (((n81 < 0) ? (-n81) : n81) >> 3) * this.timeStep >> 10;
                if (this.momentum > 102400) {
                    this.momentum = 102400;
                }
            }
            this.carStates[0][2] += this.direction * this.momentum * this.timeStep >> 10;
            if (this.carStates[0][2] < 0) {
                this.carStates[0][2] += 368640;
            }
            if (this.carStates[0][2] >= 368640) {
                this.carStates[0][2] -= 368640;
            }
        }
        // Moving obstacles slide along x at column 3 (4096, about 1024 units per second) and jump
        // back to their start x (column 17) once they reach the end x in column 10; y never
        // changes.
        for (int n85 = 4 + this.fixedObjectCount; n85 < this.carStates.length; ++n85) {
            if (this.carStates[n85][0] >= this.carStates[n85][10]) {
                this.carStates[n85][0] = this.carStates[n85][17];
            }
            this.carStates[n85][0] += this.carStates[n85][3] * this.timeStep >> 12;
        }
        // Coin pickup for the player within radius + 512 of a coin. The 30000 box test first keeps
        // the squared distances within int range, the collected coin is replaced by the last one,
        // and at most one coin is taken per tick.
        int m = 0;
        while (m < this.coinCount) {
            final int n87 = this.carStates[0][0] - this.coinPositions[m << 1];
            final int n88 = this.carStates[0][1] - this.coinPositions[(m << 1) + 1];
            if (((n87 < 0) ? -n87 : n87) >= 30000 || ((n88 < 0) ? -n88 : n88) >= 30000 || n87 * n87 + n88 * n88 >= (this.carStates[0][19] + 512) * (this.carStates[0][19] + 512)) {
                ++m;
                continue;
            }
            ++this.coinsCollected;
            --this.coinCount;
            this.coinPositions[m << 1] = this.coinPositions[this.coinCount << 1];
            this.coinPositions[(m << 1) + 1] = this.coinPositions[(this.coinCount << 1) + 1];
            this.vibrate(100, 400);
            break;
        }
        // For each racer, the earliest contact along this tick's movement is found, the move is
        // cut to that time, and then walls are tested along the shortened path.
        for (int n89 = 0; n89 < 4; ++n89) {
            final int n90 = this.carStates[n89][3] * this.timeStep >> 12;
            final int n91 = this.carStates[n89][4] * this.timeStep >> 12;
            int n92 = -1;
            int n93 = this.timeStep;
            // find the earliest contact with another racer or obstacle this frame
            for (int n94 = 0; n94 < this.carStates.length; ++n94) {
                // Other racers count only when rivalsActive, and any row with column 27 other than
                // -1 (a crashed bike) is passed through.
                if ((n94 >= 4 || RaceCanvas.rivalsActive) && n94 != n89 && this.carStates[n94][27] == -1) {
                    final int n95;
                    if ((n95 = collisionTime(this.carStates[n94][0] - this.carStates[n89][0], this.carStates[n94][1] - this.carStates[n89][1], n90, n91, this.carStates[n94][19] + this.carStates[n89][19], this.timeStep)) < n93) {
                        n92 = n94;
                        n93 = n95;
                    }
                    else if (n95 > this.timeStep) {
                        n93 = 0;
                        n92 = n94;
                    }
                }
            }
            // Movement up to the contact time, which is in the same units as timeStep.
            final int n97 = this.carStates[n89][3] * n93 >> 12;
            final int n98 = this.carStates[n89][4] * n93 >> 12;
            // sweepCar returns true after it has already corrected position and velocity for a
            // wall, in which case the racer is not moved here.
            if (!this.sweepCar(this.carStates[n89][0], this.carStates[n89][1], n97, n98, this.carStates[n89])) {
                this.carStates[n89][0] += n97;
                this.carStates[n89][1] += n98;
                if (this.trackType == 4) {
                    this.carStates[n89][26] = 0;
                }
                if (n92 != -1) {
                    if (n89 == 0 || n92 == 0) {
                        this.vibrate(100, 400);
                    }
                    // An object or obstacle reflects the racer's velocity about the line between
                    // their centres (v minus twice its part along that line). Hitting a fixed
                    // object also gives an AI racer a new target, and a raft hit reverses the spin
                    // and kicks the heading by 34560.
                    if (n92 >= 4) {
                        final int n104 = this.carStates[n89][0] - this.carStates[n92][0];
                        final int n105 = this.carStates[n89][1] - this.carStates[n92][1];
                        final int isqrt2 = isqrt(n104 * n104 + n105 * n105);
                        final int n106 = (n104 << 10) / isqrt2;
                        final int n107 = (n105 << 10) / isqrt2;
                        final int n108 = n106 * this.carStates[n89][3] + n107 * this.carStates[n89][4] >> 10;
                        this.carStates[n89][3] -= 2 * (n108 * n106 >> 10);
                        this.carStates[n89][4] -= 2 * (n108 * n107 >> 10);
                        if (n92 < 4 + this.fixedObjectCount && n89 != 0) {
                            this.placeRacer(n89, this.carStates[n89][12]);
                        }
                        if (this.trackType == 3 && n89 == 0) {
                            this.direction = -this.direction;
                            this.momentum += 10240;
                            this.carStates[0][2] += this.direction * 34560;
                            if (this.carStates[0][2] < 0) {
                                this.carStates[0][2] += 368640;
                            }
                            if (this.carStates[0][2] >= 368640) {
                                this.carStates[0][2] -= 368640;
                            }
                        }
                    }
                    else {
                        // Two racers swap their velocity parts along the line joining them. A bike
                        // also crashes, with column 25 picking the crash sprite from its heading
                        // frame: frames 3 to 5 give 1, 7 to 9 give 2, 11 to 13 give 3, 0, 1 and 15
                        // give 0, and the boundary frames 2, 6, 10 and 14 choose randomly between
                        // their two neighbours.
                        resolveCarCollision(this.carStates[n89], this.carStates[n92]);
                        if (this.trackType == 4) {
                            this.carStates[n89][27] = 0;
                            if (this.carStates[n89][7] > 2 && this.carStates[n89][7] < 6) {
                                this.carStates[n89][25] = 1;
                            }
                            else if (this.carStates[n89][7] > 6 && this.carStates[n89][7] < 10) {
                                this.carStates[n89][25] = 2;
                            }
                            else if (this.carStates[n89][7] > 10 && this.carStates[n89][7] < 14) {
                                this.carStates[n89][25] = 3;
                            }
                            else if (this.carStates[n89][7] < 2 || this.carStates[n89][7] == 15) {
                                this.carStates[n89][25] = 0;
                            }
                            else if (this.carStates[n89][7] == 2) {
                                this.carStates[n89][25] = this.randomInt(2);
                            }
                            else if (this.carStates[n89][7] == 6) {
                                this.carStates[n89][25] = this.randomInt(2) + 1;
                            }
                            else if (this.carStates[n89][7] == 10) {
                                this.carStates[n89][25] = this.randomInt(2) + 2;
                            }
                            else if (this.carStates[n89][7] == 14) {
                                this.carStates[n89][25] = this.randomInt(2);
                                if (this.carStates[n89][25] == 1) {
                                    this.carStates[n89][25] = 3;
                                }
                            }
                            this.carStates[n89][9] = 0;
                            this.carStates[n89][5] = 0;
                        }
                    }
                    // Any contact adds raft spin, but the heading kick is skipped once momentum
                    // passes 76800.
                    if (this.trackType == 3 && n89 == 0) {
                        this.momentum += 10240;
                        if (this.momentum <= 76800) {
                            this.carStates[0][2] += this.direction * 34560;
                            if (this.carStates[0][2] < 0) {
                                this.carStates[0][2] += 368640;
                            }
                            if (this.carStates[0][2] >= 368640) {
                                this.carStates[0][2] -= 368640;
                            }
                        }
                    }
                    // Both sides of the contact get a 128-unit bump recovery, so a car loses drive
                    // briefly.
                    this.carStates[n89][13] = 128;
                    this.carStates[n92][13] = 128;
                }
            }
            else if (this.trackType == 3) {
                if (n89 == 0) {
                    this.vibrate(100, 400);
                    this.momentum += 10240;
                    if (this.momentum <= 76800) {
                        this.carStates[0][2] += this.direction * 34560;
                        if (this.carStates[0][2] < 0) {
                            this.carStates[0][2] += 368640;
                        }
                        if (this.carStates[0][2] >= 368640) {
                            this.carStates[0][2] -= 368640;
                        }
                    }
                }
            }
            else if (n89 == 0) {
                this.vibrate(100, 400);
            }
        }
        // The player crosses a gate when within 20480 units (ten cells) of its midpoint, with the
        // gate's checkpoint at or ahead of the current one, and has moved to the other side of
        // that checkpoint's line; the current checkpoint then jumps past the gate's.
        for (int n117 = 0; n117 < this.gateCount; ++n117) {
            if (this.gates[n117 << 2] >= this.carStates[0][12]) {
                int n118 = this.carStates[0][0] - this.gates[(n117 << 2) + 2];
                int n119 = this.carStates[0][1] - this.gates[(n117 << 2) + 3];
                if (n118 < 0) {
                    n118 = -n118;
                }
                if (n119 < 0) {
                    n119 = -n119;
                }
                if (n118 < 20480 && n119 < 20480) {
                    final int n120 = this.gates[n117 << 2];
                    final int n121 = this.trackPoints[n120 * 4];
                    final int n122 = this.trackPoints[n120 * 4 + 1];
                    final int n123 = this.trackPoints[n120 * 4 + 2];
                    final int n124 = this.trackPoints[n120 * 4 + 3];
                    if (((n123 - n121) * (this.carStates[0][1] - n122) - (this.carStates[0][0] - n121) * (n124 - n122)) * this.gates[(n117 << 2) + 1] <= 0) {
                        this.carStates[0][12] = this.gates[n117 << 2] + 1;
                        this.placeRacer(0, this.carStates[0][12]);
                    }
                }
            }
        }
        // A racer within ten cells of its target whose side of the checkpoint line no longer
        // matches column 20 has crossed it, and moves on to the next checkpoint or finishes.
        for (int n125 = 0; n125 < 4; ++n125) {
            final int n126 = this.carStates[n125][12];
            int n127 = this.carStates[n125][0] - this.carStates[n125][10];
            int n128 = this.carStates[n125][1] - this.carStates[n125][11];
            if (n127 < 0) {
                n127 = -n127;
            }
            if (n128 < 0) {
                n128 = -n128;
            }
            if (n127 < 20480 && n128 < 20480) {
                final int n129 = this.trackPoints[n126 * 4];
                final int n130 = this.trackPoints[n126 * 4 + 1];
                final int n131 = this.trackPoints[n126 * 4 + 2];
                final int n132 = this.trackPoints[n126 * 4 + 3];
                if (((n131 - n129) * (this.carStates[n125][1] - n130) - (this.carStates[n125][0] - n129) * (n132 - n130)) * this.carStates[n125][20] <= 0) {
                    if (this.carStates[n125][12] == this.checkpointCount - 1) {
                        // The player finishing ends the race: the player takes the next finish
                        // slot, the unfinished racers are appended, one pass of neighbour swaps
                        // orders them by checkpoint and then by distance to target, places go into
                        // column 22, missing times become raceTime + place * 2048, and the first
                        // score table opens.
                        if (n125 == 0) {
                            this.finishOrder[this.finishedCount] = this.carStates[n125];
                            this.carStates[n125][22] = this.finishedCount;
                            ++this.finishedCount;
                            this.carStates[0][23] = this.raceTime;
                            this.carStates[n125][15] = 3;
                            // The inner loop advances n133 itself, so the outer loop runs once and
                            // appends every racer still in a mode below 3.
                            for (int n133 = this.finishedCount; n133 < 4; ++n133) {
                                for (int n134 = 0; n134 < 4; ++n134) {
                                    if (this.carStates[n134][15] < 3) {
                                        this.finishOrder[n133] = this.carStates[n134];
                                        ++n133;
                                    }
                                }
                            }
                            // Only a single pass, so this fixes adjacent pairs but is not a full
                            // sort.
                            for (int n135 = this.finishedCount; n135 < 3; ++n135) {
                                if (this.finishOrder[n135][12] == this.finishOrder[n135 + 1][12]) {
                                    final int n136 = this.finishOrder[n135][10] - this.finishOrder[n135][0];
                                    final int n137 = this.finishOrder[n135][11] - this.finishOrder[n135][1];
                                    final int n138 = n136 * n136 + n137 * n137;
                                    final int n139 = this.finishOrder[n135 + 1][10] - this.finishOrder[n135 + 1][0];
                                    final int n140 = this.finishOrder[n135 + 1][11] - this.finishOrder[n135 + 1][1];
                                    if (n139 * n139 + n140 * n140 < n138) {
                                        final int[] array67 = this.finishOrder[n135];
                                        this.finishOrder[n135] = this.finishOrder[n135 + 1];
                                        this.finishOrder[n135 + 1] = array67;
                                    }
                                }
                                else if (this.finishOrder[n135][12] < this.finishOrder[n135 + 1][12]) {
                                    final int[] array68 = this.finishOrder[n135];
                                    this.finishOrder[n135] = this.finishOrder[n135 + 1];
                                    this.finishOrder[n135 + 1] = array68;
                                }
                            }
                            for (int n141 = 0; n141 < 4; ++n141) {
                                this.finishOrder[n141][22] = n141;
                                if (this.finishOrder[n141][23] == 0) {
                                    this.finishOrder[n141][23] = this.raceTime + n141 * 2048;
                                }
                            }
                            this.setState(3);
                            this.assignFinishScores();
                            return;
                        }
                        // An AI racer finishing records its slot and time and enters mode 3, then
                        // stops in mode 4 after 256 (cars) or 2048 time units.
                        if (this.carStates[n125][15] < 3) {
                            this.finishOrder[this.finishedCount] = this.carStates[n125];
                            this.carStates[n125][22] = this.finishedCount;
                            ++this.finishedCount;
                            this.carStates[n125][23] = this.raceTime;
                            this.carStates[n125][15] = 3;
                            if (this.trackType == 1) {
                                this.carStates[n125][16] = 256;
                            }
                            else {
                                this.carStates[n125][16] = 2048;
                            }
                        }
                    }
                    else {
                        ++this.carStates[n125][12];
                        this.placeRacer(n125, this.carStates[n125][12]);
                    }
                }
            }
            // Column 6 is the speed magnitude; the components are shifted right by 5 before
            // squaring so the sum fits in an int.
            final int n143 = this.carStates[n125][3] >> 5;
            final int n144 = this.carStates[n125][4] >> 5;
            this.carStates[n125][6] = isqrt(n143 * n143 + n144 * n144) << 5;
            // With no drive, velocity components under 410 are zeroed so racers come to rest
            // instead of creeping.
            if (this.carStates[n125][5] == 0) {
                int n145;
                if ((n145 = this.carStates[n125][3]) < 0) {
                    n145 = -n145;
                }
                if (n145 < 410) {
                    this.carStates[n125][3] = 0;
                }
                int n146;
                if ((n146 = this.carStates[n125][4]) < 0) {
                    n146 = -n146;
                }
                if (n146 < 410) {
                    this.carStates[n125][4] = 0;
                }
            }
            // An AI racer that goes 20480 time units (about 20 s) without a new target falls back
            // one checkpoint, wrapping below 0, and is retargeted.
            if (n125 != 0 && this.carStates[n125][15] < 3) {
                this.carStates[n125][14] += this.timeStep;
                if (this.carStates[n125][14] >= 20480) {
                    --this.carStates[n125][12];
                    if (this.carStates[n125][12] < 0) {
                        this.carStates[n125][12] += this.checkpointCount;
                    }
                    this.placeRacer(n125, this.carStates[n125][12]);
                }
            }
            // Every 2048 units, a car in mode 0 compares its position with the remembered one:
            // moving less than 1024 units switches it to mode 2 (reverse), less than 2048 units to
            // mode 1, and otherwise it stays. Other modes return to 0 unless on the last
            // checkpoint.
            this.carStates[n125][16] -= this.timeStep;
            if (this.carStates[n125][16] <= 0) {
                if (this.trackType == 1) {
                    if (this.carStates[n125][15] == 0) {
                        int n150 = this.carStates[n125][0] - this.carStates[n125][17];
                        int n151 = this.carStates[n125][1] - this.carStates[n125][18];
                        if (n150 < 0) {
                            n150 = -n150;
                        }
                        if (n151 < 0) {
                            n151 = -n151;
                        }
                        if (n150 <= 30000 && n151 <= 30000) {
                            final int n152;
                            if ((n152 = n150 * n150 + n151 * n151) < 1048576) {
                                this.carStates[n125][15] = 2;
                                this.carStates[n125][16] = 2048;
                                this.carStates[n125][17] = this.carStates[n125][0];
                                this.carStates[n125][18] = this.carStates[n125][1];
                            }
                            else if (n152 < 4194304) {
                                this.carStates[n125][15] = 1;
                                this.carStates[n125][16] = 2048;
                                this.carStates[n125][17] = this.carStates[n125][0];
                                this.carStates[n125][18] = this.carStates[n125][1];
                            }
                            else {
                                this.carStates[n125][16] = 2048;
                                this.carStates[n125][17] = this.carStates[n125][0];
                                this.carStates[n125][18] = this.carStates[n125][1];
                            }
                        }
                        else {
                            this.carStates[n125][16] = 2048;
                            this.carStates[n125][17] = this.carStates[n125][0];
                            this.carStates[n125][18] = this.carStates[n125][1];
                        }
                    }
                    else if (this.carStates[n125][12] != this.checkpointCount - 1) {
                        this.carStates[n125][15] = 0;
                        this.carStates[n125][16] = 2048;
                    }
                }
                if (this.carStates[n125][15] == 3) {
                    this.carStates[n125][15] = 4;
                    this.carStates[n125][16] = 2048;
                }
            }
            // Placements move one neighbour swap per racer per tick, ordered by checkpoint and
            // then by distance to target, so the order settles over a few ticks; finished racers
            // are left where they are.
            if (this.placements[n125][15] < 3) {
                if (n125 != 3) {
                    if (this.placements[n125][12] == this.placements[n125 + 1][12]) {
                        final int n153 = this.placements[n125][10] - this.placements[n125][0];
                        final int n154 = this.placements[n125][11] - this.placements[n125][1];
                        final int n155 = n153 * n153 + n154 * n154;
                        final int n156 = this.placements[n125 + 1][10] - this.placements[n125 + 1][0];
                        final int n157 = this.placements[n125 + 1][11] - this.placements[n125 + 1][1];
                        if (n156 * n156 + n157 * n157 < n155) {
                            final int[] array73 = this.placements[n125];
                            this.placements[n125] = this.placements[n125 + 1];
                            this.placements[n125 + 1] = array73;
                        }
                    }
                    else if (this.placements[n125][12] < this.placements[n125 + 1][12]) {
                        final int[] array74 = this.placements[n125];
                        this.placements[n125] = this.placements[n125 + 1];
                        this.placements[n125 + 1] = array74;
                    }
                }
                this.placements[n125][22] = n125;
            }
            // Heading to one of 16 frames, rounded to the nearest 22.5 degrees by adding 11512
            // first. For example, heading 12 degrees (12288) gives (23800 << 4) / 368640 = 1, and
            // 350 degrees gives 16, which wraps to 0.
            this.carStates[n125][7] = (this.carStates[n125][2] + 11512 << 4) / 368640;
            if (this.carStates[n125][7] > 15) {
                this.carStates[n125][7] = 0;
            }
        }
    }
    
    // steering toward a target: 0 when roughly aligned, otherwise full lock left or right
    private static int steerToward(final int headingX, final int headingY, final int offsetX, final int offsetY) {
        // Cross product of the offset with the heading. For example, heading up (0, -1024) with a
        // target offset (1000, 0) gives -1024000, outside the dead zone and negative, so it
        // returns the positive lock that the player also uses for turning right.
        final int cross = offsetX * headingY - offsetY * headingX;
        if (((cross < 0) ? -cross : cross) < 400000) {
            return 0;
        }
        if (cross < 0) {
            return 40960;
        }
        return -40960;
    }
    
    // walks the tile grid along the movement and bounces off the first wall it crosses
    private boolean sweepCar(final int x, final int y, final int dx, final int dy, final int[] car) {
        // Returns true after moving and reflecting the car for the first wall met, and false when
        // the path is clear.
        final int length;
        if ((length = isqrt(dx * dx + dy * dy)) == 0) {
            return false;
        }
        // The probe starts 1024 units ahead of the centre along the movement, so walls are met by
        // the car's leading edge rather than its centre.
        final int probeX = x + (dx << 10) / length;
        final int probeY = y + (dy << 10) / length;
        // The cell-aligned origin and the fraction inside the cell; offsetX and offsetY then step
        // whole cells from that origin.
        final int cellX = probeX >> 11 << 11;
        final int cellY = probeY >> 11 << 11;
        int offsetX = 0;
        int offsetY = 0;
        final int fracX = probeX - cellX;
        final int fracY = probeY - cellY;
        int stepX = 0;
        int stepY = 0;
        int edgeX = 0;
        int edgeY = 0;
        int slope = 0;
        // slope is dy/dx at 1024 scale, and edgeX or edgeY is the cell side crossed first when
        // moving in the positive direction.
        if (dx > 0) {
            stepX = 2048;
            edgeX = 2048;
            slope = (dy << 10) / dx;
        }
        else if (dx < 0) {
            stepX = -2048;
            slope = (dy << 10) / dx;
        }
        if (dy > 0) {
            stepY = 2048;
            edgeY = 2048;
        }
        else if (dy < 0) {
            stepY = -2048;
        }
        final int intercept = fracY - (slope * fracX >> 10);
        while (true) {
            final int tileX = offsetX + cellX >> 11;
            final int tileY = offsetY + cellY >> 11;
            final byte tile;
            // Only cells holding 1 to 12 are walls.
            if ((tile = this.tileMap[tileY * this.mapWidth + tileX]) > 0 && tile < 13) {
                final int tileLeft = tileX << 11;
                final int tileTop = tileY << 11;
                final int wallX1 = tileLeft + this.wallEdges[tile << 2];
                final int wallY1 = tileTop + this.wallEdges[(tile << 2) + 1];
                final int wallX2 = tileLeft + this.wallEdges[(tile << 2) + 2];
                final int wallY2 = tileTop + this.wallEdges[(tile << 2) + 3];
                final int approach;
                // A hit needs the probe's end point on the inner side of the tile's wall line and
                // movement against the wall's normal (approach > 0).
                if ((wallX2 - wallX1) * (probeY + dy - wallY1) - (probeX + dx - wallX1) * (wallY2 - wallY1) <= 0 && (approach = dx * this.wallNormals[tile << 1] + dy * this.wallNormals[(tile << 1) + 1]) > 0) {
                    // depth is the distance from the probe to the wall along the normal; when the
                    // move is longer, the car is pulled back by the fraction depth / approach of
                    // the move.
                    final int depth = (wallX2 - probeX) * this.wallNormals[tile << 1] + (wallY2 - probeY) * this.wallNormals[(tile << 1) + 1];
                    if (approach > ((depth < 0) ? (-depth) : depth)) {
                        car[0] += dx * depth / approach;
                        car[1] += dy * depth / approach;
                    }
                    // The velocity is reflected off the wall (v minus twice its normal part), and
                    // tangent's sign says which way along the wall the car was sliding.
                    final int normalSpeed = -this.wallNormals[tile << 1] * car[3] + -this.wallNormals[(tile << 1) + 1] * car[4] >> 10;
                    final int tangent = this.wallNormals[tile << 1] * car[4] - this.wallNormals[(tile << 1) + 1] * car[3];
                    car[3] -= 2 * (normalSpeed * -this.wallNormals[tile << 1] >> 10);
                    car[4] -= 2 * (normalSpeed * -this.wallNormals[(tile << 1) + 1] >> 10);
                    // Bikes crash on a hard hit (speed squared over 700000000), with velocity
                    // halved. Scrapes otherwise steer along the wall and set bit 1 or 2 in column
                    // 26, which is cleared whenever the bike moves freely. Both bits set means
                    // walls on both sides, so the bike stops, crashes and turns half round.
                    if (this.trackType == 4) {
                        if (car[3] * car[3] + car[4] * car[4] > 700000000) {
                            car[3] >>= 1;
                            car[4] >>= 1;
                            car[27] = 1536;
                            if (car[7] > 2 && car[7] < 6) {
                                car[25] = 1;
                            }
                            else if (car[7] > 6 && car[7] < 10) {
                                car[25] = 2;
                            }
                            else if (car[7] > 10 && car[7] < 14) {
                                car[25] = 3;
                            }
                            else if (car[7] < 2 || car[7] == 15) {
                                car[25] = 0;
                            }
                            else if (car[7] == 2) {
                                car[25] = this.randomInt(2);
                            }
                            else if (car[7] == 6) {
                                car[25] = this.randomInt(2) + 1;
                            }
                            else if (car[7] == 10) {
                                car[25] = this.randomInt(2) + 2;
                            }
                            else if (car[7] == 14) {
                                car[25] = this.randomInt(2);
                                if (car[25] == 1) {
                                    car[25] = 3;
                                }
                            }
                            car[9] = 0;
                            car[5] = 0;
                        }
                        if (car[27] != -1) {
                            car[9] = 0;
                        }
                        else if (tangent > 0) {
                            car[9] = 40960;
                            car[26] |= 0x1;
                        }
                        else {
                            car[9] = -40960;
                            car[26] |= 0x2;
                        }
                        if (car[26] == 3) {
                            car[3] = 0;
                            car[4] = 0;
                            car[27] = 1536;
                            if (car[7] > 2 && car[7] < 6) {
                                car[25] = 1;
                            }
                            else if (car[7] > 6 && car[7] < 10) {
                                car[25] = 2;
                            }
                            else if (car[7] > 10 && car[7] < 14) {
                                car[25] = 3;
                            }
                            else if (car[7] < 2 || car[7] == 15) {
                                car[25] = 0;
                            }
                            else if (car[7] == 2) {
                                car[25] = this.randomInt(2);
                            }
                            else if (car[7] == 6) {
                                car[25] = this.randomInt(2) + 1;
                            }
                            else if (car[7] == 10) {
                                car[25] = this.randomInt(2) + 2;
                            }
                            else if (car[7] == 14) {
                                car[25] = this.randomInt(2);
                                if (car[25] == 1) {
                                    car[25] = 3;
                                }
                            }
                            car[9] = 0;
                            car[5] = 0;
                            car[2] += 184320;
                            if (car[2] >= 368640) {
                                car[2] -= 368640;
                            }
                        }
                    }
                    else {
                        // Other types halve the drive on a dead-on hit and steer along the wall
                        // otherwise.
                        if (tangent == 0) {
                            car[5] >>= 1;
                        }
                        if (tangent > 0) {
                            car[9] = 40960;
                        }
                        else if (tangent < 0) {
                            car[9] = -40960;
                        }
                    }
                    return true;
                }
            }
            // Walks the grid cell by cell: the fraction of the move (1024 = whole) needed to reach
            // the next column and the next row are compared, the nearer one is stepped, and the
            // walk stops once that fraction reaches the whole move.
            final int nextX = offsetX + edgeX;
            final int nextY = offsetY + edgeY;
            // Purely vertical or horizontal moves take their own branch so nothing is divided by a
            // zero component.
            if (dx == 0) {
                if (((offsetY += stepY) - fracY << 10) / dy >= 1024) {
                    return false;
                }
                continue;
            }
            if (dy == 0) {
                if (((offsetX += stepX) - fracX << 10) / dx >= 1024) {
                    return false;
                }
                continue;
            }
            final int crossY = (slope * nextX >> 10) + intercept;
            int crossX = nextX;
            if (slope != 0) {
                crossX = (nextY - intercept << 10) / slope;
            }
            int timeToColumn = 1024;
            if (dy != 0) {
                timeToColumn = (crossY - fracY << 10) / dy;
            }
            int timeToRow = 0;
            if (dx != 0) {
                timeToRow = (crossX - fracX << 10) / dx;
            }
            if (timeToColumn < timeToRow) {
                offsetX += stepX;
                if (timeToColumn >= 1024) {
                    return false;
                }
                continue;
            }
            offsetY += stepY;
            if (timeToRow >= 1024) {
                return false;
            }
        }
    }
    
    // time within the step at which two circles touch, or the full step when they do not
    private static int collisionTime(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // n and n2 are the offset to the other centre, n3 and n4 this row's movement, n5 the sum
        // of radii and n6 the full step. The 30000 box keeps every squared term within int range.
        int n7;
        if (n < 0) {
            n7 = -n;
        }
        else {
            n7 = n;
        }
        if (n7 <= 30000) {
            int n8;
            if (n2 < 0) {
                n8 = -n2;
            }
            else {
                n8 = n2;
            }
            if (n8 <= 30000) {
                final int isqrt;
                if ((isqrt = isqrt(n3 * n3 + n4 * n4)) == 0) {
                    return n6;
                }
                final int n9;
                // No contact is possible if the other centre is farther than movement length plus
                // radii.
                if ((n9 = n * n + n2 * n2) > (isqrt + n5) * (isqrt + n5)) {
                    return n6;
                }
                final int n10 = (n3 << 10) / isqrt;
                final int n11 = (n4 << 10) / isqrt;
                final int n12;
                // n12 is the other centre's distance along the path; 0 or less means moving away,
                // so no contact.
                if ((n12 = n * n10 + n2 * n11 >> 10) <= 0) {
                    return n6;
                }
                // Already overlapping gives time 0, so the racer does not move this tick.
                if (n9 < n5 * n5) {
                    return 0;
                }
                final int n13 = n * -n11 + n2 * n10 >> 10;
                int n14;
                if (n13 < 0) {
                    n14 = -n13;
                }
                else {
                    n14 = n13;
                }
                if (n14 >= n5) {
                    return n6;
                }
                final int n15;
                // Time to touch = (distance along the path - half chord) * step / length. For
                // example, an offset of (3000, 0), a move of (2048, 0), radii of 1536 and a step
                // of 102 give (3000 - 1536) * 102 / 2048 = 72.
                if ((n15 = (n12 - isqrt(n5 * n5 - n13 * n13)) * n6 / isqrt) < 0) {
                    return n6;
                }
                return n15;
            }
        }
        return n6;
    }
    
    // swaps the velocity components along the line between the two cars
    private static void resolveCarCollision(final int[] array, final int[] array2) {
        // Each car keeps its velocity across the joining line and takes the other's velocity along
        // it. The normal is divided by the distance, so the centres must differ.
        final int n = array[0] - array2[0];
        final int n2 = array[1] - array2[1];
        final int isqrt = isqrt(n * n + n2 * n2);
        final int n3 = (n << 10) / isqrt;
        final int n4 = (n2 << 10) / isqrt;
        final int n5 = -n4;
        final int n6 = n3;
        final int n7 = array[3] * n3 + array[4] * n4 >> 10;
        final int n8 = array[3] * n5 + array[4] * n6 >> 10;
        final int n9 = array2[3] * n3 + array2[4] * n4 >> 10;
        final int n10 = array2[3] * n5 + array2[4] * n6 >> 10;
        array[3] = n9 * n3 + n8 * n5 >> 10;
        array[4] = n9 * n4 + n8 * n6 >> 10;
        array2[3] = n7 * n3 + n10 * n5 >> 10;
        array2[4] = n7 * n4 + n10 * n6 >> 10;
    }
    
    /**
     * Hides the options image and, on the race screen outside the menu, restarts the loop thread
     * when none is running or the old one has ended; other screens use the inherited behaviour.
     */
    public final void showNotify() {
        this.wipeProgress = 6144;
        if (super.screen == 2) {
            this.clearKeys();
            if (super.inMenu || this.running) {
                return;
            }
            if (this.gameThread == null) {
                this.running = true;
                (this.gameThread = new Thread(this)).start();
            }
            else if (!this.gameThread.isAlive()) {
                this.running = true;
                (this.gameThread = new Thread(this)).start();
            }
            else {
                this.running = true;
            }
        }
        else {
            super.showNotify();
        }
    }
    
    /**
     * The loop sees running false and exits after its current frame.
     */
    public final void hideNotify() {
        super.hideNotify();
        this.running = false;
    }
    
    /**
     * Forgets every key; called whenever a panel consumes a press so it is not read again on the
     * next tick.
     */
    private void clearKeys() {
        this.steerIndex = -1;
        for (int i = 0; i < 10; ++i) {
            this.keyHeld[i] = false;
        }
    }
    
    public final void paint(final Graphics graphics) {
        // Clearing paintPending releases run, which waits on it after each repaint request.
        if (super.screen == 2) {
            this.drawOrTick(graphics);
            super.paintPending = false;
            return;
        }
        super.paint(graphics);
    }
    
    /**
     * Draws one race frame: tiles, coins, cars, obstacles and top tiles in that order, then the
     * place label, compass, bars, clock and coin count, and finally the result panel or countdown
     * for the current state.
     */
    public final void renderFrame(final Graphics graphics) {
        // Track type 5 centres horizontally between racers 1 and 2 and vertically on the player.
        if (this.trackType == 5) {
            this.centerCamera(this.carStates[1][0] + this.carStates[2][0] >> 1, this.carStates[0][1]);
        }
        else {
            this.centerCamera(this.carStates[0][0], this.carStates[0][1]);
        }
        graphics.setColor(this.backgroundColors[this.trackType]);
        graphics.fillRect(0, 0, 128, 128);
        this.drawGroundTiles(graphics);
        this.drawOverlayTiles(graphics);
        if (this.trackType != 5) {
            this.drawCoins(graphics);
        }
        this.drawCars(graphics);
        this.drawObstacles(graphics);
        this.drawTopTiles(graphics);
        if (super.inMenu) {
            this.drawLabel(super.strings[1], 64, 64, graphics);
        }
        else {
            // The player's place in column 22 picks the label, so it must be 0 to 3.
            graphics.drawImage(this.positionBanners[this.carStates[0][22]], 0, 0, Graphics.LEFT | Graphics.TOP);
            if (this.trackType != 5) {
                graphics.drawImage(this.compassImage, (128 - this.compassImage.getWidth()) / 2, 0, Graphics.LEFT | Graphics.TOP);
                // The needle runs 7 pixels from the compass point at (9, 9) toward the target; the
                // distance is shifted right by 5 first so its square fits in an int.
                final int n = this.targetX - this.carStates[0][0] >> 5;
                final int n2 = this.targetY - this.carStates[0][1] >> 5;
                final int isqrt;
                if ((isqrt = isqrt(n * n + n2 * n2)) != 0) {
                    final int n3 = n * 7 / isqrt;
                    final int n4 = n2 * 7 / isqrt;
                    graphics.setColor(0);
                    graphics.drawLine((128 - this.compassImage.getWidth()) / 2 + 9, 9, (128 - this.compassImage.getWidth()) / 2 + 9 + n3, 9 + n4);
                }
                // Drive bar: 57 * drive / maxSpeed pixels from x = 6. The meter bar for boats and
                // bikes grows leftward and ends at x = 121: for example, a meter of 512 draws 28
                // pixels from x = 92.
                if (this.trackType != 3) {
                    graphics.setColor(16777215);
                    graphics.fillRect(5, 120, 117, 8);
                    graphics.setColor(10066329);
                    graphics.fillRect(6, 121, 115, 7);
                    graphics.setColor(15837839);
                    graphics.fillRect(6, 121, 57 * this.carStates[0][5] / this.maxSpeed, 7);
                }
                if (this.trackType == 2 || this.trackType == 4) {
                    graphics.setColor(16776960);
                    final int n5 = this.carStates[0][21] * 57 >> 10;
                    graphics.fillRect(64 + ((1024 - this.carStates[0][21]) * 57 >> 10), 121, n5, 11);
                }
                else if (this.trackType == 1) {
                    final int n6 = this.carStates[0][5] * 57 / this.maxSpeed;
                    graphics.fillRect(64 + (this.maxSpeed - this.carStates[0][5]) * 57 / this.maxSpeed, 121, n6, 11);
                }
            }
            // Digit i is drawn at 128 - (5 - i) * digitAdvance, so the five slots end at the right
            // edge.
            for (int i = 0; i < 5; ++i) {
                graphics.drawImage(this.hudDigits[i], 128 - (5 - i) * this.digitAdvance, 0, Graphics.LEFT | Graphics.TOP);
            }
            graphics.drawImage(this.coinImage, this.positionBanners[0].getWidth() + 1, 0, Graphics.LEFT | Graphics.TOP);
            // The coin count uses a single digit image, so coinsCollected must stay below 10.
            graphics.drawImage(this.digitImages[this.coinsCollected], this.positionBanners[0].getWidth() + 2 + this.coinImage.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
            if (this.wipeProgress < 6144) {
                graphics.drawImage(this.optionsImage, this.wipeX, 128 - this.optionsImage.getHeight() + this.wipeProgress * this.optionsImage.getHeight() / 6144, Graphics.LEFT | Graphics.TOP);
            }
            if (this.state == 2 || this.state == 3 || this.state == 4 || this.state == 5 || this.state == 6 || this.state == 7) {
                this.drawHud(graphics);
                if (this.overlayTimer > 5120) {
                    this.drawLabel(super.strings[23], 64, 128 - (this.textHeight(super.strings[23]) + 6 >> 1), graphics);
                }
            }
            else if (this.state == 0) {
                // Countdown digits: 3 while introTimer is 3072 or more, 2 from 2048, 1 from 1024,
                // each sliding left to right as the timer falls through its 1024 range; below 1024
                // a text label is shown instead.
                if (this.introTimer < 1024) {
                    this.drawLabel(super.strings[2], 64, 64, graphics);
                }
                else {
                    // countdown digit sliding across the screen
                    int n7 = 1;
                    int n8;
                    if ((n8 = this.introTimer) < 2048) {
                        n8 -= 1024;
                    }
                    else if (n8 < 3072) {
                        n8 -= 2048;
                        n7 = 2;
                    }
                    else {
                        n8 -= 3072;
                        n7 = 3;
                    }
                    graphics.drawImage(this.digitImages[n7], (128 * (1024 - n8) >> 10) - this.digitAdvance / 2, (128 - this.digitHeight) / 2, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }
    
    private static void drawPanel(final int x, final int y, final int width, final int height, final int color, final Graphics graphics) {
        graphics.setColor(color);
        graphics.fillRoundRect(x, y, width, height, 6, 6);
    }
    
    private void drawLabel(final String s, final int x, final int y, final Graphics graphics) {
        // The black rounded panel is one pixel larger on every side than the white one, and the
        // text is centred on (x, y).
        drawPanel(x - (this.textWidth(s) >> 1) - 3 - 3, y - (this.textHeight(s) >> 1) - 3, this.textWidth(s) + 6 + 6, this.textHeight(s) + 6, 0, graphics);
        drawPanel(x - (this.textWidth(s) >> 1) - 3 - 2, y - (this.textHeight(s) >> 1) - 2, this.textWidth(s) + 6 + 4, this.textHeight(s) + 4, 16777215, graphics);
        this.drawText(graphics, s, this.game.font, x, y - (this.textHeight(s) >> 1) - 1, Graphics.HCENTER | Graphics.TOP);
    }
    
    /**
     * World to screen: (coordinate << 3) >> 10 divides by 128 and the camera is subtracted, then
     * the image is centred.
     */
    private void drawCoins(final Graphics graphics) {
        for (int i = 0; i < this.coinCount; ++i) {
            graphics.drawImage(this.coinImage, (this.coinPositions[i * 2] << 3 >> 10) - this.cameraX - this.coinImage.getWidth() / 2, (this.coinPositions[i * 2 + 1] << 3 >> 10) - this.cameraY - this.coinImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
        }
    }
    
    private void drawObstacles(final Graphics graphics) {
        for (int i = 4 + this.fixedObjectCount; i < this.carStates.length; ++i) {
            graphics.drawImage(this.obstacleImage, (this.carStates[i][0] << 3 >> 10) - this.cameraX - this.obstacleImage.getWidth() / 2, (this.carStates[i][1] << 3 >> 10) - this.cameraY - this.obstacleImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
        }
    }
    
    /**
     * Racers are drawn from 3 down to 0 so the player ends on top. During the countdown the start
     * effect cycles three frames every 512 time units and the roster icons are drawn over the
     * racers.
     */
    private void drawCars(final Graphics graphics) {
        graphics.setColor(0);
        for (int i = 3; i > -1; --i) {
            if (this.trackType != 3) {
                if (i == 0 && this.state == 0 && this.introTimer > 0) {
                    final int n = (this.introTimer & 0x1FF) / 171;
                    graphics.drawImage(this.startEffectFrames[n], (this.carStates[i][0] << 3 >> 10) - this.cameraX - this.startEffectFrames[n].getWidth() / 2, (this.carStates[i][1] << 3 >> 10) - this.cameraY - this.startEffectFrames[n].getHeight() / 2, Graphics.LEFT | Graphics.TOP);
                }
            }
            // The boat line uses the frame angle (frame * 45 >> 1, e.g. frame 3 gives 67 degrees)
            // to rotate the paddle segment for frame column 24.
            if (this.trackType == 2) {
                final int n2 = RaceCanvas.cosTable[this.carStates[i][7] * 45 >> 1];
                final int n3 = RaceCanvas.sinTable[this.carStates[i][7] * 45 >> 1];
                final int n4 = n2 * this.boatOutline[this.carStates[i][24] * 4] - n3 * this.boatOutline[this.carStates[i][24] * 4 + 1] >> 10;
                final int n5 = n3 * this.boatOutline[this.carStates[i][24] * 4] + n2 * this.boatOutline[this.carStates[i][24] * 4 + 1] >> 10;
                final int n6 = n2 * this.boatOutline[this.carStates[i][24] * 4 + 2] - n3 * this.boatOutline[this.carStates[i][24] * 4 + 3] >> 10;
                final int n7 = n3 * this.boatOutline[this.carStates[i][24] * 4 + 2] + n2 * this.boatOutline[this.carStates[i][24] * 4 + 3] >> 10;
                graphics.drawLine((this.carStates[i][0] + n4 << 3 >> 10) - this.cameraX, (this.carStates[i][1] + n5 << 3 >> 10) - this.cameraY, (this.carStates[i][0] + n6 << 3 >> 10) - this.cameraX, (this.carStates[i][1] + n7 << 3 >> 10) - this.cameraY);
            }
            // A crashed bike shows its crash sprite, blinking once column 27 passes 1536 (visible
            // while the low nine bits are under 256).
            if (this.trackType == 4 && this.carStates[i][27] != -1) {
                if (this.carStates[i][27] < 1536 || (this.carStates[i][27] & 0x1FF) < 256) {
                    graphics.drawImage(this.bikeFrames[this.carStates[i][25]], (this.carStates[i][0] << 3 >> 10) - this.cameraX - this.bikeFrames[0].getWidth() / 2, (this.carStates[i][1] << 3 >> 10) - this.cameraY - this.bikeFrames[0].getHeight() / 2, Graphics.LEFT | Graphics.TOP);
                }
            }
            else if (this.trackType != 3 || i == 0) {
                graphics.drawImage(this.carFrames[this.carStates[i][7]], (this.carStates[i][0] << 3 >> 10) - this.cameraX - this.carFrames[this.carStates[i][7]].getWidth() / 2, (this.carStates[i][1] << 3 >> 10) - this.cameraY - this.carFrames[this.carStates[i][7]].getHeight() / 2, Graphics.LEFT | Graphics.TOP);
            }
            if (this.state == 0) {
                if (i == 0 || this.trackType != 3) {
                    graphics.drawImage(this.carIcons[this.roster[0][i]], (this.carStates[i][0] << 3 >> 10) - this.cameraX - this.carIcons[this.roster[0][i]].getWidth() / 2, (this.carStates[i][1] << 3 >> 10) - this.cameraY - this.carIcons[this.roster[0][i]].getHeight() / 2, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }
    
    private void drawGroundTiles(final Graphics graphics) {
        // Visible blocks: from one block before the camera's block, seven blocks across and down,
        // clipped to the map; images are drawn 4 pixels up and left of their block corner.
        int i = this.cameraX / 32 - 1;
        int n = this.cameraY / 32 - 1;
        if (i < 0) {
            i = 0;
        }
        if (n < 0) {
            n = 0;
        }
        this.viewStartCol = i;
        this.viewStartRow = n;
        this.viewEndCol = i + 5 + 1 + 1;
        this.viewEndRow = n + 5 + 1 + 1;
        if (this.viewEndCol > this.tileCols) {
            this.viewEndCol = this.tileCols;
        }
        if (this.viewEndRow > this.tileRows) {
            this.viewEndRow = this.tileRows;
        }
        int n2 = this.viewStartRow * 32;
        for (int j = this.viewStartRow; j < this.viewEndRow; n2 += 32, ++j) {
            final int n3 = n2 - this.cameraY;
            int n4 = this.viewStartCol * 32;
            for (int k = this.viewStartCol; k < this.viewEndCol; n4 += 32, ++k) {
                final int n5 = n4 - this.cameraX;
                byte b;
                if ((b = this.groundMap[k + j * this.tileCols]) < 34 || b > 61) {
                    if (b != 0) {
                        graphics.drawImage(this.tileImages[b], -4 + n5, -4 + n3, Graphics.LEFT | Graphics.TOP);
                    }
                }
                else {
                    graphics.drawImage(this.tileVariants[b - 34][this.animFrame], -4 + n5, -4 + n3, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }
    
    /**
     * Each block's triples give an id and pixel offsets already halved at load time; ids 34 to 61
     * come from tileVariants.
     */
    private void drawOverlayTiles(final Graphics graphics) {
        int n = this.viewStartRow * 32;
        for (int i = this.viewStartRow; i < this.viewEndRow; n += 32, ++i) {
            final int n2 = n - this.cameraY;
            int n3 = this.viewStartCol * 32;
            for (int j = this.viewStartCol; j < this.viewEndCol; n3 += 32, ++j) {
                final int n4 = n3 - this.cameraX;
                final byte[] array = this.overlayTiles[j + i * this.tileCols];
                for (int k = 0; k < array.length; k += 3) {
                    if (array[k] >= 34 && array[k] <= 61) {
                        graphics.drawImage(this.tileVariants[array[k] - 34][this.animFrame], n4 + array[k + 1], n2 + array[k + 2], Graphics.LEFT | Graphics.TOP);
                    }
                    else {
                        graphics.drawImage(this.tileImages[array[k]], n4 + array[k + 1], n2 + array[k + 2], Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }
    }
    
    private void drawTopTiles(final Graphics graphics) {
        int n = this.viewStartRow * 32;
        for (int i = this.viewStartRow; i < this.viewEndRow; n += 32, ++i) {
            final int n2 = n - this.cameraY;
            int n3 = this.viewStartCol * 32;
            for (int j = this.viewStartCol; j < this.viewEndCol; n3 += 32, ++j) {
                final int n4 = n3 - this.cameraX;
                final byte[] array = this.topTiles[j + i * this.tileCols];
                for (int k = 0; k < array.length; k += 3) {
                    graphics.drawImage(this.tileImages[array[k]], n4 + array[k + 1], n2 + array[k + 2], Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }
    
    /**
     * Maps randomInt(20) to 0 to 5 points. If that returns 0 to 19, the counts are: 0 for two
     * values, 1 for six, 2 for five, 3 for three, 4 for two and 5 for two.
     */
    private byte randomScore() {
        final int randomInt;
        if ((randomInt = this.randomInt(20)) >= 18) {
            return 5;
        }
        if (randomInt >= 16) {
            return 4;
        }
        if (randomInt >= 13) {
            return 3;
        }
        if (randomInt >= 8) {
            return 2;
        }
        if (randomInt >= 2) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Adds race points, 4 minus the place in column 22, to each racer's row found by entry id,
     * re-sorts, and numbers the rows 1 to 4.
     */
    private void assignStandings() {
        for (int i = 0; i < 4; ++i) {
            final int n = 4 - this.carStates[i][22];
            for (int j = 0; j < 4; ++j) {
                if (this.standings[j][0] == this.roster[0][i]) {
                    final byte[] array = this.standings[j];
                    final byte b = 2;
                    array[b] += n;
                }
            }
        }
        this.standings=sortByColumn(this.standings,2);
        for (int k = 0; k < 4; ++k) {
            this.standings[k][1] = (byte)(k + 1);
        }
    }
    
    /**
     * Coin round: the player scores the coins collected and each other racer of the group a random
     * score, both added to scores. The table is sorted, and every entry in the other groups also
     * gets a random score.
     */
    private void rankStandings() {
        this.standings[0][0] = this.roster[0][0];
        this.standings[0][1] = (byte)this.coinsCollected;
        this.standings[0][2] = this.standings[0][1];
        final byte[] scores = this.scores;
        final byte b = this.roster[0][0];
        scores[b]+= this.standings[0][2];
        for (int i = 1; i < 4; ++i) {
            this.standings[i][0] = this.roster[0][i];
            this.standings[i][1] = this.randomScore();
            this.standings[i][2] = this.standings[i][1];
            final byte[] array = this.scores;
            final byte b2 = this.roster[0][i];
            array[b2]+= this.standings[i][2];
        }
        this.standings=sortByColumn(this.standings,2);
        for (int j = 1; j < this.roster.length; ++j) {
            for (int k = 0; k < this.roster[j].length; ++k) {
                final byte[] array2 = this.scores;
                final byte b3 = this.roster[j][k];
                array2[b3]+= this.randomScore();
            }
        }
    }
    
    /**
     * Race round: each racer's row holds its place (shown from 1) and 4 minus its place as points,
     * added to scores before sorting.
     */
    private void assignFinishScores() {
        this.standings = new byte[4][3];
        for (int i = 0; i < 4; ++i) {
            this.standings[i][0] = this.roster[0][i];
            this.standings[i][1] = (byte)this.carStates[i][22];
            this.standings[i][2] = (byte)(4 - this.carStates[i][22]);
            ++this.standings[i][1];
            final byte[] array = this.scores;
            final byte b = this.roster[0][i];
            array[b]+= this.standings[i][2];
        }
        this.standings=sortByColumn(this.standings,2);
        // the other groups get a random finishing order each
        for (int j = 1; j < this.roster.length; ++j) {
            // Each member of another group draws a different place from the pool without
            // replacement; the two-member group uses only two of the four places.
            final int[] array2 = { 0, 1, 2, 3 };
            int n = 4;
            for (int k = 0; k < this.roster[j].length; ++k) {
                final int randomInt = this.randomInt(n);
                final byte[] array3 = this.scores;
                final byte b2 = this.roster[j][k];
                array3[b2] += 4 - array2[randomInt];
                array2[randomInt] = array2[--n];
            }
        }
    }
    
    /**
     * Selection sort, highest value of column n first, returning a new array of the same rows.
     * Ties keep the earliest row, and the input is consumed: each picked slot is refilled with the
     * current last row. For example, values 3, 5, 5 come out as the first 5, the second 5, then 3.
     */
    private static byte[][] sortByColumn(final byte[][] array, final int n) {
        final byte[][] array2 = new byte[array.length][];
        int n2 = array.length;
        for (int i = 0; i < array2.length; ++i) {
            int n3 = 0;
            for (int j = 1; j < n2; ++j) {
                if (array[j][n] > array[n3][n]) {
                    n3 = j;
                }
            }
            array2[i] = array[n3];
            array[n3] = array[--n2];
        }
        return array2;
    }
    
    /**
     * Draws the result panel; game.pad is set to 3 for the layout and restored at the end.
     */
    private void drawHud(final Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        final byte pad = this.game.pad;
        this.game.pad = 3;
        // While opening, only the frame and inner area grow with popupHeight.
        if (this.popupHeight > -1) {
            graphics.setColor(16201262);
            graphics.fillRoundRect(5, 5, 118, this.popupHeight, this.game.margin, this.game.margin);
            graphics.setColor(16777215);
            graphics.fillRoundRect(11, 11, 106, this.popupHeight - 12, this.game.margin, this.game.margin);
        }
        else {
            graphics.setColor(16201262);
            graphics.fillRoundRect(5, 5, 118, 118, this.game.margin, this.game.margin);
            graphics.setColor(16777215);
            graphics.fillRoundRect(11, 11, 106, 106, this.game.margin, this.game.margin);
            if (this.panelOffset != 0) {
                graphics.setColor(16201262);
                graphics.fillRect(5, 11 + this.panelOffset, 118, 6);
                if (this.state == 2) {
                    graphics.drawImage(this.carFrames[this.carFrames.length / 4], 64 - this.carFrames[this.carFrames.length / 4].getWidth() / 4 - this.carIcons[this.playerIndex].getWidth() / 4 - this.game.gap, 11 + this.game.pad, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawImage(this.carIcons[this.playerIndex], 64 + this.carFrames[this.carFrames.length / 4].getWidth() / 4 + this.carIcons[this.playerIndex].getWidth() / 4 + this.game.gap, 11 + this.game.pad + this.carFrames[this.carFrames.length / 4].getHeight() / 2 - this.carIcons[this.playerIndex].getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                }
                // The level panel (state 2) shows the level title scrolled by scrollIndex under
                // the preview; the table states draw headings and rows instead.
                if (this.state != 3 && this.state != 4 && this.state != 5 && this.state != 6) {
                    graphics.setClip(11 + this.game.margin / 2, 11 + this.panelOffset + 6, 106 - this.game.margin, 106 - this.panelOffset - 6);
                    this.drawText(graphics, this.titleText, this.game.font, 64, 11 + this.panelOffset + 6 + this.game.pad * 2 - this.scrollIndex, Graphics.HCENTER | Graphics.TOP);
                }
                else {
                    graphics.setColor(16201262);
                    if (this.state == 6) {
                        graphics.fillRect(5, 11 + this.game.pad + this.textHeight(super.strings[5]), 118, 6);
                    }
                    else {
                        graphics.fillRect(5, 11 + this.game.pad + this.textHeight(super.strings[4]), 118, 6);
                    }
                    if (this.state == 4) {
                        graphics.drawImage(this.coinImage, 11 + this.game.gap / 2, 11 + this.panelOffset - 1 - this.game.pad / 2, Graphics.LEFT | Graphics.BOTTOM);
                    }
                    else {
                        graphics.drawImage(this.podiumImage, 11 + this.game.gap / 2, 11 + this.panelOffset - 1 - this.game.pad / 2, Graphics.LEFT | Graphics.BOTTOM);
                    }
                    this.drawText(graphics, super.strings[3], this.game.font, 64, 11 + this.panelOffset - this.game.spacing - this.game.pad / 2, Graphics.HCENTER | Graphics.TOP);
                    if (this.state == 3) {
                        this.drawText(graphics, super.strings[4], this.game.font, 64, 11 + this.game.pad / 2, Graphics.HCENTER | Graphics.TOP);
                        graphics.setClip(11 + this.game.margin / 2, 11 + this.panelOffset + 6, 106 - this.game.margin, 106 - this.panelOffset - 6);
                        // Only rows already revealed by countdownStep are drawn; the player's row
                        // gets a highlight strip.
                        for (int i = this.scrollIndex; i < this.countdownStep; ++i) {
                            if (this.standings[i][0] == this.playerIndex) {
                                graphics.setColor(15837839);
                                graphics.fillRect(0, 11 + this.panelOffset + 5 + this.game.pad + (i - this.scrollIndex) * (this.game.pad + this.digitHeight + 2), 128, this.digitHeight + 2);
                            }
                            graphics.drawImage(this.digitImages[this.standings[i][1]], 11 + this.game.gap / 2 + this.podiumImage.getWidth() / 2, 11 + this.panelOffset + 6 + this.game.pad + (i - this.scrollIndex) * (this.game.pad + this.digitHeight + 2), Graphics.HCENTER | Graphics.TOP);
                            graphics.drawImage(this.digitImages[this.standings[i][2]], 64, 11 + this.panelOffset + 6 + this.game.pad + (i - this.scrollIndex) * (this.game.pad + this.digitHeight + 2), Graphics.HCENTER | Graphics.TOP);
                            graphics.drawImage(this.carIcons[this.standings[i][0]], 106 - this.game.gap, 11 + this.panelOffset + 6 + this.game.pad + (i - this.scrollIndex) * (this.game.pad + this.digitHeight + 2), Graphics.RIGHT | Graphics.TOP);
                        }
                    }
                    else if (this.state == 4) {
                        this.drawText(graphics, super.strings[4], this.game.font, 64, 11 + this.game.pad / 2, Graphics.HCENTER | Graphics.TOP);
                        graphics.setClip(11 + this.game.margin / 2, 11 + this.panelOffset + 6, 106 - this.game.margin, 106 - this.panelOffset - 6);
                        for (int j = this.scrollIndex; j < this.countdownStep; ++j) {
                            if (this.standings[j][0] == this.playerIndex) {
                                graphics.setColor(15837839);
                                graphics.fillRect(0, 11 + this.panelOffset + 5 + this.game.pad + (j - this.scrollIndex) * (this.game.pad + this.digitHeight + 2), 128, this.digitHeight + 2);
                            }
                            graphics.drawImage(this.digitImages[this.standings[j][1]], 11 + this.game.gap / 2 + this.podiumImage.getWidth() / 2, 11 + this.panelOffset + 6 + this.game.pad + (j - this.scrollIndex) * (this.game.pad + this.digitHeight + 2), Graphics.HCENTER | Graphics.TOP);
                            graphics.drawImage(this.digitImages[this.standings[j][2]], 64, 11 + this.panelOffset + 6 + this.game.pad + (j - this.scrollIndex) * (this.game.pad + this.digitHeight + 2), Graphics.HCENTER | Graphics.TOP);
                            graphics.drawImage(this.carIcons[this.standings[j][0]], 106 - this.game.gap, 11 + this.panelOffset + 6 + this.game.pad + (j - this.scrollIndex) * (this.game.pad + this.digitHeight + 2), Graphics.RIGHT | Graphics.TOP);
                        }
                    }
                    else if (this.state == 5) {
                        this.drawText(graphics, super.strings[4], this.game.font, 64, 11 + this.game.pad / 2, Graphics.HCENTER | Graphics.TOP);
                        graphics.setClip(11 + this.game.margin / 2, 11 + this.panelOffset + 6, 106 - this.game.margin, 106 - this.panelOffset - 6);
                        for (int k = this.scrollIndex; k < this.countdownStep; ++k) {
                            if (this.standings[k][0] == this.playerIndex) {
                                graphics.setColor(15837839);
                                graphics.fillRect(0, 11 + this.panelOffset + 5 + this.game.pad + (k - this.scrollIndex) * (this.game.pad + this.digitHeight + 2), 128, this.digitHeight + 2);
                            }
                            graphics.drawImage(this.digitImages[this.standings[k][1]], 11 + this.game.gap / 2 + this.podiumImage.getWidth() / 2, 11 + this.panelOffset + 6 + this.game.pad + (k - this.scrollIndex) * (this.game.pad + this.digitHeight + 2), Graphics.HCENTER | Graphics.TOP);
                            graphics.drawImage(this.digitImages[this.standings[k][2]], 64, 11 + this.panelOffset + 6 + this.game.pad + (k - this.scrollIndex) * (this.game.pad + this.digitHeight + 2), Graphics.HCENTER | Graphics.TOP);
                            graphics.drawImage(this.carIcons[this.standings[k][0]], 106 - this.game.gap, 11 + this.panelOffset + 6 + this.game.pad + (k - this.scrollIndex) * (this.game.pad + this.digitHeight + 2), Graphics.RIGHT | Graphics.TOP);
                        }
                    }
                    else {
                        this.drawText(graphics, super.strings[5], this.game.font, 64, 11 + this.game.pad / 2, Graphics.HCENTER | Graphics.TOP);
                        graphics.setClip(11 + this.game.margin / 2, 11 + this.panelOffset + 6, 106 - this.game.margin, 106 - this.panelOffset - 6);
                        // The overall table shows all 18 rows with two-digit rank and points,
                        // numbering ranks by row rather than from column 1.
                        for (int l = this.scrollIndex; l < 18; ++l) {
                            if (this.standings[l][0] == this.playerIndex) {
                                graphics.setColor(15837839);
                                graphics.fillRect(0, 11 + this.panelOffset + 5 + this.game.pad + (l - this.scrollIndex) * (this.game.pad + this.digitHeight + 2), 128, this.digitHeight + 2);
                            }
                            if (l + 1 > 9) {
                                graphics.drawImage(this.digitImages[(l + 1) / 10], 11 + this.game.gap / 2 + this.podiumImage.getWidth() / 2 - 1, 11 + this.panelOffset + 6 + this.game.pad + (l - this.scrollIndex) * (this.game.pad + this.digitHeight + 2), Graphics.RIGHT | Graphics.TOP);
                            }
                            graphics.drawImage(this.digitImages[(l + 1) % 10], 11 + this.game.gap / 2 + this.podiumImage.getWidth() / 2 + 1, 11 + this.panelOffset + 6 + this.game.pad + (l - this.scrollIndex) * (this.game.pad + this.digitHeight + 2), Graphics.LEFT | Graphics.TOP);
                            if (this.standings[l][2] > 9) {
                                graphics.drawImage(this.digitImages[this.standings[l][2] / 10], 63, 11 + this.panelOffset + 6 + this.game.pad + (l - this.scrollIndex) * (this.game.pad + this.digitHeight + 2), Graphics.RIGHT | Graphics.TOP);
                            }
                            graphics.drawImage(this.digitImages[this.standings[l][2] % 10], 65, 11 + this.panelOffset + 6 + this.game.pad + (l - this.scrollIndex) * (this.game.pad + this.digitHeight + 2), Graphics.LEFT | Graphics.TOP);
                            graphics.drawImage(this.carIcons[this.standings[l][0]], 106 - this.game.gap, 11 + this.panelOffset + 6 + this.game.pad + (l - this.scrollIndex) * (this.game.pad + this.digitHeight + 2), Graphics.RIGHT | Graphics.TOP);
                        }
                    }
                }
            }
            else {
                // State 7 has no top part, so the title and subtitle scroll over the whole panel.
                graphics.setClip(11 + this.game.margin / 2, 11, 106 - this.game.margin, 106);
                this.drawText(graphics, this.titleText, this.game.font, 65, 11 + this.game.pad - this.scrollIndex, Graphics.HCENTER | Graphics.TOP);
                this.drawText(graphics, this.subtitleText, this.game.font, 64, 11 + this.game.pad * 3 + this.digitHeight - this.scrollIndex + this.textHeight(this.titleText) + this.game.pad, Graphics.HCENTER | Graphics.TOP);
            }
            graphics.setClip(0, 0, 128, 128);
            // Arrows appear only when there is more to scroll in that direction.
            if (this.scrollIndex > 0) {
                if (this.panelOffset == 0) {
                    graphics.drawImage(this.game.arrows[0], 120, 5, Graphics.HCENTER | Graphics.TOP);
                }
                else {
                    graphics.drawImage(this.game.arrows[0], 120, 5 + this.panelOffset + 6, Graphics.HCENTER | Graphics.TOP);
                }
            }
            if (this.scrollIndex < this.maxScroll) {
                graphics.drawImage(this.game.arrows[1], 120, 123, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        this.game.pad = pad;
    }
    
    // a null graphics means advance the simulation instead of drawing
    private synchronized void drawOrTick(final Graphics graphics) {
        // Both ticking and drawing come through this one synchronized method, so the run thread
        // and paint never touch the shared state together.
        if (graphics == null) {
            this.updateFrame();
        }
        else {
            this.renderFrame(graphics);
        }
    }
    
    public final void run() {
        // On the race screen it loops while running: one tick, then a repaint request, polling
        // every 16 ms until paint clears paintPending or running ends. state -2 skips painting, so
        // the loop only ticks until stopped.
        if (super.screen == 2) {
            this.lastTickMs = System.currentTimeMillis();
            while (this.running) {
                this.frameMs = (int)(System.currentTimeMillis() - this.lastTickMs);
                if (this.frameMs > 100) {
                    this.frameMs = 100;
                }
                this.timeStep = (this.frameMs << 10) / 1000;
                this.lastTickMs = System.currentTimeMillis();
                this.drawOrTick(null);
                if (this.running && this.state != -2) {
                    super.paintPending = true;
                    this.repaint();
                    try {
                        while (super.paintPending && this.running) {
                            Thread.sleep(16L);
                        }
                    }
                    catch (InterruptedException ex) {}
                }
            }
            return;
        }
        super.run();
    }
    
    /**
     * World to pixels: (coordinate << 3) >> 10 divides by 128.
     */
    private void centerCamera(final int x, final int y) {
        this.setCamera(x << 3 >> 10, y << 3 >> 10);
    }
    
    /**
     * Centres the given pixel point on the 128 by 128 screen, clamped so the view never leaves the
     * map.
     */
    private void setCamera(final int x, final int y) {
        this.cameraX = x - 64;
        this.cameraY = y - 64;
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }
        if (this.cameraX > this.maxCameraX) {
            this.cameraX = this.maxCameraX;
        }
        if (this.cameraY > this.maxCameraY) {
            this.cameraY = this.maxCameraY;
        }
    }
    
    /**
     * Reads a level file in this order: header, type, size, tile map, checkpoints, gates, fixed
     * objects, ground tiles, overlay and top triples, coins and moving obstacles. It then sets the
     * start grid, loads images and the surface table, and moves the gauge from 1 to 97. Any
     * failure is printed and leaves the level partly loaded.
     */
    private void loadLevelData(final InputStream inputStream, final Gauge gauge) {
        try {
            this.coinsCollected = 0;
            this.raceTime = 0;
            // Reads digitImages, so buildHud must have run.
            this.hudDigits[0] = this.digitImages[0];
            this.hudDigits[1] = this.digitImages[0];
            this.hudDigits[3] = this.digitImages[0];
            this.hudDigits[4] = this.digitImages[0];
            final DataInputStream dataInputStream = new DataInputStream(inputStream);
            this.finishedCount = 0;
            this.momentum = 0;
            // Spin sign of 1 or -1; setState later resets direction before racing.
            this.direction = this.randomInt(2);
            if (this.direction == 0) {
                this.direction = -1;
            }
            gauge.setValue(1);
            dataInputStream.readByte();
            this.trackType = dataInputStream.readByte();
            // Defaults for cars; bikes and boats use a lower base speed and maxSpeed 25600.
            this.baseSpeed = 4096;
            this.acceleration = 64;
            this.maxSpeed = 65536;
            this.stateSpeeds[0] = 65536;
            this.stateSpeeds[1] = 16384;
            this.stateSpeeds[2] = -16384;
            this.stateSpeeds[3] = 16384;
            this.stateSpeeds[4] = 0;
            if (this.trackType == 4 || this.trackType == 2) {
                this.baseSpeed = 2048;
                this.maxSpeed = 25600;
            }
            this.placements = new int[4][];
            this.finishOrder = new int[4][];
            this.mapWidth = dataInputStream.readByte() << 1;
            this.mapHeight = dataInputStream.readByte() << 1;
            // The map is mapWidth * 16 pixels wide, so the camera may go up to that minus the
            // 128-pixel screen.
            this.maxCameraX = (this.mapWidth << 4) - 128;
            this.maxCameraY = (this.mapHeight << 4) - 128;
            this.tileMap = new byte[this.mapHeight * this.mapWidth];
            gauge.setValue(2);
            for (int i = 0; i < this.mapHeight; ++i) {
                for (int j = 0; j < this.mapWidth; ++j) {
                    this.tileMap[i * this.mapWidth + j] = dataInputStream.readByte();
                }
            }
            gauge.setValue(3);
            int n = 0;
            int n2 = 0;
            // Each checkpoint record holds two bytes (used only for the first, as the start cell)
            // and four line coordinates. Bytes are read as unsigned cells and moved to cell
            // centres: for example, byte -56 becomes 200 and then 200 << 11 + 1024 = 410624.
            this.checkpointCount = dataInputStream.readByte();
            this.trackPoints = new int[this.checkpointCount * 4];
            // Track type 5 stores no checkpoint records, so trackPoints stays all zero.
            if (this.trackType != 5) {
                for (int k = 0; k < this.checkpointCount; ++k) {
                    if (k == 0) {
                        int n3 = dataInputStream.readByte();
                        int n4 = dataInputStream.readByte();
                        if (n3 < 0) {
                            n3 += 256;
                        }
                        if (n4 < 0) {
                            n4 += 256;
                        }
                        n = (n3 << 11) + 1024;
                        n2 = (n4 << 11) + 1024;
                    }
                    else {
                        dataInputStream.readByte();
                        dataInputStream.readByte();
                    }
                    for (int l = 0; l < 4; ++l) {
                        this.trackPoints[k * 4 + l] = dataInputStream.readByte();
                        if (this.trackPoints[k * 4 + l] < 0) {
                            final int[] trackPoints = this.trackPoints;
                            final int n5 = k * 4 + l;
                            trackPoints[n5] += 256;
                        }
                        final int[] trackPoints2 = this.trackPoints;
                        final int n6 = k * 4 + l;
                        trackPoints2[n6] <<= 11;
                        final int[] trackPoints3 = this.trackPoints;
                        final int n7 = k * 4 + l;
                        trackPoints3[n7] += 1024;
                    }
                }
            }
            gauge.setValue(5);
            // Each gate byte names a checkpoint of index 1 or more; its side sign is where the
            // previous checkpoint's midpoint lies relative to that checkpoint's line, and its
            // midpoint is kept for the distance test.
            this.gateCount = dataInputStream.readByte();
            this.gates = new int[this.gateCount << 2];
            for (int n8 = 0; n8 < this.gateCount; ++n8) {
                this.gates[n8 << 2] = dataInputStream.readByte();
                final int n9;
                final int n10 = this.trackPoints[((n9 = this.gates[n8 << 2]) - 1) * 4];
                final int n11 = this.trackPoints[(n9 - 1) * 4 + 1];
                final int n12 = this.trackPoints[(n9 - 1) * 4 + 2];
                final int n13 = this.trackPoints[(n9 - 1) * 4 + 3];
                final int n14 = n12 + (n10 - n12) / 2;
                final int n15 = n13 + (n11 - n13) / 2;
                final int n16 = this.trackPoints[n9 * 4];
                final int n17 = this.trackPoints[n9 * 4 + 1];
                final int n18 = this.trackPoints[n9 * 4 + 2];
                final int n19 = this.trackPoints[n9 * 4 + 3];
                if ((n18 - n16) * (n15 - n17) - (n14 - n16) * (n19 - n17) < 0) {
                    this.gates[(n8 << 2) + 1] = -1;
                }
                else {
                    this.gates[(n8 << 2) + 1] = 1;
                }
                this.gates[(n8 << 2) + 2] = n18 + (n16 - n18) / 2;
                this.gates[(n8 << 2) + 3] = n19 + (n17 - n19) / 2;
            }
            // Fixed objects: x and y shorts in 1024 units plus 512, and a radius byte shifted left
            // by 9.
            this.fixedObjectCount = dataInputStream.readByte();
            this.carStates = new int[4 + this.fixedObjectCount][28];
            for (int n20 = 4; n20 < this.fixedObjectCount + 4; ++n20) {
                this.carStates[n20][0] = dataInputStream.readShort();
                this.carStates[n20][0] <<= 10;
                this.carStates[n20][0] += 512;
                this.carStates[n20][1] = dataInputStream.readShort();
                this.carStates[n20][1] <<= 10;
                this.carStates[n20][1] += 512;
                this.carStates[n20][19] = dataInputStream.readByte();
                this.carStates[n20][19] <<= 9;
                this.carStates[n20][27] = -1;
            }
            gauge.setValue(7);
            this.tileRows = this.mapHeight >> 1;
            this.tileCols = this.mapWidth >> 1;
            this.groundMap = new byte[this.tileCols * this.tileRows];
            for (int n27 = 0; n27 < this.groundMap.length; ++n27) {
                byte byte1;
                // Rounds ids down to 1, 4, 7, and so on: for example, 9 fails at 9 and at 8 and
                // stops at 7, and 0 stops at -2, which is then clamped to 0.
                for (byte1 = dataInputStream.readByte(); !this.validTiles[(byte1 + 2) % this.validTiles.length]; --byte1) {}
                if (byte1 < 0) {
                    byte1 = 0;
                }
                this.groundMap[n27] = byte1;
            }
            gauge.setValue(15);
            this.overlayTiles = new byte[this.tileCols * this.tileRows][];
            this.topTiles = new byte[this.tileCols * this.tileRows][];
            for (int n28 = 0; n28 < this.overlayTiles.length; ++n28) {
                // high nibble counts overlay entries, low nibble counts top entries
                final byte byte2;
                // Entry offsets are halved after reading, matching the 32-pixel block drawing.
                final byte b = (byte)((byte2 = dataInputStream.readByte()) >> 4 & 0xF);
                final byte b2 = (byte)(byte2 & 0xF);
                this.overlayTiles[n28] = new byte[b * 3];
                this.topTiles[n28] = new byte[b2 * 3];
                for (int n29 = 0; n29 < b; ++n29) {
                    byte byte3;
                    for (byte3 = dataInputStream.readByte(); !this.validTiles[(byte3 + 2) % this.validTiles.length]; --byte3) {}
                    if (byte3 < 0) {
                        byte3 = 0;
                    }
                    byte byte4 = dataInputStream.readByte();
                    byte byte5 = dataInputStream.readByte();
                    byte4 >>= 1;
                    byte5 >>= 1;
                    this.overlayTiles[n28][n29 * 3] = byte3;
                    this.overlayTiles[n28][n29 * 3 + 1] = byte4;
                    this.overlayTiles[n28][n29 * 3 + 2] = byte5;
                }
                for (int n30 = 0; n30 < b2; ++n30) {
                    byte byte6;
                    for (byte6 = dataInputStream.readByte(); !this.validTiles[(byte6 + 2) % this.validTiles.length]; --byte6) {}
                    if (byte6 < 0) {
                        byte6 = 0;
                    }
                    byte byte7 = dataInputStream.readByte();
                    byte byte8 = dataInputStream.readByte();
                    byte7 >>= 1;
                    byte8 >>= 1;
                    this.topTiles[n28][n30 * 3] = byte6;
                    this.topTiles[n28][n30 * 3 + 1] = byte7;
                    this.topTiles[n28][n30 * 3 + 2] = byte8;
                }
            }
            gauge.setValue(20);
            // Animated ids 34 to 61 are removed: set to 0 on the ground and cut out of the overlay
            // and top lists. The index steps back by 3 after a removal so the entry that shifted
            // into place is checked too.
            for (int n31 = 0; n31 < this.groundMap.length; ++n31) {
                if (this.groundMap[n31] >= 34 && this.groundMap[n31] <= 61) {
                    this.groundMap[n31] = 0;
                }
            }
            for (int n32 = 0; n32 < this.topTiles.length; ++n32) {
                for (int n33 = 0; n33 < this.topTiles[n32].length; n33 += 3) {
                    if (this.topTiles[n32][n33] >= 34 && this.topTiles[n32][n33] <= 61) {
                        this.topTiles[n32] = removeTileAt(this.topTiles[n32], n33);
                        n33 -= 3;
                    }
                }
                for (int n34 = 0; n34 < this.overlayTiles[n32].length; n34 += 3) {
                    if (this.overlayTiles[n32][n34] >= 34 && this.overlayTiles[n32][n34] <= 61) {
                        this.overlayTiles[n32] = removeTileAt(this.overlayTiles[n32], n34);
                        n34 -= 3;
                    }
                }
            }
            // Coin shorts are shifted left by 10 and then raised by 1024. Track type 5 forces the
            // count to 5 whatever the file held.
            this.coinCount = dataInputStream.readByte();
            this.coinPositions = new int[this.coinCount * 2];
            for (int n35 = 0; n35 < this.coinPositions.length; ++n35) {
                this.coinPositions[n35] = dataInputStream.readShort();
                final int[] coinPositions = this.coinPositions;
                final int n36 = n35;
                coinPositions[n36] <<= 10;
                final int[] coinPositions2 = this.coinPositions;
                final int n37 = n35;
                coinPositions2[n37] += 1024;
            }
            if (this.trackType == 5) {
                this.coinCount = 5;
            }
            // Moving obstacles extend carStates: the array is regrown, and each obstacle gets
            // radius 768, start (17, 18) and end (10, 11) from the file, and an x speed of 4096.
            final byte b3 = dataInputStream.readByte();
            final int[][] carStates = new int[this.carStates.length + b3][];
            for (int n38 = 0; n38 < this.carStates.length; ++n38) {
                carStates[n38] = this.carStates[n38];
                this.carStates[n38] = null;
            }
            this.carStates = null;
            this.carStates = carStates;
            for (int n39 = 0; n39 < b3; ++n39) {
                this.carStates[4 + this.fixedObjectCount + n39] = new int[28];
                final int[] array7 = this.carStates[4 + this.fixedObjectCount + n39];
                array7[19] = 768;
                array7[17] = dataInputStream.readShort();
                array7[18] = dataInputStream.readShort();
                array7[10] = dataInputStream.readShort();
                array7[11] = dataInputStream.readShort();
                array7[17] <<= 10;
                array7[17] += 1024;
                array7[18] <<= 10;
                array7[18] += 1024;
                array7[10] <<= 10;
                array7[10] += 1024;
                array7[11] <<= 10;
                array7[11] += 1024;
                array7[0] = array7[17];
                array7[1] = array7[18];
                array7[3] = 4096;
            }
            gauge.setValue(21);
            dataInputStream.close();
            if (this.trackType != 5) {
                // grid the four racers around the start, facing the first checkpoint
                int n47 = this.trackPoints[4] + (this.trackPoints[6] - this.trackPoints[4]) / 2 - (this.trackPoints[0] + (this.trackPoints[2] - this.trackPoints[0]) / 2);
                // Direction from the first checkpoint's midpoint to the second's; the components
                // are halved while the squared length overflows to a negative value.
                int n46 = this.trackPoints[5] + (this.trackPoints[7] - this.trackPoints[5]) / 2 - (this.trackPoints[1] + (this.trackPoints[3] - this.trackPoints[1]) / 2);
                while (n47 * n47 + n46 * n46 < 0) {
                    n47 >>= 1;
                    n46 >>= 1;
                }
                final int angleIndex = angleIndex(n47, n46);
                // Four offsets of 1536 on each axis, rotated to the start heading, place the
                // racers in a two by two block around the start cell. Racer n starts in place 3 -
                // n, with radius 768 (1280 on rafts) and a full meter.
                final int[] array13 = { 1536, 1536, -1536, -1536, 1536, -1536, -1536, 1536 };
                for (int n52 = 0; n52 < 4; ++n52) {
                    final int n53 = (RaceCanvas.cosTable[angleIndex] * array13[n52 * 2] - RaceCanvas.sinTable[angleIndex] * array13[n52 * 2 + 1] >> 10) + n;
                    final int n54 = (RaceCanvas.sinTable[angleIndex] * array13[n52 * 2] + RaceCanvas.cosTable[angleIndex] * array13[n52 * 2 + 1] >> 10) + n2;
                    this.carStates[n52][0] = n53;
                    this.carStates[n52][1] = n54;
                    this.carStates[n52][2] = angleIndex << 10;
                    this.carStates[n52][7] = (this.carStates[n52][2] + 11512 << 4) / 368640;
                    if (this.carStates[n52][7] > 15) {
                        this.carStates[n52][7] = 0;
                    }
                    this.carStates[n52][19] = 768;
                    if (this.trackType == 3) {
                        this.carStates[n52][19] = 1280;
                    }
                    this.carStates[n52][21] = 1024;
                    this.carStates[n52][22] = 3 - n52;
                    this.placements[n52] = this.carStates[n52];
                }
            }
            gauge.setValue(22);
            this.loadTileImages(gauge);
            gauge.setValue(70);
            // Cars and rafts do not collide with each other.
            if (this.trackType == 1 || this.trackType == 3) {
                RaceCanvas.rivalsActive = false;
            }
            if (this.trackType == 1) {
                this.loadCarSprites("/car.bsi", gauge);
            }
            else if (this.trackType == 2) {
                this.loadCarSprites("/boat.bsi", gauge);
            }
            else if (this.trackType == 3) {
                // Rafts use one image for all sixteen headings.
                try {
                    this.carFrames = new Image[16];
                    this.carFrames[0] = SpriteDecoder.decodeSprite(SpriteDecoder.readAll(this.getClass().getResourceAsStream("/raft.bsi")));
                    for (int n55 = 1; n55 < this.carFrames.length; ++n55) {
                        this.carFrames[n55] = this.carFrames[0];
                    }
                    this.previewImage = this.carFrames[0];
                }
                catch (Exception ex) {
                    System.out.println("ERROR LOADING RAFT LOW LOW GRAPHIC QUALITY");
                    System.out.println(ex.toString());
                }
            }
            else if (this.trackType == 4) {
                this.loadCarSprites("/bike.bsi", gauge);
            }
            this.loadDataTable();
            gauge.setValue(97);
            System.gc();
        }
        catch (Exception ex2) {
            System.out.println(new StringBuffer().append("problem in load zone ").append(ex2.toString()).toString());
        }
    }
    
    /**
     * Copies every triple except the one starting at n; a result of length zero is returned at
     * once.
     */
    private static byte[] removeTileAt(final byte[] array, final int n) {
        final byte[] array2;
        if ((array2 = new byte[array.length - 3]).length == 0) {
            return array2;
        }
        int n2 = 0;
        for (int i = 0; i < array.length; i += 3) {
            if (i != n) {
                array2[n2] = array[i];
                ++n2;
                array2[n2] = array[i + 1];
                ++n2;
                array2[n2] = array[i + 2];
                ++n2;
            }
        }
        return array2;
    }
    
    /**
     * Reads this track type's surface table from "/datawad": 0, 102 or 33 bytes are skipped first,
     * then a count byte and the entries.
     */
    private void loadDataTable() throws Exception {
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/datawad"));
        int n = 0;
        if (this.trackType == 1 || this.trackType == 4) {
            this.dataStride = 4;
        }
        else if (this.trackType == 3) {
            n = 102;
            this.dataStride = 4;
        }
        else {
            n = 33;
            this.dataStride = 2;
        }
        for (int i = 0; i < n; ++i) {
            dataInputStream.readByte();
        }
        final byte byte1 = dataInputStream.readByte();
        this.surfaceData = new int[this.dataStride * byte1];
        for (int j = 0, n2 = 0; j < byte1; ++j) {
            // Rafts store a flow vector of two shorts: the vector shifted left by 10 in the first
            // two values, and its unit direction at 1024 scale in the last two (zero when the
            // vector is zero).
            if (this.trackType == 3) {
                this.surfaceData[n2] = dataInputStream.readShort();
                this.surfaceData[n2 + 1] = dataInputStream.readShort();
                final int n3;
                if ((n3 = isqrt(this.surfaceData[n2] * this.surfaceData[n2] + this.surfaceData[n2 + 1] * this.surfaceData[n2 + 1])) == 0) {
                    this.surfaceData[n2 + 2] = 0;
                    this.surfaceData[n2 + 3] = 0;
                }
                else {
                    this.surfaceData[n2 + 2] = (this.surfaceData[n2] << 10) / n3;
                    this.surfaceData[n2 + 3] = (this.surfaceData[n2 + 1] << 10) / n3;
                }
                final int[] surfaceData = this.surfaceData;
                final int n4 = n2;
                surfaceData[n4] <<= 10;
                final int[] surfaceData2 = this.surfaceData;
                final int n5 = n2 + 1;
                surfaceData2[n5] <<= 10;
                n2 += 4;
            }
            else {
                for (int k = 0; k < this.dataStride; ++k) {
                    if (j == -10) {
                        this.surfaceData[n2] = 0;
                    }
                    else if (this.trackType == 1 || this.trackType == 4) {
                        this.surfaceData[n2] = dataInputStream.readShort();
                    }
                    else {
                        this.surfaceData[n2] = dataInputStream.readShort() << 10;
                    }
                    ++n2;
                }
            }
        }
        // Bikes use a quarter of the linear drag read from the file.
        if (this.trackType == 4) {
            for (int l = 3; l < this.surfaceData.length; l += 4) {
                final int[] surfaceData3 = this.surfaceData;
                final int n6 = l;
                surfaceData3[n6] /= 4;
            }
        }
        dataInputStream.close();
    }
    
    /**
     * Every state change resets the popup, row reveal, timers, texts and scroll, then prepares the
     * new state's panel.
     */
    private void setState(final int state) {
        this.popupHeight = (this.countdownStep = (this.countdownMs = 0));
        this.introTimer = 3072;
        this.state = state;
        this.titleText = (this.subtitleText = null);
        this.scrollIndex = (this.overlayTimer = 0);
        if (this.state == 1) {
            this.wipeProgress = 0;
            // The options image slides out on the left after soft key -6 and on the right after
            // -7; other keys keep the last side.
            if (super.lastSoftKey == -6) {
                this.wipeX = 0;
            }
            else if (super.lastSoftKey == -7) {
                this.wipeX = 128 - this.optionsImage.getWidth();
            }
        }
        else if (this.state == 0) {
            this.direction = 0;
            this.introTimer = 4096;
            System.gc();
        }
        else if (this.state == 2) {
            final byte pad = this.game.pad;
            this.game.pad = 3;
            // Level panel title: the track type name, two separators and the level name, wrapped
            // to the panel width; maxScroll is how far the text overruns the space under the
            // preview.
            this.titleText = this.strings[this.trackType + 7] + this.game.separator + this.game.separator + this.strings[this.levelIndex + 13];
            this.titleText = this.wrapText(this.titleText, 106 - this.game.margin * 2);
            this.scrollIndex = 0;
            this.panelOffset = this.previewImage.getHeight() + this.game.pad * 2;
            this.maxScroll = this.textHeight(this.titleText) + this.game.pad * 2 - (100 - this.panelOffset);
            this.scrollAccum = (this.scrollBase = 0);
            this.game.pad = pad;
        }
        else if (this.state == 7) {
            final byte pad2 = this.game.pad;
            this.game.pad = 3;
            this.playSound(this.soundClips[3]);
            int i;
            // The player's entry must appear in standings, or this search runs off the table.
            // Places 1 to 4 use their own suffix string and later places share one.
            for (i = 0; this.standings[i][0] != this.playerIndex; ++i) {}
            String string;
            if (i < 4) {
                string = this.strings[19 + i];
            }
            else {
                string = this.strings[22];
            }
            ++i;
            this.titleText = compose(this.strings[6], this.strings[0], new StringBuffer().append(this.localize(Integer.toString(i), this.game.glyphChars)).append(string).toString());
            this.subtitleText = compose(this.strings[7], this.strings[0], new StringBuffer().append(this.localize(Integer.toString(i), this.game.glyphChars)).append(string).toString());
            this.titleText = this.wrapText(this.titleText, 106 - this.game.margin * 2);
            this.subtitleText = this.wrapText(this.subtitleText, 106 - this.game.margin * 2);
            this.scrollIndex = 0;
            this.panelOffset = 0;
            this.maxScroll = this.textHeight(this.titleText) + this.textHeight(this.subtitleText) + this.game.pad * 2 + this.digitHeight + this.game.spacing - (100 - this.panelOffset);
            this.scrollAccum = (this.scrollBase = 0);
            this.game.pad = pad2;
        }
        else if (this.state >= 3 && this.state <= 6) {
            final byte pad3 = this.game.pad;
            this.game.pad = 3;
            if (this.state == 3) {
                if (this.carStates[0][22] == 3) {
                    this.playSound(this.soundClips[2]);
                }
                else {
                    this.playSound(this.soundClips[3]);
                }
            }
            if (this.state == 4) {
                this.panelOffset = this.game.pad * 2 + 6 + this.textHeight(super.strings[4]) + Math.max(this.game.spacing, this.coinImage.getHeight());
            }
            else if (this.state == 6) {
                this.panelOffset = this.game.pad * 2 + 6 + this.textHeight(super.strings[5]) + Math.max(this.game.spacing, this.podiumImage.getHeight());
            }
            else {
                this.panelOffset = this.game.pad * 2 + 6 + this.textHeight(super.strings[4]) + Math.max(this.game.spacing, this.podiumImage.getHeight());
            }
            // Rows that fit under the heading. For example, a panelOffset of 35 with 13-pixel rows
            // fits 5 rows, so the overall table scrolls by up to 13 rows and starts with the
            // player's row roughly centred.
            final int n = (100 - this.panelOffset) / (this.game.pad + this.digitHeight + 2);
            if (this.state == 6) {
                this.maxScroll = 18 - n;
                int j;
                for (j = 0; this.standings[j][0] != this.playerIndex; ++j) {}
                this.scrollIndex = j - n / 2;
                if (this.scrollIndex < 0) {
                    this.scrollIndex = 0;
                }
            }
            else {
                this.maxScroll = 4 - n;
                this.scrollIndex = 0;
            }
            if (this.maxScroll < 0) {
                this.maxScroll = 0;
            }
            if (this.scrollIndex > this.maxScroll) {
                this.scrollIndex = this.maxScroll;
            }
            this.scrollAccum = (this.scrollBase = 0);
            this.game.pad = pad3;
        }
    }
    
    // nearest table angle (0..359) to the given direction
    private static final int angleIndex(final int dx, final int dy) {
        // Picks, by linear search over all 360 degrees, the table angle whose heading vector (sin,
        // -cos) is nearest the given direction: for example, (0, -5) gives 0 and (5, 0) gives 90.
        // The direction must not be zero.
        final int length = isqrt(dx * dx + dy * dy);
        final int unitX = (dx << 10) / length;
        final int unitY = (dy << 10) / length;
        int best = 0;
        int diffX = RaceCanvas.sinTable[0] - unitX;
        int diffY = -RaceCanvas.cosTable[0] - unitY;
        int bestDistance = diffX * diffX + diffY * diffY;
        for (int i = 0; i < 360; ++i) {
            diffX = RaceCanvas.sinTable[i] - unitX;
            diffY = -RaceCanvas.cosTable[i] - unitY;
            final int distance;
            if ((distance = diffX * diffX + diffY * diffY) < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }
    
    /**
     * Integer square root by building the result two bits at a time, rounding down: for example,
     * isqrt(10) is 3. The input must not be negative.
     */
    private static final int isqrt(int value) {
        int root = 0;
        int bit = 1073741824;
        for (int i = 16; i > 0; --i) {
            final int trial;
            if (value >= (trial = (root | bit))) {
                value -= trial;
                root = (root >> 1 | bit);
            }
            else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }
    
    /**
     * Multiplies two 16.16 fixed-point values through a long, so the product cannot overflow
     * before the shift.
     */
    private static final int fixedMul(final int a, final int b) {
        return (int)((long)a * b >> 16);
    }
    
    // polynomial sine approximation for 0..90 degrees, scaled to 1024
    private static final int computeSin(final int n) {
        // Maps degrees to a 16.16 fraction of a right angle and evaluates an odd polynomial with
        // nested fixedMul, then rescales 65536 to 1024. For 90 degrees the sum is 65535, so the
        // result is 1023, which the constructor replaces with 1024.
        final int n2 = (n << 16) / 90;
        final int fixedMul = fixedMul(n2, n2);
        return (fixedMul(fixedMul(fixedMul(fixedMul(-286, fixedMul) + 5209, fixedMul) - 42331, fixedMul) + 102943, n2) << 10) / 65536;
    }

}
