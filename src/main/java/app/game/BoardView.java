/*
 * Plays xiangqi against a computer opponent and draws the board and the screens around it;
 * ChessCanvas calls the paint and update methods each frame, and this class changes screens
 * through onResult. Moves are packed as from << 8 | to. generate lists the moves each piece's rule
 * allows, and legalMoves and search drop those that fail inCheck by making and unmaking each move
 * on the array. A turn passes through phases: PLAYER takes cursor input, COMPUTER starts
 * LoadScreen's load and waits for it before using bestMove, SAVE and OVER act and move on, and
 * MENU lays the in-game menu over the board. The rating and a saved game sit in AppState's save
 * block at fixed packed keys.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

import app.core.AppState;
import app.core.TextLines;
import data.DataTable;

/**
 * The xiangqi game: the board screen (6) with its phases and in-game menu, 段位挑战 (10), the
 * endgame list and play (12, 13), the result (14) and leaving an unsaved rated game (15).
 * The board is 9x10 points, index y * 9 + x, black's back rank at y 0 and red's at y 9.
 * Pieces are 1 general, 2 advisor, 3 elephant, 4 horse, 5 chariot, 6 cannon, 7 soldier:
 * positive red, negative black.
 */
public class BoardView {
    /**
     * Indexed by the piece code for red (1..7) and by 7 minus the code for black, so the black
     * general -1 reads index 8; index 0 is unused.
     */
    private static final String NAMES = " 帅仕相马车炮兵将士象马车炮卒";
    /**
     * Material per piece code; index 0 stands for an empty square, so a non-capture gets the
     * ordering key 0 in search.
     */
    private static final int[] VALUES = {0, 10000, 20, 20, 40, 90, 45, 10};
    /**
     * Rows run from y 0 (black) to y 9 (red) in the format setPosition reads: the letters KABNRCP
     * for pieces, uppercase for red, and digits for runs of empty points.
     */
    private static final String START = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR";
    private static final String[] RANKS = {"入门", "业余棋手", "棋士", "大师", "特级大师"};
    /**
     * Above any evaluate score, so -MATE - 1 and MATE + 1 bound the full search window.
     */
    private static final int MATE = 30000;
    private static final int PLAYER = 1, COMPUTER = 3, SAVE = 2, OVER = 4, MENU = 6;
    /**
     * A packed save-block key: offset 1025, width 4.
     */
    private static final int RATING = 16404;
    // The saved rated game: a flag, the player's side, the side to move, then the 90 points.
    private static final int SAVED = 1100 << 4 | 1, SAVED_PLAYER = 1101 << 4 | 1, SAVED_TURN = 1102 << 4 | 1, SAVED_BOARD = 1103;
    /**
     * Orthogonal steps: right, left, toward y 9 and toward y 0.
     */
    private static final int[] DX = {1, -1, 0, 0}, DY = {0, 0, 1, -1};

    public int dayPhase;
    /**
     * The phase that SAVE returns to, set before entering it.
     */
    public int pendingPhase = PLAYER;
    ChessCanvas game;
    int[] board = new int[90];
    /**
     * The side to move: 1 red, -1 black.
     */
    int side = 1;
    int playerSide = 1;
    int phase = PLAYER;
    /**
     * Search depth in plies for the computer's own moves; hints always search 4.
     */
    int depth = 2;
    boolean rated;
    boolean endgame;
    int rating = 1400;
    boolean hasSave;
    private boolean gameSaved;
    int result;
    int playerMoves;
    /**
     * The cursor square; 85 is x 4, y 9, red's general, and 4 is black's.
     */
    int cursor = 85;
    private int selected = -1;
    /**
     * Packed from << 8 | to, -1 when none; lastMove and hintMove are drawn as marks on the board.
     */
    private int lastMove = -1;
    private int hintMove = -1;
    int bestMove = -1;
    private boolean searching;
    private boolean hinting;
    private int tick;
    private int overFrames;
    private int menuIndex;
    private int[] menuActions;
    private int listIndex;
    private int endgameIndex = -1;
    private String status = "";

    public BoardView(ChessCanvas game) {
        this.game = game;
    }

    // ---------- rules ----------

    void setPosition(String rows) {
        // Squares are filled in reading order and slashes are skipped, so a 90-symbol string
        // without slashes, as continueSaved builds, works as well. A string that fills fewer than
        // 90 squares leaves the later ones as they were.
        int sq = 0;
        for (int i = 0; i < rows.length(); i++) {
            char c = rows.charAt(i);
            if (c >= '1' && c <= '9') {
                for (int k = c - '0'; k > 0; k--) board[sq++] = 0;
            } else if (c != '/') {
                // indexOf gives 0..6, so p is 1..7 for the letters KABNRCP in either case.
                int p = "KABNRCP".indexOf(Character.toUpperCase(c)) + 1;
                board[sq++] = Character.isUpperCase(c) ? p : -p;
            }
        }
    }

    private static boolean inPalace(int x, int y, int s) {
        // Columns 3 to 5, with rows 7 to 9 for red and rows 0 to 2 for black.
        return x >= 3 && x <= 5 && (s > 0 ? y >= 7 : y <= 2);
    }

    private static int add(int[] b, int s, int from, int x, int y, int[] out, int n) {
        // Rejects targets off the board and squares holding the mover's own pieces; empty and
        // enemy squares are kept.
        if (x < 0 || x > 8 || y < 0 || y > 9 || b[y * 9 + x] * s > 0) return n;
        // to is below 90, so it fits in the low 8 bits.
        out[n] = from << 8 | y * 9 + x;
        return n + 1;
    }

    /** The moves of side s that obey each piece's rule, before the check test. */
    static int generate(int[] b, int s, int[] out) {
        int n = 0;
        for (int sq = 0; sq < 90; sq++) {
            int p = b[sq] * s;
            if (p <= 0) continue;
            int x = sq % 9, y = sq / 9;
            switch (p) {
                case 1:
                    for (int d = 0; d < 4; d++)
                        if (inPalace(x + DX[d], y + DY[d], s)) n = add(b, s, sq, x + DX[d], y + DY[d], out, n);
                    break;
                case 2:
                    for (int dx = -1; dx <= 1; dx += 2)
                        for (int dy = -1; dy <= 1; dy += 2)
                            if (inPalace(x + dx, y + dy, s)) n = add(b, s, sq, x + dx, y + dy, out, n);
                    break;
                case 3:
                    for (int dx = -1; dx <= 1; dx += 2)
                        for (int dy = -1; dy <= 1; dy += 2) {
                            // The elephant moves two points diagonally, may not cross the river,
                            // and is blocked by a piece on the point between.
                            int ty = y + 2 * dy;
                            boolean ownHalf = s > 0 ? ty >= 5 : ty <= 4;
                            if (ownHalf && ty >= 0 && ty <= 9 && x + 2 * dx >= 0 && x + 2 * dx <= 8
                                    && b[(y + dy) * 9 + x + dx] == 0)
                                n = add(b, s, sq, x + 2 * dx, ty, out, n);
                        }
                    break;
                case 4:
                    for (int d = 0; d < 4; d++) {
                        int lx = x + DX[d], ly = y + DY[d];
                        // The horse's first orthogonal step must stay on the board and land on an
                        // empty point; it then goes one more step outward, bending to either side.
                        // Example: from x 1, y 9 going toward y 0, the leg is x 1, y 8 and the
                        // targets are x 0 and x 2 at y 7.
                        if (lx < 0 || lx > 8 || ly < 0 || ly > 9 || b[ly * 9 + lx] != 0) continue;
                        for (int side2 = -1; side2 <= 1; side2 += 2) {
                            n = add(b, s, sq, lx + DX[d] + (DX[d] == 0 ? side2 : 0), ly + DY[d] + (DY[d] == 0 ? side2 : 0), out, n);
                        }
                    }
                    break;
                case 5:
                case 6:
                    for (int d = 0; d < 4; d++) {
                        boolean screen = false;
                        // Slides along the line until the edge; before the first piece is met,
                        // each empty point is a move.
                        for (int tx = x + DX[d], ty = y + DY[d]; tx >= 0 && tx <= 8 && ty >= 0 && ty <= 9; tx += DX[d], ty += DY[d]) {
                            int t = b[ty * 9 + tx];
                            if (!screen) {
                                if (t == 0) {
                                    n = add(b, s, sq, tx, ty, out, n);
                                    continue;
                                }
                                // The chariot takes the first piece; the cannon jumps it.
                                if (p == 5) {
                                    n = add(b, s, sq, tx, ty, out, n);
                                    break;
                                }
                                // The first piece met is the cannon's screen: after it, empty
                                // points give no moves and only the next piece can be taken.
                                screen = true;
                            } else if (t != 0) {
                                n = add(b, s, sq, tx, ty, out, n);
                                break;
                            }
                        }
                    }
                    break;
                case 7:
                    // Forward is y - s, so red goes toward y 0 and black toward y 9.
                    n = add(b, s, sq, x, y - s, out, n);
                    // Across the river (red at y 4 or less, black at y 5 or more), a soldier may
                    // also step sideways.
                    if (s > 0 ? y <= 4 : y >= 5) {
                        n = add(b, s, sq, x - 1, y, out, n);
                        n = add(b, s, sq, x + 1, y, out, n);
                    }
                    break;
            }
        }
        return n;
    }

    /** Side s's general is attacked, or faces the other general on an open file. */
    static boolean inCheck(int[] b, int s) {
        int g = -1, other = -1;
        for (int sq = 0; sq < 90; sq++) {
            if (b[sq] == s) g = sq;
            if (b[sq] == -s) other = sq;
        }
        // A missing general counts as in check, so a side without one has no legal moves.
        if (g < 0) return true;
        // Generals on one file with nothing between them count as check, though neither piece
        // moves.
        if (other >= 0 && other % 9 == g % 9) {
            boolean open = true;
            for (int sq = Math.min(g, other) + 9; sq < Math.max(g, other); sq += 9)
                if (b[sq] != 0) open = false;
            if (open) return true;
        }
        int[] moves = new int[128];
        // Every move the other side's pieces could make counts as an attack, whether or not it
        // would expose that side's own general.
        int n = generate(b, -s, moves);
        for (int i = 0; i < n; i++)
            if ((moves[i] & 255) == g) return true;
        return false;
    }

    /** The moves of side s that leave its own general safe. */
    static int legalMoves(int[] b, int s, int[] out) {
        int[] moves = new int[128];
        int n = generate(b, s, moves), k = 0;
        for (int i = 0; i < n; i++) {
            int from = moves[i] >> 8, to = moves[i] & 255, cap = b[to];
            // Makes the move on b, tests it, then unmakes it, so b is left unchanged.
            b[to] = b[from];
            b[from] = 0;
            if (!inCheck(b, s)) out[k++] = moves[i];
            b[from] = b[to];
            b[to] = cap;
        }
        return k;
    }

    private static int evaluate(int[] b) {
        int score = 0;
        for (int sq = 0; sq < 90; sq++) {
            int p = b[sq];
            if (p == 0) continue;
            int s = p > 0 ? 1 : -1, a = p * s, x = sq % 9, y = sq / 9;
            int v = VALUES[a];
            // A soldier over the river gains 10 plus a centre bonus: at x 4 that is 10 + 10 + 4 =
            // 24.
            if (a == 7 && (s > 0 ? y <= 4 : y >= 5)) v += 10 + (4 - Math.abs(x - 4));
            // Horse, chariot and cannon gain the centre bonus plus a third of the rows they have
            // advanced: a red chariot at x 4, y 0 scores 90 + 4 + 3 = 97.
            if (a == 4 || a == 5 || a == 6) v += 4 - Math.abs(x - 4) + (s > 0 ? 9 - y : y) / 3;
            // Red adds and black subtracts, so the total is seen from red's side.
            score += v * s;
        }
        return score;
    }

    private int search(int[] b, int s, int d, int ply, int alpha, int beta) {
        // Leaf scores are negated for black, so each level maximises the value for its own side
        // (negamax).
        if (d == 0) return evaluate(b) * s;
        int[] moves = new int[128];
        int n = generate(b, s, moves);
        // Captures first, the most valuable victim first.
        int[] keys = new int[n];
        // Empty targets get key 0; the insertion sort moves a key only past smaller ones, so
        // non-captures keep their generation order behind the captures.
        for (int i = 0; i < n; i++) keys[i] = VALUES[Math.abs(b[moves[i] & 255])];
        for (int i = 1; i < n; i++)
            for (int j = i; j > 0 && keys[j] > keys[j - 1]; j--) {
                int t = keys[j]; keys[j] = keys[j - 1]; keys[j - 1] = t;
                t = moves[j]; moves[j] = moves[j - 1]; moves[j - 1] = t;
            }
        boolean any = false;
        // Stops once alpha reaches beta, because the opponent already has a better choice
        // elsewhere.
        for (int i = 0; i < n && alpha < beta; i++) {
            int from = moves[i] >> 8, to = moves[i] & 255, cap = b[to];
            b[to] = b[from];
            b[from] = 0;
            // An illegal move is skipped without a search; if no move is legal, any stays false.
            if (!inCheck(b, s)) {
                any = true;
                int v = -search(b, -s, d - 1, ply + 1, -beta, -alpha);
                if (v > alpha) {
                    alpha = v;
                    // Only the root records a move, and only when that move raises alpha; bestMove
                    // stays -1 if no root move does.
                    if (ply == 0) bestMove = moves[i];
                }
            }
            b[from] = b[to];
            b[to] = cap;
        }
        // A side with no legal move scores -MATE + ply, so a mate found at a smaller ply scores
        // higher for the winner.
        return any ? alpha : -MATE + ply;
    }

    /** The computer's search, run off the frame thread: the best move for the side to move. */
    public void searchBestMove() {
        int[] copy = new int[90];
        // Searching a copy keeps the search's trial moves off the board the frame thread draws.
        System.arraycopy(board, 0, copy, 0, 90);
        bestMove = -1;
        // A hint searches 4 plies whatever the chosen strength.
        search(copy, side, hinting ? 4 : depth, 0, -MATE - 1, MATE + 1);
    }

    // ---------- game flow ----------

    public void initBoard() {
        // Zero in the block means no rating yet; 1400 is then written to the block, but it is
        // stored only at the next closeStore.
        rating = AppState.readInt(RATING, 0);
        if (rating == 0) {
            rating = 1400;
            AppState.writeInt(rating, RATING, 0);
        }
        hasSave = AppState.readInt(SAVED, 0) == 1;
    }

    private void newGame(String position, int player, int strength) {
        setPosition(position);
        side = 1;
        playerSide = player;
        depth = strength;
        playerMoves = 0;
        gameSaved = searching = hinting = false;
        lastMove = hintMove = selected = -1;
        // The cursor starts on the player's own general.
        cursor = player > 0 ? 85 : 4;
        result = 0;
        status = "";
        // If the player is black, red moves first and the phase becomes COMPUTER.
        setPhase(turn());
    }

    /** A new game from screen 9's choices: side, strength and the computer's 让子. */
    public void newChosenGame(boolean begin) {
        if (!begin) return;
        rated = endgame = false;
        newGame(START, game.sideChoice == 0 ? 1 : -1, game.strengthChoice == 0 ? 2 : 3);
        int[] kinds = {5, 4, 6};
        for (int kind = 0; kind < 3; kind++) {
            // Removes up to handicapCounts[kind] of the computer's chariots, horses and cannons,
            // in that order, scanning from square 0, so the pieces with the lowest indexes go
            // first.
            for (int k = game.handicapCounts[kind], sq = 0; k > 0 && sq < 90; sq++) {
                if (board[sq] == -playerSide * kinds[kind]) {
                    board[sq] = 0;
                    k--;
                }
            }
        }
    }

    public void setPhase(int p) {
        phase = p;
        menuIndex = 0;
        if (p == MENU) {
            // Options not bought become -1 and are squeezed out, so menuActions holds indexes into
            // the menu labels; saving also needs a rated game.
            int[] all = {0, game.modeFiveBought ? 1 : -1, rated && game.modeSixBought ? 2 : -1, 3, 4, 5};
            int n = 0;
            for (int i = 0; i < all.length; i++) if (all[i] >= 0) all[n++] = all[i];
            menuActions = new int[n];
            System.arraycopy(all, 0, menuActions, 0, n);
        }
    }

    private void move(int m) {
        int from = m >> 8, to = m & 255;
        // Checked before the move overwrites the target square.
        boolean capture = board[to] != 0;
        board[to] = board[from];
        board[from] = 0;
        lastMove = m;
        hintMove = selected = -1;
        side = -side;
        int[] replies = new int[128];
        // After the turn passes, a side with no legal reply loses, so finish gets the side that
        // just moved as the winner.
        if (legalMoves(board, side, replies) == 0) {
            finish(-side);
            return;
        }
        boolean check = inCheck(board, side);
        status = check ? "将军！" : "";
        // Check takes precedence over capture, and capture over a plain drop.
        AppState.playSound(check ? ChessCanvas.soundCheck : capture ? ChessCanvas.soundCapture : ChessCanvas.soundDrop);
        setPhase(turn());
    }

    private void finish(int winner) {
        // result is from the player's view: 1 for a win, -1 for a loss.
        result = winner == playerSide ? 1 : -1;
        status = result > 0 ? "绝杀！你赢了" : "你输了";
        AppState.playSound(result > 0 ? ChessCanvas.soundWin : ChessCanvas.soundLose);
        if (rated) {
            // A rated game moves the rating by 30 either way, and the change is stored at once.
            rating += result * 30;
            AppState.writeInt(rating, RATING, 0);
            AppState.closeStore();
        }
        overFrames = 0;
        setPhase(OVER);
    }

    private void save() {
        AppState.writeInt(1, SAVED, 0);
        // Sides are stored plus 1, giving 0 or 2, and pieces plus 8, giving 1..15, so each value
        // fits one byte read back unsigned.
        AppState.writeInt(playerSide + 1, SAVED_PLAYER, 0);
        AppState.writeInt(side + 1, SAVED_TURN, 0);
        // Square sq goes to offset 1103 + sq with width 1, which uses bytes 1103 to 1192.
        for (int sq = 0; sq < 90; sq++) AppState.writeInt(board[sq] + 8, (SAVED_BOARD + sq) << 4 | 1, 0);
        AppState.closeStore();
        hasSave = gameSaved = true;
    }

    /** The phase of whoever moves next. */
    private int turn() {
        return side == playerSide ? PLAYER : COMPUTER;
    }

    private boolean isLegal(int m) {
        int[] moves = new int[128];
        for (int i = legalMoves(board, side, moves) - 1; i >= 0; i--) {
            if (moves[i] == m) return true;
        }
        return false;
    }

    private void select() {
        if (phase != PLAYER) return;
        // Pressing on one's own piece selects it, even while another piece is selected.
        if (board[cursor] * playerSide > 0) {
            selected = cursor;
            AppState.playSound(ChessCanvas.soundSelect);
        } else if (selected >= 0 && isLegal(selected << 8 | cursor)) {
            playerMoves++;
            move(selected << 8 | cursor);
            // The trial ends its free part here: 继续游戏？ asks for the purchase.
            if (game.aiSideAllowed && playerMoves == 10) game.beginPurchase(1);
        } else {
            AppState.playSound(ChessCanvas.soundError);
        }
    }

    public void handleInput() {
        int k = AppState.keyCode;
        if (phase == MENU) {
            switch (k) {
                // These keys move the highlight and wrap at both ends of the menu.
                case -1: case 50: menuIndex = AppState.stepDown(menuIndex, menuActions.length, true); break;
                case -2: case 56: menuIndex = AppState.stepUp(menuIndex, menuActions.length, true); break;
                case -7: setPhase(turn()); break;
                case -6: case -5: case 53: menuAction(menuActions[menuIndex]); break;
            }
            return;
        }
        switch (k) {
            // The cursor moves one row or column per press and stops at the board edge.
            case -1: case 50: if (cursor >= 9) cursor -= 9; break;
            case -2: case 56: if (cursor < 81) cursor += 9; break;
            case -3: case 52: if (cursor % 9 > 0) cursor--; break;
            case -4: case 54: if (cursor % 9 < 8) cursor++; break;
            case -6: case -5: case 53: select(); break;
            case -7:
                // In an endgame this key goes back to the list (12) without a menu; once the game
                // is over it does nothing.
                if (endgame) game.onResult(12);
                else if (phase != OVER) setPhase(MENU);
                break;
        }
    }

    private void menuAction(int action) {
        AppState.playSound(ChessCanvas.soundSelect);
        switch (action) {
            case 0: setPhase(turn()); break;
            case 1:
                // A hint is given only on the player's turn.
                if (side != playerSide) break;
                hinting = true;
                setPhase(COMPUTER);
                break;
            case 2:
                // Remembers whose turn it is, because the SAVE phase returns there after it runs.
                pendingPhase = turn();
                setPhase(SAVE);
                break;
            case 3: game.scoreScreen.openRanking(1); break;
            case 4: game.scoreScreen.openForum(1); break;
            // Leaving a rated game that was not saved goes to screen 15, where it can still be
            // saved; any other game goes straight to screen 2.
            case 5: game.onResult(rated && !gameSaved ? 15 : 2); break;
        }
    }

    public void updateLogic() {
        switch (phase) {
            case COMPUTER:
                // The first COMPUTER frame starts the load, and later frames poll until it is
                // done.
                if (!searching) {
                    searching = true;
                    status = hinting ? "电脑荐子中..." : "电脑思考中...";
                    LoadScreen.startLoad(1);
                } else if (LoadScreen.isLoadDone()) {
                    searching = false;
                    status = "";
                    // A bestMove of -1 also fails this test; with searching already false, the
                    // next frame starts a new search.
                    if (!isLegal(bestMove)) {
                        // A search begun on an earlier board: search this one.
                        break;
                    }
                    // A hint becomes hintMove, and play returns to the player without moving.
                    if (hinting) {
                        hinting = false;
                        hintMove = bestMove;
                        setPhase(PLAYER);
                    } else {
                        move(bestMove);
                    }
                }
                break;
            case SAVE:
                // Without the purchase nothing is saved and play simply resumes.
                if (game.modeSixBought) {
                    save();
                    game.showTimedMessage("已存盘。", 15);
                }
                setPhase(pendingPhase);
                break;
            case OVER:
                // The finished board stays for 16 frames before the result screen.
                if (++overFrames > 15) game.onResult(14);
                break;
        }
    }

    public void updateAnimation() {
        tick++;
    }

    // ---------- drawing ----------

    private static int px(int sq) {
        // Point x maps to 24 + 24x and row y to 40 + 26y, so square 85 (x 4, y 9) is drawn at 120,
        // 274.
        return 24 + sq % 9 * 24;
    }

    private static int py(int sq) {
        return 40 + sq / 9 * 26;
    }

    public void paint(Graphics g) {
        // The line and text colours come from the theme for dayPhase.
        int line = ChessCanvas.themeList[dayPhase].toColors[0];
        int ink = ChessCanvas.themeList[dayPhase].toColors[1];
        AppState.setBackColor(0xe8c888);
        if (ChessCanvas.mainImages != null) {
            // When mainImages is loaded, its image is drawn over the plain fill.
            AppState.drawImage(ChessCanvas.mainImages.getImage(0, (byte) dayPhase), 0, 0, 20);
        }
        g.setColor(line);
        for (int y = 0; y < 10; y++) g.drawLine(24, 40 + y * 26, 216, 40 + y * 26);
        for (int x = 0; x < 9; x++) {
            boolean edge = x == 0 || x == 8;
            // Inner files stop at row 4 (y 144) and resume at row 5 (y 170), leaving the river
            // open; the edge files run the full height.
            g.drawLine(24 + x * 24, 40, 24 + x * 24, edge ? 274 : 144);
            if (!edge) g.drawLine(24 + x * 24, 170, 24 + x * 24, 274);
        }
        // Palace diagonals over columns 3 to 5: rows 0 to 2 here, rows 7 to 9 below.
        g.drawLine(96, 40, 144, 92);
        g.drawLine(144, 40, 96, 92);
        g.drawLine(96, 222, 144, 274);
        g.drawLine(144, 222, 96, 274);
        g.setColor(ink);
        g.drawString("楚 河", 72, 148, Graphics.TOP | Graphics.HCENTER);
        g.drawString("汉 界", 168, 148, Graphics.TOP | Graphics.HCENTER);
        if (lastMove >= 0) {
            g.setColor(0x2050c0);
            g.drawRect(px(lastMove >> 8) - 12, py(lastMove >> 8) - 12, 24, 24);
            g.drawRect(px(lastMove & 255) - 12, py(lastMove & 255) - 12, 24, 24);
        }
        if (hintMove >= 0) {
            // The hint is drawn as filled squares beneath the pieces, which are painted after it.
            g.setColor(0x10a010);
            g.fillRect(px(hintMove >> 8) - 13, py(hintMove >> 8) - 13, 26, 26);
            g.fillRect(px(hintMove & 255) - 13, py(hintMove & 255) - 13, 26, 26);
        }
        int h = AppState.font.getHeight();
        for (int sq = 0; sq < 90; sq++) {
            int p = board[sq];
            if (p == 0) continue;
            g.setColor(sq == selected ? 0xfff080 : 0xf5deb3);
            g.fillArc(px(sq) - 11, py(sq) - 11, 22, 22, 0, 360);
            int color = p > 0 ? 0xc00000 : 0x101010;
            g.setColor(color);
            g.drawArc(px(sq) - 11, py(sq) - 11, 22, 22, 0, 360);
            // Centres the glyph on the point by setting the text's top half a font height above
            // it.
            g.drawString(String.valueOf(NAMES.charAt(p > 0 ? p : 7 - p)), px(sq), py(sq) - h / 2, Graphics.TOP | Graphics.HCENTER);
        }
        // The cursor blinks: the tick bit with value 2 hides it for two frames out of every four.
        if (phase == PLAYER && (tick & 2) == 0) {
            g.setColor(0x0000ff);
            g.drawRect(px(cursor) - 13, py(cursor) - 13, 26, 26);
        }
        String who = side > 0 ? "红方走棋" : "黑方走棋";
        // A status, such as check or the computer thinking, replaces the line saying whose move it
        // is.
        ChessCanvas.drawOutlinedText(g, status.length() > 0 ? status : who, 120, 6, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
        if (phase == MENU) {
            String[] labels = {"继续", "电脑荐子", "存盘", "排行榜", "论坛", "退出"};
            // The menu is centred around y 160, with 24 pixels per line.
            int top = 160 - menuActions.length * 12;
            AppState.fillAlpha(60, top - 6, 120, menuActions.length * 24 + 12, 0, 180);
            for (int i = 0; i < menuActions.length; i++) {
                ChessCanvas.drawOutlinedText(g, labels[menuActions[i]], 120, top + i * 24, Graphics.TOP | Graphics.HCENTER, i == menuIndex ? 0xffff00 : 0xffffff, 0);
            }
            game.showLeftLabel("确定", 0xffffff);
            game.showRightLabel("继续", 0xffffff);
        } else {
            game.showLeftLabel("选择", 0xffffff);
            game.showRightLabel(endgame ? "返回" : "菜单", 0xffffff);
        }
    }

    // ---------- 段位挑战 (10) ----------

    private String rankTitle() {
        // Each 200 points above 1300 is one rank: 1400 gives 入门, 1700 gives 棋士, and 2100 or more
        // gives 特级大师; lower ratings clamp to the first rank.
        return RANKS[Math.max(0, Math.min(RANKS.length - 1, (rating - 1300) / 200))];
    }

    public void beginMatch() {
        listIndex = 0;
    }

    /** A rated game: the computer's strength follows the rating. */
    private void newRatedGame(String position, int player) {
        rated = true;
        endgame = false;
        // Strength follows the rating: depth 2 below 1500, 3 below 1700, and 4 from 1700 up.
        newGame(position, player, rating < 1500 ? 2 : rating < 1700 ? 3 : 4);
    }

    private void startRated() {
        newRatedGame(START, 1);
        game.onResult(6);
    }

    private void continueSaved() {
        char[] rows = new char[90];
        for (int sq = 0; sq < 90; sq++) {
            int p = AppState.readInt((SAVED_BOARD + sq) << 4 | 1, 0) - 8;
            // Each square becomes one letter, or '1' for a single empty point, so setPosition
            // rebuilds the board without slashes.
            rows[sq] = p == 0 ? '1' : (char) (p > 0 ? "KABNRCP".charAt(p - 1) : "kabnrcp".charAt(-p - 1));
        }
        newRatedGame(new String(rows), AppState.readInt(SAVED_PLAYER, 0) - 1);
        // newGame always sets red to move, so the saved side is restored afterwards and the phase
        // is recomputed.
        side = AppState.readInt(SAVED_TURN, 0) - 1;
        setPhase(turn());
        // The save is used up: the flag is cleared and stored, so a save can be continued only
        // once.
        AppState.writeInt(0, SAVED, 0);
        AppState.closeStore();
        hasSave = false;
        game.onResult(6);
    }

    public void paintMatch(Graphics g) {
        String[] items = {"开始对局", hasSave ? "继续存盘" : "（无存盘）", "返回"};
        switch (AppState.keyCode) {
            case -1: case 50: listIndex = AppState.stepDown(listIndex, 3, true); break;
            case -2: case 56: listIndex = AppState.stepUp(listIndex, 3, true); break;
            case -7: game.onResult(2); break;
            case -6: case -5: case 53:
                AppState.playSound(ChessCanvas.soundSelect);
                // Starts the game at once only when beginPurchase(2) returns false.
                if (listIndex == 0 && !game.beginPurchase(2)) startRated();
                // The middle item does nothing when there is no save.
                if (listIndex == 1 && hasSave) continueSaved();
                if (listIndex == 2) game.onResult(2);
                break;
        }
        game.drawDialogBox(g, 300, 161);
        g.setColor(0x7d502d);
        g.drawString("段位挑战", 120, 30, Graphics.TOP | Graphics.HCENTER);
        g.drawString("当前积分：" + rating, 120, 70, Graphics.TOP | Graphics.HCENTER);
        g.drawString("段位：" + rankTitle(), 120, 95, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < items.length; i++) {
            ChessCanvas.drawOutlinedText(g, items[i], 120, 150 + i * 30, Graphics.TOP | Graphics.HCENTER, i == listIndex ? 0xc00000 : 0x7d502d, 0xffffff);
        }
    }

    public void paintMatchHud(Graphics g) {
        game.showLeftLabel("确定", 0x7d502d);
        game.showRightLabel("返回", 0x7d502d);
    }

    // ---------- 残机神局 (12, 13) ----------

    public void openEndgameList() {
        // Reopens on the last endgame started, or on the first when none has been.
        listIndex = Math.max(0, endgameIndex);
    }

    public void paintEndgameList(Graphics g) {
        int n = DataTable.names.length;
        switch (AppState.keyCode) {
            case -1: case 50: listIndex = AppState.stepDown(listIndex, n, true); break;
            case -2: case 56: listIndex = AppState.stepUp(listIndex, n, true); break;
            case -7: game.onResult(2); break;
            case -6: case -5: case 53:
                AppState.playSound(ChessCanvas.soundSelect);
                endgameIndex = listIndex;
                // Goes to screen 13 to play the chosen endgame when beginPurchase(3) returns
                // false.
                if (!game.beginPurchase(3)) game.onResult(13);
                break;
        }
        game.drawDialogBox(g, 300, 161);
        g.setColor(0x7d502d);
        g.drawString("残机神局", 120, 30, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < n; i++) {
            ChessCanvas.drawOutlinedText(g, (i + 1) + ". " + DataTable.names[i], 120, 70 + i * 24, Graphics.TOP | Graphics.HCENTER, i == listIndex ? 0xc00000 : 0x7d502d, 0xffffff);
        }
        game.showLeftLabel("开始", 0x7d502d);
        game.showRightLabel("返回", 0x7d502d);
    }

    public void startEndgame() {
        rated = false;
        endgame = true;
        // An endgame always gives the player red, with depth 3, from the chosen DataTable
        // position.
        newGame(DataTable.positions[endgameIndex], 1, 3);
    }

    public void paintEndgame(Graphics g) {
        // Screen 13 runs a whole board frame here: input, logic, animation, then drawing.
        handleInput();
        updateLogic();
        updateAnimation();
        paint(g);
    }

    public void leaveEndgame() {
        endgame = false;
    }

    // ---------- result (14), leaving a rated game (15), settings ----------

    public void paintResult(Graphics g) {
        game.drawDialogBox(g, 300, 161);
        g.setColor(result > 0 ? 0xc00000 : 0x101010);
        g.drawString(result > 0 ? "恭喜，你赢了！" : "很遗憾，你输了。", 120, 120, Graphics.TOP | Graphics.HCENTER);
        if (rated) {
            g.setColor(0x7d502d);
            // The change shown is 30 either way, as in finish.
            g.drawString("积分：" + rating + "（" + (result > 0 ? "+30" : "-30") + "）", 120, 150, Graphics.TOP | Graphics.HCENTER);
            g.drawString("段位：" + rankTitle(), 120, 175, Graphics.TOP | Graphics.HCENTER);
        }
        game.showLeftLabel("确定", 0x7d502d);
        switch (AppState.keyCode) {
            case -6: case -5: case 53: case -7:
                // On a rated result, the first press clears rated and hands the rating to
                // setPoints; a later press then takes the unrated path to screen 2.
                if (rated) {
                    rated = false;
                    game.scoreScreen.setPoints(rating);
                } else {
                    game.onResult(2);
                }
                break;
        }
    }

    private byte[] noticeLines;

    public void openLeaveNotice() {
        noticeLines = TextLines.measureWrap(ChessCanvas.saveNotice, 200, 6);
    }

    public void paintLeaveNotice(Graphics g) {
        game.drawDialogBox(g, 300, 161);
        g.setColor(0x7d502d);
        byte[] lines = noticeLines;
        // noticeLines holds the line count at index 0 and each line's length after it; start adds
        // up the lengths to find where each line begins in the notice.
        for (int i = 0, start = 0; i < lines[0]; start += lines[++i]) {
            g.drawString(ChessCanvas.saveNotice.substring(start, start + lines[i + 1]), 120, 110 + i * 20, Graphics.TOP | Graphics.HCENTER);
        }
        game.showLeftLabel("存盘", 0x7d502d);
        game.showRightLabel("退出", 0x7d502d);
        switch (AppState.keyCode) {
            case -6: case -5: case 53:
                // Without the purchase the save key does nothing and the notice stays.
                if (game.modeSixBought) {
                    save();
                    game.onResult(10);
                }
                break;
            case -7:
                // Leaving without saving counts as a loss, which costs 30 points in a rated game,
                // and then shows the result screen.
                finish(-playerSide);
                game.onResult(14);
                break;
        }
    }

    public void resetRating() {
        // Changes only the field; storeRating stores it.
        rating = 1400;
    }

    public void storeRating() {
        AppState.writeInt(rating, RATING, 0);
        // closeStore writes the whole save block, so any other writes still pending in the block
        // are stored as well.
        AppState.closeStore();
    }
}
