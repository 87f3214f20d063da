/*
 * Helpers that draw a clipped region of an image at an anchor point and read multi-byte integers
 * whose bytes are XORed with 0x3a and offset by a key.
 */
package app.graphics;

import app.core.AppState;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Painter {

    public static void drawAnchored(Image image, int x, int y, int offx, int offy, int clipWidth, int clipHeight, int anchor) {
        int drawX = x;
        int drawY = y;

        // Example: a RIGHT anchor at x=100 with clipWidth 30 puts the left edge at 70.
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            drawX -= clipWidth;
        }
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            drawY -= clipHeight;
        }
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            drawX -= clipWidth >> 1;
        }
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            drawY -= clipHeight >> 1;
        }

        AppState.graphics.setClip(drawX, drawY, clipWidth, clipHeight);
        // The image is shifted up and left by offx and offy, so that sub-rectangle lands inside
        // the clip.
        AppState.graphics.drawImage(image, drawX - offx, drawY - offy, Graphics.TOP | Graphics.LEFT);
        // The clip is reset to the full 240x320 area for later drawing.
        AppState.graphics.setClip(0, 0, 240, 320);
    }

    public static int readEncodedInt(DataInputStream in, byte key) throws IOException {
        // Subtraction binds tighter than &, so each byte is XORed, reduced by key, and then masked
        // to 0-255 before the big-endian shifts.
        return ((in.readByte() ^ 0x3a) - key & 0xff) << 24 | ((in.readByte() ^ 0x3a) - key & 0xff) << 16 | ((in.readByte() ^ 0x3a) - key & 0xff) << 8 | ((in.readByte() ^ 0x3a) - key & 0xff) << 0;
    }

    public static short readEncodedShort(DataInputStream in, byte key) throws IOException {
        // The cast keeps the low 16 bits as a signed short.
        return (short)( ((in.readByte() ^ 0x3a) - key & 0xff) << 8 | ((in.readByte() ^ 0x3a) - key & 0xff) << 0);
    }
}
