/*
 * Tests BoardView's move rules, check detection and search on boards built from row strings, then
 * drives the running game with key presses. Those game tests cover the trial limit, practice
 * settings, rated wins and losses, endgames, saving and settings. Points are numbered y*9+x and
 * moves are packed as from<<8|to. Side 1 moves the upper-case pieces and -1 the lower-case ones.
 * The game is booted once and shared by every test, so each game test sets purchase flags or
 * choices on ChessCanvas and puts them back at the end.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.core.AppState;
import app.core.Phone;
import app.core.PhoneRunner;

@RunWith(PhoneRunner.class)
public class BoardViewTest {
    private static final String START = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR";
    /**
     * Black has a general and an advisor on the top rank, and red has chariots on (0,1) and (8,3).
     * Moving the second chariot to (8,0) mates, and the search test and two game tests rely on
     * that.
     */
    private static final String TWO_CHARIOTS = "3ak4/R8/9/8R/9/9/9/9/9/3K5";

    private static int sq(int x, int y) {
        // Row 0 is the first row of the string. For example, sq(8,3) = 3*9+8 = 35.
        return y * 9 + x;
    }

    private static int move(int fromX, int fromY, int toX, int toY) {
        // For example, move(8,3,8,0) = 35<<8|8 = 8968. Squares go up to 89, so each fits in the 8
        // bits that play splits with >>8 and &255.
        return sq(fromX, fromY) << 8 | sq(toX, toY);
    }

    private static BoardView position(String rows, int side) {
        BoardView view = new BoardView(null);
        view.setPosition(rows);
        view.side = side;
        return view;
    }

    /**
     * legalMoves fills the 128-slot buffer and returns how many moves it wrote. The move is then
     * looked for among those n entries.
     */
    private static boolean legal(String rows, int side, int move) {
        int[] moves = new int[128];
        int n = BoardView.legalMoves(position(rows, side).board, side, moves);
        for (int i = 0; i < n; i++) {
            if (moves[i] == move) return true;
        }
        return false;
    }

    private static void awaitPlayerTurn(final BoardView view) {
        Phone.await(new Callable<Boolean>() {
            public Boolean call() {
                // Phase 1 with the player's side to move means the computer has answered and the
                // board takes input again.
                return view.phase == 1 && view.side == view.playerSide;
            }
        });
    }

    private static void play(BoardView view, int move) {
        // The cursor is set directly rather than stepped with keys. The first -5 picks up the
        // piece and the second drops it. Each press waits for two frames, so the second cursor
        // value is read only after the first press has been handled.
        view.cursor = move >> 8;
        Phone.press(-5);
        view.cursor = move & 255;
        Phone.press(-5);
    }

    @Test
    public void eachPieceMovesByItsRule() {
        // Chariot: slides, takes the first piece, stops there.
        String chariot = "3k5/9/9/9/4p4/9/9/9/4R4/5K3";
        assertTrue(legal(chariot, 1, move(4, 8, 4, 4)));
        assertTrue(legal(chariot, 1, move(4, 8, 0, 8)));
        // The chariot at (4,8) reaches the pawn at (4,4) but not (4,3) beyond it.
        assertFalse(legal(chariot, 1, move(4, 8, 4, 3)));
        // Horse: blocked by a piece on its leg.
        String horse = "3k5/9/9/9/4P4/4N4/9/9/9/5K3";
        // The pawn at (4,4) sits on the horse's leg, so both jumps towards row 3 are blocked. The
        // jump to (2,4) steps over (3,5), which is empty.
        assertFalse(legal(horse, 1, move(4, 5, 3, 3)));
        assertFalse(legal(horse, 1, move(4, 5, 5, 3)));
        assertTrue(legal(horse, 1, move(4, 5, 2, 4)));
        // Elephant: its eye must be empty, and it stays on its own side of the river.
        String elephant = "3k5/9/9/9/9/2B6/9/9/3P5/2B2K3";
        // The eye at (3,8) holds a pawn. Row 3 lies across the river for side 1, so (2,5) cannot
        // go to (0,3).
        assertFalse(legal(elephant, 1, move(2, 9, 4, 7)));
        assertTrue(legal(elephant, 1, move(2, 9, 0, 7)));
        assertFalse(legal(elephant, 1, move(2, 5, 0, 3)));
        assertTrue(legal(elephant, 1, move(2, 5, 4, 7)));
        // Advisor and general: inside the palace only.
        String palace = "5k3/9/9/9/9/9/9/3A5/9/3K5";
        // For side 1 the palace is columns 3 to 5 of rows 7 to 9.
        assertFalse(legal(palace, 1, move(3, 7, 2, 6)));
        assertTrue(legal(palace, 1, move(3, 7, 4, 8)));
        assertFalse(legal(palace, 1, move(3, 9, 2, 9)));
        assertTrue(legal(palace, 1, move(3, 9, 4, 9)));
        // Cannon: slides to empty points, takes only over one screen.
        String cannon = "3k5/9/p8/9/p8/9/9/C8/9/5K3";
        assertTrue(legal(cannon, 1, move(0, 7, 0, 2)));
        // Row 5 is empty and allowed. (0,4) holds a piece with no screen before it. (0,3) lies
        // past a piece. (0,2) is a capture over exactly one screen.
        assertFalse(legal(cannon, 1, move(0, 7, 0, 4)));
        assertFalse(legal(cannon, 1, move(0, 7, 0, 3)));
        assertTrue(legal(cannon, 1, move(0, 7, 0, 5)));
        // Soldier: forward only until it crosses the river, then sideways too, never back.
        String soldier = "3k5/9/9/2P6/9/9/6P2/9/9/5K3";
        assertTrue(legal(soldier, 1, move(6, 6, 6, 5)));
        // Side 1 advances towards row 0. At row 6 it has not crossed, so it cannot step sideways,
        // while at row 3 it may.
        assertFalse(legal(soldier, 1, move(6, 6, 5, 6)));
        assertTrue(legal(soldier, 1, move(2, 3, 1, 3)));
        assertFalse(legal(soldier, 1, move(2, 3, 2, 4)));
        // The generals never face each other on an open file.
        String facing = "4k4/9/9/9/9/4R4/9/9/9/4K4";
        assertFalse(legal(facing, 1, move(4, 5, 3, 5)));
        assertTrue(legal(facing, 1, move(4, 5, 4, 1)));
        // This move would put black's general on file 4 facing the red general with nothing
        // between them.
        assertFalse(legal("3k5/9/9/9/9/9/9/9/9/4K4", -1, move(3, 0, 4, 0)));
    }

    @Test
    public void checkAndMate() {
        // A pinned chariot may not leave its general in check.
        assertFalse(legal("4k4/9/9/4r4/9/9/9/4R4/9/3K5", -1, move(4, 3, 0, 3)));
        BoardView check = position("4k4/9/9/9/9/4R4/9/9/9/5K3", -1);
        assertTrue(BoardView.inCheck(check.board, -1));
        assertTrue(BoardView.legalMoves(check.board, -1, new int[128]) > 0);
        // The chariot on (8,0) checks along rank 0, the chariot on row 1 covers (4,1) and (5,0)
        // stays on the checked rank. Check with no legal move is mate.
        BoardView mate = position("3ak3R/R8/9/9/9/9/9/9/9/3K5", -1);
        assertTrue(BoardView.inCheck(mate.board, -1));
        assertEquals(0, BoardView.legalMoves(mate.board, -1, new int[128]));
    }

    @Test
    public void theComputerAlwaysAnswersALegalMoveAndTakesAMate() {
        String[] positions = {START, "4k4/9/9/9/9/4R4/9/9/9/5K3", "4k4/9/9/4r4/9/9/9/4R4/9/3K5"};
        int[] sides = {1, -1, -1};
        for (int i = 0; i < positions.length; i++) {
            BoardView view = position(positions[i], sides[i]);
            // A fixed depth of 3 keeps the search short on the full opening board.
            view.depth = 3;
            view.searchBestMove();
            assertTrue(positions[i], legal(positions[i], sides[i], view.bestMove));
        }
        BoardView view = position(TWO_CHARIOTS, 1);
        // At the default depth the search must find the mate in one, 8968.
        view.searchBestMove();
        assertEquals(move(8, 3, 8, 0), view.bestMove);
    }

    @Test
    public void theTrialAsksForThePurchaseAfterTenMoves() {
        ChessCanvas game = Play.mainList();
        Phone.press(-1);
        Phone.press(-1);
        Phone.press(-6);
        Play.awaitScreen(6);
        BoardView view = ChessCanvas.boardView;
        assertTrue(game.aiSideAllowed);
        int[] moves = new int[128];
        // Each turn plays the first legal move. The purchase dialog must stay down through all ten
        // player turns and be up after the tenth.
        for (int i = 0; i < 10; i++) {
            awaitPlayerTurn(view);
            assertFalse(Phone.dialogUp());
            BoardView.legalMoves(view.board, view.side, moves);
            play(view, moves[0]);
        }
        assertTrue(Phone.dialogUp());
        assertEquals(1, ChessCanvas.selectedMode);
        // 取消 ends the trial: back to the main list, with the free game used up.
        Phone.press(-7);
        Play.awaitScreen(2);
        assertFalse(game.freePlayAllowed);
        // Restored so that later tests can still start a free game.
        game.freePlayAllowed = true;
    }

    @Test
    public void practiceHonoursSideStrengthAndHandicap() {
        ChessCanvas game = Play.mainList();
        // partOneBought lets practice start without the purchase dialog, which the assertion below
        // checks.
        game.partOneBought = true;
        game.sideChoice = 1;
        game.strengthChoice = 2;
        game.handicapCounts = new int[] {1, 0, 2};
        Phone.press(-1);
        Phone.press(-6);
        Play.awaitScreen(9);
        Phone.press(-6);
        Play.awaitScreen(6);
        BoardView view = ChessCanvas.boardView;
        // sideChoice 1 gives the player side -1, and strengthChoice 2 gives search depth 3.
        assertEquals(-1, view.playerSide);
        assertEquals(3, view.depth);
        int[] count = new int[8];
        // Only positive board codes are counted over all 90 points. The handicap counts {1,0,2}
        // must leave exactly these numbers of codes 5, 4 and 6 on the board.
        for (int sq = 0; sq < 90; sq++) {
            if (view.board[sq] > 0) count[view.board[sq]]++;
        }
        assertEquals(1, count[5]);
        assertEquals(2, count[4]);
        assertEquals(0, count[6]);
        awaitPlayerTurn(view);
        assertFalse(Phone.dialogUp());
        game.partOneBought = false;
        game.sideChoice = game.strengthChoice = 0;
        game.handicapCounts = new int[3];
    }

    @Test
    public void aRatedWinRaisesTheStoredRatingAndOpensTheUpload() {
        ChessCanvas game = Play.mainList();
        game.partTwoBought = true;
        int before = AppState.readInt(16404, 0);
        Phone.press(-6);
        Play.awaitScreen(10);
        Phone.press(-6);
        Play.awaitScreen(6);
        BoardView view = ChessCanvas.boardView;
        assertTrue(view.rated);
        awaitPlayerTurn(view);
        // The board is swapped for TWO_CHARIOTS on the player's turn. The mate moves upper-case
        // pieces, so this relies on the player holding side 1 in a rated game.
        view.setPosition(TWO_CHARIOTS);
        play(view, move(8, 3, 8, 0));
        Play.awaitScreen(14);
        // A rated win adds 30 to record 16404.
        assertEquals(before + 30, AppState.readInt(16404, 0));
        Phone.press(-6);
        Play.awaitScreen(60001);
        Phone.press(-7);
        Play.awaitScreen(10);
        game.partTwoBought = false;
    }

    @Test
    public void anEndgameIsWonByMate() {
        ChessCanvas game = Play.mainList();
        game.partThreeBought = true;
        Phone.press(-2);
        Phone.press(-6);
        Play.awaitScreen(12);
        Phone.press(-6);
        Play.awaitScreen(13);
        BoardView view = ChessCanvas.boardView;
        // Screen 13 opens the first endgame as loaded by the game, so this test relies on that
        // position allowing move 8968 as a mate.
        play(view, move(8, 3, 8, 0));
        Play.awaitScreen(14);
        assertEquals(1, view.result);
        Phone.press(-6);
        Play.awaitScreen(2);
        game.partThreeBought = false;
    }

    @Test
    public void aSavedRatedGameContinuesAndLeavingUnsavedLoses() {
        ChessCanvas game = Play.mainList();
        game.partTwoBought = true;
        Phone.press(-6);
        Play.awaitScreen(10);
        Phone.press(-6);
        Play.awaitScreen(6);
        BoardView view = ChessCanvas.boardView;
        awaitPlayerTurn(view);
        // The cannon on (1,7) of the opening position moves to the centre file. The board is then
        // copied after the computer's reply.
        play(view, move(1, 7, 4, 7));
        awaitPlayerTurn(view);
        int[] saved = (int[]) view.board.clone();
        // The in-game menu: 继续, 电脑荐子, 存盘, 排行榜, 论坛, 退出.
        Phone.press(-7);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-6);
        Phone.press(-7);
        Phone.press(-1);
        Phone.press(-6);
        Play.awaitScreen(2);
        Phone.press(-6);
        Play.awaitScreen(10);
        Phone.press(-2);
        Phone.press(-6);
        Play.awaitScreen(6);
        // Continuing the saved game from screen 10 must restore the board exactly as it was
        // copied.
        assertArrayEquals(saved, view.board);
        int rating = AppState.readInt(16404, 0);
        Phone.press(-7);
        Phone.press(-1);
        Phone.press(-6);
        Play.awaitScreen(15);
        Phone.press(-7);
        Play.awaitScreen(14);
        // Leaving without saving counts as a loss and takes off the same 30 points that a win
        // adds.
        assertEquals(rating - 30, AppState.readInt(16404, 0));
        Phone.press(-6);
        Play.awaitScreen(60001);
        game.partTwoBought = false;
    }

    @Test
    public void settingsPickTheBoardColoursAndResetTheRating() {
        Play.mainList();
        AppState.writeInt(1555, 16404, 0);
        ChessCanvas.boardView.rating = 1555;
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-6);
        Play.awaitScreen(8);
        // Board colours: the fourth theme.
        Phone.press(-2);
        Phone.press(-3);
        // Theme indices start at 0, so 3 is the fourth theme.
        assertEquals(3, ChessCanvas.boardView.dayPhase);
        // 段位积分: 确定复位段位积分？ 是.
        Phone.press(-2);
        Phone.press(-6);
        Phone.press(-3);
        Phone.press(-6);
        // The rating is set to 1555 in both the store and the view first, so the reset visibly
        // changes both to 1400.
        assertEquals(1400, AppState.readInt(16404, 0));
        assertEquals(1400, ChessCanvas.boardView.rating);
        Phone.press(-7);
        Play.awaitScreen(2);
    }
}
