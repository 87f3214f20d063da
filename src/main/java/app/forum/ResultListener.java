/*
 * Callbacks for forum tasks: a state-coded result with message, then done.
 */
package app.forum;

public interface ResultListener {
    public void onResult(int state, boolean success, String msg);
    public void onDone(boolean haveNews);
}
