package app.game;

/**
 * Lifecycle, navigation and display callbacks; onResult receives an integer result code.
 */
public interface SmsListener {
   void restart();
   void goBack();
   void pause();
   void resume();
   void exit();
   void setBusy(boolean busy);
   void setMode(int mode);
   void showAlert(String title, int duration);
   void showMessage(String msg, int tp);
   void showMenu();
   void onResult(int result);
}
