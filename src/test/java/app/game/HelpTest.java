/*
 * Reads the help pages from the helpImages pack starting at entry 17 and pages through the help
 * screen with keys. The checks expect five pages: pages 1, 2, 3 and 5 hold only non-blank lines
 * and page 4 is empty. A second test feeds the same page through a stream that returns at most 16
 * bytes per read and expects identical lines.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.core.Phone;
import app.core.PhoneRunner;
import app.core.TextLines;

@RunWith(PhoneRunner.class)
public class HelpTest {

    @Test
    public void helpPagesLoadWithTheirLinesAndPageThrough() throws Exception {
        Play.mainList();
        // After seekTo(17), each nextStream call hands out the next entry in turn.
        ChessCanvas.helpImages.seekTo(17);
        int[] counts = new int[5];
        for (int i = 0; i < 5; i++) {
            TextLines page = new TextLines(ChessCanvas.helpImages.nextStream());
            counts[i] = page.lineCount;
            for (int j = 0; j < page.lineCount; j++) {
                assertTrue(page.getLine(j).trim().length() > 0);
            }
        }
        ChessCanvas.helpImages.close();
        assertTrue(counts[0] > 0 && counts[1] > 0 && counts[2] > 0 && counts[4] > 0);
        assertEquals(0, counts[3]);
        for (int i = 2; i < 8; i++) {
            Phone.press(-2);
        }
        Phone.press(-6);
        Play.awaitScreen(3);
        // Four right presses page forward through the help, and -3 steps one page back before
        // leaving.
        for (int i = 0; i < 4; i++) {
            Phone.press(-4);
        }
        Phone.press(-3);
        Phone.press(-7);
        Play.awaitScreen(2);
    }

    @Test
    public void aPageDeliveredInSmallChunksReadsTheSameLines() throws Exception {
        Play.mainList();
        ChessCanvas.helpImages.seekTo(17);
        TextLines whole = new TextLines(ChessCanvas.helpImages.nextStream());
        // seekTo also returns the stream, and this second seek re-reads entry 17 from the start.
        DataInputStream stream = ChessCanvas.helpImages.seekTo(17);
        TextLines chunked = new TextLines(new DataInputStream(new FilterInputStream(stream) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping each read at 16 bytes makes TextLines handle short reads. Otherwise its
                // lines would differ from the whole read.
                return super.read(b, off, Math.min(len, 16));
            }
        }));
        ChessCanvas.helpImages.close();
        assertEquals(whole.lineCount, chunked.lineCount);
        for (int j = 0; j < whole.lineCount; j++) {
            assertEquals(whole.getLine(j), chunked.getLine(j));
        }
    }
}
