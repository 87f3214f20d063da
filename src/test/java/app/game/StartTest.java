package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.core.AppState;
import app.core.PhoneRunner;

@RunWith(PhoneRunner.class)
public class StartTest {

    @Test
    public void startAnswersTheSoundPromptAndReachesTheMainList() {
        Play.mainList();
        assertEquals(2, Play.screen());
        assertEquals(80, AppState.volume);
        assertTrue(ChessCanvas.boardView != null && ChessCanvas.soundLose != null);
    }
}
