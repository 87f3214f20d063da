/*
 * Checks two things in the booted game. Values written with writeInt come back after closeStore
 * and openStore, but writes made while the store is closed are lost. A touch on an option row acts
 * as that row's key.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.core.AppState;
import app.core.Phone;
import app.core.PhoneRunner;

@RunWith(PhoneRunner.class)
public class AppStateTest {

    @Test
    public void storeKeepsWhatWasWrittenAndClosed() {
        AppState.writeInt(1, 35201, 0);
        AppState.writeInt(1523, 16404, 0);
        AppState.closeStore();
        // The store is closed here, so these two writes must not reach the records, and openStore
        // gives back 1 and 1523.
        AppState.writeInt(0, 35201, 0);
        AppState.writeInt(7, 16404, 0);
        AppState.openStore();
        assertEquals(1, AppState.readInt(35201, 0));
        assertEquals(1523, AppState.readInt(16404, 0));
        // Resets record 16404 to 1400, the value the settings reset also writes, so later tests
        // read a known rating.
        AppState.writeInt(0, 35201, 0);
        AppState.writeInt(1400, 16404, 0);
        AppState.closeStore();
    }

    @Test
    public void pointerOnAHitAreaActsAsItsKey() {
        ChessCanvas game = Play.mainList();
        game.sideChoice = 0;
        game.strengthChoice = 0;
        Phone.press(-1);
        Phone.press(-6);
        Play.awaitScreen(9);
        // The second option row (strength) is the area 4097; then right steps its value.
        Phone.touch(80, 70 + 35 + 5);
        Phone.press(-4);
        assertEquals(2, game.strengthChoice);
        assertEquals(0, game.sideChoice);
        Phone.press(-7);
    }
}
