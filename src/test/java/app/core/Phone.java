package app.core;

import java.util.concurrent.Callable;

/**
 * Presses the phone's keys and screen on the game's canvas, and waits on the frames.
 */
public class Phone {

    public static void press(int key) {
        frames().keyPressed(key);
        frames().keyReleased(key);
        settle();
    }

    public static void touch(int x, int y) {
        frames().pointerPressed(x, y);
        settle();
    }

    private static FrameCanvas frames() {
        return (FrameCanvas) AppState.canvas;
    }

    /** Waits until a frame has taken the key or touch, then until two more frames have ended. */
    private static void settle() {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return frames().pendingKey == FrameCanvas.NO_KEY;
            }
        });
        for (int i = 0; i < 2; i++) {
            // Each frame ends by handing on a new array of its touch areas.
            final int[][] areas = frames().lastAreas;
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return frames().lastAreas != areas;
                }
            });
        }
    }

    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
                pause(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** The purchase dialog covers the game. */
    public static boolean dialogUp() {
        return AppState.busy && !AppState.ready;
    }
}
