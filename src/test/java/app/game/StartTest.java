/*
 * Boots to the sound prompt, screen 4, and answers it with -6. Pressing -5 on the title screen, 0,
 * reaches the main list. Volume must then be 80, with the lose sound and score screen loaded.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.core.AppState;
import app.core.Phone;
import app.core.PhoneRunner;

@RunWith(PhoneRunner.class)
public class StartTest {

    @Test
    public void startAnswersTheSoundPromptAndReachesTheMainList() {
        Play.awaitScreen(4);
        Phone.press(-6);
        Play.awaitScreen(0);
        Phone.press(-5);
        Play.awaitScreen(2);
        // Answering the prompt with -6 leaves the volume at 80.
        assertEquals(80, AppState.volume);
        assertTrue(ChessCanvas.soundLose != null && ChessCanvas.boardView.game.scoreScreen != null);
    }
}
