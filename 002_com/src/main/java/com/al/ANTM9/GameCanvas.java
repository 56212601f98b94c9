/*
 * Runs the game's screen stack. It turns MenuEntry messages from MessageRouter into screens in
 * dispatch, keeps settings and scores in a shared record store, and draws soft keys and a
 * scrolling dialog over the active screen. Much state is static and read by other screens: the
 * localized labels, the font, the popup text box and the settings flags. The constructor needs its
 * order: font, record store, loading panel and splash, stats, then strings before saved settings.
 * Each frame, update hands a queued command to the pet screen once that screen is ready, shows the
 * loading panel when no other screen is busy, and resets MessageRouter.
 */
package com.al.ANTM9;

import com.al.ANTM9.commonUI.MsisdnPopup;
import com.al.ANTM9.commonUI.ScoreScreen;
import com.al.ANTM9.minigame.MinigameScreen;
import com.al.ANTM9.minigame.selreno.SelrenoGame;
import com.al.bpgamedev.BaseScreen;
import com.al.bpgamedev.GameMIDlet;
import com.al.bpgamedev.Screen;
import com.al.bpgamedev.util.Layout;
import com.al.bpgamedev.util.MenuEntry;
import com.al.bpgamedev.util.TextResources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Screen {
    /**
     * Seeded from the clock once, when the class loads, and shared through this static field.
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Indexed by avatar id minus one, so valid ids run from 1 to 13. The value is passed to
     * PetStats.setMode and fills the {body} part of avatar image paths, and its parity picks the
     * clothes numbering in avatarImagePath.
     */
    public static final int[] bodyTypes = new int[]{2, 1, 1, 2, 1, 1, 1, 1, 1, 1, 2, 1, 1};

    /**
     * Drawn at the top-left by paintBackground; its height also gives getTopBarHeight and
     * getDialogBottom.
     */
    private Image topBar;

    /**
     * Built in the constructor before any text is measured or wrapped; static so other screens
     * reach it through getFont.
     */
    private static Layout font;
    /**
     * Created at the end of the constructor, after strings load. Until then it is null for
     * paintDialog and LoadingPanel.
     */
    private static PopupPanel textBox;
    /**
     * Marker text read from LINE; replaceAll turns each occurrence in multi-line resources into
     * newline.
     */
    public static String lineText;
    public static String newline;
    public static String prefixText;
    /**
     * Pixel width of one CJK character in the loaded font; setDialog subtracts it from the body
     * wrap width.
     */
    public static int cjkCharWidth;
    /**
     * Two entries, filled from SCORE[0] and SCORE[1] by loadStrings.
     */
    public static String[] scoreLabels;
    public static String formBackLabel;
    public static String gameTitle;
    /**
     * Localized soft-key labels filled by loadStrings. getCommandId maps each one back to a
     * command id by string equality, so two labels loaded with the same text both map to the first
     * id tested.
     */
    public static String menuLabel;
    public static String backLabel;
    public static String exitLabel;
    public static String nextLabel;
    public static String yesLabel;
    public static String noLabel;
    public static String endLabel;
    public static String okLabel;
    public static String sendLabel;
    public static String quitLabel;
    public static String dismissLabel;
    public static String getItLabel;
    public static String skipLabel;
    public static String buyLabel;
    public static String tryLabel;
    /**
     * Command ids double as frame indices of the softKeyText strip, which is cut into 13 frames,
     * so ids 0 to 12 each pick one painted label. noneCommandId (-1) means that side is not drawn.
     */
    public static int menuCommandId = 0;
    public static int backCommandId = 1;
    public static int exitCommandId = 2;
    public static int nextCommandId = 3;
    public static int yesCommandId = 4;
    public static int noCommandId = 5;
    public static int endCommandId = 6;
    public static int okCommandId = 7;
    public static int sendCommandId = 8;
    public static int quitCommandId = 9;
    public static int dismissCommandId = 10;
    public static int noneCommandId = -1;
    public static int buyCommandId = 11;
    public static int tryCommandId = 12;
    /**
     * Command ids of the painted left and right keys; paintSoftKeys skips a side whose id is
     * noneCommandId.
     */
    public int leftSoftKeyAction;
    public int rightSoftKeyAction;
    public Sprite softKeyText;
    /**
     * One key image, drawn plain on the left and mirrored on the right.
     */
    private Sprite softKey;
    /**
     * Index 1 starts at 1 and gains the font height in the constructor; getBarSize returns it.
     */
    private int[] barSize;
    public static final int[] progressColors = new int[]{0, 16645629};
    /**
     * Logical 200 by 200 play area; origin centres it on the real display.
     */
    private final int[] screenSize;
    private final int[] origin;
    private final int[] margin;
    /**
     * First visible wrapped dialog row. handleKey keeps it between 0 and the row count minus the
     * rows that fit.
     */
    private int currentScroll;
    private String[] wrappedTitle;
    private String[] wrappedText;
    /**
     * Name of the running minigame screen, set by the Minigame message. Pausing, resuming and the
     * Main Menu branch look the game up by this name.
     */
    public String currentScreenKey;
    public static int userId = 1;
    public static String userName = "";
    public static boolean isNewGame = true;
    public static boolean soundOn = true;
    public static boolean vibrationOn = true;
    public static boolean smsOn = false;
    public static boolean ivrOn = false;
    /**
     * Opened once in the constructor before loadSettings reads from it; every static save helper
     * writes through it.
     */
    public static RecordStore recordStore;
    /**
     * Same array object as PetStats.labels. Once loadStrings writes the ABILITY texts into that
     * array, those texts become the stat record keys used by loadSettings and saveScores.
     */
    public static final String[] scoreKeys;
    public static int saveInterval = 300000;
    /**
     * Loaded from the playtime record and written back by savePlayTime.
     */
    private long playTime;
    private String errorText;
    /**
     * Opened by the Tamagotchi Echo message when exiting is allowed.
     */
    public static String echoUrl;
    private boolean loadingShown;
    /**
     * When false, showNotify and hideNotify skip the Screen handlers but still resume or pause the
     * minigame.
     */
    private boolean active;

    /**
     * Timers advanced only by update: the long one every 75 seconds, the short one every 15
     * seconds.
     */
    private long lastShortTick;
    private long lastLongTick;

    /**
     * Screen frozen by showMenu while the main menu is up, kept with its soft-key labels so
     * resumeSavedScreen can restore both.
     */
    private BaseScreen savedScreen;
    private String[] savedSoftKeys;

    /**
     * Pet stats and money, filled by loadSettings, replaced by Score Sync and reset by
     * resetScores.
     */
    private PetStats scores;
    /**
     * Latest Tama Emotion message; used only when Tama Start has to create the pet screen.
     */
    private MenuEntry emotionMessage;
    /**
     * Tama Head, Body and Cloth messages queue in these vectors in arrival order until Tama Start
     * drains them.
     */
    private Vector headMessages;
    private Vector bodyMessages;
    private Vector clothMessages;
    /**
     * Screen frozen by showConfirm or showConfigMsg; closeConfigMsg brings it back and clears it.
     */
    private BaseScreen configScreen;
    private String[] configSoftKeys;
    private NameInputScreen nickNameForm;
    /**
     * Stays registered for the canvas lifetime. update and paintScreen test its state, and screens
     * that load heavily become its progress source.
     */
    private LoadingPanel loadingPanel;
    private String statusText;
    /**
     * Tamagotchi Command waiting for the pet screen; update or runPendingEntry delivers it once
     * and clears it.
     */
    private MenuEntry commandMessage;
    /**
     * While true, the loading panel ignores the key that would close the overlay.
     */
    private boolean busy;
    /**
     * Chooses what Tamagotchi Echo does: open echoUrl and quit, or return to the pet status
     * frames.
     */
    private boolean exitAllowed;
    /**
     * Ids from the latest Eliminated Avatar message. It stays empty until one arrives, so
     * hasEliminatedAvatar answers false for every id before then.
     */
    private int[] eliminatedAvatars;
    /**
     * Set by a caller so that the next Eliminated Avatar message also requests the avatar page,
     * once.
     */
    private boolean avatarPageRequested;
    /**
     * Set once a Score Sync message has filled the stats.
     */
    public static boolean scoreSynced = false;
    private String highScoreTitle;
    private String scorePageTitle;
    public static boolean welcomeAccepted = false;
    private BillingScene billingPanel;
    /**
     * When true, paintScreen draws the dialog and soft keys on top, and the loading panel takes
     * keys to close it.
     */
    private boolean overlayVisible;

    public final void setExitAllowed(boolean allowed) {
        this.exitAllowed = allowed;
    }

    public static final Layout getFont() {
        return font;
    }

    public static final PopupPanel getTextBox() {
        return textBox;
    }

    public final void setPlayTime(long time) {
        this.playTime = time;
    }

    public final long getPlayTime() {
        return this.playTime;
    }

    /**
     * Writes play time as decimal text and commits at once, unlike the flag setters.
     */
    public final void savePlayTime() {
        saveRecord("playtime", String.valueOf(this.playTime).getBytes());
        recordStore.commit();
    }

    static {
        // Runs after the static field initializers above. scoreKeys is bound here, before any
        // strings are loaded.
        newline = "\n";
        scoreLabels = new String[2];
        gameTitle = "Selreno";
        scoreKeys = PetStats.labels;
    }

    public GameCanvas(GameMIDlet midlet) {
        super(midlet);
        // Both sides start with no soft key painted.
        this.leftSoftKeyAction = noneCommandId;
        this.rightSoftKeyAction = noneCommandId;
        this.barSize = new int[]{48, 1};
        this.screenSize = new int[]{200, 200};
        this.origin = new int[2];
        this.margin = new int[]{5, 5};
        this.currentScroll = 0;
        this.headMessages = new Vector();
        this.bodyMessages = new Vector();
        this.clothMessages = new Vector();
        this.configScreen = null;
        this.configSoftKeys = null;
        this.statusText = "";
        this.busy = false;
        this.exitAllowed = false;
        this.eliminatedAvatars = new int[0];
        this.avatarPageRequested = false;
        this.highScoreTitle = "";
        this.scorePageTitle = "";
        this.currentScreenKey = null;
        this.playTime = 0;
        this.loadingShown = false;
        this.active = true;
        this.lastShortTick = 0;
        this.setScreenMode(0);
        this.setFullScreenMode(true);
        // The font must exist before loadStrings runs and before setDialog wraps any text.
        font = new Layout(this.getMidlet().getTextResources());

        Image softKeyImg;
        try {
            // Face 64, style 0 and size 8 are the MIDP constants for a small, plain, proportional
            // font.
            font.setFont(Font.getFont(64, 0, 8));
            cjkCharWidth = font.stringWidth("一");
            this.topBar = Image.createImage("/topbar.png");
            this.softKey = new Sprite(Image.createImage("/softkey.png"));
            softKeyImg = Image.createImage("/softkeytext.png");
            // The label strip holds 13 frames stacked vertically, matching command ids 0 to 12.
            this.softKeyText = new Sprite(softKeyImg, softKeyImg.getWidth(), softKeyImg.getHeight() / 13);
        } catch (IOException e) {
            ;
        }

        // Opened before loadSettings, which reads every saved value from it.
        recordStore = new RecordStore("ANTM9RMS");
        // The loading panel is added first and stays registered; update shows it when needed.
        this.loadingPanel = new LoadingPanel(this);
        this.addScreen(this.loadingPanel);
        // The splash is given an entry titled billing, the title dispatch answers with
        // BillingScene.
        BaseScreen splash = new SplashScreen("splash.jpg", MenuEntry.create("billing"));
        splash.setUpdateEnabled(true);
        splash.setPaintEnabled(true);
        this.addScreen(splash);
        this.showScreen(splash.getName());
        // Stats must exist before loadSettings fills them.
        this.scores = new PetStats();
        // Centres the 200 by 200 area; on a 240 by 320 display, origin becomes (20, 60).
        this.origin[0] = (this.getWidth() - this.screenSize[0]) / 2;
        this.origin[1] = (this.getHeight() - this.screenSize[1]) / 2;
        // Strings load before settings because the stat record keys are the ABILITY texts that
        // loadStrings writes into PetStats.labels.
        this.loadStrings();
        this.loadSettings();
        textBox = new PopupPanel();
        // Bar height becomes 1 plus the font height.
        this.barSize[1] += font.getHeight();
    }

    public final void loadStrings() {
        TextResources textResources = this.getMidlet().getTextResources();

        try {
            // Opens the default text set; each get then looks up one key in it.
            textResources.open("");
            lineText = textResources.get("LINE");
            textResources.get("LOADING");
            replaceAll(textResources.get("ERROR_MESSAGE"), lineText, newline);
            // PREFIX may hold LINE markers; replaceAll turns each into a line break.
            prefixText = replaceAll(textResources.get("PREFIX"), lineText, newline);

            int i;
            // Indexed keys follow NAME[i]; here SCORE[0] and SCORE[1] fill the two score labels.
            for(i = 0; i < scoreLabels.length; ++i) {
                scoreLabels[i] = textResources.get("SCORE[" + i + "]");
            }

            formBackLabel = textResources.get("FORM_BACK");
            menuLabel = textResources.get("MENU");
            backLabel = textResources.get("BACK");
            exitLabel = textResources.get("EXIT");
            nextLabel = textResources.get("NEXT");
            yesLabel = textResources.get("YES");
            noLabel = textResources.get("NO");
            endLabel = textResources.get("END");
            textResources.get("OPTIONS");
            okLabel = textResources.get("OK");
            sendLabel = textResources.get("SEND");
            quitLabel = textResources.get("QUIT");
            dismissLabel = textResources.get("DISMISS");
            textResources.get("QUESTION");
            textResources.get("ANSWER");
            textResources.get("MAP");
            getItLabel = textResources.get("GETIT");
            skipLabel = textResources.get("SKIP");
            buyLabel = textResources.get("BUY");
            tryLabel = textResources.get("TRY");

            AvatarRoom.eliminatedTitle = textResources.get("EL_TITLE");
            AvatarRoom.eliminatedText = textResources.get("ELIMINATED");

            for(i = 0; i < AvatarRoom.avatarNames.length; ++i) {
                AvatarRoom.avatarNames[i] = textResources.get("GIRL[" + i + "]");
            }

            // These texts also serve as stat record keys through scoreKeys, so changing the
            // ABILITY strings changes where stats are saved.
            for(i = 0; i < PetStats.labels.length; ++i) {
                PetStats.labels[i] = textResources.get("ABILITY[" + i + "]");
            }

            NameInputScreen.titleText = textResources.get("FORM_TITLE");
            NameInputScreen.fieldLabel = textResources.get("FORM_LABEL");
            NameInputScreen.backLabel = textResources.get("FORM_BACK");
            NameInputScreen.okLabel = textResources.get("FORM_ENTER");
            NameInputScreen.hintText = textResources.get("FORM_ERROR");
            this.highScoreTitle = textResources.get("HIGH_SCORE");
            this.scorePageTitle = textResources.get("SCORE_PAGE");

            for(i = 0; i < ScoreScreen.statLabels.length; ++i) {
                ScoreScreen.statLabels[i] = textResources.get("OVERALL[" + i + "]");
            }

            ScoreScreen.caption = textResources.get("AVERAGE");
            this.errorText = textResources.get("ERROR");
            SplashScreen.title = textResources.get("SPLASH_TITLE");

            for(i = 0; i < SplashScreen.lines.length; ++i) {
                SplashScreen.lines[i] = textResources.get("SPLASH_CONTENT[" + i + "]");
            }

            // If any get throws, close is not reached and the fields not yet assigned keep their
            // earlier values.
            textResources.close();
        } catch (IOException e) {
            ;
        }
    }

    public final void loadSettings() {
        // Each value is read in its own try block, so one missing or malformed record does not
        // stop the rest. The local defaults are what the catch branches write back.
        String name = "";
        int newGame;
        int avatarId = -1;
        int sound = 1;
        int vibration = 1;
        int sms = 0;
        int ivr = 0;

        try {
            // A missing or non-numeric UserId becomes -1, and setUserId saves and commits it.
            userId = Integer.parseInt(new String(recordStore.read("UserId")));
        } catch (Exception e) {
            setUserId(-1);
        }

        try {
            // The name is decoded as UTF-8.
            name = new String(recordStore.read("UserName"), "UTF-8");
            userName = name;
        } catch (Exception e) {
            setUserName(name);
        }

        try {
            // isNewGame and AvatarID share one try block; if isNewGame fails, AvatarID is not read
            // and avatarId stays -1.
            newGame = Integer.parseInt(new String(recordStore.read("isNewGame")));
            if (newGame != 0) {
                isNewGame = true;
            } else {
                isNewGame = false;
            }

            avatarId = Integer.parseInt(new String(recordStore.read("AvatarID")));
        } catch (Exception e) {
            ;
        } finally {
            // The finally block always calls setAvatarId, which rewrites AvatarID and isNewGame
            // from avatarId and commits.
            setAvatarId(avatarId);
            // Mode comes from bodyTypes only when PetStats reports a positive difficulty, because
            // the table is indexed from 1.
            if (PetStats.getDifficulty() > 0) {
                this.scores.setMode(bodyTypes[PetStats.getDifficulty() - 1]);
            }
        }

        try {
            sound = Integer.parseInt(new String(recordStore.read("isSoundOn")));
            if (sound != 0) {
                soundOn = true;
            } else {
                soundOn = false;
            }
        } catch (Exception e) {
            // On failure, sound keeps its default of 1 and is stored as on. Vibration works the
            // same way, while sms and ivr default to off.
            this.setSoundOn(sound == 1);
        }

        try {
            vibration = Integer.parseInt(new String(recordStore.read("isVibrationOn")));
            if (vibration != 0) {
                vibrationOn = true;
            } else {
                vibrationOn = false;
            }
        } catch (Exception e) {
            this.setVibrationOn(vibration == 1);
        }

        try {
            sms = Integer.parseInt(new String(recordStore.read("isSMSOn")));
            if (sms != 0) {
                smsOn = true;
            } else {
                smsOn = false;
            }
        } catch (Exception e) {
            this.setSmsOn(sms == 1);
        }

        try {
            ivr = Integer.parseInt(new String(recordStore.read("isIVROn")));
            if (ivr != 0) {
                ivrOn = true;
            } else {
                ivrOn = false;
            }
        } catch (Exception e) {
            this.setIvrOn(ivr == 1);
        }

        // Stats are read under the localized keys; an unreadable stat keeps whatever scores
        // already held.
        for(int i = 0; i < scoreKeys.length; ++i) {
            try {
                this.scores.setStat((byte)i, Integer.parseInt(new String(recordStore.read(scoreKeys[i]))));
            } catch (Exception e) {
                ;
            }
        }

        try {
            // Money and play time share a try block, so a failure on TotalScore skips reading
            // playtime.
            this.scores.setMoney(Integer.parseInt(new String(recordStore.read("TotalScore"))));
            this.playTime = Long.parseLong(new String(recordStore.read("playtime")));
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Stores 1 or 0 as decimal text and calls no commit itself. The shown commits are in dispatch,
     * saveScores, savePlayTime, setAvatarId and setUserId.
     */
    public final void setVibrationOn(boolean on) {
        vibrationOn = on;
        saveRecord("isVibrationOn", String.valueOf(on ? 1 : 0).getBytes());
    }

    public final void setSmsOn(boolean on) {
        smsOn = on;
        saveRecord("isSMSOn", String.valueOf(on ? 1 : 0).getBytes());
    }

    public final void setIvrOn(boolean on) {
        ivrOn = on;
        saveRecord("isIVROn", String.valueOf(on ? 1 : 0).getBytes());
    }

    /**
     * Writes each stat under its scoreKeys label and the money under TotalScore, then commits
     * once. A failed write is skipped so the others still go through.
     */
    public static final void saveScores() {
        int i;
        for(i = 0; i < scoreKeys.length; ++i) {
            try {
                saveRecord(scoreKeys[i], String.valueOf(PetStats.getStatValues()[i]).getBytes());
            } catch (Exception e) {
                ;
            }
        }

        try {
            saveRecord("TotalScore", String.valueOf(PetStats.getMoney()).getBytes());
        } catch (Exception e) {
            ;
        }

        recordStore.commit();
    }

    /**
     * Freezes panel so it stops updating and painting, then routes a Main Menu request. With a
     * saved screen present, dispatch builds the menu with firstShow false.
     */
    public final void showMenu(BaseScreen panel) {
        if (panel != null) {
            this.savedScreen = panel;
            this.savedScreen.setUpdateEnabled(false);
            this.savedScreen.setPaintEnabled(false);
        }

        // -6 and -7 are the left and right soft keys. The labels are kept so resumeSavedScreen can
        // restore them.
        this.savedSoftKeys = new String[2];
        this.savedSoftKeys[0] = this.getSoftKeyLabel(-6);
        this.savedSoftKeys[1] = this.getSoftKeyLabel(-7);

        MenuEntry mainMenuEntry = MenuEntry.create("Main Menu");
        MessageRouter.route(mainMenuEntry, panel, this);
    }

    /**
     * Removes the frozen screen and empties the saved labels, then refreshes the pet screen if one
     * exists.
     */
    public final void discardSavedScreen() {
        if (this.savedScreen != null) {
            this.removeScreen(this.savedScreen.getName());
            this.savedSoftKeys = new String[2];
        }

        if (TamagotchiScreen.getInstance() != null) {
            TamagotchiScreen.getInstance().refresh();
        }

    }

    /**
     * Requires an earlier showMenu with a non-null panel; both savedScreen and savedSoftKeys are
     * dereferenced.
     */
    public final void resumeSavedScreen() {
        this.savedScreen.setUpdateEnabled(true);
        this.savedScreen.setPaintEnabled(true);
        this.setSoftKeys(this.savedSoftKeys[0], this.savedSoftKeys[1]);
        // A paused minigame needs resume as well as update and paint switched back on.
        if (this.savedScreen instanceof MinigameScreen) {
            ((MinigameScreen)this.savedScreen).resume();
        }
        this.savedSoftKeys = null;
        this.savedScreen = null;
    }

    public final boolean hasSavedScreen() {
        return this.savedScreen != null;
    }

    /**
     * Writes only; callers commit when they need the write kept.
     */
    public static final void saveRecord(String key, byte[] data) {
        recordStore.write(key, data);
    }

    public final MainMenu getMainPanel() {
        return (MainMenu)this.getScreen(MainMenu.screenName);
    }

    /**
     * Tests labels in the order below. A label matching none returns 0, the same value as
     * menuCommandId.
     */
    public final int getCommandId(String s) {
        if (s.equals(menuLabel)) {
            return menuCommandId;
        } else if (s.equals(backLabel)) {
            return backCommandId;
        } else if (s.equals(exitLabel)) {
            return exitCommandId;
        } else if (s.equals(nextLabel)) {
            return nextCommandId;
        } else if (s.equals(yesLabel)) {
            return yesCommandId;
        } else if (s.equals(noLabel)) {
            return noCommandId;
        } else if (s.equals(endLabel)) {
            return endCommandId;
        } else if (s.equals(okLabel)) {
            return okCommandId;
        } else if (s.equals(sendLabel)) {
            return sendCommandId;
        } else if (s.equals(quitLabel)) {
            return quitCommandId;
        } else if (s.equals(dismissLabel)) {
            return dismissCommandId;
        } else if (s.equals(buyLabel)) {
            return buyCommandId;
        } else {
            return s.equals(tryLabel) ? tryCommandId : 0;
        }
    }

    /**
     * A null label sets that side to noneCommandId. A blank label is still passed to
     * setSoftKeyLabels, but this method does not assign that side's action.
     */
    public final void setSoftKeys(String s, String s2) {
        this.clearSoftKeys();
        if (s != null || s2 != null) {
            this.setSoftKeyLabels(s, s2);
        }

        // For example, setSoftKeys(null, quitLabel) leaves the left side unpainted and gives the
        // right key frame 9.
        if (s != null) {
            if (s.trim().length() > 0) {
                this.leftSoftKeyAction = this.getCommandId(s);
            }
        } else {
            this.leftSoftKeyAction = noneCommandId;
        }

        if (s2 != null) {
            if (s2.trim().length() > 0) {
                this.rightSoftKeyAction = this.getCommandId(s2);
            }
        } else {
            this.rightSoftKeyAction = noneCommandId;
        }

    }

    public final void paintSoftKeys(Graphics g2) {
        // Both keys sit on the bottom edge, and each key's command id picks its text frame.
        int top = this.getHeight() - this.softKey.getHeight();
        if (this.leftSoftKeyAction != noneCommandId) {
            this.softKey.setTransform(0);
            this.softKey.setPosition(0, top);
            this.softKey.paint(g2);
            this.softKeyText.setFrame(this.leftSoftKeyAction);
            // Text is centred in the key and raised 1 pixel; a 40-pixel key with 30-pixel text
            // puts the text at x 5.
            this.softKeyText.setPosition((this.softKey.getWidth() - this.softKeyText.getWidth()) / 2, top + (this.softKey.getHeight() - this.softKeyText.getHeight()) / 2 - 1);
            this.softKeyText.paint(g2);
        }

        if (this.rightSoftKeyAction != noneCommandId) {
            // The same key image is mirrored for the right side, and its text is centred within
            // the key's span measured from the right edge.
            this.softKey.setTransform(Sprite.TRANS_MIRROR);
            this.softKey.setPosition(this.getWidth() - this.softKey.getWidth(), top);
            this.softKey.paint(g2);
            this.softKeyText.setFrame(this.rightSoftKeyAction);
            this.softKeyText.setPosition(this.getWidth() - this.softKey.getWidth() + (this.softKey.getWidth() - this.softKeyText.getWidth()) / 2, top + (this.softKey.getHeight() - this.softKeyText.getHeight()) / 2 - 1);
            this.softKeyText.paint(g2);
        }

    }

    public final void onMessage(MenuEntry message) {
        this.dispatch(message);
    }

    public final void onMessageAlt(MenuEntry message) {
        this.dispatch(message);
    }

    public final NameInputScreen getNickNameForm() {
        return this.nickNameForm;
    }

    public final void clearNickNameForm() {
        this.nickNameForm = null;
    }

    /**
     * Handles one message by its title. Unlisted titles fall through to the commit at the end, and
     * only the Minigame branch can return early, which skips that commit.
     */
    public final void dispatch(MenuEntry menuEntry) {
        if (menuEntry.getTitle().equals("Main Menu")) {
            boolean firstShow = true;
            // A running minigame or a saved screen means the menu opens mid-game. The minigame is
            // frozen and sent back but kept, and firstShow becomes false.
            if (this.currentScreenKey != null || this.savedScreen != null) {
                if (this.currentScreenKey != null) {
                    MinigameScreen minigame = (MinigameScreen)this.getScreen(this.currentScreenKey);
                    minigame.setUpdateEnabled(false);
                    minigame.setPaintEnabled(false);
                    this.sendToBack(this.currentScreenKey);
                }

                firstShow = false;
            }

            BaseScreen mainMenu = new MainMenu("mainmenu_bg.jpg", "mainmenu_ball_1.png", "mainmenu_ball_2.png", "mainmenu_fonts.png", firstShow);
            mainMenu.setUpdateEnabled(true);
            mainMenu.setPaintEnabled(true);
            this.addScreen(mainMenu);
            this.showScreen(mainMenu.getName());
            // The menu is shown with no canvas soft keys.
            this.setSoftKeys((String)null, (String)null);
        } else {
            int value;
            if (menuEntry.getTitle().equals("Login")) {
                // The payload starts with a user id; -1 means no account yet, which leads to the
                // nickname form.
                value = menuEntry.readInt();
                if (value != -1) {
                    if (userId != value) {
                        this.setUserId(value);
                    }

                    // A negative difficulty means no avatar is chosen, so the avatar page is
                    // requested; otherwise the pet status frames are shown.
                    if (PetStats.getDifficulty() < 0) {
                        this.onMessageAlt(AvatarRoom.buildPage());
                    } else {
                        TamagotchiScreen.showStatusFrames(null, this);
                    }
                } else {
                    this.onMessageAlt(MenuEntry.create("Nick Name"));
                }
            } else if (menuEntry.getTitle().equals("Nick Name")) {
                this.nickNameForm = null;
                // Built with false here, while showNickNameForm passes true.
                this.nickNameForm = new NameInputScreen(this, this.getMidlet(), false);
            } else {
                if (menuEntry.getTitle().equals("Minigame")) {
                    // The first three fields are read in order. Only game id 0 starts SelrenoGame;
                    // any other id returns before the commit.
                    value = menuEntry.readInt();
                    menuEntry.readString();
                    menuEntry.readBytes();
                    if (value != 0) {
                        return;
                    }
                    // The game receives the whole payload again, not just the unread part, in a
                    // new type 2 entry.
                    SelrenoGame game = new SelrenoGame(new MenuEntry(2, "Minigame", menuEntry.getData(), (byte[])null), 0, this.scores);
                    this.loadingPanel.setProgressSource(game);
                    game.setUpdateEnabled(true);
                    game.setPaintEnabled(true);
                    this.addScreen(game);
                    // Recording the name lets pauseMinigame, resumeMinigame and the Main Menu
                    // branch find the game.
                    this.currentScreenKey = game.getName();
                    this.showScreen(game.getName());
                    this.clearSoftKeys();
                } else if (menuEntry.getTitle().equals("Error")) {
                    // Payload order is type, message, then link, matching ErrorPanel's
                    // constructor.
                    value = menuEntry.readInt();
                    String message = menuEntry.readString();
                    String link = menuEntry.readString();
                    ErrorPanel errorPanel = new ErrorPanel(this, value, message, link);
                    errorPanel.setUpdateEnabled(true);
                    errorPanel.setPaintEnabled(true);
                    String[][] screens;
                    // Every screen named in the list is removed first, so the error panel stands
                    // alone.
                    if ((screens = this.getScreenList()) != null) {
                        for(value = 0; value < screens.length; ++value) {
                            if (screens[value][0] != null) {
                                this.removeScreen(screens[value][0]);
                            }
                        }
                    }

                    this.addScreen(errorPanel);
                    this.showScreen(errorPanel.getName());
                } else if (menuEntry.getTitle().equals("Avatar Page")) {
                    // The main menu is removed before the avatar room is shown; the room becomes
                    // the loading panel's progress source.
                    this.removeScreen(MainMenu.screenName);
                    AvatarRoom avatarRoom = new AvatarRoom(font, menuEntry);
                    avatarRoom.setUpdateEnabled(true);
                    avatarRoom.setPaintEnabled(true);
                    this.addScreen(avatarRoom);
                    this.loadingPanel.setProgressSource(avatarRoom);
                    this.showScreen(avatarRoom.getName());
                } else if (menuEntry.getTitle().equals("Set Avatar")) {
                    this.hideScreen("AvatarRoom");
                    // Payload order is avatar id, then mode; setAvatarId also saves and commits
                    // the id.
                    this.setAvatarId(menuEntry.readInt());
                    this.scores.setMode(menuEntry.readInt());
                    TamagotchiScreen.showStatusFrames(null, this);
                } else if (menuEntry.getTitle().equals("Tama Emotion")) {
                    // Only the latest emotion is kept, while head, body and cloth messages
                    // accumulate until Tama Start.
                    this.emotionMessage = menuEntry;
                } else if (menuEntry.getTitle().equals("Tama Head")) {
                    this.headMessages.addElement(menuEntry);
                } else if (menuEntry.getTitle().equals("Tama Body")) {
                    this.bodyMessages.addElement(menuEntry);
                } else if (menuEntry.getTitle().equals("Tama Cloth")) {
                    this.clothMessages.addElement(menuEntry);
                } else {
                    TamagotchiScreen tama;
                    if (menuEntry.getTitle().equals("Tama Start")) {
                        // The pet screen has a single instance. An existing one is reused and
                        // brought to front, and emotionMessage is used only when one is created.
                        tama = TamagotchiScreen.getInstance();
                        boolean created = false;
                        if (tama == null) {
                            tama = new TamagotchiScreen(this.scores, font, this.emotionMessage);
                            created = true;
                        }

                        // Each queue is copied to an array and emptied, so the next Tama Start
                        // gets only messages sent after this one.
                        MenuEntry[] heads = new MenuEntry[this.headMessages.size()];
                        this.headMessages.copyInto(heads);
                        this.headMessages.removeAllElements();
                        MenuEntry[] bodies = new MenuEntry[this.bodyMessages.size()];
                        this.bodyMessages.copyInto(bodies);
                        this.bodyMessages.removeAllElements();
                        MenuEntry[] clothes = new MenuEntry[this.clothMessages.size()];
                        this.clothMessages.copyInto(clothes);
                        this.clothMessages.removeAllElements();
                        this.loadingPanel.setProgressSource(tama);
                        tama.loadImageSets(heads, bodies, clothes);
                        tama.setUpdateEnabled(true);
                        tama.setPaintEnabled(true);
                        if (created) {
                            this.addScreen(tama);
                            this.showScreen(tama.getName());
                        } else {
                            this.bringToFront(tama.getName());
                        }

                        this.clearSoftKeys();
                        // Labels are set directly here, so this branch does not assign
                        // leftSoftKeyAction or rightSoftKeyAction.
                        this.setSoftKeyLabels(menuLabel, (String)null);
                    } else if (menuEntry.getTitle().equals("Tamagotchi Echo")) {
                        // With exiting allowed, the echo link is opened and the app quits even if
                        // opening fails; otherwise the pet status frames are shown.
                        if (this.exitAllowed) {
                            try {
                                this.getMidlet().platformRequest(echoUrl);
                            } catch (ConnectionNotFoundException e) {
                                e.printStackTrace();
                            }

                            ((ANTM9MIDlet)this.getMidlet()).quit();
                        } else {
                            TamagotchiScreen.showStatusFrames(null, this);
                        }
                    } else {
                        BaseScreen scoreScreen;
                        if (menuEntry.getTitle().equals("Score Page")) {
                            // The stats page needs no payload; the high score page reads its data
                            // from the message.
                            scoreScreen = new ScoreScreen((MenuEntry)null, ScoreScreen.MODE_STATS, this.scorePageTitle);
                            scoreScreen.setUpdateEnabled(true);
                            scoreScreen.setPaintEnabled(true);
                            this.addScreen(scoreScreen);
                            this.showScreen(scoreScreen.getName());
                        } else if (menuEntry.getTitle().equals("High Score Page")) {
                            scoreScreen = new ScoreScreen(menuEntry, ScoreScreen.MODE_SCORES, this.highScoreTitle);
                            scoreScreen.setUpdateEnabled(true);
                            scoreScreen.setPaintEnabled(true);
                            this.addScreen(scoreScreen);
                            this.showScreen(scoreScreen.getName());
                        } else if (menuEntry.getTitle().equals("Config Msg")) {
                            // A Config Msg reply restores the screen frozen by showConfigMsg.
                            this.closeConfigMsg();
                        } else if (menuEntry.getTitle().equals("Score Sync")) {
                            // Reads six stats and then money, the order buildScoreSyncMessage
                            // writes them.
                            for(value = 0; value < 6; ++value) {
                                this.scores.setStat((byte)value, menuEntry.readInt());
                            }

                            this.scores.setMoney(menuEntry.readInt());
                            scoreSynced = true;
                        } else if (menuEntry.getTitle().equals("Tamagotchi Command")) {
                            // Stored, not run: update hands it over once the pet screen reaches
                            // state 2.
                            this.commandMessage = menuEntry;
                        } else if (menuEntry.getTitle().equals("Eliminated Avatar")) {
                            // The payload is a count followed by that many avatar ids; the array
                            // is replaced, not merged.
                            this.eliminatedAvatars = new int[menuEntry.readInt()];

                            for(value = 0; value < this.eliminatedAvatars.length; ++value) {
                                this.eliminatedAvatars[value] = menuEntry.readInt();
                            }

                            // A pending avatar page request waits for this list and is sent once.
                            if (this.avatarPageRequested) {
                                this.avatarPageRequested = false;
                                MessageRouter.route(new MenuEntry(1, "Request Avatar Page", (byte[])null, (byte[])null), (BaseScreen)null, this);
                            }
                        } else if (menuEntry.getTitle().equals("billing")) {
                            // A new billing scene is built each time this title arrives, and it
                            // becomes the loading panel's progress source.
                            this.billingPanel = new BillingScene(false);
                            this.billingPanel.setUpdateEnabled(true);
                            this.billingPanel.setPaintEnabled(true);
                            this.addScreen(this.billingPanel);
                            this.loadingPanel.setProgressSource(this.billingPanel);
                            this.showScreen(this.billingPanel.getName());
                        }
                    }
                }
            }
        }

        // One commit covers every record written while handling the message.
        recordStore.commit();
    }

    /**
     * Sets all six stats to 10 and money to 0 without saving them.
     */
    public final void resetScores() {
        int i;
        for(i = 0; i < 6; ++i) {
            this.scores.setStat((byte)i, 10);
        }

        this.scores.setMoney(0);
    }

    /**
     * Restores the frozen screen with only OK on the right soft key. The saved labels are cleared,
     * not reapplied, and nothing happens when no screen is frozen.
     */
    public final void closeConfigMsg() {
        if (this.configScreen != null) {
            this.bringToFront(this.configScreen.getName());
            this.configScreen.setUpdateEnabled(true);
            this.configScreen.setPaintEnabled(true);
            this.setSoftKeys((String)null, okLabel);
            this.configScreen = null;
            this.configSoftKeys[0] = null;
            this.configSoftKeys[1] = null;
        }

    }

    /** The Tamagotchi command waiting for the pet screen, or null. */
    public final MenuEntry getPendingEntry() {
        return this.commandMessage;
    }

    /** Hands the waiting command to the pet screen now, as update does once the screen has loaded. */
    public final void runPendingEntry() {
        // Requires an existing pet screen.
        TamagotchiScreen.getInstance().onCommand(this.commandMessage);
        this.commandMessage = null;
    }

    public final void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public final String getStatusText() {
        return this.statusText;
    }

    protected final void update() {
        // Runs first so the screens advance before the checks below.
        super.update();
        // A queued command goes out only once the pet screen exists and reports state 2 or more.
        if (this.commandMessage != null && TamagotchiScreen.getInstance() != null && TamagotchiScreen.getInstance().getState() >= 2) {
            TamagotchiScreen.getInstance().onCommand(this.commandMessage);
            this.commandMessage = null;
        }

        // The loading panel is shown once per busy spell. isReady clears loadingShown to allow the
        // next one.
        if (this.isReady() && this.loadingPanel.getState() != 5 && this.loadingPanel.getState() != 4 && !this.loadingShown) {
            this.showScreen(this.loadingPanel.getName());
            this.loadingShown = true;
        }

        // When 75 seconds have passed since lastLongTick, it restarts and lastShortTick is pushed
        // back 18 seconds, so the next update always refreshes the short tick. Otherwise
        // lastShortTick refreshes every 15 seconds. The first update fires the long tick, since
        // lastLongTick starts at 0.
        if (System.currentTimeMillis() - this.lastLongTick >= 75000L) {
            this.lastLongTick = System.currentTimeMillis();
            this.lastShortTick -= 18000L;
        } else if (System.currentTimeMillis() - this.lastShortTick >= 15000L) {
            this.lastShortTick = System.currentTimeMillis();
        }

        // MessageRouter is reset once per frame, after this frame's routing.
        MessageRouter.reset();
    }

    public static final void onStart() {
    }

    public static final void onStop() {
    }

    protected final void paintScreen(Graphics g2) {
        // Soft keys are painted over the screens unless the loading panel is in state 4 or 5. An
        // open overlay draws the dialog and the soft keys again on top.
        super.paintScreen(g2);
        if (this.loadingPanel != null && this.loadingPanel.getState() != 5 && this.loadingPanel.getState() != 4) {
            this.paintSoftKeys(g2);
        }

        if (this.overlayVisible) {
            this.paintDialog(g2);
            this.paintSoftKeys(g2);
        }

    }

    // False while any other screen is in a state between 3 and 5; hides the loading panel meanwhile.
    private boolean isReady() {
        String[][] screens = this.getScreenList();

        for(int i = 0; i < screens.length; ++i) {
            // Each row holds a screen name and its state as decimal text; the loading panel's own
            // row is skipped.
            if (screens[i][0] != null && !screens[i][0].equals(this.loadingPanel.getName()) && Integer.parseInt(screens[i][1]) >= 3 && Integer.parseInt(screens[i][1]) <= 5) {
                try {
                    if (this.loadingPanel.getState() == 5 || this.loadingPanel.getState() == 4) {
                        this.hideScreen(this.loadingPanel.getName());
                        this.loadingShown = false;
                    }
                } catch (Exception e) {
                    ;
                }

                return false;
            }
        }

        return true;
    }

    public final void paintBackground(Graphics g2) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the bar sits at the top-left corner.
        g2.drawImage(this.topBar, 0, 0, 20);
    }

    /**
     * The title is upper-cased and wrapped to 200 - 2 × (5 + 5) = 180 pixels. The body wraps to
     * the popup width less one CJK character and 15 pixels. A null title keeps the previous
     * wrapped title, and scroll returns to the top.
     */
    public final void setDialog(String title, String text) {
        this.currentScroll = 0;
        if (title != null) {
            this.wrappedTitle = font.wrap(title.toUpperCase(), this.screenSize[0] - 2 * (this.margin[0] + 5));
        }

        this.wrappedText = font.wrap(text, PopupPanel.bounds[2] - cjkCharWidth - 5 - 10);
    }

    public final void clearDialog() {
        this.currentScroll = 0;
        this.wrappedTitle = null;
        this.wrappedText = null;
    }

    /**
     * Only the first wrapped title line is drawn, and nothing is drawn until setDialog has
     * supplied text.
     */
    public final void paintDialog(Graphics g2) {
        if (this.wrappedText != null) {
            textBox.drawTitle(g2, this.wrappedTitle == null ? null : this.wrappedTitle[0]);
            PopupPanel.drawScrollListOn(g2, this.wrappedText, this.currentScroll, new int[]{PopupPanel.bounds[0], PopupPanel.bounds[1]}, new int[]{PopupPanel.bounds[2], PopupPanel.bounds[3]});
        }

    }

    public final void handleKey(int key, long time) {
        if (key == -1) {
            // Key -1 moves back one row, never below 0.
            this.currentScroll = Math.max(0, this.currentScroll - 1);
        } else {
            int visibleRows;
            if (key == -2) {
                // Forward scrolling stops once the last row is visible; with 10 rows and 4
                // fitting, currentScroll tops out at 6.
                if ((visibleRows = PopupPanel.rowsFitting(PopupPanel.bounds[3])) < this.wrappedText.length) {
                    this.currentScroll = Math.min(this.wrappedText.length - visibleRows, this.currentScroll + 1);
                }
            } else if (key == -5) {
                // Key -5 closes the dialog.
                this.clearDialog();
            }
        }

    }

    /**
     * True only when both title and text are set, so text given with a null title and no earlier
     * title reads as no dialog.
     */
    public final boolean hasDialog() {
        return this.wrappedTitle != null && this.wrappedText != null;
    }

    public final int getTopBarHeight() {
        return this.topBar.getHeight();
    }

    public final int getBarSize() {
        return this.barSize[1];
    }

    /**
     * Id 0 marks a new game, and any other id, negative ones included, marks it as not new. Both
     * records are written and committed.
     */
    public final void setAvatarId(int avatarId) {
        this.scores.setDifficulty(avatarId);
        saveRecord("AvatarID", String.valueOf(avatarId).getBytes());
        if (avatarId != 0) {
            isNewGame = false;
        } else {
            isNewGame = true;
        }

        saveRecord("isNewGame", String.valueOf(isNewGame ? 1 : 0).getBytes());
        recordStore.commit();
    }

    public final void setSoundOn(boolean on) {
        soundOn = on;
        saveRecord("isSoundOn", String.valueOf(on ? 1 : 0).getBytes());
    }

    /**
     * Saves and commits at once.
     */
    public final void setUserId(int id) {
        userId = id;
        saveRecord("UserId", String.valueOf(id).getBytes());
        recordStore.commit();
    }

    /**
     * Writes without committing.
     */
    public final void setUserName(String name) {
        userName = name;
        saveRecord("UserName", name.getBytes());
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void showNotify() {
        if (this.isActive()) {
            super.showNotify();
        }

        // The minigame is resumed even when the canvas is inactive.
        this.resumeMinigame();
    }

    public final void resumeMinigame() {
        MinigameScreen minigame;
        // No resume while the main menu exists, so the game stays paused behind it.
        if (this.currentScreenKey != null && this.getMainPanel() == null && (minigame = (MinigameScreen)this.getScreen(this.currentScreenKey)) != null) {
            minigame.resume();
        }

    }

    public final void hideNotify() {
        if (this.isActive()) {
            super.hideNotify();
        }

        this.pauseMinigame();
    }

    public final void pauseMinigame() {
        MinigameScreen minigame;
        if (this.currentScreenKey != null && (minigame = (MinigameScreen)this.getScreen(this.currentScreenKey)) != null) {
            minigame.pause();
        }

    }

    public final int getDialogBottom() {
        return this.getTopBarHeight() + 5;
    }

    public final void showNickNameForm(BaseScreen panel) {
        // Builds the form with true, where the Nick Name message passes false.
        this.nickNameForm = new NameInputScreen(this, this.getMidlet(), true);
    }

    /**
     * Freezes panel and sends it back, saves the current labels (empty ones as null), then shows
     * an MsisdnPopup on top.
     */
    public final void showConfirm(BaseScreen panel, int type, boolean isMyNumber, boolean isEditable) {
        if (panel != null) {
            this.configScreen = panel;
            this.configScreen.setUpdateEnabled(false);
            this.configScreen.setPaintEnabled(false);
            this.sendToBack(this.configScreen.getName());
        }

        this.configSoftKeys = new String[2];
        this.configSoftKeys[0] = this.getSoftKeyLabel(-6);
        this.configSoftKeys[1] = this.getSoftKeyLabel(-7);
        if (this.configSoftKeys[0].length() <= 0) {
            this.configSoftKeys[0] = null;
        }

        if (this.configSoftKeys[1].length() <= 0) {
            this.configSoftKeys[1] = null;
        }

        BaseScreen popup = new MsisdnPopup(type, isMyNumber, isEditable);
        this.addScreen(popup);
        this.showScreen(popup.getName());
    }

    public final void showConfigMsg(BaseScreen panel) {
        // Only a call made while no screen is frozen saves panel and labels; later calls just
        // resend the request.
        if (this.configScreen == null) {
            this.configScreen = panel;
            this.configScreen.setUpdateEnabled(false);
            this.configScreen.setPaintEnabled(false);
            this.sendToBack(this.configScreen.getName());
            this.configSoftKeys = new String[2];
            this.configSoftKeys[0] = this.getSoftKeyLabel(-6);
            this.configSoftKeys[1] = this.getSoftKeyLabel(-7);
        }

        String type = "Request Config Msg";
        byte[][] fields = new byte[2][];
        // The request carries the current SMS and IVR flags as two packed fields.
        fields[0] = MenuEntry.encode(smsOn);
        fields[1] = MenuEntry.encode(ivrOn);
        MenuEntry request = new MenuEntry(1, type, MenuEntry.pack(fields), (byte[])null);
        MessageRouter.route(request, panel, this);
    }

    /**
     * Builds seven fields of decimal text: stats 0 to 5, then money at index 6, the order the
     * Score Sync branch of dispatch reads.
     */
    public static final MenuEntry buildScoreSyncMessage() {
        byte[][] fields;
        (fields = new byte[7][])[0] = Integer.toString(PetStats.getStatValues()[0]).getBytes();
        fields[1] = Integer.toString(PetStats.getStatValues()[1]).getBytes();
        fields[2] = Integer.toString(PetStats.getStatValues()[2]).getBytes();
        fields[3] = Integer.toString(PetStats.getStatValues()[3]).getBytes();
        fields[4] = Integer.toString(PetStats.getStatValues()[4]).getBytes();
        fields[5] = Integer.toString(PetStats.getStatValues()[5]).getBytes();
        fields[6] = Integer.toString(PetStats.getMoney()).getBytes();
        return new MenuEntry(1, "Score Sync", MenuEntry.pack(fields), (byte[])null);
    }

    /**
     * Linear scan of the latest eliminated list.
     */
    public final boolean hasEliminatedAvatar(int avatarId) {
        int i = 0;

        while(true) {
            if (i < this.eliminatedAvatars.length) {
                if (this.eliminatedAvatars[i] != avatarId) {
                    ++i;
                    continue;
                }

                return true;
            }

            return false;
        }
    }

    public final void setAvatarPageRequested(boolean requested) {
        this.avatarPageRequested = requested;
    }

    /**
     * Replaces every occurrence, rescanning the whole result from the start after each
     * replacement; an equal target and replacement return text unchanged. Example:
     * replaceAll("a|b", "|", newline) finds index 1, builds "a" + newline + "b", finds no more
     * matches and returns it.
     */
    public static final String replaceAll(String text, String target, String replacement) {
        if (target.equals(replacement)) {
            return text;
        }

        String result = text;
        int index = text.indexOf(target);

        while(index != -1) {
            String replaced = "";
            if (index != 0) {
                replaced = result.substring(0, index);
            }

            replaced = replaced + replacement;
            // The tail is appended only when the match does not end the string.
            if (index + target.length() < result.length()) {
                replaced = replaced + result.substring(index + target.length(), result.length());
            }

            index = replaced.indexOf(target);
            result = replaced;
        }

        return result;
    }

    /**
     * Returns null when the entry's bytes cannot be decoded as an image.
     */
    public static final Image decodeImage(MenuEntry entry) {
        Image image = null;

        try {
            byte[] data;
            image = Image.createImage(data = entry.getData(), 0, data.length);
        } catch (Exception e) {
            ;
        }

        return image;
    }

    public static final MenuEntry loadResource(String path) {
        try {
            // Looked up via this class (String's would search only the JVM's own module). Resource
            // paths need a leading "/".
            InputStream input = GameCanvas.class.getResourceAsStream(path);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count = 0;

            // Copies the stream in 1 KB chunks until read returns -1.
            while(count != -1 && (count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            input.close();

            // The bytes are wrapped as a type 1 entry titled image; an IOException yields null
            // instead.
            return new MenuEntry(1, "image", output.toByteArray(), (byte[])null);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Field layout: 0 is the game id, 1 the name, 2 the avatar image count, then each avatar
     * image, then a count field, then each other image, all loaded and serialized with toBytes.
     * With 2 avatar images and 3 others there are 9 fields: 3 and 4 hold avatars, 5 the count, and
     * 6 to 8 the others.
     */
    protected static final MenuEntry buildMinigameMessage(int gameId, String name, String[] avatarImages, String[] images, int avatarId) {
        byte[][] fields;
        (fields = new byte[4 + avatarImages.length + images.length][0])[0] = String.valueOf(gameId).getBytes();
        fields[1] = name.getBytes();
        fields[2] = String.valueOf(avatarImages.length).getBytes();

        int i;
        for(i = 0; i < avatarImages.length; ++i) {
            fields[i + 3] = loadResource(avatarImagePath(avatarImages[i], avatarId)).toBytes();
        }

        fields[3 + avatarImages.length] = String.valueOf(avatarImages.length).getBytes();

        for(i = 0; i < images.length; ++i) {
            fields[3 + avatarImages.length + 1 + i] = loadResource(images[i]).toBytes();
        }

        byte[] payload = MenuEntry.pack(fields);
        return new MenuEntry(2, "Minigame", payload, (byte[])null);
    }

    /**
     * Uses the current PetStats difficulty as the avatar id.
     */
    public static final MenuEntry buildMinigameMessage(int gameId, String name, String[] avatarImages, String[] images) {
        return buildMinigameMessage(gameId, name, avatarImages, images, PetStats.getDifficulty());
    }

    /**
     * avatarId must be 1 to 13, since bodyTypes is read at avatarId - 1. Example: template
     * "/a_{head}_{body}_{clothes3}.png" with id 1 gives body 2, which is even, so {clothes3}
     * becomes 103, giving "/a_1_2_103.png". Id 2 gives body 1, which is odd, so {clothes3} becomes
     * 3. Only the lowest-numbered clothes placeholder found is replaced.
     */
    public static final String avatarImagePath(String template, int avatarId) {
        String path = replaceAll(replaceAll(template, "{head}", "" + avatarId), "{body}", "" + bodyTypes[avatarId - 1]);
        int i;
        String replaced;
        if (bodyTypes[avatarId - 1] % 2 == 0) {
            for(i = 1; i <= 15; ++i) {
                replaced = replaceAll(path, "{clothes" + i + "}", "" + (100 + i));
                if (!path.equals(replaced)) {
                    path = replaced;
                    break;
                }
            }
        } else {
            for(i = 1; i <= 15; ++i) {
                replaced = replaceAll(path, "{clothes" + i + "}", "" + i);
                if (!path.equals(replaced)) {
                    path = replaced;
                    break;
                }
            }
        }

        return path;
    }

    static final Layout getFontInternal() {
        return font;
    }

    static final PopupPanel getTextBoxInternal() {
        return textBox;
    }

    /**
     * Static accessors that let LoadingPanel read and set canvas state; setOverlayVisible returns
     * the value it stored.
     */
    static final boolean isOverlayVisible(GameCanvas canvas) {
        return canvas.overlayVisible;
    }

    static final boolean isBusy(GameCanvas canvas) {
        return canvas.busy;
    }

    static final boolean setOverlayVisible(GameCanvas canvas, boolean visible) {
        canvas.overlayVisible = visible;
        return visible;
    }

    static final String getErrorText(GameCanvas canvas) {
        return canvas.errorText;
    }
}
