/*
 * Drives QQForum tasks and reports their outcome to a ResultListener. Every action stores a state
 * code (1 open, 2 upload, 3 top list, 4 Q-coin pay, 6 score view) in a static field, calls
 * onDone(false), and then issues the QQForum request. Upload, top list and pay pass this object as
 * the InfoListener and start a timer. notifyInfo sends the result with the current state and
 * clears the timer. checkOverTime must be polled to fail a task that runs for 20 seconds. state
 * and startRunningTime are static, so they are shared by every instance.
 */
package app.forum;

import QQForum.InfoListener;
import QQForum.QQForum;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class ForumClient implements InfoListener{
    private boolean isRunning = false;                      // 正在执行任务中
    private static int state = 0;                           // 工作状态
    private static long startRunningTime = 0l;               // 工作时间
    private ResultListener resultListener = null;           // 异步返回执行结果
    private int agentId = 0;                                // 论坛agentId
    private int zoneId = 0;                                 // 论坛zoneId
    public QQForum qqForum = null;                          // 应用包装

    public ForumClient(MIDlet midlet, Display display, Displayable displayable, int x, int y, int w, int h, ResultListener listener) {
        qqForum = new QQForum(midlet, display, displayable, x, y, w, h);
        resultListener = listener;
    }

    // 配置信息，agentId论坛大分区ID，zoneId论坛小分区ID
    public void configure(int a, int z) {
        this.agentId = a;
        this.zoneId = z;
        // 设置应用代号
        qqForum.setAgent(agentId, zoneId, "");
    }

    // 启动论坛任务
    private void start(int t) {
        // The parameter t is not used; the task code was already stored in state.
        isRunning = true;
        startRunningTime = System.currentTimeMillis();
    }

    public void checkOverTime() {
        // isRunning is set only by start, so open and score view never time out. notifyInfo clears
        // the flag, so a timeout fires once.
        if (isRunning && System.currentTimeMillis() - startRunningTime >= 20000l) {
            // 超过20s，返回
            notifyInfo(false);
        }
    }

    // 打开论坛
    public void openForum() {
        state = 1;
        resultListener.onDone(false);
        try {
            qqForum.initForum();
        } catch (Exception ex) {
            notifyInfo(false);
            ex.printStackTrace();
        }
    }

    // 查看积分
    public void showScore() {
        state = 6;
        resultListener.onDone(false);
        qqForum.viewScore(agentId, zoneId);
    }

    // 积分上传
    public void uploadScore(String openId, String openKey, String pfKey, String pf) {
        state = 2;
        resultListener.onDone(false);
        try {
            qqForum.uploadScoreGate(openId, openKey, pfKey, pf, agentId, zoneId, this);
            start(2);
        } catch (Exception ex) {
            notifyInfo(false);
        }
    }

    // 获取积分榜
    public void loadTopList() {
        state = 3;
        resultListener.onDone(false);
        qqForum.initTop(agentId, zoneId, this);
        start(3);
    }

    // 支付
    public void payWithQb(String id, String money) {
        // The ids are joined as decimal text; agentId 12, zoneId 3 and id "x" give "123x".
        String orderId = agentId + "" + zoneId + id;
        state = 4;
        resultListener.onDone(false);
        qqForum.QBPay(orderId, money, agentId, zoneId, this);
        start(4);
    }

    public void notifyInfo(boolean success) {
        // 成功
        if (success) {
            String[] info = qqForum.getPayInfo();
            // On this path the flag is true unless the first pay-info entry is "0", and the
            // message is the second entry.
            resultListener.onResult(state, !info[0].equals("0"), info[1]);
        } else {
            // 失败
            resultListener.onResult(state, true, state == 1 ? "访问论坛异常" : (
                    state == 3 ? "获取排行榜数据异常" : (
                            state == 5 ? "金豆支付异常" : (
                                    state == 4 ? "Q币支付异常" : (
                                            state == 2 ? "上传积分异常" : "出错啦"
                                    )
                            )
                    )
            ));
        }
        // 状态
        isRunning = false;
        // Resetting the timer together with isRunning stops checkOverTime from firing again.
        startRunningTime = 0l;
    }

}
