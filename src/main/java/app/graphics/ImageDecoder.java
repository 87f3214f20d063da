package app.graphics;

import javax.microedition.lcdui.Image;

/**
 * Makes images from PNG bytes, plain or with colours swapped.
 */
public class ImageDecoder {

    public static Image decode(byte[] png) {
        return Image.createImage(png, 0, png.length);
    }

    /** Each pixel of colour from[i] takes colour to[i] (a negative from[i], every colour); alpha is kept. */
    public static Image decode(byte[] png, int[] from, int[] to) {
        Image image = decode(png);
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        for (int p = 0; p < argb.length; p++) {
            for (int i = 0; i < from.length; i++) {
                if (from[i] < 0 || (argb[p] & 0xffffff) == from[i]) {
                    argb[p] = argb[p] & 0xff000000 | to[i];
                    break;
                }
            }
        }
        return Image.createRGBImage(argb, w, h, true);
    }

    /** One colour, from, turned to another, to. */
    public static Image decode(byte[] png, int from, int to) {
        return decode(png, new int[] {from}, new int[] {to});
    }

    /** Every pixel takes colour color; alpha is kept. */
    public static Image decode(byte[] png, int color) {
        return decode(png, new int[] {-1}, new int[] {color});
    }
}
