/*
 * Starts the single frame loop on the first startApp and then serves as a static toolkit that
 * screens call while a frame is drawn: drawing into the shared off-screen Graphics, sound, a
 * 4096-byte save block and small number helpers. FrameCanvas writes keyCode, moveCode and
 * graphics, and reads busy and ready to choose what a frame draws. The save block lives in memory.
 * openStore loads record 1 of the store named save into it, readInt and writeInt work on it
 * through packed keys, and only closeStore writes it back, so a writeInt is kept only in memory
 * until the next closeStore.
 */
package app.core;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.game.ChessCanvas;

/**
 * The MIDlet, and the state every screen shares: the frame's Graphics and keys, sound, the store.
 */
public class AppState extends MIDlet {
    /**
     * Set in startApp; quit reaches the running MIDlet's lifecycle methods through it.
     */
    public static AppState instance;
    public static MIDlet midlet;
    public static Display display;
    public static Displayable canvas;
    /**
     * The off-screen buffer's Graphics, installed by FrameCanvas; every drawing helper here paints
     * into it, not onto the screen.
     */
    public static Graphics graphics;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * The key for the current frame only: FrameCanvas sets it before drawing and puts back NO_KEY
     * afterwards, so each press is seen by one frame.
     */
    public static int keyCode = FrameCanvas.NO_KEY;
    /**
     * The key still held down, kept across frames until any key is released.
     */
    public static int moveCode = FrameCanvas.NO_KEY;
    /**
     * While zero, play returns at once, so no sound or music starts.
     */
    public static int volume = 0;
    /**
     * When busy is set and ready is cleared, the frame loop draws ChessCanvas.restorePurchase
     * instead of the game.
     */
    static boolean busy;
    static boolean ready = true;

    private static FrameCanvas frames;
    private static SoundPlayer music;
    private static Random random = new Random();
    /**
     * The in-memory image of the save record; readInt and writeInt touch only this array, and only
     * openStore and closeStore move it to and from storage.
     */
    private static byte[] block = new byte[4096];

    protected void startApp() {
        // The first start builds the canvas and its thread; a start after a pause only shows the
        // same canvas again, so one loop thread runs.
        if (frames == null) {
            instance = this;
            midlet = this;
            display = Display.getDisplay(this);
            frames = new FrameCanvas(new ChessCanvas(this));
            canvas = frames;
            display.setCurrent(frames);
            // running must be true before the thread starts, or run's loop would end at once.
            frames.running = true;
            new Thread(frames).start();
        } else {
            display.setCurrent(frames);
        }
    }

    protected void pauseApp() {
        // The frame loop then draws the pause screen until its resume key arrives.
        frames.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        // Ends the frame loop after its current frame; the thread is not joined.
        frames.running = false;
    }

    public static void addHitArea(int code, int x, int y, int w, int h) {
        frames.addHitArea(code, x, y, w, h);
    }

    public static void setBackColor(int color) {
        graphics.setColor(color);
        // Fills the whole 240x320 buffer, which also wipes the previous frame.
        graphics.fillRect(0, 0, 240, 320);
    }

    public static void fillAlpha(int x, int y, int w, int h, int color, int alpha) {
        // Builds a w * h array of one ARGB value; alpha 180 with color 0 gives 0xB4000000, which
        // drawRGB blends over the frame because processAlpha is true.
        int[] argb = new int[w * h];
        int c = alpha << 24 | color & 0xffffff;
        for (int i = 0; i < argb.length; i++) {
            argb[i] = c;
        }
        graphics.drawRGB(argb, 0, w, x, y, w, h, true);
    }

    public static void drawImage(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x, y, anchor);
    }

    public static void playSound(SoundPlayer player) {
        play(player, false);
    }

    public static void playMusic(SoundPlayer player) {
        // Remembered so setSoundOn can stop it later, even when volume is zero and nothing played.
        music = player;
        play(player, true);
    }

    private static void play(SoundPlayer player, boolean loop) {
        if (volume == 0 || player == null) return;
        try {
            player.stop();
            if (player.prepare()) {
                if (loop) player.playLoop();
                else player.playOnce();
            }
        } catch (Throwable t) {
            // No audio device: the frame goes on silent.
            Logger.logMessage("sound: " + t);
        }
    }

    /** Off stops the music while the forum's screens cover the game; the volume stays. */
    public static void setSoundOn(boolean on) {
        // Only off does anything: on leaves the music stopped until playMusic is called again.
        if (!on && music != null) {
            try {
                music.stop();
            } catch (Throwable t) {
                Logger.logMessage("sound: " + t);
            }
        }
    }

    public static void setBusy(boolean b) {
        busy = b;
    }

    public static void setReady(boolean r) {
        ready = r;
    }

    public static void openStore() {
        try {
            // Opens the store, creating it if needed; record 1 holds the whole block.
            RecordStore rs = RecordStore.openRecordStore("save", true);
            if (rs.getNumRecords() > 0) {
                byte[] saved = rs.getRecord(1);
                // A longer record is cut at 4096 bytes, and a shorter one overwrites only its own
                // length. With no record the block stays as it is, all zeros on a first run.
                System.arraycopy(saved, 0, block, 0, Math.min(saved.length, block.length));
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    public static void closeStore() {
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            if (rs.getNumRecords() > 0) {
                // Writes all 4096 bytes every time, whatever changed.
                rs.setRecord(1, block, 0, block.length);
            } else {
                rs.addRecord(block, 0, block.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /** key >> 4 is the byte offset in the save block, key & 15 the width, big-endian. */
    public static int readInt(int key, int rec) {
        int value = 0;
        // Example: RATING is 16404, so the offset is 1025 and the width 4, and bytes 1025 to 1028
        // are read high byte first. Each byte is masked to 0..255, so widths below 4 give
        // non-negative values.
        for (int i = key >> 4, end = i + (key & 15); i < end; i++) {
            value = value << 8 | block[i] & 0xff;
        }
        return value;
    }

    public static void writeInt(int value, int key, int rec) {
        // Fills from the last byte back, putting the lowest byte of value at the highest offset;
        // bits above the width are dropped, so writing 300 with width 1 stores 44.
        for (int i = (key >> 4) + (key & 15) - 1; i >= key >> 4; i--) {
            block[i] = (byte) value;
            value >>= 8;
        }
    }

    public static int stepUp(int v, int n, boolean wrap) {
        // With n 3: 0 gives 1, and 2 gives 0 when wrapping and stays 2 otherwise.
        return v + 1 < n ? v + 1 : wrap ? 0 : n - 1;
    }

    public static int stepDown(int v, int n, boolean wrap) {
        // With n 3: 0 gives 2 when wrapping and stays 0 otherwise.
        return v > 0 ? v - 1 : wrap ? n - 1 : 0;
    }

    public static int randomInt(int a, int b) {
        // Both ends are included: randomInt(2, 5) draws nextInt(4) and gives 2..5. b must be at
        // least a.
        return a + random.nextInt(b - a + 1);
    }

    public static int randomUpTo(int n) {
        // n itself is included: randomUpTo(3) gives 0..3.
        return randomInt(0, n);
    }

    public static void releaseImages() {
        ChessCanvas.cloudImages.clearCache();
        System.gc();
    }

    public static void quit() {
        // destroyApp stops the frame loop before the platform is told the MIDlet is finished.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public static void confirm() {
        quit();
    }
}
