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
        Phone.await(new Callable<Boolean>() {
            public Boolean call() {
                return ChessCanvas.currentScreen == screen && ChessCanvas.pendingScreen < 0;
            }
        });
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
        if (screen() == 11 || screen() == 0) {
            awaitScreen(0);
            Phone.press(-5);
        }
        AppState.setBusy(false);
        AppState.setReady(true);
        ChessCanvas.openScreen(2, true);
        awaitScreen(2);
        return ChessCanvas.boardView.game;
    }
}
