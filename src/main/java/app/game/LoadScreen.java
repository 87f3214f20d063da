/*
 * Runs the startup and loading screens of the chess canvas: a splash sequence, a sound on/off
 * prompt, a progress bar that starts background load steps, a shrinking-square transition and a
 * pause screen. The canvas calls initResources, drawScreen and releaseResources, keyed on its
 * currentScreen and previousScreen, and this class answers through game.onResult codes: 5 after
 * the splash, 11 after the sound prompt, 4 once loading passes 120, and 0 when the transition
 * ends. Almost all state is static and shared with the loader thread. startLoad records a target
 * and starts a LoadTask, runLoad hands that target to the canvas, and finishLoad marks it done.
 * loadState decides whether runLoad sends canvas actions or canvas tasks.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.AppState;
import app.core.LoadTask;
import app.core.Logger;
import app.resource.ImageBank;

/**
 * 游戏加载界面管理器
 * 功能：游戏资源加载、加载动画、闪屏、暂停画面、过渡效果
 */
public class LoadScreen {
    // ////// 核心引用 ///////////////
    /**
     * 主游戏画布引用
     */
    private static ChessCanvas game;

    /**
     * 加载画面期间使用的图片资源
     */
    private static ImageBank resourceStore = null;

    /**
     * 声音提示画面的图片
     */
    private Image soundImage;

    // /// 动画控制变量 ///////////////
    private int timer = 0;

    /**
     * 过渡动画步进值
     */
    private int animStep = 0;

    /**
     * 闪屏状态机：0、10、1、20、2 为闪屏各阶段，闪屏结束后为 -1，加载完成后为 -100
     */
    public static int loadState = 0;

    private int[] palette1 = {5898289, 2293861, 1835040, 4259920};

    private int[] palette2 = {5374004, 2424927, 2293796, 4259913};

    private int[] palette3 = {360449, 360451, 372755, 340019, 340023, 340031, 602367, 1048575};

    private int[] palette4 = {3801145, 3932220, 5111869, 2752585, 2490440};

    private int bgColor = 12816;

    // ///// 加载相关变量 ///////////////
    public static String statusText = "";

    /**
     * 加载线程执行时传给画布的动作
     */
    private static int loadTarget = 0;

    /**
     * 加载完成标志
     */
    private static boolean loadDone = true;

    /**
     * 异步加载线程
     */
    private static LoadTask loadTask;

    /**
     * 加载进度值，用于进度条显示
     */
    private static int progress = 0;

    // //////// 图片资源 ///////////////
    /**
     * 闪屏背景图片
     */
    private static Image loadingBg;

    /**
     * 闪屏前景图片
     */
    private static Image loadingFg;

    /**
     * 构造函数
     *
     * @param game 主游戏画布引用
     */
    public LoadScreen(ChessCanvas game) {
        // Assigns the static field, so the canvas of the last constructed instance is the one
        // every static method uses.
        this.game = game;
    }

    /**
     * 初始化当前游戏状态所需的资源
     * 根据当前画面状态加载不同资源
     */
    public void initResources() {
        // Only screen 5 (the loading bar) has setup here; any other screen value does nothing.
        switch (game.currentScreen) {

            case 5:
                timer = 0;
                animStep = 0;
                try {
                    // Any exception from opening the bank is swallowed, so the loading bar, which
                    // draws only rectangles and text, still appears.
                    resourceStore = new ImageBank("la", 8, 5);
                    resourceStore.close();
                } catch (Exception e) {
                }
                // animFrame -2 is even, so the next updateProgress counts. progress -1 is odd and
                // loadDone starts true, so that frame starts no load and only adds 5, giving 4.
                game.animFrame = -2;

                progress = -1;
                break;
        }
    }

    /**
     * 绘制当前加载界面
     * 根据当前屏幕状态渲染不同界面
     */
    public void drawScreen() {
        switch (game.currentScreen) {
            case 1:
                drawTransition();
                break;
            case 4:
                drawSoundPrompt(AppState.graphics);
                break;
            case 5:
                drawLoadingBar(AppState.graphics);
                break;
        }
    }

    /**
     * 释放当前加载资源绘制屏幕所需要的资源
     * 根据前一个状态清理不同资源
     */
    public void releaseResources() {
        // Cleans up for the screen being left, so the canvas must set previousScreen before
        // calling this.
        switch (game.previousScreen) {
            case 4:
                soundImage = null;
                break;
            case 5:
                if (resourceStore != null)
                    resourceStore.clearCache();
                resourceStore = null;
                System.gc();
                break;
        }
    }

    /**
     * 绘制自定义进度条
     *
     * @param g Graphics对象
     */
    private void drawLoadingBar(Graphics g) {
        int barTotalWidth = 58;
        int barY = 82;
        int barHeight = 3;

        // 先设置颜色和显示背景
        AppState.setBackColor(0x0);
        int loadingH = 18;
        int barW = 100;
        // barTop is 82 + 134 = 216, the label's bottom edge sits 18 pixels above it, and the track
        // is centred at x (240 - 100) >> 1 = 70.
        int barTop = barY + 134;
        AppState.graphics.setColor(16777215);
        AppState.graphics.drawString("装载中...", 240 / 2, barTop - loadingH, Graphics.BOTTOM | Graphics.HCENTER);
        AppState.graphics.setColor(598825);

        AppState.graphics.fillRect((240 - barW) >> 1, barTop, barW, 4);
        AppState.graphics.setColor(281460);
        // The outline lies one pixel outside the track on every side, 102 by 6 at (69, 215).
        AppState.graphics.drawRect(((240 - barW) >> 1) - 1, barTop - 1, barW + 2, 6);

        AppState.graphics.setColor(3066306);

        // 防除0
        int rp = progress;
        if (rp <= 0) {
            rp = 1;
        }
        if (rp > 100) {
            rp = 100;
        }

        // 绘制进度条
        AppState.graphics.fillRect((240 - barW) >> 1, barTop, barW * rp / 100, 5);
        // A second colour over the lower two pixels of the fill; the next step advances the
        // progress and may start a load.
        AppState.graphics.setColor(1278093);
        AppState.graphics.fillRect((240 - barW) >> 1, barTop + 3, barW * rp / 100, 2);
        // 更新进度值
        updateProgress();
    }

    /**
     * 绘制暂停画面
     */
    public static void drawPauseScreen() {
        AppState.graphics.setColor(0x0);
        // Covers the full 240 by 320 screen in black before the text and the left soft label.
        AppState.graphics.fillRect(0, 0, 240, 320);
        AppState.graphics.setColor(16777215);
        AppState.graphics.drawString("游戏暂停中...", 240 / 2, 151, Graphics.TOP | Graphics.HCENTER);
        game.drawLeftLabel("继续游戏", 1048575);
    }

    /**
     * 过渡动画处理 显示方块收缩效果，完成后通知画布
     */
    private void drawTransition() {
        // A 9 by 11 grid of 30 by 32 cells spans 270 by 352 pixels, enough to cover the 240 by 320
        // screen.
        int cellWidth = 30;
        int cellHeight = 32;
        int cols = 9;
        int rows = 11;
        AppState.setBackColor(0xFFFFFF);
        AppState.graphics.setColor(0);
        boolean play = true;
        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows; y++) {
                // 计算当前动画帧大小波浪效果
                int w = (x + y) + cellWidth - animStep + 3;
                int h = (x + y) + cellHeight - animStep + 3;
                // Each cell shrinks by one pixel per frame, and cells with a smaller x + y shrink
                // first, so the sweep starts at the top-left corner. A cell with a negative size
                // is skipped, while size zero still counts as drawn. The last cell (8, 10) has w =
                // 51 - animStep, so from animStep 52 onward no cell is drawn and play stays true.
                if (w < 0 || h < 0) {
                    continue;
                }
                // 限制最大尺寸
                if (w > cellWidth) {
                    w = cellWidth;
                }
                // Clamping keeps cells full size in the first frames: at animStep 0, w = x + y +
                // 33, which is at least 33 and is cut to 30.
                if (h > cellHeight) {
                    h = cellHeight;
                }

                // 计算居中位置并绘制
                AppState.graphics.fillRect(x * cellWidth + (cellWidth - w >> 1), y * cellHeight + (cellHeight - h >> 1), w, h);
                // Reaching here means at least one cell was drawn this frame; for example cell (0,
                // 0) at animStep 10 is 23 by 25, inset (30 - 23) >> 1 = 3 and (32 - 25) >> 1 = 3
                // pixels.
                play = false;
            }
        }

        // 推进动画帧
        animStep++;

        // 没有方块可绘制时动画结束
        if (play) {
            // animStep keeps growing, so this result repeats on every frame until the canvas
            // leaves screen 1.
            game.onResult(0);
        }
    }

    /**
     * 声音提示处理
     *
     * @param g Graphics对象
     */
    private void drawSoundPrompt(Graphics g) {
        AppState.setBackColor(0x0);
        switch (AppState.keyCode) {
            case -7:
                // -7 sets volume 0, and the confirm keys set 80. Either way the canvas gets
                // result 11.
                AppState.volume = 0;
                game.onResult(11);
                break;
            case -6:
            case -5:
            case 53:
                AppState.volume = 80;
                game.onResult(11);
                break;
        }
        // The picture is loaded once and kept until releaseResources leaves screen 4; a failure is
        // logged and the prompt draws without it.
        if (soundImage == null) {
            try {
                ImageBank rs;
                rs = new ImageBank("la", 8, 0);
                rs.close();
                soundImage = rs.getPlainImage(7);
                rs.clearCache();
                rs = null;
                System.gc();
            } catch (Exception e) {
                Logger.logMessage("err @ create sound pic : " + e.getMessage());
            }

        }

        if (soundImage != null)
            g.drawImage(soundImage, 240 / 2, 160, Graphics.BOTTOM | Graphics.HCENTER);
        // The picture's bottom edge is at y 160 and the question starts at 165, so the two stack
        // around the screen's middle.
        g.setColor(16777215);
        g.drawString("开启声音？", 240 / 2, 165, Graphics.TOP | Graphics.HCENTER);
        game.drawLeftLabel("是", 0xffffff);
        game.drawRightLabel("否", 0xffffff);
    }

    /**
     * 启动异步加载线程
     *
     * @param act 加载线程执行时传给画布的动作
     */
    public static synchronized void startLoad(int act) {
        // Records a new target, clears loadDone and starts a new thread. updateProgress calls this
        // on even progress values and waits on odd ones until finishLoad sets loadDone again.
        loadTarget = act;
        loadDone = false;
        loadTask = new LoadTask();
        new Thread(loadTask).start();
    }

    /**
     * 加载完成
     */
    public static synchronized void finishLoad() {
        // Sets loadTarget back to -1 and drops the task reference; the raised flag lets
        // updateProgress move on from an odd progress value.
        loadDone = true;
        loadTarget = -1;
        loadTask = null;
    }

    /**
     * 加载是否已完成
     */
    public static boolean isLoadDone() {
        // Reads the flag without synchronizing on the class.
        return loadDone;
    }

    /**
     * 执行加载动作
     */
    public final static synchronized void runLoad() {
        // During the splash and just after it (loadState 0 to -1), the target is an action for the
        // canvas. After loading ends (-100), it is a task run off the frame thread.
        if (loadState >= -1) {
            // Exceptions from a canvas action are logged and swallowed here; exceptions from
            // runTask are not caught in this method.
            try {
                game.dispatchAction(loadTarget);
            } catch (Exception e) {
                Logger.logMessage("loading err in loadByThread!!!" + e.getMessage());
            }
        } else {
            game.runTask(loadTarget);
        }


    }

    /**
     * 更新加载进度
     */
    private static void updateProgress() {
        // 每2帧检查一次加载状态
        if (game.animFrame % 2 == 0) {
            // Trace from -1: the value is odd and loadDone is true, so the step only adds 5 to
            // reach 4. At 4, startLoad(4) runs and progress becomes 9. At 9, each even frame
            // returns early until finishLoad, then progress goes to 14, and so on. Loads start at
            // 4, 14, ... 114. The early return also skips the 120 check and the increment.
            try {
                if (progress % 2 == 0) {
                    startLoad(progress);
                } else if (!loadDone) { // 加载未完成，跳过本帧
                    return;
                }
            } catch (Exception e) {
                Logger.logEvent("loading err:", e.getMessage());
            }
        }
        // Past 120, hand over to the canvas with result 4. Setting -100 makes later runLoad calls
        // run canvas tasks.
        if (progress >= 120) {
            game.onResult(4);
            loadState = -100;
        }
        // 进度增加（每2帧增加5）
        if (game.animFrame % 2 == 0) {
            // Progress only grows on even animFrame values, 5 at a time, so the bar fills in steps
            // of 5 percent.
            progress += 5;
        }
    }

    /**
     * 启动画面
     */
    public static void showSplash() {
        // Any exception, including a failed image bank, is logged with the current loadState
        // instead of reaching the caller.
        try {

            drawSplash();

        } catch (Exception e) {
            Logger.logMessage("Loading Err @ " + loadState);
            Logger.logError(e);
        }

    }

    /**
     * 启动画面效果
     */
    private static void drawSplash() {
        // 初始化资源
        if (loadingBg == null) {
            // Loaded only while loadingBg is null; the bank yields the background first and then
            // the foreground.
            ImageBank is = new ImageBank("lg", 0, 0);
            loadingBg = is.nextImage();
            loadingFg = is.nextImage();
            is.close();
            is = null;
        }
        AppState.graphics.setClip(0, 0, 240, 320);
        AppState.setBackColor(16748800);
        AppState.graphics.drawImage(loadingBg, 240 / 2, 160, Graphics.VCENTER | Graphics.HCENTER);
        // Frame counts: state 0 sets animFrame to 25. State 10 then lasts 26 frames (down to -1).
        // State 1 starts at 5 and lasts 6 frames, and state 20 lasts one frame. State 2 lasts
        // until animFrameTwo equals exactly 10.
        switch (loadState) {
            case 0:
                loadState = 10;
                game.animFrame = 25;
                break;
            case 10:
                // 背景画面帧计数
                game.animFrame--;

                if (game.animFrame < 0) {
                    game.animFrame = 5;
                    loadState = 1;
                }
                break;
            case 20:
                // 前景画面
                AppState.setBackColor(16777215);

                AppState.graphics.drawImage(loadingFg, 240 / 2, 160, Graphics.VCENTER | Graphics.HCENTER);
                loadState = 2;
                break;
            case 1:
                // 白色背景上绘制前景图像
                AppState.setBackColor(16777215);


                AppState.graphics.drawImage(loadingFg, 240 / 2, 160, Graphics.VCENTER | Graphics.HCENTER);
                // 动画递减
                game.animFrame--;

                if (game.animFrame < 0) {
                    loadState = 20;
                }
                break;
            case 2:
                // 结束画面动画
                AppState.setBackColor(16777215);

                AppState.graphics.drawImage(loadingFg, 240 / 2, 160, Graphics.VCENTER | Graphics.HCENTER);
                game.animFrameTwo++;

                if (game.animFrameTwo == 10) {
                    // Dropping both images means a later call here would load them again from the
                    // bank; loadState -1 keeps runLoad sending canvas actions until loading ends.
                    loadingBg = null;
                    loadingFg = null;
                    System.gc();
                    game.onResult(5);
                    loadState = -1;
                }
                break;
        }
    }
}
