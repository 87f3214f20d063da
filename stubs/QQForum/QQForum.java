/*
 * STAND-IN: the QQ platform's forum, score, ranking and Q币 payment SDK, which can't be had here.
 * No network: the forum is a plain Form, scores are kept in memory, and Q币 payment always answers
 * unpaid. Answers come from another thread, as a server's would.
 */
package QQForum;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class QQForum implements CommandListener {
    private static Vector scores = new Vector();
    private Display display;
    private Displayable next;
    private String[] payInfo = {"1", ""};

    public QQForum(MIDlet midlet, Display display, Displayable next, int x, int y, int w, int h) {
        this.display = display;
        this.next = next;
    }

    public void setAgent(int agentId, int zoneId, String name) {
    }

    public void initForum() {
        show("论坛", "此处代替QQ论坛（离线替身）。");
    }

    public void viewScore(int agentId, int zoneId) {
        String text = "已上传的积分：";
        for (int i = 0; i < scores.size(); i++) {
            text += "\n" + scores.elementAt(i);
        }
        show("积分", text);
    }

    private void show(String title, String text) {
        Form form = new Form(title);
        form.append(text);
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public void commandAction(Command c, Displayable d) {
        display.setCurrent(next);
    }

    public void uploadScoreGate(String openId, String openKey, String pfKey, String pf, int agentId, int zoneId, InfoListener listener) {
        int score = Integer.parseInt(openId);
        int i = 0;
        while (i < scores.size() && ((Integer) scores.elementAt(i)).intValue() >= score) {
            i++;
        }
        scores.insertElementAt(new Integer(score), i);
        answer(listener, "0", "积分" + score + "（" + pfKey + "）已上传。");
    }

    public void initTop(int agentId, int zoneId, InfoListener listener) {
        String rows = "";
        for (int i = 0; i < scores.size(); i++) {
            rows += (i > 0 ? "|#|" : "") + scores.elementAt(i) + "|本机玩家";
        }
        answer(listener, "0", scores.isEmpty() ? "null" : rows);
    }

    public void QBPay(String orderId, String money, int agentId, int zoneId, InfoListener listener) {
        answer(listener, "1", "替身不收款，订单" + orderId + "未支付。");
    }

    public String[] getPayInfo() {
        return payInfo;
    }

    private void answer(final InfoListener listener, final String code, final String text) {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                payInfo = new String[] {code, text};
                listener.notifyInfo(true);
            }
        }.start();
    }
}
