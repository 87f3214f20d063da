package app.game;

/**
 * Lifecycle, navigation and display callbacks; onResult opens the screen with that number.
 */
public interface SmsListener {
   void restart();
   void openMainList();
   void openBoardMenu();
   void resume();
   void openRatedMenu();
   void setSoundOn(boolean on);
   void setMode(int mode);
   void showRightLabel(String text, int color);
   void showLeftLabel(String text, int color);
   void paintDialogBackground();
   void onResult(int result);
}
