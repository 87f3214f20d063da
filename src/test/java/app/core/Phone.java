package app.core;

import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;

/**
 * Presses the phone's keys and screen through the emulator's display, and waits on the frames.
 */
public class Phone {

    public static void press(int key) {
        MIDletBridge.getMIDletAccess(AppState.instance).getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess(AppState.instance).getDisplayAccess().keyReleased(key);
        settle();
    }

    public static void touch(int x, int y) {
        MIDletBridge.getMIDletAccess(AppState.instance).getDisplayAccess().pointerPressed(x, y);
        settle();
    }

    /** Waits until a frame has taken the key or touch, then two frames more. */
    private static void settle() {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ((FrameCanvas) AppState.canvas).pendingKey == FrameCanvas.NO_KEY;
            }
        });
        pause(200);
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
}
