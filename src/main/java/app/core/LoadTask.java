package app.core;

import app.game.LoadScreen;

/**
 * The thread body LoadScreen.startLoad starts: one load action, then the done mark.
 */
public class LoadTask implements Runnable {

    public void run() {
        LoadScreen.runLoad();
        LoadScreen.finishLoad();
    }
}
