/*
 * STAND-IN: the listener of the QQ forum SDK, which can't be had here.
 */
package QQForum;

public interface InfoListener {
    void notifyInfo(boolean success);
}
