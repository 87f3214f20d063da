package app.game;

import java.util.concurrent.Callable;

import app.core.AppState;
import app.core.Phone;

/**
 * Walks the booted game between its screens for the tests.
 */
public class Play {

    static int screen() {
        return ChessCanvas.currentScreen;
    }

    static void awaitScreen(final int screen) {
        try {
            Phone.await(new Callable<Boolean>() {
                public Boolean call() {
                    return ChessCanvas.currentScreen == screen && ChessCanvas.pendingScreen < 0;
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError("screen " + screen + " not reached: on " + ChessCanvas.currentScreen);
        }
        Phone.pause(100);
    }

    /** From the start (the sound prompt, answered 是) or from wherever a test left it. */
    static ChessCanvas mainList() {
        Phone.await(new Callable<Boolean>() {
            public Boolean call() {
                return LoadScreen.loadState == -100 && ChessCanvas.currentScreen != 5;
            }
        });
        if (screen() == 4) {
            Phone.press(-6);
        }
        // The intro leads to the title the first time, to the main list after.
        Phone.await(new Callable<Boolean>() {
            public Boolean call() {
                return ChessCanvas.currentScreen != 4 && ChessCanvas.currentScreen != 11;
            }
        });
        if (screen() == 0) {
            Phone.press(-5);
        }
        AppState.setBusy(false);
        AppState.setReady(true);
        ChessCanvas.openScreen(2, true);
        awaitScreen(2);
        return ChessCanvas.boardView.game;
    }
}
