/*
 * Runs a loop on its own thread that builds each frame in a 240x320 off-screen image and then
 * flushes that image to the screen, aiming at one frame every 80 ms. Input arrives on the event
 * thread: keyPressed and pointerPressed leave one pending key, which frame hands to
 * AppState.keyCode for exactly that frame, while the key still held becomes AppState.moveCode.
 * Screens register touch rectangles with addHitArea while they draw. At the end of each frame
 * these rectangles become the set that later pointer presses are tested against. The pending key
 * and the area lists are guarded by this canvas's monitor.
 */
package app.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.ChessCanvas;
import app.game.LoadScreen;

/**
 * The full-screen canvas that runs the game's frames: it paints each frame into an off-screen
 * 240x320 image, flushes it, and turns key and pointer events into AppState's frame keys.
 */
public class FrameCanvas extends Canvas implements Runnable {
    /**
     * A sentinel held by keyCode, moveCode, pendingKey and heldKey when there is no key.
     */
    public static final int NO_KEY = 268435455;

    private ChessCanvas game;
    private Image buffer = Image.createImage(240, 320);
    /**
     * Holds one press until the next frame takes it; a second press before then replaces the
     * first.
     */
    volatile int pendingKey = NO_KEY;
    private volatile int heldKey = NO_KEY;
    /**
     * Areas registered during the frame being drawn, each {code, x, y, w, h}; the array doubles
     * when full.
     */
    private int[][] hitAreas = new int[32][];
    private int hitCount;
    /**
     * The areas of the last finished frame, which pointer presses are tested against.
     */
    volatile int[][] lastAreas = new int[0][];
    volatile boolean running;
    volatile boolean paused;

    public FrameCanvas(ChessCanvas game) {
        this.game = game;
        setFullScreenMode(true);
        // All drawing goes into the buffer's Graphics, and paint only copies the finished image.
        AppState.graphics = buffer.getGraphics();
        AppState.graphics.setFont(AppState.font);
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            frame();
            repaint();
            serviceRepaints();
            // Example: a frame taking 30 ms sleeps 50 ms, and one taking 75 ms still sleeps the 10
            // ms minimum.
            long rest = 80 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    private void frame() {
        // Taking the key clears it, so each press reaches exactly one frame.
        AppState.keyCode = takeKey();
        AppState.moveCode = heldKey;
        // Resets the clip in case drawing in the last frame narrowed it.
        AppState.graphics.setClip(0, 0, 240, 320);
        AppState.setBackColor(0);
        // The cases are tried in order: pause comes before loading, loading before the purchase
        // restore, and the game draws only when none of them applies.
        if (paused) {
            LoadScreen.drawPauseScreen();
            // Only this key ends the pause; other presses during it are dropped.
            if (AppState.keyCode == -6) {
                paused = false;
            }
        } else if (LoadScreen.loadState >= 0) {
            LoadScreen.showSplash();
        } else if (AppState.busy && !AppState.ready) {
            game.restorePurchase();
        } else {
            game.onScreenChange();
            game.paint(AppState.graphics);
        }
        AppState.keyCode = NO_KEY;
        // Copying under the lock keeps pointerPressed from seeing a half-built list; it reads the
        // old array until the new one is assigned.
        synchronized (this) {
            lastAreas = new int[hitCount][];
            System.arraycopy(hitAreas, 0, lastAreas, 0, hitCount);
            // Screens must register their areas again every frame, or the next frame has none.
            hitCount = 0;
        }
    }

    private synchronized int takeKey() {
        int key = pendingKey;
        pendingKey = NO_KEY;
        return key;
    }

    synchronized void addHitArea(int code, int x, int y, int w, int h) {
        if (hitCount == hitAreas.length) {
            int[][] more = new int[hitCount * 2][];
            System.arraycopy(hitAreas, 0, more, 0, hitCount);
            hitAreas = more;
        }
        // hitCount only grows until the end of the frame, where it is reset.
        hitAreas[hitCount++] = new int[] {code, x, y, w, h};
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected synchronized void keyPressed(int keyCode) {
        pendingKey = keyCode;
        // The held key is replaced by the latest press.
        heldKey = keyCode;
    }

    protected void keyReleased(int keyCode) {
        // Any release clears the held key, even while another key is still down.
        heldKey = NO_KEY;
    }

    protected synchronized void pointerPressed(int x, int y) {
        // The area drawn last lies on top.
        for (int i = lastAreas.length - 1; i >= 0; i--) {
            int[] a = lastAreas[i];
            // Half-open test, so x runs from a[1] up to but not including a[1] + a[3]; a press
            // outside every area leaves no key.
            if (x >= a[1] && x < a[1] + a[3] && y >= a[2] && y < a[2] + a[4]) {
                pendingKey = a[0];
                return;
            }
        }
    }

    protected void hideNotify() {
        // Losing the screen pauses the game in the same way pauseApp does.
        paused = true;
    }
}
