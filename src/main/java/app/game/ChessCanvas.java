/*
 * Runs a 240x320 chess game's screens, overlays and paid-unlock bookkeeping. Each frame, paint
 * dispatches on currentScreen to a painter that both reads AppState.keyCode and draws. Painters
 * request a new screen through openScreen or onResult, which only set pendingScreen;
 * onScreenChange applies it later by releasing the previous screen's resources and initialising
 * the new one. dispatchAction loads image banks, sounds, the board and scoreScreen in steps that
 * must run before those objects are used. Purchase flags are kept in fields written to AppState
 * under fixed integer keys, payment goes through SmsGateway or scoreScreen.client, and the dialog
 * and message overlays are drawn after the screen content.
 */
package app.game;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.AppState;
import app.core.FrameCanvas;
import app.core.Logger;
import app.lib.core.SmsGateway;
import app.core.SoundPlayer;
import app.core.TextLines;
import app.graphics.Painter;
import app.resource.FrameSlice;
import app.resource.ImageBank;
import data.DataTable;

public class ChessCanvas implements SmsListener {

    /**
     * When true, beginPurchase gives menu 1 a fixed-price prompt, and requestPayment sends a fixed
     * SMS through SmsGateway.sendSms instead of SmsGateway.sendRequest.
     */
    public boolean smsPayOption = true;
    /**
     * Set to true by paintMainList when the last list entry opens screen 16.
     */
    public boolean pendingFlag = false;
    public boolean singlePanelFlag;
    public boolean equalPanelFlag;
    public boolean resultOnConfirm;
    public Image leftBanner;
    public Image rightBanner;
    /**
     * Per-mode progress for modes 1 to 3, set to 1 or 2 by saveProgress and loadProgress and
     * stored at keys 35409, 35425 and 35441. A higher state lowers both remainingFree (2 - state)
     * and the price (4 - 2 * state).
     */
    public static int levelOneState;
    public static int levelTwoState;
    public static int levelThreeState;
    public static String emptyText = "";
    public static String promptPartOne = "继续游戏？被窝里研习把棋练，支持让子功能，";
    public static String promptPartTwo = "继续游戏？更多更高级对弈难度，完善保存个人战绩，";
    public static String promptPartThree = "继续游戏？与棋圣一起游戏人间，一辈子时间慢慢细品多达1094个残局，";
    public static String tipTextOne = "永久开启电脑最高棋力荐子，随时揣摩当前局势下高手将如何行棋，";
    public static String tipTextTwo = "永久开启电脑最高棋力荐子，让电脑帮你破解残局，";
    public static String saveNotice = "不存档退出判负！永久开启棋局保存功能，下次可从当前局势继续对弈，直至分出胜负。";
    public static String titleCutQi = "“切磋研习";
    public static String titleSegment = "“段位挑战";
    public static String titleMachine = "“残机神局";
    public static String titleEngine = "“电脑荐子";
    public static String titleSaveSlot = "“段位挑战的存盘";
    /**
     * Counts how often tickUnlock has restored free play. It is stored at key 35313, and
     * tickUnlock stops once it reaches 5.
     */
    public int hintCount;
    /**
     * Created lazily by loadFlags; its null check is what keeps loadFlags from reading the store
     * twice. beginPurchase, chooseMode and the SMS delegators assume it already exists.
     */
    private SmsSendScreen smsScreen = null;
    /**
     * Unlock flags for parts one to three and for modes five and six, each stored as 1 or 0 by
     * persistFlags.
     */
    public boolean partOneBought = false;
    public boolean partTwoBought = false;
    public boolean partThreeBought = false;
    public boolean modeFiveBought = false;
    public boolean modeSixBought = false;
    /**
     * True while the trial entry is offered: the main list then has 10 entries instead of 9, and
     * buying any of parts one to three clears it.
     */
    public boolean freePlayAllowed = true;
    /**
     * Set by beginPurchase. smsCount uses it to charge one message for menus 5 and 6, and
     * unlockMessage uses it to pick the title.
     */
    private int currentMenuId;
    /**
     * Running amount paid. Once it reaches 6, every price method returns 2 and smsCount returns 1.
     */
    public int purchaseTotal;
    /**
     * Pending markers stored at keys 35329 to 35393, 16 apart. consumePurchase turns the first
     * three into purchaseTotal increments and clears them.
     */
    boolean savedFlagOne;
    boolean savedFlagTwo;
    boolean savedFlagThree;
    boolean savedFlagFour;
    boolean savedFlagFive;
    /**
     * Mode the current purchase or start refers to; -1 until setMode2 runs. It is static, so the
     * flows here share one value.
     */
    public static int selectedMode = -1;
    public static String promoTextOne = "渴望同明星面对面？祈祷与大腕激战一场斗地主吗？免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！";
    public static String promoTextTwo = "快来踏上哆啦A梦和大雄的恐龙探秘旅程吧！免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！";
    public static String promoText = ChessCanvas.promoTextOne;
    public static String promoUrl;
    public static String promoUrlOne;
    public static String promoUrlTwo = "";
    public LoadScreen loadScreen;
    /**
     * Screen ids: currentScreen is the one painted, pendingScreen is a requested switch (-1 for
     * none), and previousScreen is where back keys return to.
     */
    static int currentScreen;
    public static int pendingScreen = -1;
    public static int previousScreen = -1;
    /**
     * Per-screen frame counters, zeroed by onScreenChange whenever a switch resets the screen.
     */
    public static int animFrame;
    public static int animFrameTwo;
    /**
     * Highlighted main-list entry, counted from the first entry rather than from the visible page.
     */
    private int listCursor;
    public AppState mIChessMIDlet;
    public static BoardView boardView;
    public static ImageBank helpImages;
    public static ImageBank menuImages;
    public static ImageBank mainImages;
    public static ImageBank effectImages;
    public static ImageBank pieceImages;
    public static ImageBank cloudImages;
    /**
     * Stays true until screen 0 is first entered. The intro then continues to screen 0 while it is
     * true, and to the main list after that.
     */
    private boolean introOn = true;
    /**
     * When a switch is requested with reset false, the next onScreenChange only swaps the screen
     * ids, skips leaving and initialising, and sets this back to true.
     */
    private static boolean resetScreen = true;
    private int helpPages = 5;
    private int introStep = 0;
    /**
     * Horizontal offsets of the two scrolling background layers; each wraps at 240 pixels.
     */
    private int backgroundX;
    private int backgroundY;
    private TextLines[] helpPageList;
    private int helpLineCount;
    private int helpScroll;
    private int helpIndex;
    private int menuLevel;
    private int menuCursor;
    private Calendar calendar = Calendar.getInstance();
    private int slideFrame = 0;
    private int bannerOffset = 0;
    private int bannerStep = 1;
    private String menuLabels[] = {
        "\u5207\u78CB\u7814\u4E60", "\u6BB5\u4F4D\u6311\u6218", "\u7CFB\u7EDF\u8BBE\u7F6E", "\u5E2E\u52A9\u5173\u4E8E", "\u9000\u51FA\u6E38\u620F"
    };
    public boolean aiSideAllowed;
    public int aiTurn;
    private int listScroll = 0;
    /**
     * Distance of the highlight pieces from their resting place. Moving the cursor sets it to 120,
     * and each frame subtracts 60, giving 120, 60, 0.
     */
    private int cursorShift = 120;
    /**
     * Slide positions of the soft-key panels; they start at -30 and advance 15 per frame up to 40.
     */
    private int leftPanelX = 0;
    private int rightPanelX = 0;
    /**
     * Fill colour for each drawBar style index; drawBar draws nothing for an index outside this
     * array.
     */
    private int barColors[] = {
        15855318, 16775624, 15719332, 15855318
    };
    public boolean dialogOpen = false;
    /**
     * 0 selects the left (yes) option and 1 selects the right one; the confirm handlers act only
     * on 0.
     */
    public int dialogChoice = 0;
    private String dialogText = "";
    /**
     * 0 means no timed message is shown. Otherwise it counts frames from 1, and paintTimedMessage
     * clears the message when it reaches messageTime.
     */
    private int messageState = 0;
    private String messageBody = "";
    /**
     * Result of TextLines.measureWrap. Element 0 is the number of lines, and element k is the
     * character count of line k-1, as the painters use it to cut substrings.
     */
    private byte[] messageLines;
    /**
     * Frame limit for the timed message. -1 keeps the message up and makes setMessageText set
     * messageBlocking; clearMessage restores the default of 10.
     */
    private int messageTime = 10;
    public boolean messageBlocking = false;
    private int messageOffset = 0;
    private int messageIndex = 0;
    private String messageQueue[] = null;
    /**
     * Horizontal offset of the queued message, reset to 120 for each message and reduced by 10 per
     * frame to 0.
     */
    private int messageSlide = 0;
    public boolean messageOpen = false;
    /**
     * Volume step from 0 to 3; commitMenuValue maps it to AppState.volume as level * 100 / 3, for
     * example 2 gives 66.
     */
    public int volumeLevel = 3;
    /**
     * Day-phase setting: 0 is random, 5 follows the clock, and 1 to 4 select phase 0 to 3.
     */
    public int phaseChoice = 5;
    public int sideChoice = 0;
    public int strengthChoice = 0;
    public int handicapChoice = 1;
    /**
     * Three counts edited on menu levels 3 to 5, which are used only while handicapChoice is 0;
     * any other handicap choice zeroes them.
     */
    public int handicapCounts[] = new int[3];
    public static int lastOption = 0;
    public static FrameSlice themeList[] = {
        new FrameSlice(new int[] {
            10812, 4892
        }, new int[] {
            4194424, 1900854
        }), new FrameSlice(new int[] {
            10812, 4892
        }, new int[] {
            7209472, 2098176
        }), new FrameSlice(new int[] {
            10812, 4892
        }, new int[] {
            5719296, 2233344
        }), new FrameSlice(new int[] {
            10812, 4892
        }, new int[] {
            10812, 4892
        }), new FrameSlice(new int[] {
            3699636, 4226239, 4752840, 13556460, 14214649
        }, new int[] {
            14378272, 14378272, 15890737, 16773854, 16777194
        })
    };
    public static SoundPlayer soundStart;
    public static SoundPlayer soundMove;
    public static SoundPlayer soundSelect;
    public static SoundPlayer soundDrop;
    public static SoundPlayer soundCapture;
    public static SoundPlayer soundCheck;
    public static SoundPlayer soundWin;
    public static SoundPlayer soundLose;
    public static SoundPlayer soundStalemate;
    public static SoundPlayer soundPromote;
    public static SoundPlayer soundCastle;
    public static SoundPlayer soundError;
    public static SoundPlayer soundUndo;
    public static SoundPlayer soundSave;
    public static SoundPlayer soundLoad;
    public static SoundPlayer soundExit;
    /**
     * Null until dispatchAction runs its step 9. paint checks for null, but paintMainList,
     * requestPayment and startMode use it directly.
     */
    public ScoreScreen scoreScreen = null;

    /**
     * After a purchase result, marks the selected mode fully used (state 2) when
     * SmsGateway.resultCode is 1. Every path ends in persistFlags, so the flags are written even
     * when nothing changed.
     */
    public void saveProgress() {
        switch(SmsGateway.resultCode) {
        case 1: // '\001'
            switch(selectedMode) {
            case 1: // '\001'
                levelOneState = 2;
                break;

            case 2: // '\002'
                levelTwoState = 2;
                break;

            case 3: // '\003'
                levelThreeState = 2;
                break;

            default:
                persistFlags();
                return;
            }
            persistFlags();
            return;

        default:
            persistFlags();
            return;
        }
    }

    /**
     * Applies two results in order. A resultCode of 1 first sets the mode's state to 1. Then a
     * resultAction of 1 overrides it: the state becomes 1 if resultCode is -1, otherwise 2. For
     * example, resultCode 1 with resultAction 1 ends at 2. Either way, persistFlags runs last.
     */
    public void loadProgress() {
        switch(SmsGateway.resultCode) {
        case 1: // '\001'
            switch(selectedMode) {
            case 1: // '\001'
                levelOneState = 1;
                break;

            case 2: // '\002'
                levelTwoState = 1;
                break;

            case 3: // '\003'
                levelThreeState = 1;
                break;
            }
            break;
        }
        switch(SmsGateway.resultAction) {
        case 1: // '\001'
            switch(selectedMode) {
            case 1: // '\001'
                if(SmsGateway.resultCode == -1)
                    levelOneState = 1;
                else
                    levelOneState = 2;
                break;

            case 2: // '\002'
                if(SmsGateway.resultCode == -1)
                    levelTwoState = 1;
                else
                    levelTwoState = 2;
                break;

            case 3: // '\003'
                if(SmsGateway.resultCode == -1)
                    levelThreeState = 1;
                else
                    levelThreeState = 2;
                break;
            }
            break;
        }
        persistFlags();
    }

    /**
     * Messages still due for the selected mode: 2 - state, so state 0 gives 2 and state 2 gives 0.
     * Modes outside 1 to 3 give 0.
     */
    public int remainingFree() {
        switch(selectedMode) {
        case 1: // '\001'
            return 2 - levelOneState;

        case 2: // '\002'
            return 2 - levelTwoState;

        case 3: // '\003'
            return 2 - levelThreeState;
        }
        return 0;
    }

    /**
     * Part prices drop by 2 for each step of progress: state 0 costs 4, state 1 costs 2 and state
     * 2 costs 0. Once purchaseTotal reaches 6, the price is 2 whatever the state.
     */
    public int priceOne() {
        if(purchaseTotal >= 6)
            return 2;
        return 4 - levelOneState * 2;
    }

    public int priceTwo() {
        if(purchaseTotal >= 6)
            return 2;
        return 4 - levelTwoState * 2;
    }

    public int priceThree() {
        if(purchaseTotal >= 6)
            return 2;
        return 4 - levelThreeState * 2;
    }

    /**
     * Fixed prices for the three saved-flag purchases that consumePurchase adds up: 4, or 2 once
     * purchaseTotal reaches 6.
     */
    public int priceFour() {
        if(purchaseTotal >= 6)
            return 2;
        return 4;
    }

    public int priceFive() {
        if(purchaseTotal >= 6)
            return 2;
        return 4;
    }

    public int priceSix() {
        if(purchaseTotal >= 6)
            return 2;
        return 4;
    }

    /**
     * Prices for menus 5 and 6; both branches return 2.
     */
    public int priceSeven() {
        if(purchaseTotal >= 6)
            return 2;
        return 2;
    }

    public int priceEight() {
        if(purchaseTotal >= 6)
            return 2;
        return 2;
    }

    /**
     * Number of messages quoted in a prompt: one after 6 has been paid or for menus 5 and 6,
     * otherwise the messages still due for the selected mode.
     */
    public int smsCount() {
        if(purchaseTotal >= 6 || currentMenuId == 5 || currentMenuId == 6)
            return 1;
        return remainingFree();
    }

    /**
     * Gives the trial back while nothing has been bought, capped by hintCount at 5 grants across
     * runs because the count is stored. Both keys are written before closeStore.
     */
    public void tickUnlock() {
        if(!partOneBought && !partTwoBought && !partThreeBought && !freePlayAllowed && hintCount < 5) {
            hintCount++;
            AppState.writeInt(hintCount, 35313, 0);
            freePlayAllowed = true;
            AppState.writeInt(freePlayAllowed ? 1 : 0, 35297, 0);
            AppState.closeStore();
        }
    }

    /**
     * Writes every unlock flag and the three level states at keys 16 apart, then closes the store.
     * loadFlags reads the same keys, so a key changed here must be changed there too.
     */
    public void persistFlags() {
        AppState.writeInt(partOneBought ? 1 : 0, 35201, 0);
        AppState.writeInt(partTwoBought ? 1 : 0, 35217, 0);
        AppState.writeInt(partThreeBought ? 1 : 0, 35233, 0);
        AppState.writeInt(purchaseTotal, 35249, 0);
        AppState.writeInt(modeFiveBought ? 1 : 0, 35265, 0);
        AppState.writeInt(modeSixBought ? 1 : 0, 35281, 0);
        AppState.writeInt(freePlayAllowed ? 1 : 0, 35297, 0);
        AppState.writeInt(levelOneState, 35409, 0);
        AppState.writeInt(levelTwoState, 35425, 0);
        AppState.writeInt(levelThreeState, 35441, 0);
        AppState.closeStore();
    }

    /**
     * Reads the stored flags once per instance, on the first call, when it also creates smsScreen.
     * It opens the store but leaves it open; a later persistFlags closes it.
     */
    public void loadFlags() {
        if(smsScreen == null) {
            smsScreen = new SmsSendScreen(this);
            AppState.openStore();
            partOneBought = AppState.readInt(35201, 0) == 1;
            partTwoBought = AppState.readInt(35217, 0) == 1;
            partThreeBought = AppState.readInt(35233, 0) == 1;
            purchaseTotal = AppState.readInt(35249, 0);
            modeFiveBought = AppState.readInt(35265, 0) == 1;
            modeSixBought = AppState.readInt(35281, 0) == 1;
            freePlayAllowed = AppState.readInt(35297, 0) == 1;
            hintCount = AppState.readInt(35313, 0);
            levelOneState = AppState.readInt(35409, 0);
            levelTwoState = AppState.readInt(35425, 0);
            levelThreeState = AppState.readInt(35441, 0);
        }
    }

    /**
     * Opens the store and reads the five saved markers; persistSaveFlags writes them back and
     * closes the store.
     */
    public void loadSaveFlags() {
        AppState.openStore();
        savedFlagOne = AppState.readInt(35329, 0) == 1;
        savedFlagTwo = AppState.readInt(35345, 0) == 1;
        savedFlagThree = AppState.readInt(35361, 0) == 1;
        savedFlagFour = AppState.readInt(35377, 0) == 1;
        savedFlagFive = AppState.readInt(35393, 0) == 1;
    }

    public void persistSaveFlags() {
        AppState.writeInt(savedFlagOne ? 1 : 0, 35329, 0);
        AppState.writeInt(savedFlagTwo ? 1 : 0, 35345, 0);
        AppState.writeInt(savedFlagThree ? 1 : 0, 35361, 0);
        AppState.writeInt(savedFlagFour ? 1 : 0, 35377, 0);
        AppState.writeInt(savedFlagFive ? 1 : 0, 35393, 0);
        AppState.closeStore();
    }

    /**
     * Turns each pending saved marker of an already bought part into a payment. Each price is read
     * after the previous one was added. For example, with purchaseTotal 4 and parts one and two
     * both pending, the first adds 4 (total 8), and the second then sees a total of at least 6 and
     * adds 2 (total 10).
     */
    public void consumePurchase() {
        if(partOneBought && savedFlagOne) {
            purchaseTotal += priceFour();
            savedFlagOne = false;
            AppState.writeInt(savedFlagOne ? 1 : 0, 35329, 0);
        }
        if(partTwoBought && savedFlagTwo) {
            purchaseTotal += priceFive();
            savedFlagTwo = false;
            AppState.writeInt(savedFlagTwo ? 1 : 0, 35345, 0);
        }
        if(partThreeBought && savedFlagThree) {
            purchaseTotal += priceSix();
            savedFlagThree = false;
            AppState.writeInt(savedFlagThree ? 1 : 0, 35361, 0);
        }
        persistFlags();
    }

    /**
     * Also settles pending markers through consumePurchase before checking, so calling it can
     * raise purchaseTotal. The note is returned only when the total is exactly 4 or 6; otherwise
     * the result is empty.
     */
    public String purchaseMessage() {
        consumePurchase();
        if(purchaseTotal == 4 || purchaseTotal == 6)
        {
            System.out.println("ZFS ===  " + purchaseTotal);
            return 
            		"您已支付："+purchaseTotal+"元。消费满8元自动转为完整版（功能全开放再无任何费用）。";
        } else
        {
            return "";
        }
    }

    /**
     * Same check as purchaseMessage without settling markers first, so it only reads
     * purchaseTotal.
     */
    public String purchaseSummary() {
        if(purchaseTotal == 4 || purchaseTotal == 6)
        {
            return 
            		"您已支付："+purchaseTotal+"元。消费满8元自动转为完整版（功能全开放、永久使用、再无任何费用）。";
        } else
        {
            return "";
        }
    }

    /**
     * Builds the unlocked notice from a title prefix for menus 1, 2, 3, 5 and 6; any other menu id
     * yields an empty string.
     */
    public String unlockMessage() {
        switch(currentMenuId) {
        case 1: // '\001'
            return (new StringBuffer()).append(titleCutQi).append("\u6A21\u5F0F\u201D\u5DF2\u5F00\u542F\u3002").toString();

        case 2: // '\002'
            return (new StringBuffer()).append(titleSegment).append("\u6A21\u5F0F\u201D\u5DF2\u5F00\u542F\u3002").toString();

        case 3: // '\003'
            return (new StringBuffer()).append(titleMachine).append("\u6A21\u5F0F\u201D\u5DF2\u5F00\u542F\u3002").toString();

        case 5: // '\005'
            return (new StringBuffer()).append(titleEngine).append("\u529F\u80FD\u201D\u5DF2\u5F00\u542F\u3002").toString();

        case 6: // '\006'
            return (new StringBuffer()).append(titleSaveSlot).append("\u529F\u80FD\u201D\u5DF2\u5F00\u542F\u3002").toString();
        }
        return "";
    }

    /**
     * Marks every part and mode bought and stores the flags at once.
     */
    public void unlockAll() {
        partOneBought = true;
        partTwoBought = true;
        partThreeBought = true;
        modeFiveBought = true;
        modeSixBought = true;
        persistFlags();
    }

    public void setMode2(int mode) {
        selectedMode = mode;
    }

    /**
     * Records the menu as both currentMenuId and selectedMode, then builds a prompt only for menus
     * 1 to 3 that are not yet bought. The title comes first because purchaseMessage can raise
     * purchaseTotal, and the prices in the content depend on that total. Returns false, leaving
     * smsScreen untouched, for any other menu or one already bought.
     */
    public boolean beginPurchase(int menuId) {
        currentMenuId = menuId;
        setMode2(menuId);
        String title = "";
        String content = "";
        boolean show = false;
        switch(menuId) {
        case 1: // '\001'
            if(!partOneBought) {
                title = purchaseMessage();
                if(!smsPayOption)
                {
                    // Quotes the part price, the message count at 2 per message, and the
                    // alternative amount. With state 0 and nothing paid, this shows 4, 2 messages
                    // and 4.
                    content = (new StringBuffer()).append(promptPartOne).append("只需支付信息费").append(priceOne()).append("元。").append("需发送").append(smsCount()).append("条短信，").append(2).append("元/条（不含通信费）。或支付").append(priceForMenu(menuId)).append("Q币。").toString();
                } else
                if(smsPayOption)
                {
                    // With smsPayOption set, menu 1 shows fixed figures instead of the computed
                    // price and count.
                    content = (new StringBuffer()).append(promptPartOne).append("只需支付信息费4元。需发送1条短信，4元/条（不含通信费）。或支付4Q币。").toString();
                }
                show = true;
            }
            break;

        case 2: // '\002'
            if(!partTwoBought) {
                title = purchaseMessage();
                content = (new StringBuffer()).append(promptPartTwo).append("只需支付信息费").append(priceTwo()).append("元。").append("需发送").append(smsCount()).append("条短信，").append(2).append("元/条（不含通信费）。或支付").append(priceForMenu(menuId)).append("Q币。").toString();
                show = true;
            }
            break;

        case 3: // '\003'
            if(!partThreeBought) {
                title = purchaseMessage();
                content = (new StringBuffer()).append(promptPartThree).append("只需支付信息费").append(priceThree()).append("元。").append("需发送").append(smsCount()).append("条短信，").append(2).append("元/条（不含通信费）。或支付").append(priceForMenu(menuId)).append("Q币。").append(emptyText).toString();
                show = true;
            }
            break;
        }
        if(show) {
            smsScreen.setContent(title, content);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps a menu id to its price method; menu 4 and unknown ids cost 0.
     */
    public int priceForMenu(int menuId) {
        switch(menuId) {
        case 1: // '\001'
            return priceOne();

        case 2: // '\002'
            return priceTwo();

        case 3: // '\003'
            return priceThree();

        case 5: // '\005'
            return priceSeven();

        case 6: // '\006'
            return priceEight();

        case 4: // '\004'
        default:
            return 0;
        }
    }

    /**
     * Pay method 0 means SMS: either a gateway request with a product code or a direct sendSms,
     * depending on smsPayOption. Any other method calls payWithQb with ten times the menu price as
     * text, for example price 4 gives "40". Mode 1's direct SMS path also sets
     * SmsSendScreen.secondFlag to 1. Modes outside 1 to 3 send nothing.
     */
    public void requestPayment() {
        switch(selectedMode) {
        case 1: // '\001'
            if(scoreScreen.getPayMethod() == 0){
                if(!smsPayOption){
                    SmsGateway.sendRequest(2, 0, "01", "01");
                } else if(smsPayOption){
                    SmsSendScreen.secondFlag = 1;                    
                    SmsGateway.sendSms("10658035100416", "YX,135028,1,4ce8,30501", 0);
                }
            } else
            {
                scoreScreen.client.payWithQb("01", (new StringBuffer()).append(priceForMenu(selectedMode) * 10).append("").toString());
            }
            break;

        case 2: // '\002'
            if(scoreScreen.getPayMethod() == 0){
                if(!smsPayOption){
                    SmsGateway.sendRequest(2, 0, "01", "02");
                }else{
                    SmsGateway.sendSms("10658035100416", "YX,135028,2,dc51,30501", 0);
                }
            } else
            {
                scoreScreen.client.payWithQb("02", (new StringBuffer()).append(priceForMenu(selectedMode) * 10).append("").toString());
            }
            break;

        case 3: // '\003'
            if(scoreScreen.getPayMethod() == 0){
                if(!smsPayOption){
                    SmsGateway.sendRequest(2, 0, "01", "03");
                }else{
                    SmsGateway.sendSms("10658035100416", "YX,135028,3,df76,30501", 0);
                }
            } else
            {
                scoreScreen.client.payWithQb("03", (new StringBuffer()).append(priceForMenu(selectedMode) * 10).append("").toString());
            }
            break;
        }
    }

    public void restorePurchase() {
        smsScreen.handleCommand();
    }

    /**
     * Marks the selected mode bought. For parts one to three it also ends free play.
     * consumePurchase runs for every mode afterwards, so pending markers are settled and the flags
     * are persisted again.
     */
    public void activateMode() {
        switch(selectedMode) {
        case 1: // '\001'
            partOneBought = true;
            freePlayAllowed = false;
            persistFlags();
            break;

        case 2: // '\002'
            partTwoBought = true;
            freePlayAllowed = false;
            persistFlags();
            break;

        case 3: // '\003'
            partThreeBought = true;
            freePlayAllowed = false;
            persistFlags();
            break;

        case 5: // '\005'
            modeFiveBought = true;
            persistFlags();
            break;

        case 6: // '\006'
            modeSixBought = true;
            persistFlags();
            break;

        case 4: // '\004'
        default:
            break;
        }
        consumePurchase();
    }

    /**
     * For parts one to three, a game begun from the trial entry (aiSideAllowed) ends free play
     * before the main list is requested. Mode 6 moves the board to phase 2 with pendingPhase 1,
     * and modes 4 and 5 do nothing.
     */
    public void startMode() {
        switch(selectedMode) {
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
            if(aiSideAllowed) {
                freePlayAllowed = false;
                persistFlags();
            }
            onResult(2);
            break;

        case 6: // '\006'
            boardView.pendingPhase = 1;
            boardView.setPhase(2);
            break;

        case 4: // '\004'
        case 5: // '\005'
        default:
            return;
        }
    }

    /**
     * Modes 1 to 3 reopen their purchase prompt; any other mode restarts the SMS screen.
     */
    public void chooseMode() {
        switch(selectedMode) {
        case 1: // '\001'
            beginPurchase(1);
            break;

        case 2: // '\002'
            beginPurchase(2);
            break;

        case 3: // '\003'
            beginPurchase(3);
            break;

        default:
            smsScreen.restart();
            break;
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * The layout constants throughout this class assume these fixed dimensions.
     */
    public int canvasWidth() {
        return 240;
    }

    public int canvasHeight() {
        return 320;
    }

    /**
     * Draws soft-key text outlined in white at the bottom-left (anchor 20, TOP|LEFT), lowered by
     * offset from y 301.
     */
    public static void drawLeftKey(String text, int color, int offset) {
        AppState.graphics.setColor(color);
        drawOutlinedText(AppState.graphics, text, 6, 301 + offset, 20, color, 0xffffff);
    }

    /**
     * Mirror of drawLeftKey, anchored TOP|RIGHT (24) at x 234.
     */
    public static void drawRightKey(String text, int color, int offset) {
        AppState.graphics.setColor(color);
        drawOutlinedText(AppState.graphics, text, 234, 301 + offset, 24, color, 0xffffff);
    }

    /**
     * Makes an outline by drawing the text four times in the outline colour, shifted one pixel
     * left, right, up and down, then drawing it once more in the main colour at the exact
     * position.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * currentScreen starts at -1, so the first applied switch records -1 as previousScreen and
     * leaveScreen releases nothing screen-specific.
     */
    public ChessCanvas(AppState mIChessMIDlet) {
        this.mIChessMIDlet = mIChessMIDlet;
        currentScreen = -1;
        loadScreen = new LoadScreen(this);
    }

    /**
     * action / 10 picks a loading step, so actions 20 to 29 all run step 2, and steps 3, 5 and 7
     * do nothing. Step 0 must run before step 8, because step 8 uses boardView, and screens that
     * use scoreScreen need step 9.
     */
    public void dispatchAction(int action) throws IOException {
        switch(action / 10) {
        case 1: // '\001'
            // Temporary bank used only to hand its first stream to DataTable.load; it is closed
            // right after.
            ImageBank tempBank = new ImageBank("dt", 0, 0);
            DataTable.load(tempBank.nextStream());
            tempBank.close();
            break;

        case 2: // '\002'
            menuImages = new ImageBank("sml", 68, 20);
            menuImages.close();
            mainImages = new ImageBank("mp", 14, 20);
            mainImages.close();
            break;

        case 4: // '\004'
            effectImages = new ImageBank("ee", 19, 5);
            effectImages.close();
            pieceImages = new ImageBank("pt", 31, 5);
            pieceImages.close();
            break;

        case 6: // '\006'
            cloudImages = new ImageBank("cv", 21, 15);
            cloudImages.close();
            Logger.logMessage("loading0 end");
            break;

        case 8: // '\b'
            // Image.createImage failures propagate as IOException to the caller. This step also
            // opens the store before the board initialises.
            leftBanner = Image.createImage("/04.png");
            rightBanner = Image.createImage("/06.png");
            soundStart = new SoundPlayer("s_a");
            AppState.openStore();
            boardView.initBoard();
            break;

        case 9: // '\t'
            scoreScreen = new ScoreScreen(AppState.midlet, AppState.display, AppState.canvas, -6, -7, 240, 320, 13, 64, this);
            break;

        case 10: // '\n'
            // Any exception ends the block silently, so the sound players after a failing one stay
            // unassigned.
            try {
                soundStart = new SoundPlayer("s_a");
                soundSelect = new SoundPlayer("s_c");
                soundDrop = new SoundPlayer("s_d");
                soundCapture = new SoundPlayer("s_e");
                soundCheck = new SoundPlayer("s_f");
                soundUndo = new SoundPlayer("s_k");
                soundSave = new SoundPlayer("s_l");
                soundLoad = new SoundPlayer("s_m");
                soundExit = new SoundPlayer("s_n");
                soundPromote = new SoundPlayer("s_o");
                soundError = new SoundPlayer("s_j");
                soundMove = new SoundPlayer("s_b");
                soundStalemate = new SoundPlayer("s_g");
                soundWin = new SoundPlayer("s_h");
                soundLose = new SoundPlayer("s_i");
                soundCastle = new SoundPlayer("s_p");
            }
            catch(Exception e) { }
            break;

        case 0: // '\0'
            Logger.logMessage("loading0 start");
            boardView = new BoardView(this);
            helpImages = new ImageBank("rsr", 17, 10);
            helpImages.close();
            // Reads the stored purchase flags here so that they are known before any list or
            // prompt screen is painted.
            loadFlags();
            break;

        case 3: // '\003'
        case 5: // '\005'
        case 7: // '\007'
        default:
            return;
        }
    }

    public void onInit() {
    }

    /**
     * Applies a switch requested since the last call; with none pending it returns at once. The
     * ids shift first, so leaveScreen sees the screen being left as previousScreen.
     */
    public void onScreenChange() {
        if(pendingScreen < 0) {
            return;
        }
        previousScreen = currentScreen;
        currentScreen = pendingScreen;
        pendingScreen = -1;
        // A switch requested with reset false keeps the frame counters and the screen's state,
        // skipping every step below.
        if(!resetScreen) {
            resetScreen = true;
            return;
        }
        animFrame = 0;
        animFrameTwo = 0;
        leaveScreen();
        switch(currentScreen) {
        case 15: // '\017'
            boardView.openLeaveNotice();
            break;

        case 10: // '\n'
            boardView.beginMatch();
            break;

        case 12: // '\f'
            boardView.openEndgameList();
            break;

        case 13: // '\r'
            boardView.startEndgame();
            break;

        case 8: // '\b'
            menuLevel = 0;
            if(AppState.volume == 0) {
                volumeLevel = 0;
            }
            resetMenuCursor();
            resetPanelRight();
            break;

        case 9: // '\t'
            menuLevel = 0;
            restoreValues();
            resetPanelRight();
            resetPanelLeft();
            break;

        case 2: // '\002'
            // Places the cursor on entry 2 when the trial is offered, otherwise on entry 1, then
            // scrolls a 6-row page to contain it and clamps the scroll between 0 and limit + 2.
            // With the trial offered, the cursor is 2 and the scroll stays 0.
            int limit = (freePlayAllowed ? 1 : 0) + 1;
            listCursor = freePlayAllowed ? 2 : 1;
            int pageSize = 6;
            while(listCursor >= listScroll + pageSize) {
                listScroll++;
            }
            while(listCursor < listScroll) {
                listScroll--;
            }
            if(listScroll > limit - pageSize + 8) {
                listScroll = limit - pageSize + 8;
            }
            if(listScroll < 0) {
                listScroll = 0;
            }
            break;

        case 4: // '\004'
            // Entering screen 4 grants modes five and six and may restore the trial through
            // tickUnlock.
            modeFiveBought = true;
            modeSixBought = true;
            persistFlags();
            tickUnlock();
            break;

        case 3: // '\003'
            resetPanelRight();
            resetPanelLeft();
            helpScroll = 0;
            helpIndex = 0;
            // The pages must be loaded before the first page's line count is read.
            loadHelpPages();
            helpLineCount = helpPageList[helpIndex].lineCount;
            break;

        case 0: // '\0'
            introOn = false;
            break;

        case 11: // '\013'
            // The intro plays its start sound once on entry, and introStep restarts the four-step
            // sequence.
            AppState.playMusic(soundStart);
            introStep = 0;
            break;

        default:
            break;
        }
        // scoreScreen is told of every reset switch, then loadScreen prepares its resources for
        // the new screen.
        if(scoreScreen != null)
            scoreScreen.onCommand(currentScreen);
        loadScreen.initResources();
    }

    /**
     * Frees what the screen being left owned: title images, help pages or the endgame board.
     * loadScreen releases its resources on every switch.
     */
    private void leaveScreen() {
        switch(previousScreen) {
        case 0: // '\0'
            AppState.releaseImages();
            break;

        case 3: // '\003'
            releaseHelpPages();
            break;

        case 13: // '\r'
            boardView.leaveEndgame();
            break;
        }
        loadScreen.releaseResources();
    }

    /**
     * Help text starts at entry 17 of the help bank and takes helpPages consecutive streams. An
     * exception is only logged, so the array may be partly filled.
     */
    private void loadHelpPages() {
        try {
            helpPageList = new TextLines[helpPages];
            helpImages.seekTo(17);
            for(int i = 0; i < helpPages; i++) {
				helpPageList[i] = new TextLines(helpImages.nextStream());
            }
            helpImages.close();
            Logger.logMessage("load help data end");
        }
        catch(Exception ex) {
            Logger.logMessage((new StringBuffer()).append("load txt err @:").append(ex.getMessage()).toString());
        }
    }

    private void releaseHelpPages() {
        for(int i = 0; i < helpPages; i++) {
            helpPageList[i] = null;
        }
        helpPageList = null;
    }

    /**
     * The switch happens at the next onScreenChange, not during this call, so the current painter
     * finishes its frame.
     */
    public void onResult(int screen) {
        openScreen(screen, true);
    }

    /**
     * Static so that any class can request a screen; reset false keeps the target screen's state,
     * as onScreenChange shows.
     */
    public static void openScreen(int screen, boolean reset) {
        resetScreen = reset;
        pendingScreen = screen;
    }

    public static void drawLeftLabel(String text, int color) {
        AppState.graphics.setColor(color);
        AppState.graphics.drawString(text, 6, 301, 20);
    }

    public void drawRightLabel(String text, int color) {
        AppState.graphics.setColor(color);
        AppState.graphics.drawString(text, 234, 301, 24);
    }

    public void onEvent(int event) {
    }

    public void onEventEnd(int event) {
    }

    /**
     * Drawing order matters: a scoreScreen message takes over the whole frame, then the current
     * screen is drawn, then the scoreScreen and loadScreen overlays, and last either the queued
     * message or the dialog and timed message. Painters read keys themselves, so input is handled
     * while drawing.
     */
    public void paint(Graphics g) {
        if(scoreScreen != null && scoreScreen.messageVisible) {
            scoreScreen.drawMessage(g);
            return;
        }
        // Any key advances the queued message and is then cleared, so the screen painter below
        // does not also act on it.
        if(messageOpen && AppState.keyCode != FrameCanvas.NO_KEY) {
            nextMessage();
            AppState.keyCode = FrameCanvas.NO_KEY;
        }
        switch(currentScreen) {
        case 0: // '\0'
            paintTitle(g);
            break;

        case 2: // '\002'
            paintMainList(g);
            break;

        case 3: // '\003'
            paintHelp(g);
            break;

        case 6: // '\006'
            // The board screen handles input, game logic and animation before painting, all in the
            // same frame.
            boardView.handleInput();
            boardView.updateLogic();
            boardView.updateAnimation();
            boardView.paint(g);
            break;

        case 8: // '\b'
            paintSettings(g);
            break;

        case 9: // '\t'
            paintMenuList(g);
            break;

        case 10: // '\n'
            boardView.paintMatch(g);
            boardView.paintMatchHud(g);
            break;

        case 11: // '\013'
            paintSlide(g);
            break;

        case 12: // '\f'
            boardView.paintEndgameList(g);
            break;

        case 13: // '\r'
            boardView.paintEndgame(g);
            break;

        case 14: // '\016'
            boardView.paintResult(g);
            break;

        case 15: // '\017'
            boardView.paintLeaveNotice(g);
            break;

        case 16: // '\020'
            smsScreen.paintDownload(g);
            break;

        default:
            break;
        }
        if(scoreScreen != null)
            scoreScreen.drawState(currentScreen, g);
        loadScreen.drawScreen();
        if(messageOpen) {
            paintMessage(g);
        } else {
            paintDialog(g);
            paintTimedMessage(g);
        }
    }

    /**
     * Four-step intro. Step 0 fades in over 12 frames, with alpha 250 - (frame / 2) * 40 going
     * 250, 210 and so on down to 50. Step 1 slides two cloud images together over 10 frames. Step
     * 2 plays five two-frame poses. Step 3 runs 16 frames and then requests screen 0 or the main
     * list.
     */
    private void paintSlide(Graphics g) {
        if(introStep == 0) {
            paintBackground(g);
            AppState.fillAlpha(0, 0, 240, 320, 0, 250 - (animFrame / 2) * 40);
            animFrame++;
            if(animFrame / 2 > 5) {
                introStep = 1;
                animFrame = 0;
            }
        } else if(introStep == 1) {
            paintBackground(g);
            // The upper image moves down as 29 + 74 * frame / 8 while the lower one rises; at
            // frame 8 they reach 103 and 89, close to the resting y of 96 used later.
            g.drawImage(cloudImages.getPlainImage(12), 120, 29 + 74 * animFrame / 8, 0x20 | 1);
            g.drawImage(cloudImages.getPlainImage(11), 120, 167 - 78 * animFrame / 8, 0x10 | 1);
            animFrame++;
            if(animFrame / 2 > 4) {
                introStep = 2;
                animFrame = 0;
            }
        } else if(introStep == 2) {
            paintBackground(g);
            g.drawImage(cloudImages.getPlainImage(12), 120, 96, 0x20 | 1);
            g.drawImage(cloudImages.getPlainImage(11), 120, 96, 0x10 | 1);
            g.drawImage(cloudImages.getPlainImage(16), 120, 48, 17);
            switch(animFrame / 2) {
            case 0: // '\0'
                cloudImages.getPlainImage(6);
                g.drawImage(cloudImages.currentImage, 120, 93, 17);
                break;

            case 1: // '\001'
                cloudImages.getPlainImage(7);
                g.drawImage(cloudImages.currentImage, 120, 83, 17);
                // The second pose darkens the whole screen for a flash effect.
                AppState.fillAlpha(0, 0, 240, 320, 0, 150);
                break;

            case 2: // '\002'
                cloudImages.getPlainImage(3);
                g.drawImage(cloudImages.currentImage, 120, 86, 17);
                break;

            case 3: // '\003'
                cloudImages.getPlainImage(1);
                g.drawImage(cloudImages.currentImage, 120, 76, 17);
                cloudImages.getPlainImage(2);
                Painter.drawAnchored(cloudImages.currentImage, 120, 63, 0, 0, 35, 23, 17);
                break;

            default:
                cloudImages.getPlainImage(1);
                g.drawImage(cloudImages.currentImage, 120, 76, 17);
                cloudImages.getPlainImage(2);
                Painter.drawAnchored(cloudImages.currentImage, 120, 63, 35, 0, 35, 23, 17);
                break;
            }
            // The counter is not advanced on the frame that ends this step, so step 3 starts
            // cleanly from 0.
            if(animFrame / 2 > 4) {
                introStep = 3;
                animFrame = 0;
            } else {
                animFrame++;
            }
        } else {
            paintBackground(g);
            g.drawImage(cloudImages.getPlainImage(12), 120, 96, 0x20 | 1);
            g.drawImage(cloudImages.getPlainImage(11), 120, 96, 0x10 | 1);
            g.drawImage(cloudImages.getPlainImage(16), 120, 48, 17);
            cloudImages.getPlainImage(1);
            g.drawImage(cloudImages.currentImage, 120, 76, 17);
            cloudImages.getPlainImage(2);
            Painter.drawAnchored(cloudImages.currentImage, 120, 63, 70, 0, 35, 23, 17);
            // Frames 12 to 15 show the final image; earlier frames move another image right as 81
            // + 78 * frame / 12, reaching 152 at frame 11.
            switch(animFrame / 2) {
            case 6: // '\006'
            case 7: // '\007'
                cloudImages.getPlainImage(15);
                g.drawImage(cloudImages.currentImage, 121, 51, 17);
                break;

            default:
                cloudImages.getPlainImage(17);
                g.drawImage(cloudImages.currentImage, 81 + 78 * animFrame / 12, 53, 20);
                break;
            }
            animFrame++;
            if(animFrame > 15) {
                if(introOn) {
                    onResult(0);
                } else {
                    onResult(2);
                }
                animFrame = 0;
            }
        }
    }

    /**
     * Draws the intro's final composition at rest, shifted vertically by yOffset; the main list
     * uses -75 without the banner pieces.
     */
    private void drawMenuFrame(Graphics g, int yOffset, boolean showBanner) {
        paintBackground(AppState.graphics);
        g.drawImage(cloudImages.getPlainImage(12), 120, 96 + yOffset, 0x20 | 1);
        g.drawImage(cloudImages.getPlainImage(11), 120, 96 + yOffset, 0x10 | 1);
        if(showBanner)
            g.drawImage(cloudImages.getPlainImage(16), 120, 48 + yOffset, 17);
        cloudImages.getPlainImage(1);
        g.drawImage(cloudImages.currentImage, 120, 76 + yOffset, 17);
        if(showBanner) {
            cloudImages.getPlainImage(2);
            Painter.drawAnchored(cloudImages.currentImage, 120, 63 + yOffset, 70, 0, 35, 23, 17);
        }
    }

    /**
     * Two layers of bottom-anchored images, each drawn twice 240 pixels apart so the wrap is
     * seamless. The loop runs twice per frame, so one layer moves 4 pixels left and the other 8
     * pixels right per frame. backgroundY is used as an x coordinate.
     */
    private void paintBackground(Graphics g) {
        g.setColor(3679762);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(cloudImages.getPlainImage(0), 120, 0, 17);
        for(int i = 0; i < 2; i++) {
            cloudImages.getPlainImage(4);
            g.drawImage(cloudImages.currentImage, backgroundX, 320, 0x20 | 4);
            g.drawImage(cloudImages.currentImage, backgroundX + 240, 320, 0x20 | 4);
            cloudImages.getPlainImage(5);
            g.drawImage(cloudImages.currentImage, backgroundY, 320, 0x20 | 4);
            g.drawImage(cloudImages.currentImage, backgroundY - 240, 320, 0x20 | 4);
            backgroundY += 4;
            backgroundX -= 2;
            if(backgroundY > 240) {
                backgroundY = 0;
            }
            if(backgroundX < -240) {
                backgroundX = 0;
            }
        }

        cloudImages.getPlainImage(18);
        g.drawImage(cloudImages.currentImage, 239, 319, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void paintTitle(Graphics g) {
        // Any key on the title leaves for the main list.
        if(AppState.keyCode != FrameCanvas.NO_KEY) {
            onResult(2);
        }
        drawMenuFrame(g, 0, true);
        // animFrame wraps at 8 through the mask below, so the prompt is visible on frames 0 to 3
        // and blinks.
        if(animFrame < 4) {
            cloudImages.getPlainImage(10);
            AppState.graphics.drawImage(cloudImages.currentImage, 120, 220, 17);
        }
        animFrame++;
        animFrame &= 7;
    }

    private void paintHelp(Graphics g) {
        switch(AppState.keyCode) {
        case -4: // '\374'
        case 54: // '6'
            AppState.playSound(soundMove);
            // Right from page 2 jumps to page 4, and left from page 4 jumps back to 2, so these
            // keys pass over page 3 between them.
            if(helpIndex == 2) {
                helpIndex = 4;
            } else {
                helpIndex = AppState.stepUp(helpIndex, helpPages, true);
            }
            helpScroll = 0;
            helpLineCount = helpPageList[helpIndex].lineCount;
            resetPanelRight();
            break;

        case -3: // '\375'
        case 52: // '4'
            AppState.playSound(soundMove);
            if(helpIndex == 4) {
                helpIndex = 2;
            } else {
                helpIndex = AppState.stepDown(helpIndex, helpPages, true);
            }
            helpScroll = 0;
            helpLineCount = helpPageList[helpIndex].lineCount;
            resetPanelRight();
            break;

        case -7: // '\371'
            AppState.playSound(soundSelect);
            onResult(previousScreen);
            break;
        }
        switch(AppState.moveCode) {
        case -1: // '\377'
        case 50: // '2'
            // Scrolling down stops while fewer than 10 lines remain below, so the last view still
            // shows a full 10 lines; with 25 lines the scroll ends at 15.
            if(helpScroll > 0) {
                helpScroll = AppState.stepDown(helpScroll, helpLineCount, false);
            }
            break;

        case -2: // '\376'
        case 56: // '8'
            if(helpScroll + 10 < helpLineCount) {
                helpScroll = AppState.stepUp(helpScroll, helpLineCount, false);
            }
            break;
        }
        drawDialogBox(g, 300, 161);
        int subTitleY = 20;
        g.drawImage(menuImages.getPlainImage(57), 120, subTitleY, 17);
        drawClipped(g, menuImages.getPlainImage(24), 120, subTitleY + 10, 0, helpIndex * 20, 81, 20, 17);
        drawBanner(g, 75, 165, subTitleY + 20, 8 | 2, 4 | 2);
        // With subTitleY 20, the text area spans 220 pixels from y 70.
        int barH = 310 - subTitleY - 40 - 10 - 20;
        int barY = subTitleY + 40 + 10;
        int sliderX = 230;
        int sliderH = barH;
        g.setColor(11501077);
        g.drawRect(sliderX, barY, 6, sliderH);
        g.setColor(11501077);
        // The thumb's position and size are the visible part scaled to the bar. With 25 lines and
        // scroll 5, it starts at 70 + 5 * 220 / 25 = 114 and is 10 * 220 / 25 = 88 tall.
        g.fillRect(sliderX + 2, barY + helpScroll * sliderH / helpPageList[helpIndex].lineCount, 3, (10 > helpPageList[helpIndex].lineCount ? helpPageList[helpIndex].lineCount : 10) * sliderH / helpPageList[helpIndex].lineCount);
        g.setColor(8212525);
        int lineX = 56;
        for(int i = helpScroll; i < helpScroll + 10 && i < helpLineCount; i++) {
            g.drawString(helpPageList[helpIndex].getLine(i), lineX, barY + 0, 20);
            barY += 20;
        }
        drawPanelRight(2);
    }

    /**
     * Applies the cursor to the row being edited at once, so moving left or right changes the
     * setting without a confirm step.
     */
    private void commitMenuValue() {
        switch(menuLevel) {
        case 0: // '\0'
            volumeLevel = menuCursor;
            AppState.volume = volumeLevel * 100 / 3;
            AppState.playSound(soundUndo);
            break;

        case 1: // '\001'
            phaseChoice = menuCursor;
            switch(phaseChoice) {
            case 0: // '\0'
				boardView.dayPhase = AppState.randomInt(0, 3);
                break;

            case 5: // '\005'
				boardView.dayPhase = timeOfDay();
                break;

            default:
                // Phase choices 1 to 4 map to board phases 0 to 3.
                boardView.dayPhase = phaseChoice - 1;
                break;
            }
            AppState.playSound(soundMove);
            break;
        }
    }

    /**
     * Maps the hour of day to a board phase: 0 to 7 and 19 to 23 give 1, 8 to 11 give 0, 12 to 14
     * give 2, and 15 to 18 give 3. For example, 13 o'clock gives 2. The final return covers any
     * other value.
     */
    public int timeOfDay() {
        calendar.setTime(new Date());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if(hour >= 0 && hour <= 7) {
            return 1;
        }
        if(hour >= 8 && hour <= 11) {
            return 0;
        }
        if(hour >= 12 && hour <= 14) {
            return 2;
        }
        if(hour >= 15 && hour <= 18) {
            return 3;
        }
        if(hour >= 19 && hour <= 23) {
            return 1;
        }
        return 0;
    }

    /**
     * Starts the cursor at the stored value of the row being entered; the reset row (level 2)
     * keeps the current cursor. It also restarts the highlight slide and the left panel.
     */
    private void resetMenuCursor() {
        switch(menuLevel) {
        case 0: // '\0'
            menuCursor = volumeLevel;
            break;

        case 1: // '\001'
            menuCursor = phaseChoice;
            break;
        }
        clearCursor();
        resetPanelLeft();
    }

    private void clearCursor() {
        slideFrame = 0;
    }

    private void paintSettings(Graphics g) {
        drawDialogBox(g, 300, 161);
        int titleY = 20;
        g.drawImage(menuImages.getPlainImage(57), 120, titleY, 17);
        drawClipped(g, menuImages.getPlainImage(47), 120, titleY + 10, 0, 0, 81, 20, 17);
        // Row layout: contentH is 220, so (220 - 60) / 4 gives a 40-pixel gap. The rows start at
        // 110, and the spacing grows to 60 to include the row height, placing rows at 110, 170 and
        // 230.
        int contentH = 310 - titleY - 40 - 10 - 20;
        int sectionY = titleY + 40 + 10;
        int rowSpacing = (contentH - 60) / 4;
        int initialRowY = sectionY + rowSpacing;
        rowSpacing += 20;
        // The highlight bar grows over three frames, with width 146 * slideFrame / 3 giving 0, 48,
        // 97 and 146, and then holds.
        drawBar(39, 146 * slideFrame / 3, initialRowY + rowSpacing * menuLevel - 3, 0, false);
        slideFrame++;
        if(slideFrame > 3) {
            slideFrame = 3;
        }
        for(int row = 0; row < 3; row++) {
            if(row == 1 && row == 2){
                drawClipped(g, menuImages.getPlainImage(38), 42, initialRowY + rowSpacing * row, 0, 14 * 2, 56, 14, 20);
			}else{
                drawClipped(g, menuImages.getPlainImage(38), 42, initialRowY + rowSpacing * row, 0, 14 * row, 56, 14, 20);
			}
            switch(row) {
            case 1: // '\001'
                menuImages.getPlainImage(40 + phaseChoice);
                g.drawImage(menuImages.currentImage, 156, initialRowY + 7 + rowSpacing * row, 3);
                if(menuLevel == 1) {
                    drawBanner(g, 156 - menuImages.getFrameWidth(40 + phaseChoice) / 2 - 5, 156 + menuImages.getFrameWidth(40 + phaseChoice) / 2 + 5, initialRowY + 7 + rowSpacing * row, 8 | 2, 4 | 2);
                }
                break;

            case 2: // '\002'
                menuImages.getPlainImage(38);
                drawClipped(g, menuImages.currentImage, 156, initialRowY + 7 + rowSpacing * row, 0, 14 * 3, 56, 14, 3);
                break;

            case 0: // '\0'
                menuImages.getPlainImage(66);
                g.setColor(10186270);
                // The volume row draws five guide lines and then one 13x22 icon cell per volume
                // step, 20 pixels apart.
                for(int j = 0; j < 5; j++) {
                    g.drawLine(116, initialRowY + 5 * j - 3, 196, initialRowY + 5 * j - 3);
                }
                for(int k = 0; k < volumeLevel; k++) {
                    drawClipped(g, menuImages.currentImage, 136 + k * 20, initialRowY + 7, 0, 0, 13, 22, 3);
                }
                break;
            }
        }
        // The left soft key is offered on the reset row only when the value stored at key 16404 is
        // not 1400; the confirm handler below makes the same check.
        if(menuLevel == 2 && AppState.readInt(16404, 0) != 1400) {
            drawPanelLeft(2);
        }
        drawPanelRight(2);
        // While the reset dialog is open, only its keys are handled, and the method returns before
        // menu navigation. A confirm with choice 0, or touch code 36864, resets and stores the
        // rating.
        if(dialogOpen) {
            switch(AppState.keyCode) {
            case -6: // '\372'
            case -5: // '\373'
            case 53: // '5'
                closeDialog();
                if(dialogChoice == 0) {
                    boardView.resetRating();
                    boardView.storeRating();
                }
                closeDialog();
                break;

            case -7: // '\371'
                closeDialog();
                break;

            case 36864:
            case 36865:
                closeDialog();
                if(AppState.keyCode - 36864 == 0) {
                    boardView.resetRating();
                    boardView.storeRating();
                }
                break;
            }
            return;
        }
        // Number of values per row: 4 volume steps, 6 phase choices, and 1 entry on the reset row.
        int maxItems = 0;
        switch(menuLevel) {
        case 0: // '\0'
            maxItems = 4;
            break;

        case 1: // '\001'
            maxItems = 6;
            break;

        case 2: // '\002'
            maxItems = 1;
            break;
        }
        switch(AppState.keyCode) {
        case -2: // '\376'
        case 56: // '8'
            // Up and down move between the three rows with wrapping, and the cursor is reloaded
            // for the new row.
            menuLevel = AppState.stepUp(menuLevel, 2 + 1, true);
            resetMenuCursor();
            AppState.playSound(soundMove);
            break;

        case -1: // '\377'
        case 50: // '2'
            menuLevel = AppState.stepDown(menuLevel, 2 + 1, true);
            resetMenuCursor();
            AppState.playSound(soundMove);
            break;

        case -4: // '\374'
        case 54: // '6'
            menuCursor = AppState.stepUp(menuCursor, maxItems, true);
            commitMenuValue();
            break;

        case -3: // '\375'
        case 52: // '4'
            menuCursor = AppState.stepDown(menuCursor, maxItems, true);
            commitMenuValue();
            break;

        case -7: // '\371'
            AppState.playSound(soundSelect);
            onResult(previousScreen);
            break;

        case -6: // '\372'
        case -5: // '\373'
        case 53: // '5'
            if(menuLevel == 2) {
                // The rating cannot be reset while a game is open underneath, which is when this
                // screen was entered from the board screen.
                if(previousScreen == 6) {
                    setMessageText("\u8BF7\u5148\u9000\u51FA\u68CB\u5C40\uFF01");
                    AppState.playSound(soundError);
                } else if(AppState.readInt(16404, 0) != 1400) {
                    showDialog("\u786E\u5B9A\u590D\u4F4D\u6BB5\u4F4D\u79EF\u5206\uFF1F", false);
                } else {
                    showTimedMessage("\u79EF\u5206\u5DF2\u7ECF\u662F\u521D\u59CB\u503C\u4E86\uFF01", 10);
                    boardView.resetRating();
                    boardView.storeRating();
                    AppState.playSound(soundError);
                }
            } else {
                AppState.playSound(soundSelect);
                onResult(previousScreen);
            }
            break;
        }
    }

    /**
     * Stores the cursor into the setting of the current level. Choosing handicap 0 moves to level
     * 3 and recurses, so the same cursor (0) becomes the first count. Any other handicap choice
     * zeroes all three counts.
     */
    private void storeValues() {
        switch(menuLevel) {
        case 0: // '\0'
            sideChoice = menuCursor;
            break;

        case 1: // '\001'
            strengthChoice = menuCursor;
            break;

        case 2: // '\002'
            handicapChoice = menuCursor;
            if(handicapChoice == 0) {
                menuLevel = 3;
                storeValues();
                break;
            }
            for(int i = 0; i < handicapCounts.length; i++) {
                handicapCounts[i] = 0;
            }
            break;

        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
            handicapCounts[menuLevel - 3] = menuCursor;
            break;
        }
    }

    /**
     * Inverse of storeValues. Count levels 3 to 5 are valid only with handicap 0; otherwise the
     * level falls back to 0 and the side choice is loaded. The highlight slide restarts in either
     * case.
     */
    private void restoreValues() {
        switch(menuLevel) {
        case 0: // '\0'
            menuCursor = sideChoice;
            break;

        case 1: // '\001'
            menuCursor = strengthChoice;
            break;

        case 2: // '\002'
            menuCursor = handicapChoice;
            break;

        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
            if(handicapChoice != 0) {
                menuLevel = 0;
                restoreValues();
                break;
            }
            menuCursor = handicapCounts[menuLevel - 3];
            break;
        }
        clearCursor();
    }

    /**
     * Per-level cursor limits: 2 sides, 4 strength steps, 3 handicap choices, and 3 values per
     * count. The wrap over levels 0 to 5 includes the count levels, which restoreValues leaves
     * again when they do not apply.
     */
    public void paintMenuList(Graphics g) {
        int limit = 0;
        switch(menuLevel) {
        case 0: // '\0'
            limit = 2;
            break;

        case 1: // '\001'
            limit = 4;
            break;

        case 2: // '\002'
            limit = 3;
            break;

        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
            limit = 3;
            break;
        }
        switch(AppState.keyCode) {
        case -2: // '\376'
        case 56: // '8'
            menuLevel = AppState.stepUp(menuLevel, 5 + 1, true);
            restoreValues();
            AppState.playSound(soundMove);
            break;

        case -1: // '\377'
        case 50: // '2'
            menuLevel = AppState.stepDown(menuLevel, 5 + 1, true);
            restoreValues();
            AppState.playSound(soundMove);
            break;

        case -4: // '\374'
        case 54: // '6'
            menuCursor = AppState.stepUp(menuCursor, limit, true);
            // Strength values 1 and 3 are skipped: a step that lands on either moves one further
            // in the same direction within 0 to 3, so only 0 and 2 can be chosen.
            if(menuLevel == 1 && (menuCursor == 1 || menuCursor == 3)) {
                menuCursor++;
                menuCursor %= 4;
            }
            storeValues();
            AppState.playSound(soundMove);
            break;

        case -3: // '\375'
        case 52: // '4'
            menuCursor = AppState.stepDown(menuCursor, limit, true);
            if(menuLevel == 1 && (menuCursor == 1 || menuCursor == 3)) {
                menuCursor--;
                menuCursor += 4;
                menuCursor %= 4;
            }
            storeValues();
            AppState.playSound(soundMove);
            break;

        case -7: // '\371'
            AppState.playSound(soundSelect);
            onResult(11);
            break;

        case -6: // '\372'
        case -5: // '\373'
        case 53: // '5'
            AppState.playSound(soundSelect);
            // The game screen is requested first; the part-one prompt then appears only if that
            // part is not yet bought.
            openNewGame(0);
            beginPurchase(1);
            break;

        // Touch hit areas registered below report 4096 + level, selecting that level directly.
        case 4096:
        case 4097:
        case 4098:
        case 4099:
        case 4100:
        case 4101:
            menuLevel = AppState.keyCode - 4096;
            restoreValues();
            AppState.playSound(soundMove);
            break;
        }
        drawDialogBox(g, 300, 161);
        int titleY = 20;
        g.drawImage(menuImages.getPlainImage(57), 120, titleY, 17);
        drawClipped(g, menuImages.getPlainImage(47), 120, titleY + 10, 0, 20, 81, 20, 17);
        int sectionY = titleY + 40 + 10;
        int rowSpacing = 35;
        // Count levels (above 2) get a bar indented and shortened by 30 pixels, at y 70 + 35 *
        // level - 3; level 4 gives 207.
        drawBar(39 + (menuLevel > 2 ? 30 : 0), (146 - (menuLevel > 2 ? 30 : 0)) * slideFrame / 3, sectionY + rowSpacing * menuLevel - 3, 0, false);
        slideFrame++;
        if(slideFrame > 3) {
            slideFrame = 3;
        }
        for(int row = 0; row < 3; row++) {
            drawClipped(g, menuImages.getPlainImage(38), 67, sectionY + rowSpacing * row, 0, 14 * (5 + row), 56, 14, 20);
            AppState.addHitArea(4096 + row, 67, sectionY + rowSpacing * row, 56, 14);
        }
        for(int row = 0; row < 3; row++) {
            // Each row marker uses the second 20-pixel frame when its row is selected.
            drawClipped(g, menuImages.getPlainImage(60), 42, sectionY + rowSpacing * row - 3, menuLevel != row ? 0 : 20, 0, 20, 20, 20);
        }
        for(int row = 0; row < 3; row++) {
            switch(row) {
            case 0: // '\0'
                // One image holds all value labels in 14-pixel rows: sides from row 0, strengths
                // from row 3, and handicaps from row 7.
                drawClipped(g, menuImages.getPlainImage(36), 163, sectionY + rowSpacing * row, 0, 14 * (0 + sideChoice), 41, 14, 17);
                break;

            case 1: // '\001'
                drawClipped(g, menuImages.getPlainImage(36), 163, sectionY + rowSpacing * row, 0, 14 * (3 + strengthChoice), 41, 14, 17);
                break;

            case 2: // '\002'
                drawClipped(g, menuImages.getPlainImage(36), 163, sectionY + rowSpacing * row, 0, 14 * (7 + handicapChoice), 41, 14, 17);
                int controlX = 79;
                for(int i = 0; i < handicapCounts.length; i++) {
                    // The count controls sit below the handicap row at y 175, 210 and 245, and can
                    // be tapped only once the handicap row or a count row is active.
                    int controlY = sectionY + rowSpacing * row + i * 35 + 35;
                    menuImages.getPlainImage(59);
                    drawClipped(g, menuImages.currentImage, controlX, controlY, 0, 17 * i, 38, 17, 4 | 0x10);
                    if(menuLevel >= 2) {
                        AppState.addHitArea(4099 + i, controlX, controlY, 38, 17);
                    }
                    if(menuLevel == 3 + i) {
                        drawBanner(g, controlX + 41, controlX + 67, controlY + 2, 20, 20);
                        // Tapping the arrows beside the active count reports the left and right
                        // key codes, so it reuses the key handling above.
                        AppState.addHitArea(-3, controlX + 41, controlY + 2, 20, 20);
                        AppState.addHitArea(-4, controlX + 67, controlY + 2, 20, 20);
                    }
                    drawNumber(handicapCounts[i], controlX + 57, controlY + 3);
                }
                break;
            }
        }
        if(menuLevel <= 2) {
            drawBanner(g, 143, 183, sectionY + rowSpacing * menuLevel, 8 | 0x10, 4 | 0x10);
            AppState.addHitArea(-3, 123, sectionY + rowSpacing * menuLevel, 20, 20);
            AppState.addHitArea(-4, 183, sectionY + rowSpacing * menuLevel, 20, 20);
        }
        drawPanelLeft(2);
        drawPanelRight(2);
    }

    /**
     * The two arrow images move outward by bannerOffset, which is shared by every call. The offset
     * flips direction after passing 5 or going below 0, so it swings between -1 and 6, and several
     * banners in one frame advance it faster.
     */
    protected void drawBanner(Graphics g, int leftMin, int rightMax, int y, int leftAnchor, int rightAnchor) {
        menuImages.getPlainImage(4);
        g.drawImage(leftBanner, leftMin - bannerOffset, y, leftAnchor);
        g.drawImage(rightBanner, rightMax + bannerOffset, y, rightAnchor);
        bannerOffset += bannerStep;
        if(bannerOffset > 5 || bannerOffset < 0) {
            bannerStep = -bannerStep;
        }
    }

    /**
     * Draws digits right to left from a strip of 9x12 cells, so drawX is where the last digit
     * goes; for 25, '5' is at drawX and '2' at drawX - 9. Zero draws a single '0', and negative
     * values draw nothing.
     */
    private void drawNumber(int value, int drawX, int drawY) {
        menuImages.getPlainImage(32);
        int remaining = value;
        int x = drawX;
        if(value == 0) {
            drawClipped(AppState.graphics, menuImages.currentImage, x, drawY, 0, 0, 9, 12, 20);
        } else {
            for(; remaining > 0; remaining /= 10) {
                drawClipped(AppState.graphics, menuImages.currentImage, x, drawY, remaining % 10 * 9, 0, 9, 12, 20);
                x -= 9;
            }
        }
    }

    /**
     * Records the option for the board, prepares a new game and requests the board screen.
     */
    public void openNewGame(int flags) {
        lastOption = flags;
        boardView.newChosenGame(true);
        onResult(6);
    }

    private void paintMainList(Graphics g) {
        // 10 entries with the trial offered, otherwise 9. A page shows 6 rows, 29 pixels apart,
        // starting at y 110.
        int limit = freePlayAllowed ? 10 : 9;
        int pageSize = 6;
        int startY = 110;
        drawMenuFrame(g, -75, false);
        for(int i = listScroll; i < pageSize + listScroll; i++) {
            cloudImages.getPlainImage(13);
            g.drawImage(cloudImages.currentImage, 120, startY, 17);
            cloudImages.getPlainImage(8);
            // each 4-bit nibble of the constant selects the label row for a menu slot
            drawClipped(g, cloudImages.currentImage, 120, startY + 5, 0, (int)(18L * (582342685200L >> ((freePlayAllowed ? i : i + 1) << 2) & 0xfL)), 90, 18, 17);
            if(listCursor == i) {
                cloudImages.getPlainImage(14);
                // The two highlight pieces slide in from 120 pixels apart over three frames, and
                // the larger label is drawn only once they meet.
                AppState.drawImage(cloudImages.currentImage, 120 + cursorShift, startY - 1, 4 | 0x10);
                g.drawImage(cloudImages.currentImage, 120 - cursorShift, startY - 1, 8 | 0x10);
                if(cursorShift == 0) {
                    cloudImages.getPlainImage(9);
                    drawClipped(g, cloudImages.currentImage, 120, startY + 2, 0, (int)(25L * (582342685200L >> ((freePlayAllowed ? i : i + 1) << 2) & 0xfL)), 115, 25, 17);
                }
                cursorShift -= 60;
                if(cursorShift < 0) {
                    cursorShift = 0;
                }
            }
            startY += 29;
        }
        // The arrows are drawn above and below the page, and switch to their pressed image while
        // the matching key is down in this frame.
        if(listCursor > 0) {
            switch(AppState.keyCode) {
            case -1: // '\377'
            case 50: // '2'
                cloudImages.getPlainImage(20);
                break;

            default:
                cloudImages.getPlainImage(19);
                break;
            }
            Image upArrow = cloudImages.currentImage;
            g.drawImage(upArrow, 120, startY - pageSize * 29 - 6, 1 | 0x20);
        }
        if(listCursor < limit - 1) {
            switch(AppState.keyCode) {
            case -2: // '\376'
            case 56: // '8'
                cloudImages.getPlainImage(20);
                break;

            default:
                cloudImages.getPlainImage(19);
                break;
            }
            Image downArrow = cloudImages.currentImage;
            AppState.drawImage(downArrow, 120, startY + 6, 1 | 0x10);
        }
        // While the dialog is open, only its keys are handled; a confirm on choice 0, or touch
        // code 36864, calls AppState.confirm.
        if(dialogOpen) {
            switch(AppState.keyCode) {
            case -7: // '\371'
                AppState.playSound(soundSelect);
                closeDialog();
                break;

            case -6: // '\372'
            case -5: // '\373'
            case 53: // '5'
                AppState.playSound(soundSelect);
                closeDialog();
                if(dialogChoice == 0) {
                    AppState.confirm();
                    break;
                }
                closeDialog();
                break;

            case 36864:
            case 36865:
                closeDialog();
                if(AppState.keyCode - 36864 == 0) {
                    AppState.confirm();
                }
                break;
            }
            return;
        }
        // Stays -1 unless a select key or a list tap happened, so neither choice table below runs.
        int choice = -1;
        switch(AppState.keyCode) {
        case -6: // '\372'
        case -5: // '\373'
        case 53: // '5'
            AppState.playSound(soundSelect);
            choice = listCursor;
            break;

        case -2: // '\376'
        case 56: // '8'
            AppState.playSound(soundMove);
            listCursor = AppState.stepUp(listCursor, limit, false);
            cursorShift = 120;
            // The page scrolls by one row when the cursor moves past either edge, keeping the
            // cursor visible.
            if(listCursor >= listScroll + pageSize) {
                listScroll++;
            }
            break;

        case -1: // '\377'
        case 50: // '2'
            AppState.playSound(soundMove);
            listCursor = AppState.stepDown(listCursor, limit, false);
            cursorShift = 120;
            if(listScroll > 0 && listCursor < listScroll) {
                listScroll--;
            }
            break;
        }
        // Touch codes from 4096 select and activate an entry directly.
        if(AppState.keyCode >= 4096 && AppState.keyCode <= 4112) {
            listCursor = AppState.keyCode - 4096;
            choice = listCursor;
        }
        // The two tables hold the same screens, shifted by one position when the trial entry is
        // absent.
        if(!freePlayAllowed) {
            switch(choice) {
            case 0: // '\0'
                aiSideAllowed = false;
                onResult(9);
                break;

            case 1: // '\001'
                aiSideAllowed = false;
                onResult(10);
                break;

            case 2: // '\002'
                aiSideAllowed = false;
                openScreen(12, true);
                break;

            case 3: // '\003'
                onResult(8);
                break;

            case 4: // '\004'
                smsScreen.loadResources();
                onResult(16);
                break;

            case 5: // '\005'
                scoreScreen.openForum(0);
                break;

            case 6: // '\006'
                scoreScreen.openRanking(0);
                break;

            case 7: // '\007'
                onResult(3);
                break;

            case 8: // '\b'
                smsScreen.loadResources();
                onResult(16);
                pendingFlag = true;
                break;
            }
        } else {
            switch(choice) {
            case 0: // '\0'
                // The trial game is marked with aiSideAllowed, which startMode later uses to end
                // free play.
                aiSideAllowed = true;
                aiTurn = 0;
                openNewGame(0);
                showTimedMessage("\u672C\u5C40\u6218\u610F\u6B63\u9163\uFF0C\u8BF7\u8BD5\u73A9\u3002", 40);
                break;

            case 1: // '\001'
                aiSideAllowed = false;
                onResult(9);
                break;

            case 2: // '\002'
                aiSideAllowed = false;
                onResult(10);
                break;

            case 3: // '\003'
                aiSideAllowed = false;
                openScreen(12, true);
                break;

            case 4: // '\004'
                onResult(8);
                break;

            case 5: // '\005'
                smsScreen.loadResources();
                onResult(16);
                break;

            case 6: // '\006'
                scoreScreen.openForum(0);
                break;

            case 7: // '\007'
                scoreScreen.openRanking(0);
                break;

            case 8: // '\b'
                onResult(3);
                break;

            case 9: // '\t'
                smsScreen.loadResources();
                onResult(16);
                pendingFlag = true;
                break;
            }
        }
        // Drawn every frame after input handling, which requires scoreScreen to have been created.
        scoreScreen.drawMarquee("\u5F3A\u70C8\u63A8\u8350\u8FDB\u5165[\u6BB5\u4F4D\u6311\u6218]\u4E0E\u5176\u4ED6\u73A9\u5BB6\u8054\u7F51\u6311\u6218\uFF01", 0, 58, 240, 30);
    }

    /**
     * From -30 in steps of 15, the panel reaches 40 after six frames.
     */
    private void resetPanelLeft() {
        leftPanelX = -30;
    }

    /**
     * Slides a bar and the left half of image 31 in from the left edge; an index outside 0 to 3
     * shows the panel fully at once. Anchor 36 is BOTTOM|LEFT at y 315.
     */
    public void drawPanelLeft(int index) {
        drawBar(leftPanelX - 40, 40, 298, index, false);
        if(index >= 0 && index <= 3) {
            leftPanelX += 15;
            if(leftPanelX >= 40) {
                leftPanelX = 40;
            }
        } else {
            leftPanelX = 40;
        }
        menuImages.getPlainImage(31);
        drawClipped(AppState.graphics, menuImages.currentImage, leftPanelX - 40 + 5, 315, 0, 0, 35, 17, 36);
    }

    private void resetPanelRight() {
        rightPanelX = -30;
    }

    public void onDestroy() {
    }

    /**
     * Mirrors drawPanelLeft using a negative width, so the bar extends left from 240 - rightPanelX
     * + 40; at 40 it covers x 200 to 240. The right half of image 31 is drawn with anchor 40,
     * BOTTOM|RIGHT.
     */
    public void drawPanelRight(int index) {
        drawBar(240 - rightPanelX + 40, -40, 298, index, false);
        if(index >= 0 && index <= 3) {
            rightPanelX += 15;
            if(rightPanelX >= 40) {
                rightPanelX = 40;
            }
        } else {
            rightPanelX = 40;
        }
        menuImages.getPlainImage(31);
        drawClipped(AppState.graphics, menuImages.currentImage, 240 - rightPanelX + 40 - 5, 315, 35, 0, 35, 17, 40);
    }

    /**
     * A negative width draws the bar to the left of x and puts the end cap at its far left. With
     * doubled set, a second cap is drawn at x. Bars are 20 pixels tall.
     */
    public void drawBar(int x, int width, int y, int barStyle, boolean doubled) {
        if(barStyle < 0 || barStyle >= barColors.length) {
            return;
        }
        int barColor = barColors[barStyle];
        boolean leftBar = width < 0;
        AppState.graphics.setColor(barColor);
        AppState.graphics.fillRect(leftBar ? x + width : x, y, Math.abs(width), 20);
        if(leftBar) {
            AppState.drawImage(menuImages.getPlainImage(61 + barStyle), x + width, y, 24);
            if(doubled) {
                AppState.graphics.drawImage(menuImages.getPlainImage(61 + barStyle), x, y, 20);
            }
        } else {
            AppState.graphics.drawImage(menuImages.getPlainImage(61 + barStyle), x + width, y, 20);
            if(doubled) {
                AppState.drawImage(menuImages.getPlainImage(61 + barStyle), x, y, 24);
            }
        }
    }

    /**
     * Turns the MIDP anchor bits (8 RIGHT, 32 BOTTOM, 1 HCENTER, 2 VCENTER) into a top-left
     * corner, clips to one cell, and shifts the whole image so the cell lands there. For example,
     * anchor 17 with an 81-wide cell at x 120 starts at 80. The clip is then reset to the full
     * screen, replacing any clip the caller had set.
     */
    public static void drawClipped(Graphics g, Image image, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
        int drawX = x;
        int drawY = y;
        if((anchor & 8) == 8) {
            drawX -= clipW;
        }
        if((anchor & 0x20) == 32) {
            drawY -= clipH;
        }
        if((anchor & 1) == 1) {
            drawX -= clipW >> 1;
        }
        if((anchor & 2) == 2) {
            drawY -= clipH >> 1;
        }
        g.setClip(drawX, drawY, clipW, clipH);
        g.drawImage(image, drawX - clipX, drawY - clipY, 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * confirmDefault true preselects yes (choice 0), false preselects no.
     */
    public void showDialog(String text, boolean confirmDefault) {
        dialogOpen = true;
        dialogChoice = confirmDefault ? 0 : 1;
        dialogText = text;
    }

    public void closeDialog() {
        dialogOpen = false;
        dialogText = "";
    }

    /**
     * Left or right toggles the choice, and the highlight square moves between x 93 and x 123. The
     * square is tinted only on the board screen in day phase 1. The question is drawn above the
     * two option labels at y 163.
     */
    private void paintDialog(Graphics g) {
        if(!dialogOpen) {
            return;
        }
        switch(AppState.keyCode) {
        case -3: // '\375'
        case -4: // '\374'
        case 52: // '4'
        case 54: // '6'
            dialogChoice = dialogChoice == 0 ? 1 : 0;
            break;
        }
        AppState.fillAlpha(0, 130, 240, 60, 0, 100);
        int yOffset = 0;
        g.setColor(16181684);
        if(dialogChoice == 0)
            AppState.fillAlpha(93, 160 + yOffset, 24, 24, currentScreen != 6 || boardView.dayPhase != 1 ? 0 : 10526883, 150);
        else
            AppState.fillAlpha(123, 160 + yOffset, 24, 24, currentScreen != 6 || boardView.dayPhase != 1 ? 0 : 10526883, 150);
        g.setColor(0xffffff);
        drawOutlinedText(g, dialogText, 120, 160 + yOffset - 3 - 18 + 0, 17, 0xffffff, 2039583);
        g.drawString("\u662f", 105, 163 + yOffset + 0, 17);
        g.drawString("\u5426", 135, 163 + yOffset + 0, 17);
    }

    /**
     * Tiles image 7 every 29 pixels inside a clip of the box height, then draws the header and
     * footer caps. For height 300 at y 161, top is 1, eleven tiles fill y 11 to 311, and the
     * footer sits at 311.
     */
    public void drawDialogBox(Graphics g, int height, int y) {
        int top = y - height / 2 - 10;
        g.setClip(0, top + 10, 240, height);
        for(int i = 0; i < height / 29 + 1; i++)
            g.drawImage(menuImages.getPlainImage(7), 120, top + 10 + i * 29, 17);

        g.setClip(0, 0, 240, 320);
        menuImages.getPlainImage(9);
        g.drawImage(menuImages.currentImage, 120, top, 17);
        menuImages.getPlainImage(5);
        g.drawImage(menuImages.currentImage, 120, y + height / 2, 17);
    }

    public void setMessageLines(int offset) {
        messageOffset = offset;
    }

    /**
     * messageTime is set before setMessageText so that a -1 limit is seen there and marks the
     * message as blocking.
     */
    public void showTimedMessage(String text, int time) {
        messageTime = time;
        setMessageText(text);
        messageOffset = 0;
    }

    /**
     * Starting the counter at 1 makes the timed message visible on the next paint; the text is
     * wrapped at a width of 200.
     */
    public void setMessageText(String text) {
        messageOffset = 0;
        messageState = 1;
        messageBody = text;
        messageLines = TextLines.measureWrap(messageBody, 200, 6);
        if(messageTime == -1) {
            messageBlocking = true;
        }
    }

    /**
     * Also restores the 10-frame default and unblocks, so the next message starts with standard
     * timing.
     */
    public void clearMessage() {
        messageState = 0;
        messageLines = null;
        messageTime = 10;
        messageBlocking = false;
    }

    /**
     * Closes the current message and shows the next one from the queue, if any; setMessageBody
     * reopens the overlay. queueMessages must have run first.
     */
    public void nextMessage() {
        messageOpen = false;
        messageSlide = 120;
        messageIndex++;
        if(messageIndex < messageQueue.length) {
            setMessageBody(messageQueue[messageIndex]);
        }
    }

    /**
     * Shows the first message at once, so the array must contain at least one element.
     */
    public void queueMessages(String messages[]) {
        messageQueue = messages;
        messageIndex = 0;
        setMessageBody(messageQueue[messageIndex]);
    }

    /**
     * Each message slides in from 120 pixels to the right.
     */
    public void setMessageBody(String text) {
        messageBody = text;
        messageLines = TextLines.measureWrap(messageBody, 200, 6);
        messageSlide = 120;
        messageOpen = true;
    }

    /**
     * The box height is 20 pixels per line plus 2; with two lines, that is 42, and the text starts
     * at 160 - 21 = 139. At most two lines are drawn. The full-screen hit area reports -6, so a
     * tap acts as a key and advances the queue.
     */
    private void paintMessage(Graphics g) {
        if(!messageOpen) {
            return;
        }
        int slideX = messageSlide;
        int textGap = 2;
        int lines = 2;
        int boxHeight = (18 + textGap) * messageLines[0] + textGap;
        AppState.fillAlpha(0, 140, 240, 50, 0, 100);
        AppState.addHitArea(-6, 0, 0, 240, 320);
        int lineY = 160 - boxHeight / 2;
        if(messageLines[0] == 1) {
            g.setColor(0xffffff);
            g.drawString(messageBody, 120 + slideX, lineY + textGap + 0, 17);
        } else {
            int startOffset = 0;
            for(int i = 0; i < lines && i < messageLines[0]; i++) {
                if(i == 0) {
                    startOffset = 0;
                } else {
                    startOffset += messageLines[i];
                }
                int endOffset = i + 1 >= messageLines[0] ? messageBody.length() : startOffset + messageLines[i + 1];
                if(endOffset >= messageBody.length()) {
                    endOffset = messageBody.length();
                }
                g.setColor(0xffffff);
                g.drawString(messageBody.substring(startOffset, endOffset), 120 + slideX, lineY + textGap + (18 + textGap) * i + 0, 17);
            }
        }
        messageSlide -= 10;
        if(messageSlide < 0) {
            messageSlide = 0;
        }
    }

    /**
     * Same layout as paintMessage, shifted down by messageOffset and outlined, with its own hit
     * area. The counter goes up after drawing, so a limit of 10 shows frames 1 to 9 and clears
     * when it reaches 10; with -1, it never clears.
     */
    private void paintTimedMessage(Graphics g) {
        if(messageState <= 0) {
            return;
        }
        int textGap = 2;
        int lines = 2;
        int boxHeight = (18 + textGap) * messageLines[0] + textGap;
        AppState.fillAlpha(0, 135 + messageOffset, 240, 50, 0, 100);
        AppState.addHitArea(36866, 0, 135 + messageOffset, 240, 50);
        int lineY = 160 - boxHeight / 2 + messageOffset;
        if(messageLines[0] == 1) {
            drawOutlinedText(g, messageBody, 120, lineY + textGap + 0, 17, 0xffffff, 0);
        } else {
            int startOffset = 0;
            for(int i = 0; i < lines && i < messageLines[0]; i++) {
                if(i == 0) {
                    startOffset = 0;
                } else {
                    startOffset += messageLines[i];
                }
                int endOffset = i + 1 >= messageLines[0] ? messageBody.length() : startOffset + messageLines[i + 1];
                if(endOffset >= messageBody.length()) {
                    endOffset = messageBody.length();
                }
                drawOutlinedText(g, messageBody.substring(startOffset, endOffset), 120, lineY + textGap + (18 + textGap) * i + 0, 17, 0xffffff, 0);
            }
        }
        messageState++;
        if(messageTime == -1) {
            return;
        }
        if(messageState >= messageTime)
            clearMessage();
    }

    /**
     * Task 1 runs the board's best-move search; other task ids do nothing.
     */
    public static void runTask(int task) {
        switch(task) {
        case 1: // '\001'
            boardView.searchBestMove();
            break;
        }
    }

    public void paintDialogBackground() {
        smsScreen.paintBackground(AppState.graphics);
    }

    public void setSoundOn(boolean on) {
        AppState.setSoundOn(on);
    }

    public void openRatedMenu() {
        onResult(10);
    }

    public void openMainList() {
        onResult(2);
    }

	public void openBoardMenu() {
        onResult(6);
        boardView.setPhase(6);
	}

    /**
     * Mode 1 selects SMS-screen state 5 and any other value selects state 1, before the payment
     * request goes out.
     */
    public void setMode(int mode) {
        if(mode == 1) {
			smsScreen.setState(5);
        } else {
			smsScreen.setState(1);
        }
		requestPayment();
	}

	public void resume() {
		smsScreen.setState(0);
	}

    /**
     * Progress is saved before activateMode, so the level state is already set when its flags are
     * persisted and pending markers are settled.
     */
    public void restart() {
        saveProgress();
        activateMode();
        smsScreen.setState(2);
    }

    public void showLeftLabel(String text, int color) {
        drawLeftLabel(text, color);
    }

    public void showRightLabel(String text, int color) {
        drawRightLabel(text, color);
    }
}
