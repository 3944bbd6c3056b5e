import javax.microedition.lcdui.Image;

public final class ImageDecoder {

    /**
     * Builds an image from a palette blob: bytes 0-1 the header length (pixels start at that + 2),
     * 2-3 the width, 4-5 the height, 6 the format (negative: palette index 0 is transparent), 7 the
     * palette count, then RGB triples, then one palette index per pixel, row by row.
     */
    public static Image decode(final byte[] data) {
        final int start = ((data[0] & 0xFF) << 8 | (data[1] & 0xFF)) + 2;
        final int width = (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
        final int height = (data[4] & 0xFF) << 8 | (data[5] & 0xFF);
        final int[] palette = new int[data[7] & 0xFF];
        for (int i = 0; i < palette.length; ++i) {
            palette[i] = 0xFF000000 | (data[8 + i * 3] & 0xFF) << 16 | (data[9 + i * 3] & 0xFF) << 8 | (data[10 + i * 3] & 0xFF);
        }
        if (data[6] < 0) {
            palette[0] = 0;
        }
        final int[] argb = new int[width * height];
        for (int p = 0; p < argb.length; ++p) {
            argb[p] = palette[data[start + p] & 0xFF];
        }
        return Image.createRGBImage(argb, width, height, true);
    }
}
