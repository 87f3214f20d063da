/*
 * Draws the online score screens: an upload prompt, a ranking list or table, a payment choice and
 * its result, a pop-up message and a scrolling marquee. It also reacts to replies from a
 * ForumClient. onCommand puts a screen into its starting state and asks the client for data.
 * drawState and the other draw methods then run once per frame, reading AppState.keyCode to move
 * between states, and call the SmsListener for the background, soft labels and navigation. The
 * client answers through onResult and onDone, which turn server text into rows for the scrollable
 * list. rows, segLengths and scrollIndex are shared by all these screens, so whichever screen
 * loaded rows last decides what the next list draws.
 */
package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import app.core.AppState;
import app.core.TextLines;
import app.forum.ForumClient;
import app.forum.ResultListener;

public class ScoreScreen implements ResultListener {

    private SmsListener listener = null;

    public ForumClient client = null;


    /**
     * Text lines of the current list or table, replaced by loadRows or loadWrappedRows.
     */
    public String[] rows = null;


    /**
     * From TextLines.measureWrap: element 0 is the line count, and element i + 1 is used as the
     * length of line i.
     */
    public byte[] segLengths = null;


    /**
     * First visible row, moved only by the scroll keys; loading new rows does not reset it.
     */
    public int scrollIndex = 0;

    /**
     * 0 is the prompt, 1 is uploading, 2 is failed, and 3 shows the server's reply.
     */
    private int uploadState = 0;

    public int points = 0;

    /**
     * 1 is waiting for data, 2 is the table split on "|#|", and 3 is wrapped text; only modes
     * above 1 react to keys.
     */
    private int rankMode = 0;

    /**
     * Picks what the back key does on the ranking screen: 0 goes to the main list, 1 to the board's
     * menu, and any other value does nothing.
     */
    public int rankingBack = 0;

    /**
     * 0 highlights the upper option at y 132 and 1 the lower one at y 160; being static, the
     * choice is shared across instances.
     */
    public static int payMethod = 0;

    private String message = "";

    private byte[] messageLines;

    public boolean messageVisible = false;

    /**
     * Left x of the marquee text, starting at the right edge of the 240-pixel screen.
     */
    private int marqueeX = 240;


    /**
     * 1 while paying, 3 once a result text is shown; read by drawPayResult.
     */
    public int payState = 0;

    public ScoreScreen(MIDlet midlet, Display display, Displayable nextScreen, int x, int y, int width, int height, int color1, int color2, SmsListener listener) {
        // The client gets this object as its result listener, which is how onResult and onDone are
        // reached.
        client = new ForumClient(midlet, display, nextScreen, x, y, width, height, this);
        client.configure(color1, color2);
        this.listener = listener;
    }

    public void loadRows(String text, String separator) {
        // setRankMode passes "|#|", so each ranking entry becomes one row.
        rows = TextLines.split(text, separator);
    }

    public void loadWrappedRows(String text, int width, int padding) {
        segLengths = TextLines.measureWrap(text, width, padding);
        // Example: text of length 10 with segLengths {3, 4, 3, 3} gives rows [0,4), [4,7) and
        // [7,10). The last row always runs to the end of the text, and every end is clamped to the
        // text length.
        int offset = 0;
        int length = 0;
        rows = new String[segLengths[0]];
        for (int i = 0; i < segLengths[0]; ++i) {
            if (i == 0) {
                offset = 0;
            } else {
                offset += segLengths[i];
            }
            if (i + 1 >= segLengths[0]) {
                length = text.length();
            } else {
                length = offset + segLengths[i + 1];
            }
            if (length >= text.length()) {
                length = text.length();
            }
            rows[i] = text.substring(offset, length);
        }
    }

    public void drawRowList(int x, int y, int barX, int height, int anchor) {
        int rowHeight = 20;
        // Only whole 20-pixel rows are shown: height 265 fits 13 rows.
        int count = height / rowHeight;
        switch (AppState.keyCode) {
            case -2:
            case 56:
                // Scrolling down stops once the last row is visible and scrolling up stops at 0;
                // AppState.stepUp and stepDown do the actual step.
                if (scrollIndex + count < rows.length)
                    scrollIndex = AppState.stepUp(scrollIndex, rows.length, false);
                break;
            case -1:
            case 50:
                if (scrollIndex > 0)
                    scrollIndex = AppState.stepDown(scrollIndex, rows.length, false);
                break;
        }
        int drawY = y;
        // The bar appears only when rows overflow. Its thumb is the visible window scaled to the
        // bar: 30 rows, height 260 and scrollIndex 5 give a thumb 13 * 260 / 30 = 112 pixels long,
        // starting 5 * 260 / 30 = 43 pixels down.
        if (count < rows.length) {
            int barH = height;
            AppState.graphics.setColor(9546);
            AppState.graphics.drawRect(barX, drawY, 2, barH);
            AppState.graphics.setColor(745597);
            AppState.graphics.fillRect(barX + 1, drawY, 1, barH);
            AppState.graphics.setColor(4848122);
            AppState.graphics.fillRect(barX + 1, drawY + (scrollIndex * barH / rows.length), 1, (count * barH / rows.length));
        }
        AppState.graphics.setColor(8212525);
        for (int i = scrollIndex; i < scrollIndex + count && i < rows.length; ++i) {
            AppState.graphics.drawString(rows[i], x, drawY, anchor);
            drawY += rowHeight;
        }
    }

    /**
     * State 2 always shows its fixed failure text and state 1 keeps the old rows, so the text
     * argument only matters for states 0 and 3.
     */
    private void setUploadState(int state, String text) {
        uploadState = state;
        switch (uploadState) {
            case 0:
            case 3:
                loadWrappedRows(text, 230, 6);
                break;
            case 2:
                loadWrappedRows("积分上传失败！", 230, 6);
                break;
        }
    }

    private void drawUploadScreen(Graphics g) {
        listener.paintDialogBackground();
        g.setColor(16711680);
        int headerHeight = 50;
        // Anchor 17 is TOP | HCENTER, centring the title on x 120, (50 - 18) / 2 = 16 pixels into
        // the 50-pixel header.
        g.drawString("上传积分", 120, (headerHeight - 18) / 2, 17);
        int drawY = headerHeight;
        g.setColor(8212525);
        g.drawLine(0, drawY, 240, drawY);
        drawY += 5;
        g.setColor(8212525);
        switch (uploadState) {
            case 0:
                // The list gets 320 - 55 = 265 pixels below the header and its rule.
                drawRowList(120, drawY, 230, 320 - drawY, 17);
                listener.showLeftLabel("上传", 8212525);
                listener.showRightLabel("取消", 8212525);
                switch (AppState.keyCode) {
                    case -6:
                    case -5:
                        // The state changes before the request, so the next frame shows the
                        // uploading text; the reply comes back through onResult command 2.
                        setUploadState(1, "正在上传...");
                        client.uploadScore(String.valueOf(points), "1", "段位认证", "1");
                        break;
                    case -7:
                        listener.openRatedMenu();
                        break;
                }
                break;
            case 1:
                // State 1 lasts a single frame and then falls to 2 with the failure text, which
                // stays until onResult for command 2 sets state 3 with the server's text.
                g.drawString("正在上传...", 120, drawY, 17);
                setUploadState(2, "积分上传失败！");
                break;
            case 2:
                drawRowList(120, drawY, 230, 320 - drawY, 17);
                listener.showLeftLabel("重新上传", 8212525);
                listener.showRightLabel("取消上传", 8212525);
                switch (AppState.keyCode) {
                    // Unlike state 0, only key -6 retries here.
                    case -6:
                        setUploadState(1, "");
                        client.uploadScore(String.valueOf(points), "1", "段位认证", "1");
                        break;
                    case -7:
                        listener.openRatedMenu();

                        break;
                }
                break;
            case 3:
                drawRowList(120, drawY, 230, 320 - drawY, 17);
                listener.showLeftLabel("更多挑战", 8212525);
                listener.showRightLabel("返回游戏", 8212525);
                switch (AppState.keyCode) {
                    case -6:
                        client.showScore();
                        break;
                    case -7:
                        listener.openRatedMenu();
                        break;
                }
                break;
        }
    }

    public void setRankMode(int mode, String text) {
        switch (mode) {
            case 2:
                loadRows(text, "|#|");
                break;
            case 3:
                loadWrappedRows(text, 230, 6);
                break;
        }
        // Mode 1 and any other value keep the current rows; only 2 and 3 replace them.
        rankMode = mode;
    }

    public void drawRanking(Graphics g) {
        listener.paintDialogBackground();
        g.setColor(16711680);
        int headerHeight = 50;
        g.drawString("积分排行榜", 120, (headerHeight - 18) / 2, 17);
        int drawY = headerHeight;
        g.setColor(8212525);
        g.drawLine(0, drawY, 240, drawY);
        drawY += 5;
        g.setColor(8212525);
        switch (rankMode) {
            case 1:
                g.drawString("正在获取积分...", 120, drawY, 17);
                // Called once per frame for as long as mode 1 lasts.
                client.checkOverTime();
                break;
            case 2:
                // An empty rows array shows a no-data line instead of the table.
                if (rows.length <= 0) {
                    g.drawString("无积分数据", 120, drawY, 17);
                    break;
                }
                // The table gets 320 - 55 - 18 - 15 = 232 pixels, which only sizes its scroll bar.
                drawRankTable(10, drawY, 230, 320 - drawY - 18 - 15, 20);
                break;
            case 3:
                drawRowList(120, drawY, 230, 320 - drawY, 17);
                break;
        }
        if (rankMode > 1) {
            listener.showLeftLabel("挑战专区", 8212525);
            listener.showRightLabel("返回", 8212525);
            switch (AppState.keyCode) {
                case -6:
                    client.showScore();
                    break;
                case -7:
                    if (rankingBack == 0) {
                        listener.openMainList();
                    } else if (rankingBack == 1) {
                        listener.openBoardMenu();
                    }


                    break;
            }
        }
    }

    public void drawRankTable(int x, int y, int barX, int height, int anchor) {
        int rowHeight = 20;
        // Eight rows are shown whatever the height; the height only sets the scroll bar's length.
        int count = 8;
        switch (AppState.keyCode) {
            case -2:
            case 56:
                if (scrollIndex + count < rows.length)
                    scrollIndex = AppState.stepUp(scrollIndex, rows.length, false);
                break;
            case -1:
            case 50:
                if (scrollIndex > 0)
                    scrollIndex = AppState.stepDown(scrollIndex, rows.length, false);
                break;
        }
        int drawY = y;
        // The first row height holds the column titles, so data and bar start 20 pixels lower and
        // the bar is 20 pixels shorter.
        drawY += rowHeight;
        height -= rowHeight;
        if (count < rows.length) {
            int barH = height;
            AppState.graphics.setColor(9546);
            AppState.graphics.drawRect(barX, drawY, 2, barH);
            AppState.graphics.setColor(745597);
            AppState.graphics.fillRect(barX + 1, drawY, 1, barH);
            AppState.graphics.setColor(4848122);
            AppState.graphics.fillRect(barX + 1, drawY + (scrollIndex * barH / rows.length), 1, (count * barH / rows.length));
        }
        AppState.graphics.setColor(8212525);
        int column1 = 20;
        int column2 = 120;
        int columnIsp = 15;
        // Anchors 17, 24 and 20 are TOP with HCENTER, RIGHT and LEFT: rank centred on x 20, score
        // ending at x 105, and name starting at x 135.
        AppState.graphics.drawString("排名", column1, drawY - rowHeight, 17);
        AppState.graphics.drawString("分数", column2 - columnIsp, drawY - rowHeight, 24);
        AppState.graphics.drawString("QQ昵称", column2 + columnIsp, drawY - rowHeight, 20);
        for (int i = scrollIndex; i < scrollIndex + count && i < rows.length; ++i) {
            // Rows are read as score|name, so "1500|abc" at index 2 draws "3", "1500" and "abc" in
            // the three columns. A row with no bar, or one that starts with it, is drawn whole
            // after "n." at x.
            int pos = rows[i].indexOf("|");
            if (pos <= 0) {
                AppState.graphics.drawString(new StringBuffer().append(i + 1).append(".").append(rows[i].substring(0, rows[i].length())).toString(), x, drawY, 20);
            } else {
                AppState.graphics.drawString(String.valueOf(i + 1), column1, drawY, 17);
                AppState.graphics.drawString(rows[i].substring(0, pos), column2 - columnIsp, drawY, 24);
                AppState.graphics.drawString(rows[i].substring(pos + 1, rows[i].length()), column2 + columnIsp, drawY, 20);
            }
            drawY += rowHeight;
        }
    }

    public void drawPayScreen(Graphics g) {
        listener.paintDialogBackground();
        g.setColor(255);
        // The 28-pixel highlight starts 5 pixels above the chosen option's text at y 137 or 165.
        g.fillRect(0, (payMethod == 0 ? 132 : 160), 240, 28);
        g.setColor(8212525);
        g.drawString("短信支付", 120, 137, 17);
        g.drawString("Q币支付", 120, 165, 17);
        listener.showLeftLabel("确定", 8212525);
        listener.showRightLabel("返回", 8212525);
        switch (AppState.keyCode) {
            case -6:
                // Only the second option shows a pay-progress state here. Both choices go to
                // listener.setMode.
                if (payMethod == 1)
                    setPayState(1, "正在支付...");
                listener.setMode(payMethod);
                break;
            case -7:
                listener.resume();

                break;
            case -2:
            case -1:
            case 50:
            case 56:
                // With only two options, any up or down key just toggles between them.
                payMethod = (payMethod == 0 ? 1 : 0);

                break;
        }
    }

    public void setMessage(String text) {
        message = text;
        messageLines = TextLines.measureWrap(message, 230, 6);
        messageVisible = true;
    }

    public void clearMessage() {
        messageLines = null;
        messageVisible = false;
    }

    public void drawMessage(Graphics g) {
        // Key -7 closes the message on the same frame, before anything is drawn.
        if (AppState.keyCode == -7)
            clearMessage();
        if (!messageVisible)
            return;
        listener.paintDialogBackground();
        g.setColor(8212525);
        if (message.length() > 0) {
            int spacing = 2;
            // Lines are 18 pixels with 2-pixel gaps: 3 lines take 58 pixels, so startY = (320 -
            // 58) / 2 = 131 and the lines draw at 131, 151 and 171.
            int startY = (320 - ((18 + spacing) * messageLines[0] - spacing)) / 2;
            if (messageLines[0] == 1) {
                g.drawString(message, 120, startY, 17);
            } else {
                // Each line is cut from message with the same offset and length arithmetic as
                // loadWrappedRows.
                int offset = 0;
                int length = 0;
                for (int i = 0; i < messageLines[0]; ++i) {
                    if (i == 0) {
                        offset = 0;
                    } else {
                        offset += messageLines[i];
                    }
                    if (i + 1 >= messageLines[0]) {
                        length = message.length();
                    } else {
                        length = offset + messageLines[i + 1];
                    }
                    if (length >= message.length()) {
                        length = message.length();
                    }
                    g.drawString(message.substring(offset, length), 120, startY + (18 + spacing) * i, 17);
                }
            }
        }
    }

    public void drawMarquee(String text, int x, int y, int width, int height) {
        AppState.fillAlpha(x, y, width, height, 0, 150);
        // The clip keeps the scrolling text inside the box, and the full 240 by 320 clip is
        // restored afterwards.
        AppState.graphics.setClip(x, y, width, height);
        AppState.graphics.setColor(16777215);
        AppState.graphics.drawString(text, marqueeX, y + (height - 18) / 2, 20);
        AppState.graphics.setClip(0, 0, 240, 320);
        // Moves 5 pixels left per call and restarts at x 240 once the text's right end has passed
        // the box's left edge, judged by its width in AppState.font.
        marqueeX -= 5;
        if (marqueeX < -AppState.font.stringWidth(text))
            marqueeX = 240;
    }

    public void setPayState(int state, String text) {
        payState = state;
        // The text becomes the shared rows that drawPayResult lists.
        loadWrappedRows(text, 230, 6);
    }

    public void drawPayResult(Graphics g) {
        listener.paintDialogBackground();
        g.setColor(16711680);
        int headerHeight = 50;
        g.drawString("Q币支付", 120, (headerHeight - 18) / 2, 17);
        int drawY = headerHeight;
        g.setColor(8212525);
        g.drawLine(0, drawY, 240, drawY);
        drawY += 5;
        g.setColor(8212525);
        switch (payState) {
            case 1:
                drawRowList(120, drawY, 230, 320 - drawY, 17);
                // Like upload state 1, pay state 1 lasts one frame and then shows the failure
                // text. It stays until onResult for command 4 replaces it or restarts through the
                // listener.
                setPayState(3, "Q币支付失败。");
                break;
            case 3:
                drawRowList(120, drawY, 230, 320 - drawY, 17);
                listener.showRightLabel("返回", 8212525);
                switch (AppState.keyCode) {
                    case -7:
                        listener.resume();
                        break;
                }
                break;
        }
    }

    public void onDone(boolean status) {
        // Forwards the client's flag straight to the listener's sound setting.
        listener.setSoundOn(status);
    }

    public void onResult(int command, boolean ok, String data) {
        // Commands 1 and 6 show data as a message. Command 2 ends the upload in state 3 whether ok
        // or not. Command 3 shows wrapped text when ok. When not ok, it shows the "|#|" table, or
        // a no-data line if data is null or "null". Command 4 shows a pay message when ok and
        // calls listener.restart otherwise.
        if (ok) {
            if (command == 1 || command == 6) {
                setMessage(data);
            } else {
                switch (command) {
                    case 2:
                        setUploadState(3, data);
                        break;
                    case 3:
                        setRankMode(3, data);
                        break;
                    case 4:
                        setPayState(3, new StringBuffer().append("Q币支付失败：").append(data).toString());
                        break;
                }
            }
        } else {
            switch (command) {
                case 2:
                    setUploadState(3, data);
                    break;
                case 3:
                    if (data == null || data.equals("null"))
                        setRankMode(3, "无排行榜数据");
                    else
                        setRankMode(2, data);
                    break;
                case 4:
                    listener.restart();
                    break;
            }
        }
    }

    public int getPayMethod() {
        return payMethod;
    }

    public void onCommand(int action) {
        // Uses the same codes as drawState, so each command prepares the state that the following
        // frames draw.
        switch (action) {
            case 60000:
                // Mode 1 is set first so the waiting text shows until onResult command 3 arrives.
                setRankMode(1, "");
                client.loadTopList();
                break;
            case 60001:
                setUploadState(0, new StringBuffer().append("当前积分为：").append(points).append(",强烈推荐您免费上传积分，联网挑战其他玩家！").toString());
                break;
        }
    }

    public void drawState(int state, Graphics g) {
        switch (state) {
            case 60001:
                drawUploadScreen(g);
                break;
            case 60000:
                drawRanking(g);
                break;
        }
    }

    public void openForum(int choice) {
        // The forum opens first; choice 0 or 1 then opens a listener screen, and other values open
        // nothing more.
        client.openForum();
        if (choice == 0)
            listener.openMainList();
        if (choice == 1)
            listener.openBoardMenu();
    }

    public void openRanking(int back) {
        // Stored before the listener is told, so the ranking's back key uses the new value.
        rankingBack = back;
        listener.onResult(60000);
    }


    /**
     * points is set before listener.onResult(60001), so the upload prompt shows the new score.
     */
    public void setPoints(int score) {
        points = score;

        listener.onResult(60001);
    }

}
