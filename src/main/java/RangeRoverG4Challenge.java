/*
 * Sets up the game, loads flag images from a bundled resource while moving a progress gauge,
 * paints a loading bar behind a logo, and rewraps some texts to the screen width. loadFlags relies
 * on decodeImages, which reads a frame count, one shared palette and each frame's pixels. It wraps
 * them into a byte buffer for ImageDecoder.decode and advances the gauge after each frame.
 * loadFlags keeps the first image of each frame in both state.flags and images. paintProgress
 * reads state.logo, so the logo must be set before the first paint.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RangeRoverG4Challenge extends GameBase
{

    public RangeRoverG4Challenge()
    {
        super(new GameState(), true, true, new int[]{
            0xffffff, 0xffffff
        });
        mode = 1;
        lives = 2;
    }

    public final void loadFlags(Gauge gauge)
    {
        try
        {
            // Element 0 of the returned pair is the frame array, and the gauge is moved across 0
            // to 10.
            Image flagImages[][] = (Image[][])decodeImages(getClass().getResourceAsStream("/flags.bsw"), gauge, 0, 10)[0];
            state.flags = new Image[flagImages.length];
            for(int i = 0; i < flagImages.length; i++)
                state.flags[i] = flagImages[i][0];
            images = state.flags;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    // Reads a palette-indexed image archive and rebuilds each frame as a standalone image blob
    private Object[] decodeImages(final InputStream inputstream, Gauge gauge, int progressStart, int progressEnd)
    {
        Image frames[][] = null;
        int frameData[][] = null;
        try
        {
            DataInputStream datainputstream = new DataInputStream(inputstream);
            // readChar reads an unsigned 16-bit value, so the frame count ranges from 0 to 65535.
            frames = new Image[datainputstream.readChar()][];
            frameData = new int[frames.length][];
            int format = 67;
            if(datainputstream.readBoolean())
                format = -61;
            // readByte is signed, so adding 256 maps negative values back into the 0 to 255 range,
            // for example -1 becomes 255.
            int paletteSize = datainputstream.readByte();
            if(paletteSize < 0)
                paletteSize += 256;
            byte palette[] = new byte[paletteSize * 3];
            for(int p = 0; p < palette.length; p++)
                palette[p] = datainputstream.readByte();
            for(int index = 0; index < frames.length; index++)
            {
                if(frames[index] == null)
                {
                    byte type = datainputstream.readByte();
                    if(type == 0)
                    {
                        int width = datainputstream.readChar();
                        int height = datainputstream.readChar();
                        int pixelCount = width * height;
                        // The header covers width, height, format and palette count (six bytes)
                        // plus the palette, and a two-byte length comes before it, so pixels start
                        // at offset 8 + palette.length.
                        int headerLength = 6 + palette.length;
                        byte data[] = new byte[2 + headerLength + pixelCount];
                        data[0] = (byte)(headerLength >> 8);
                        data[1] = (byte)headerLength;
                        data[2] = (byte)(width >> 8);
                        data[3] = (byte)width;
                        data[4] = (byte)(height >> 8);
                        data[5] = (byte)height;
                        data[6] = (byte)format;
                        data[7] = (byte)(palette.length / 3);
                        System.arraycopy(palette, 0, data, 8, palette.length);
                        for(int p = 0; p < pixelCount; p++)
                            data[8 + palette.length + p] = datainputstream.readByte();
                        frames[index] = new Image[] {
                            ImageDecoder.decode(data)
                        };
                        // Discards one byte that follows each frame's pixels.
                        datainputstream.readByte();
                    }
                }
                // Uses fixed point with 8 fractional bits: for frame index 4 of 10 with range 0 to
                // 10, (5 << 8) / 10 = 128, times 10 is 1280, and shifting right by 8 gives 5.
                gauge.setValue(progressStart + ((index + 1 << 8) / frames.length * (progressEnd - progressStart) >> 8));
            }
            datainputstream.close();
        }
        catch(Exception e) { }
        return new Object[] {
            frames, frameData
        };
    }

    public final void paintProgress(Graphics g, int progress)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xf1aa8f);
        int width = state.logo.getWidth();
        int height = state.logo.getHeight();
        // The filled width follows the percentage: a 100-pixel logo at progress 40 fills 40 pixels
        // from its left edge, and the logo is drawn on top afterwards.
        g.fillRect((240 - width) / 2, (320 - height) / 2, (width * progress) / 100, height);
        g.drawImage(state.logo, (240 - width) / 2, (320 - height) / 2, Graphics.LEFT | Graphics.TOP);
    }

    public final void layoutItems()
    {
        // Only the first six texts and text 23 are wrapped, to 218 minus twice the scale.
        for(int i = 0; i < state.texts.length; i++)
            if(i < 6)
                state.texts[i] = state.wrapRow(state.texts[i], 218 - 2 * scale);

        state.texts[23] = state.wrapRow(state.texts[23], 218 - 2 * scale);
        // The value of the first label that contains a colon goes into slot 2, and later matches
        // are ignored.
        for(int j = 0; j < labels.length; j++)
            if(labels[j].indexOf(":") != -1)
            {
                state.slots[2] = values[j];
                break;
            }

    }
}
