/*
 * Runs a multi-state payment dialog that is repainted every frame. setContent or setState picks a
 * state and builds wrapped line tables with TextLines.measureWrap. handleCommand then calls the
 * paint method for that state, and each paint method both draws and reads AppState.keyCode. State
 * 0 shows a scrollable confirmation text, state 1 follows SmsGateway.status while a message is
 * sent, state 2 shows the outcome, and states 4 and 5 are drawn by the canvas's scoreScreen. State
 * changes happen inside the paint methods, so a key press takes effect on the next frame;
 * paintDownload is a separate view that switches between two promotion images and texts.
 */
package app.game;

import app.core.AppState;
import app.lib.core.SmsGateway;
import app.core.TextLines;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SmsSendScreen {
   private ChessCanvas gameCanvas;
   /**
    * Line tables from measureWrap, read by drawWrappedText: index 0 is the line count and each
    * later entry is one line's length.
    */
   private byte[] title_line;
   private byte[] body_line;
   private byte[] msg_line;
   private String title = null;
   private String body = "";
   private String confirmBody = "请检查手机，设置本程序允许发送短信。";
   private String msg;
   /**
    * Selects the paint method in handleCommand; only setState writes it.
    */
   private int state = 0;
   /**
    * Index of the first visible body line when the text is taller than its clipped area; every
    * content change resets it to 0.
    */
   private int startLine = 0;
   /**
    * Animation counter for the sending indicator; it cycles 0 to 10, and index / 2 gives 0 to 5
    * trailing dots.
    */
   private int sending_icon_index = 0;
   private Image pic;
   private Image pic1;
   private Image pic2 = null;
   /**
    * 0 selects the first image, text and URL in paintDownload; 1 selects the second.
    */
   private int picFlag = 0;
   public static int smsFlag = -1;
   /**
    * When this is 2, state 1 is drawn by paintSendStatus instead of the normal sending view;
    * setState(1) recomputes it.
    */
   public static int secondFlag = 1;
   public SmsSendScreen(ChessCanvas gameCanvas) {
      this.gameCanvas = gameCanvas;
      // Starts the gateway once per screen instance. promoUrl is only a default here, and
      // paintDownload replaces it on every frame.
      SmsGateway.start();
      ChessCanvas.promoUrl = "http://portal.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=RESOURCE_ID&chargeMethod=S&feeType=F&brand=Nokia&series=N73";
   }
   public void loadResources() {
      // Picks which promotion is shown first; a failed image load only prints, leaving pic1 or
      // pic2 null.
      picFlag = AppState.randomUpTo(1);
      try {
         pic1 = Image.createImage("/r1.png");
         pic2 = Image.createImage("/r2.png");
         ChessCanvas.promoUrlOne = (AppState.instance.getAppProperty("Tj1Url"));    
         ChessCanvas.promoUrlTwo =  AppState.instance.getAppProperty("Tj2Url");
      } catch (Exception e) {
         System.out.println("create image error");
      }
      // Wrap width is canvas width minus 20, and the third argument is that width / 18, so a
      // 240-pixel canvas gives 220 and 12.
      this.body_line = TextLines.measureWrap(ChessCanvas.promoText, 
            this.gameCanvas.canvasWidth() - 20, (this.gameCanvas.canvasWidth() - 20) / 18);
      this.startLine = 0;
   }
   /**
    * Besides resetting the view, marks the app busy and not ready; the cancel and exit paths later
    * undo this with setBusy(false) and setReady(true).
    */
   public void setContent(String title, String body) {
      this.title = title;
      this.body = body;
      this.sending_icon_index = 0;
      this.setState(0);
      AppState.setBusy(true);
      AppState.setReady(false);
      this.startLine = 0;
   }
   public void setState(int state) {
      this.state = state;
      switch (this.state) {
      case 0:
         // The body table is later replaced by setState(1) and paintSendStatus, so paintConfirm
         // relies on this state-0 wrap of body.
         this.title_line =TextLines.measureWrap(this.title, 
               this.gameCanvas.canvasWidth() - 20, (this.gameCanvas
                     .canvasWidth() - 20) / 18);
         this.body_line = TextLines.measureWrap(this.body, 
               this.gameCanvas.canvasWidth() - 20, (this.gameCanvas
                     .canvasWidth() - 20) / 18);
         this.startLine = 0;
         break;
      case 1:
         // Level state 0 maps secondFlag to 2 and level state 1 maps it to 1; any other level
         // state leaves the previous value in place.
         switch (ChessCanvas.selectedMode) {
         case 1:
            if (!this.gameCanvas.aiSideAllowed) {
               if (ChessCanvas.levelOneState == 0) {
                  secondFlag = 2;
                  // Returns before the save-flag step and the confirmBody re-wrap below, so
                  // body_line still holds the table from the previous state.
                  return;
               } else if (ChessCanvas.levelOneState == 1) {
                  secondFlag = 1;
               }
            }
            break;
         case 2:
            if (ChessCanvas.levelTwoState == 0) {
               secondFlag = 2;
            } else if (ChessCanvas.levelTwoState == 1) {
               secondFlag = 1;
            }
            break;
         case 3:
            if (ChessCanvas.levelThreeState == 0) {
               secondFlag = 2;
            } else if (ChessCanvas.levelThreeState == 1) {
               secondFlag = 1;
            }
            break;
         }
         
            // If none of the three panel flags is set, all five saved flags become true and are
            // persisted; otherwise the stored flags are loaded back.
            if (!this.gameCanvas.pendingFlag && !this.gameCanvas.singlePanelFlag && !this.gameCanvas.equalPanelFlag) { 
            this.gameCanvas.savedFlagOne = this.gameCanvas.savedFlagTwo = this.gameCanvas.savedFlagThree= this.gameCanvas.savedFlagFour
                  = this.gameCanvas.savedFlagFive = true;
            
            this.gameCanvas.persistSaveFlags();
            }
            
            else{
               this.gameCanvas.loadSaveFlags();
            }
            // The failure views in paintSending and paintSendStatus draw confirmBody with this
            // table.
            this.body_line = TextLines.measureWrap(this.confirmBody, this.gameCanvas.canvasWidth() - 20,(this.gameCanvas.canvasWidth() - 20) / 18);
         break;
      case 2:
         // Only a total of exactly 8 unlocks everything; any other total builds the message from
         // the canvas's unlock and summary strings.
         if (this.gameCanvas.purchaseTotal == 8) {
            gameCanvas.unlockAll();
            msg = "消费已满8元，恭喜您获得完整版。其余全部功能将自动开放，永久使用，再无任何费用。";
            this.msg_line = TextLines.measureWrap(this.msg, 
                  this.gameCanvas.canvasWidth() - 20,(this.gameCanvas.canvasWidth() - 20) / 18);
         } else {
            msg = "购买成功，" +gameCanvas.unlockMessage()+gameCanvas.purchaseSummary();
            this.msg_line = TextLines.measureWrap(msg, 
                  this.gameCanvas.canvasWidth() - 20,(this.gameCanvas.canvasWidth() - 20) / 18);
         }
         break;
      }
   }
   public void handleCommand() {
      // States 0 to 2 are painted between onPause and onResume. States 4 and 5 delegate to
      // scoreScreen, and any other state draws nothing.
      switch (state) {
      case 0:
         gameCanvas.onPause();
         paintConfirm(AppState.graphics);
         gameCanvas.onResume();
         break;
      case 1:
         gameCanvas.onPause();
         paintSending(AppState.graphics );
         gameCanvas.onResume();
         break;
      case 2:
         gameCanvas.onPause();
         paintMessage(AppState.graphics);
         gameCanvas.onResume();
         break;
      case 4:
         this.gameCanvas.scoreScreen.drawPayScreen(AppState.graphics);
         
         break;
      case 5:
            this.gameCanvas.scoreScreen.drawPayResult(AppState.graphics);
         break;
         
      }
   }
   private void clearScreen(int color) {
      AppState.graphics.setColor(color);
      AppState.graphics.fillRect(0, 0, 
            this.gameCanvas.canvasWidth(), this.gameCanvas.canvasHeight());
   }
   private int normalizeKey(int key) {
      
      return  key;
   }
   private void paintConfirm(Graphics g1) {
      clearScreen(0x000000);
      paintBackground(g1);
      int tp = 28;
      g1.setColor(0x7d502d);
      g1.drawLine(0, tp - 3, this.gameCanvas.canvasWidth() - 1, tp - 3);
      if (this.title.length() > 0) {
         g1.setColor(0xff0000);
         ChessCanvas.drawOutlinedText(g1, this.title, 2, tp, 
               this.gameCanvas.canvasWidth(),23, 0);
         tp += 30;
      }
      int bH = this.gameCanvas.canvasHeight() - 28 - tp;
      // n is 1 when the body has more lines than fit; the text is then left-aligned at x = 5
      // (anchor 20, TOP | LEFT) and a scroll bar is added, otherwise it is centred (anchor 17, TOP
      // | HCENTER).
      int n = bH / 20 < this.body_line[0] ? 1 : 0;
      g1.setColor(0x7d502d);
      g1.drawLine(0, tp + bH + 3, this.gameCanvas.canvasWidth() - 1, 
            tp + bH + 3);
      // The clip height is rounded down to whole 20-px lines, 220 for bH = 234, so a partial line
      // never shows.
      g1.setClip(0, tp, this.gameCanvas.canvasWidth(), (bH / 20) * 20);
      g1.setColor(0x7d502d);
      this.drawWrappedText(g1, this.body, 
            n != 0 ? 5 : this.gameCanvas.canvasWidth() >> 1, 
                  tp - this.startLine * 20, n != 0 ? 20 : 17, this.body_line);
      g1.setClip(0, 0, this.gameCanvas.canvasWidth(), 
            this.gameCanvas.canvasHeight());
      if (n != 0) {
         this.drawScrollBar(g1, this.gameCanvas.canvasWidth() - 10, 
               tp, bH, this.startLine, this.body_line[0]);
      }
      switch (normalizeKey(AppState.keyCode)) {
      // Key -6, labelled by drawLeftKey, moves to state 4 so scoreScreen draws the pay screen from
      // the next frame on.
      case -6:
         this.setState(4);
         break;
      // Key -7 cancels: it clears the busy flag set by setContent and returns to startMode.
      case -7:
         AppState.setBusy(false);
         AppState.setReady(true);
         this.gameCanvas.startMode();
         break;
      }
      switch (normalizeKey(AppState.keyCode)) {
      case -1:
      case 50:
         if (this.startLine > 0) {
            this.startLine--;
         }
         break;
      case -2:
      case 56:
         // Scrolling down stops once the last line is visible: with 11 visible lines and 14 total,
         // startLine stops at 3.
         if (this.startLine + bH / 20 < this.body_line[0]) {
            this.startLine++;
         }
         break;
      }
      gameCanvas.drawLeftKey("确定", 
            0x7d502d, 0);
      gameCanvas.drawRightKey("取消", 
            0x7d502d,  0);
   }
   /**
    * With secondFlag 2 the whole frame goes to paintSendStatus, which does not clear the screen
    * first.
    */
   private void paintSending(Graphics g) {
      if(secondFlag ==2)
         paintSendStatus(g);
      else{
      clearScreen(0x000000);
      paintBackground(g);
      switch (SmsGateway.status) {
      case 0: {
         g.setColor(0x7d502d);
         String icon = "发送中";
         for (int i = 0; i < this.sending_icon_index / 2; i++) {
            icon += ".";
         }
         g.drawString(icon, (this.gameCanvas.canvasWidth() >> 1) - 36,
               (this.gameCanvas.canvasHeight() / 2 - 18), 20);
         this.sending_icon_index ++;
         if (this.sending_icon_index > 10) {
            this.sending_icon_index = 0;
         }
         break;
      }
      case -1: {
         g.setColor(0x7d502d);
         // Centres the header and the wrapped block together: with height 320 and 3 body lines, ty
         // = (320 - 80) / 2 = 120.
         int ty = (this.gameCanvas.canvasHeight() - ((this.body_line[0] + 1) * 20))
               / 2;
         g.drawString("发送失败！", this.gameCanvas.canvasWidth() >> 1,
               ty, 17);
         ty += 20;
         this.drawWrappedText(g, confirmBody, 
               this.gameCanvas.canvasWidth() >> 1, ty, 17, this.body_line);
         gameCanvas.drawLeftKey("重试",0x7d502d, 0);
      gameCanvas.drawRightKey("返回", 0x7d502d,  0);
         switch (normalizeKey(AppState.keyCode)) {
         // Retry goes back through chooseMode; -7 abandons the purchase as in paintConfirm.
         case -6:
            this.gameCanvas.chooseMode();
            break;
         case -7:
            AppState.setBusy(false);
            AppState.setReady(true);
            this.gameCanvas.startMode();
            break;
         }
         break;
      }
      case 1: {
         g.setColor(0x7d502d);
         g.drawString("发送成功！", this.gameCanvas.canvasWidth() >> 1,
               (this.gameCanvas.canvasHeight() - 18) / 2,
               17);
         gameCanvas.drawLeftKey("继续游戏",
               0x7d502d, 0);
         switch (normalizeKey(AppState.keyCode)) {
         // Saves progress and activates the mode before setState(2), which builds the message that
         // paintMessage shows.
         case -6:
            this.gameCanvas.saveProgress();
            this.gameCanvas.activateMode();
            this.setState(2);
            break;
         }
         break;
      }
      }
   }}

   private void paintMessage(Graphics g) {      
      this.paintBackground(g);
      g.setColor(0x7d502d);
      
      int ty = (this.gameCanvas.canvasHeight() - ((this.body_line[0] + 1) * 20)) / 2;
      this.drawWrappedText(g, msg, (this.gameCanvas.canvasWidth() >> 1),
            ty, 17, this.msg_line);
      gameCanvas.drawLeftKey("确定",
            0x7d502d, 0);
      switch (normalizeKey(AppState.keyCode)) {
      // Either key -5 or -6 closes the screen; result 2 is reported only when resultOnConfirm is
      // set.
      case -5:
      case -6:
         AppState.setBusy(false);
         AppState.setReady(true);
         if (this.gameCanvas.resultOnConfirm)
            this.gameCanvas.onResult(2);
         break;
      }
   }
   public void restart() {
      // Re-wraps title and body and resets scrolling, but leaves the busy and ready flags
      // unchanged.
      this.setState(0);
   }
   /**
    * Precondition: count > 0, which holds because both callers draw the bar only when count
    * exceeds the visible lines.
    */
   private void drawScrollBar(Graphics graphics, int x, int y, int height,
         int startLine,
         int count) {
      int bh = height / 20;
      int cBH = height;
      // Thumb offset and length scale with height / count: height 234, 14 lines, 11 visible and
      // startLine 3 give sY = 702 / 14 = 50 and avH = 2574 / 14 = 183.
      int sY = startLine * cBH / count;
      int avH = bh > count ? count * cBH / count : bh * cBH / count;
      graphics.setColor(0xAF7E15);
      graphics.drawRect(x, y, 6, cBH);
      graphics.setColor(0xAF7E15);
      graphics.fillRect(x + 2, sY + y, 3, avH);
   }
   // size[0] holds the line count, size[i] the length of line i - 1.
   private void drawWrappedText(Graphics g, String text, int x, int startY,
         int anchor, byte[] size) {
      int start = 0;
      int end = 0;
      for (int i = 0; i < size[0]; i++) {
         int ss = x;
         // Each start adds the previous line's length. With size {3, 5, 4, 2} and a 12-char text,
         // the lines are 0..5, 5..9 and 9..12, because the last line always runs to the text end.
         start = i == 0 ? 0 : start + size[i];
         end = i + 1 >= size[0] ? text.length() : start + size[i + 1];
         // Clamping keeps substring in range when the table was built for a shorter text; empty
         // spans are skipped.
         end = end >= text.length() ? text.length() : end;
         if (start < end) {
            g.setFont(AppState.font);
            g.drawString(text.substring(start, end), ss, 
                  startY + 20 * i, anchor);
         }
      }
   }
   protected void paintDownload(Graphics g) {
      this.paintBackground(g);
      if (picFlag == 0) {
         pic = pic1;
      } else {
         pic = pic2;
      }
      // Writes the chosen text and URL into the ChessCanvas statics on every frame, so promoUrl
      // always matches the visible image.
      if (picFlag == 0) {
         ChessCanvas.promoText = ChessCanvas.promoTextOne;
         ChessCanvas.promoUrl = ChessCanvas.promoUrlOne;
         pic = pic1;
      } else {
         ChessCanvas.promoText = ChessCanvas.promoTextTwo;
         ChessCanvas.promoUrl = ChessCanvas.promoUrlTwo;
         pic = pic2;
      }
      // Re-wrapped every frame with a fixed width of 220 and 12 per line, not with the canvas
      // width used elsewhere.
      this.body_line = TextLines.measureWrap(ChessCanvas.promoText, 220, 12);
      // The banner sits on either side of the image, with both edges computed from x = 120 plus or
      // minus half the image width and 5 px of gap.
      this.gameCanvas.drawBanner(g, 120 - pic.getWidth() / 2 - 5, 
            120 + pic.getWidth() / 2 + 5, 
            pic.getHeight() / 2, 
            Graphics.RIGHT | Graphics.VCENTER, 
            Graphics.LEFT | Graphics.VCENTER);
      // Text starts 10 px below the image, which is drawn centred at y = 3.
      int tip = 10 + pic.getHeight();
      g.drawImage(pic, (this.gameCanvas.canvasWidth() >> 1), 3,
            17);
      int bH = this.gameCanvas.canvasHeight() - 28 - tip;
      int n = bH / 20 < this.body_line[0] ? 1 : 0;
      g.setColor(0x7d502d);
      g.drawLine(0, tip - 3, this.gameCanvas.canvasWidth() - 1, tip - 3);
      g.drawLine(0, tip + bH + 3, this.gameCanvas.canvasWidth() - 1,
            tip + bH + 3);
      g.setClip(0, tip, this.gameCanvas.canvasWidth(), (bH / 20) * 20);
      g.setColor(0x7d502d);
      this.drawWrappedText(g, ChessCanvas.promoText, 
            n != 0 ? 5 : this.gameCanvas.canvasWidth() >> 1, 
                  tip - this.startLine * 20, n != 0 ? 20 : 17, 
                        this.body_line);
      g.setClip(0, 0, this.gameCanvas.canvasWidth(),
            this.gameCanvas.canvasHeight());
      if (bH / 20 < this.body_line[0]) {
         this.drawScrollBar(g, this.gameCanvas.canvasWidth() - 10, 
               tip, bH, this.startLine, 
               this.body_line[0]);
      }
      switch (normalizeKey(AppState.keyCode)) {
      case -6:
         // Returning here skips scrolling and the key labels for this frame.
         SmsGateway.openUrl(ChessCanvas.promoUrl); 
         return;
      case -7:
         // With pendingFlag set, AppState.quit runs and the rest of the frame still draws.
         // Otherwise pic is dropped and the method returns.
         if (this.gameCanvas.pendingFlag) {
            AppState.quit();
            break;
         }
         this.gameCanvas.onResult(2);
         this.pic = null;
         return;
      // Both directions toggle the same two promotions; the new choice shows on the next frame,
      // scrolled back to the top.
      case -4:
      case 54:
         picFlag = picFlag == 0 ? 1 : 0;
         this.startLine = 0;
         break;
      case -3:
      case 52:
         picFlag = picFlag == 0 ? 1 : 0;
         this.startLine = 0;
         break;
      default:
      }
      switch (normalizeKey(AppState.keyCode)) {
      case -1:
      case 50:
         if (this.startLine > 0) {
            this.startLine--;
         }
         break;
      case -2:
      case 56:
         if (this.startLine + bH / 20 < this.body_line[0]) {
            this.startLine++;
         }
         break;
      }
      gameCanvas.drawLeftKey("下载",0x7d502d, 0);
   
      gameCanvas.drawRightKey(this.gameCanvas.pendingFlag ? "退出" : "返回",
            0x7d502d,  0);
   }
   /**
    * Loads the canvas progress on every frame before choosing the view from SmsGateway.status.
    */
   private void paintSendStatus(Graphics g) {
      this.paintBackground(g);
      this.gameCanvas.loadProgress();
      if (SmsGateway.status == 0) {
         g.setColor(0x7d502d);
         String icon = "发送中";
         for (int i = 0; i < this.sending_icon_index / 2; i++) {
            icon += ".";
         }
         g.drawString(icon, (this.gameCanvas.canvasWidth() >> 1) -36,
               this.gameCanvas.canvasHeight()/ 2 - 18, 20);
         this.sending_icon_index ++;
         if (this.sending_icon_index > 10) {
            this.sending_icon_index = 0;
         }
      } else if (SmsGateway.status == -1) {
         g.setColor(0x7d502d);
         // Same centring as the failure view in paintSending, using the confirmBody table built by
         // setState(1).
         int ty = (this.gameCanvas.canvasHeight() - ((this.body_line[0] + 1) * 20)) / 2;
         g.drawString("发送失败！", 
               this.gameCanvas.canvasWidth() >> 1,
               ty, 17);
         ty += 20;
         this.drawWrappedText(g, confirmBody, this.gameCanvas.canvasWidth() >> 1, ty, 17, this.body_line);
         gameCanvas.drawLeftKey("重试", 0x7d502d, 0);
         gameCanvas.drawRightKey("返回",  0x7d502d,  0);
         switch (normalizeKey(AppState.keyCode)) {
         case -6:
            this.gameCanvas.chooseMode();
            break;
         case -7:
            AppState.setBusy(false);
            AppState.setReady(true);
            this.gameCanvas.startMode();
            break;
         }
      } else if (SmsGateway.status == 1) {
         g.setColor(0x7d502d);
         // Replaces body and its table every frame while the status is 1, so the text is drawn
         // from y = 5 without scrolling.
         body = "发送成功，还需发送1条短信，需支付2元，2元/条（不含通信费）";
         this.body_line = TextLines.measureWrap(this.body, 
               this.gameCanvas.canvasWidth() - 20, (this.gameCanvas
                     .canvasWidth() - 20) / 18);
         this.drawWrappedText(g, this.body, 
               this.gameCanvas.canvasWidth() >> 1, 5, 17, this.body_line);
         
         switch (normalizeKey(AppState.keyCode)) {
         case -6:
            // Re-enters state 1, which recomputes secondFlag and the save flags, and then asks the
            // canvas to request the next payment.
            this.setState(1);
            this.gameCanvas.requestPayment();
            break;
         case -7:
            AppState.setBusy(false);
            AppState.setReady(true);
            this.gameCanvas.startMode();
            break;
         }
         gameCanvas.drawLeftKey("确定",         0x7d502d, 0);
         gameCanvas.drawRightKey("取消",         0x7d502d, 0);
      }
   }
   public void paintBackground(Graphics g) {
      // Every view draws the same 320 by 160 dialog box.
      gameCanvas.drawDialogBox(g, 320, 160);
   }
}
