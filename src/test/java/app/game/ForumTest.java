/*
 * Drives the game's score upload, ranking, payment, forum and promotion screens against the
 * QQForum class on the class path. That class keeps uploaded scores in a static Vector for the
 * whole run. It sends each answer from a new thread after a 300 ms sleep, so the tests poll the
 * score screen's rows instead of expecting results at once. Each test ends by returning to the
 * main list.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.core.AppState;
import app.core.Phone;
import app.core.PhoneRunner;
import app.lib.core.SmsGateway;
import QQForum.InfoListener;
import QQForum.QQForum;

@RunWith(PhoneRunner.class)
public class ForumTest {

    private static void awaitRows(final ScoreScreen panel, final String start) {
        Phone.await(new Callable<Boolean>() {
            public Boolean call() {
                // The rows stay null or empty until the answer thread has reported.
                return panel.rows != null && panel.rows.length > 0 && panel.rows[0].startsWith(start);
            }
        });
    }

    @Test
    public void rankingListsTheUploadedScore() {
        ChessCanvas game = Play.mainList();
        game.scoreScreen.setPoints(1987);
        Play.awaitScreen(60001);
        Phone.press(-6);
        // The first row holds the upload reply text, which begins with 积分 and the score.
        awaitRows(game.scoreScreen, "积分1987");
        Phone.press(-7);
        Play.awaitScreen(10);
        Phone.press(-7);
        Play.awaitScreen(2);
        for (int i = 2; i < 7; i++) {
            Phone.press(-2);
        }
        Phone.press(-6);
        Play.awaitScreen(60000);
        // The ranking lists scores from highest down, so this expects no higher score to have been
        // uploaded earlier in the run.
        awaitRows(game.scoreScreen, "1987|");
        Phone.press(-7);
        Play.awaitScreen(2);
    }

    @Test
    public void aFailedUploadIsRetriedUnderTheSameModeLabel() {
        ChessCanvas game = Play.mainList();
        final Vector labels = new Vector();
        QQForum forum = game.scoreScreen.client.qqForum;
        // A forum that never answers, so the upload shows its failure screen.
        game.scoreScreen.client.qqForum = new QQForum(null, AppState.display, AppState.canvas, 0, 0, 240, 320) {
            public void uploadScoreGate(String openId, String openKey, String pfKey, String pf, int agentId, int zoneId, InfoListener listener) {
                labels.addElement(pfKey);
            }
        };
        try {
            game.scoreScreen.setPoints(1500);
            Play.awaitScreen(60001);
            Phone.press(-6);
            awaitRows(game.scoreScreen, "积分上传失败");
            // 重新上传
            Phone.press(-6);
            assertEquals(2, labels.size());
            // The retry must send the same label as the first attempt.
            assertEquals(labels.elementAt(0), labels.elementAt(1));
        } finally {
            // Put back even when an assertion fails, because later tests use the same score
            // screen.
            game.scoreScreen.client.qqForum = forum;
        }
        Phone.press(-7);
        Play.awaitScreen(10);
        Phone.press(-7);
        Play.awaitScreen(2);
    }

    @Test
    public void purchasesBySmsAndByQbAnswerUnpaid() {
        ChessCanvas game = Play.mainList();
        Phone.press(-1);
        Phone.press(-6);
        Play.awaitScreen(9);
        Phone.press(-6);
        assertTrue(Phone.dialogUp());
        // SMS: 确定, then 短信支付.
        Phone.press(-6);
        Phone.press(-6);
        // The SMS purchase must fail and leave part one unbought.
        assertEquals(-1, SmsGateway.status);
        assertFalse(game.partOneBought);
        // 重试 brings the dialog back; Q币 this time.
        Phone.press(-6);
        Phone.press(-6);
        Phone.press(-2);
        Phone.press(-6);
        // QBPay answers with code 1, so the game reports a Q币 failure.
        awaitRows(game.scoreScreen, "Q币支付失败：");
        assertFalse(game.partOneBought);
        assertTrue(Phone.dialogUp());
        // 返回 to the dialog, 取消 to the main list.
        Phone.press(-7);
        Phone.press(-7);
        Play.awaitScreen(2);
        assertFalse(Phone.dialogUp());
        assertFalse(game.partOneBought);
    }

    @Test
    public void forumShowsItsFormAndItsBackReturnsToTheGame() {
        final ChessCanvas game = Play.mainList();
        for (int i = 2; i < 6; i++) {
            Phone.press(-2);
        }
        Phone.press(-6);
        Phone.await(new Callable<Boolean>() {
            public Boolean call() {
                return AppState.display.getCurrent() instanceof Form;
            }
        });
        // Passing null as the command acts as 返回. commandAction always switches back to the
        // Displayable given at construction, here the canvas.
        game.scoreScreen.client.qqForum.commandAction(null, AppState.display.getCurrent());
        Phone.await(new Callable<Boolean>() {
            public Boolean call() {
                return AppState.display.getCurrent() == AppState.canvas;
            }
        });
        // The game paused while covered: 继续游戏.
        Phone.press(-6);
        Play.awaitScreen(2);
    }

    @Test
    public void promotionPageLinksTheDescriptorsAddress() {
        Play.mainList();
        for (int i = 2; i < 5; i++) {
            Phone.press(-2);
        }
        Phone.press(-6);
        Play.awaitScreen(16);
        // The address comes from the descriptor that the runner boots with.
        assertTrue(ChessCanvas.promoUrl.startsWith("http://portal.example/g/s?resId=TJ"));
        Phone.press(-6);
        Phone.press(-7);
        Play.awaitScreen(2);
    }
}
