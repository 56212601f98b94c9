/*
 * Runs a virtual-pet screen. The player moves through a row of action buttons and picks one. The
 * pet's stats decide whether the action runs or is refused, and an emotion bubble is shown. Once
 * the bubble closes, a progress bar fills. At the start of the fill the stat gains are applied and
 * the display state switches, with frame images requested through routed commands if they are
 * missing. Each tick, update advances the bubble, the bar and a rising gain or loss label, but
 * only while no dialog, popup or travel panel is open. paint draws the background, pet frames,
 * bar, buttons, labels, bubble, soft keys and dialogs in that order. Static state (currentState,
 * stageImages, instance) is shared with static helpers that build frame sets and return control to
 * this screen. paint reads images that setup loads, so setup must run first.
 */
package com.al.ANTM9;

import com.al.ANTM9.commonUI.TextScroller;
import com.al.bpgamedev.BaseScreen;
import com.al.bpgamedev.Screen;
import com.al.bpgamedev.util.GameInputListener;
import com.al.bpgamedev.util.GameProgress;
import com.al.bpgamedev.util.Layout;
import com.al.bpgamedev.util.MenuEntry;
import com.al.bpgamedev.util.TextResources;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class TamagotchiScreen extends BaseScreen implements GameInputListener {
    public static String gameTitle = "Tamagotchi";
    /**
     * Frame count per action, indexed like actionNames; for example index 2 ("socialize") has 3
     * frames. buildFrameSets uses it to size each body set and each multi-frame head set.
     */
    public static int[] frameCounts = new int[]{3, 1, 3, 2, 3, 2, 3, 3};
    public static String pathPrefix = "/";
    /**
     * Action and part names are joined with a number and a frame index to form resource paths such
     * as "/eat_head" + n + "_1.png".
     */
    public static String[] actionNames = new String[]{"eat", "sleep", "socialize", "waiting", "happy", "refuse", "makeup", "reading"};
    public static String[] partNames = new String[]{"head", "body"};
    public static String imageExtension = ".png";
    /**
     * Sizes the per-stage image arrays and bounds the loop in releaseImages.
     */
    public static int stageCount = 14;
    /**
     * One row per stage number passed to selectStage. Each row holds two {stat type, amount}
     * pairs, and a type of -1 in the second pair means no second stat. For example, stage 3 adds 3
     * to stat 4 and 3 to stat 3. canAct checks the two types, addStat applies both pairs, and
     * paintDelta shows them.
     */
    private final int[][][] actionTable = new int[][][]{{{2, 4}, {-1, 0}}, {{2, 5}, {-1, 0}}, {{5, 2}, {-1, 0}}, {{4, 3}, {3, 3}}, {{0, 3}, {-1, 0}}, {{1, 3}, {4, 3}}};
    /**
     * Number lists sent by showStatusFrames in a "Tama" entry, indexed by currentState. Row 3 is
     * used whenever the idle images are not loaded.
     */
    private static final int[][] stageItems = new int[][]{{0, 6}, {1, 2}, {1, 2}, {3, 4, 5}, {3, 4, 5}, {3, 4, 5}, {6, 0}, {7, 6}, {9}};
    private int backdropIndex = 0;
    /**
     * Static so that the static showStatusFrames can test whether the idle frames are loaded.
     * loadImageSets fills it and releaseImages clears it.
     */
    private static Image[][] stageImages = new Image[stageCount][];
    private Image[][] overlayImages = new Image[stageCount][];
    /**
     * Per stage, three slots of body frames. loadImageSets chooses the slot from the entry's
     * position modulo 3.
     */
    private Image[][][] bodyImages = new Image[stageCount][3][];
    private int actionCount = 8;
    private String[] actionLabels = new String[this.actionCount];
    private String titleText;
    private String messageText;
    /**
     * Maps each button position to an action index. paintMenu uses it to pick the button artwork
     * and label, and activateMenuItem switches on it. Action 5 is left out, so case 5 there is
     * never reached from the menu.
     */
    private int[] menuOrder = new int[]{0, 1, 2, 3, 4, 6, 7};
    private int[] imageOffset = new int[]{0, 0};
    /**
     * The gain or loss label starts at popupStartY and rises one pixel per update until it passes
     * popupLimitY: 230 down to 129 takes 102 updates.
     */
    private int popupLimitY = 130;
    private int popupStartY = 230;
    /**
     * Screen position of each of the three walk-sprite steps. spriteClips gives, per step, {offset
     * in the sprite image, width} for the forward slice [0] and the mirrored slice [1].
     */
    private int[][] spriteOrigins = new int[][]{{200, 122}, {190, 122}, {180, 122}};
    /**
     * Draw positions indexed by display state. happyPositions and refusePositions are indexed by
     * animFrame instead, because states 4 and 5 move one image rather than cycling frames.
     */
    private final int[][] stagePositions = new int[][]{{103, 122}, {181, 190}, {98, 116}, {101, 118}, {100, 118}, {100, 117}, {65, 146}, {177, 147}};
    private final int[][] happyPositions = new int[][]{{101, 118}, {106, 117}, {112, 117}};
    private final int[][] refusePositions = new int[][]{{100, 117}, {100, 117}};
    /**
     * Overlay draw positions, indexed by display state like stagePositions.
     */
    private final int[][] imagePositions = new int[][]{{85, 135}, {125, 189}, {89, 137}, {89, 137}, {89, 136}, {89, 130}, {25, 156}, {128, 162}};
    private int[][][] spriteClips = new int[][][]{{{0, 59}, {75, 59}}, {{59, 43}, {32, 43}}, {{101, 32}, {0, 32}}};
    private EmotionBubble pet;
    private Image background;
    private Sprite walkSprite;
    private int spriteFrame = 0;
    private int spriteTick = 0;
    private int spriteTickLimit = 5;
    private Image buttonImage;
    private Image numbersImage;
    private int menuIndex;
    /**
     * animFrame ping-pongs between 0 and the last overlay frame, and animDir holds the current
     * step of +1 or -1.
     */
    private byte animFrame;
    private byte animDir;
    /**
     * Action index from actionNames that is now playing. Value 3 (waiting) means idle, 4 is the
     * happy phase and 5 is a refusal.
     */
    private byte currentAction;
    private long lastAnimTime;
    private long animInterval;
    /**
     * The bar is full when barValue equals barMax. Menu input is only accepted while it is full,
     * and updateAction refills it 2 units per update after an action starts.
     */
    private int barMax;
    private int barValue;
    /**
     * Display state used to index every image and position table. It is static so that
     * showStatusFrames and a later instance share it.
     */
    private static int currentState;
    public static int[] scoreDeltas;
    private boolean showingGain;
    private boolean showingLoss;
    private int popupY;
    private int selectedStage;
    private Layout font;
    private PetStats stats;
    private static TamagotchiScreen instance;
    private GameProgress soundPlayer;
    private boolean popupShowing;
    private int debugLevel;
    private long frameTimestamp;
    private final String[] menuItemLabels;
    private MenuEntry[] menuItems;
    private TextScroller popup;
    private String[] songPaths;
    private boolean pendingExit;
    private boolean waitingCommand;
    private boolean showingNotify;
    private int idleTicks;
    private String popupText;
    private boolean travelShowing;
    private int[] travelSize;
    private int digitHeight;
    private int progress;
    private String notifyCancelText;
    private String notifyTitleText;
    private long lastCheckTime;

    public TamagotchiScreen(PetStats stats, Layout font, MenuEntry entry) {
        super(gameTitle);
        // Starts the selection at the fifth button (8 / 2 = 4), which is menuOrder[4] = action 4.
        this.menuIndex = this.actionCount / 2;
        this.animDir = 1;
        this.currentAction = 3;
        this.lastAnimTime = System.currentTimeMillis();
        this.animInterval = 400L;
        this.barMax = 220;
        // Starting with a full bar means no action is in progress, so the menu accepts keys at
        // once.
        this.barValue = 220;
        this.popupY = this.popupStartY;
        this.debugLevel = -1;
        this.frameTimestamp = System.currentTimeMillis();
        this.menuItemLabels = new String[]{GameCanvas.scoreLabels[0], GameCanvas.formBackLabel};
        this.menuItems = new MenuEntry[this.menuItemLabels.length];
        this.popup = null;
        this.songPaths = new String[]{"/tamagotchi_1.mid", "/tamagotchi_2.mid"};
        this.popupText = "";
        this.travelSize = new int[]{200, 150};
        this.progress = 100;
        this.stats = stats;
        this.font = font;
        // The bubble gets a reference back to this screen. The static instance lets returnToScreen
        // reach it.
        this.pet = new EmotionBubble(stats, font, entry, this);
        instance = this;
        this.setLoaded(false);
    }

    public static final TamagotchiScreen getInstance() {
        return instance;
    }

    /**
     * Loads the images, songs and strings, then shows the welcome dialog until the player accepts
     * it.
     */
    protected final void setup() {
        try {
            this.buttonImage = Image.createImage("/button.png");
            this.background = Image.createImage("/apartment.jpg");
            this.numbersImage = Image.createImage("/numbers.png");
            // Digit glyphs are as tall as the number strip. paintNumber and paintDelta use this
            // height for clipping and line spacing.
            this.digitHeight = this.numbersImage.getHeight();
        } catch (Exception e) {
        }

        this.soundPlayer = this.getCanvas().getMidlet().getSoundPlayer();
        this.soundPlayer.load(this.songPaths[0]);
        this.soundPlayer.load(this.songPaths[1]);
        this.loadStrings();
        this.setupMenuItems();
        // Until accepted, only the right soft key (labelled OK) shows. The fire key in handleKey
        // or key -7 in onSoftKey sets welcomeAccepted and restores the Menu label.
        if (!GameCanvas.welcomeAccepted) {
            ((GameCanvas) this.getCanvas()).setDialog(this.notifyTitleText, this.notifyCancelText);
            this.setSoftKeys((String)null, GameCanvas.okLabel);
        } else {
            this.setSoftKeys(GameCanvas.menuLabel, (String)null);
        }

        this.lastCheckTime = System.currentTimeMillis();
    }

    /**
     * Reads labels, dialog text and bubble text from two text resources, using keys built from
     * indices such as "ACTION[2]" or "QA[1][0][5]". The first resource is closed before the second
     * is opened.
     */
    public final void loadStrings() {
        TextResources texts = this.getCanvas().getMidlet().getTextResources();

        try {
            texts.open("tamagotchi1");

            for(int i = 0; i < this.actionLabels.length; ++i) {
                this.actionLabels[i] = texts.get(new StringBuffer().append("ACTION[").append(i).append("]").toString());
            }

            this.notifyTitleText = texts.get("NOTIFY_T");
            this.notifyCancelText = texts.get("NOTIFY_C");
            this.titleText = texts.get("TITLE");
            // Turns line markers in the message into real newlines so the dialog breaks lines.
            this.messageText = GameCanvas.replaceAll(texts.get("MESSAGE"), GameCanvas.lineText, GameCanvas.newline);
            EmotionBubble.emotionTexts = new String[3][10];

            for(int row = 0; row < 3; ++row) {
                for(int col = 0; col < 10; ++col) {
                    EmotionBubble.emotionTexts[row][col] = texts.get(new StringBuffer().append("SPECIAL[").append(row).append("][").append(col).append("]").toString());
                }
            }

            // Nine groups of 3x6 strings. Groups 0-2 come from the first resource. Group 3 rows 0
            // and 2 are replaced by arrays of 20 and 10 strings from the second resource, and
            // groups 6-8 also come from the second. The other slots keep null strings.
            EmotionBubble.qaTable = new String[9][3][6];

            for(int group = 0; group < 3; ++group) {
                for(int row = 0; row < 3; ++row) {
                    for(int col = 0; col < 6; ++col) {
                        EmotionBubble.qaTable[group][row][col] = texts.get(new StringBuffer().append("QA[").append(group).append("][").append(row).append("][").append(col).append("]").toString());
                    }
                }
            }

            this.popupText = texts.get("POPUP_TEXT");
            texts.close();
            texts.open("tamagotchi2");
            EmotionBubble.qaTable[3][0] = new String[20];

            for(int i = 0; i < 20; ++i) {
                EmotionBubble.qaTable[3][0][i] = texts.get(new StringBuffer().append("QA[3][0][").append(i).append("]").toString());
            }

            EmotionBubble.qaTable[3][2] = new String[10];

            for(int i = 0; i < 10; ++i) {
                EmotionBubble.qaTable[3][2][i] = texts.get(new StringBuffer().append("QA[3][2][").append(i).append("]").toString());
            }

            for(int group = 6; group < 9; ++group) {
                for(int row = 0; row < 3; ++row) {
                    for(int col = 0; col < 6; ++col) {
                        EmotionBubble.qaTable[group][row][col] = texts.get(new StringBuffer().append("QA[").append(group).append("][").append(row).append("][").append(col).append("]").toString());
                    }
                }
            }

            // Any exception skips the rest of the loads silently, so later keys stay unset.
            texts.close();
        } catch (Exception e) {
        }

    }

    /**
     * Rebuilt on every resume, so each entry is a fresh MenuEntry each time.
     */
    private void setupMenuItems() {
        this.menuItems[0] = MenuEntry.create("Score Page");
        this.menuItems[1] = MenuEntry.create("Choice Back");
    }

    /**
     * Each entry is read in order as a stage number, a frame count, then that many encoded images.
     * This is the layout buildFrameSets writes.
     */
    public final void loadImageSets(MenuEntry[] stageSets, MenuEntry[] overlaySets, MenuEntry[] bodySets) {
        for(int i = 0; i < stageSets.length; ++i) {
            int stage = stageSets[i].readInt();
            int count = stageSets[i].readInt();
            stageImages[stage] = new Image[count];

            for(int frame = 0; frame < count; ++frame) {
                stageImages[stage][frame] = GameCanvas.decodeImage(stageSets[i].readEntry());
            }

            // Dropping the entry once it is decoded lets its raw bytes be collected while later
            // sets load.
            stageSets[i] = null;
        }

        for(int i = 0; i < overlaySets.length; ++i) {
            int stage = overlaySets[i].readInt();
            int count = overlaySets[i].readInt();
            this.overlayImages[stage] = new Image[count];

            for(int frame = 0; frame < count; ++frame) {
                this.overlayImages[stage][frame] = GameCanvas.decodeImage(overlaySets[i].readEntry());
            }

            overlaySets[i] = null;
        }

        for(int i = 0; i < bodySets.length; ++i) {
            int stage = bodySets[i].readInt();
            int count = bodySets[i].readInt();
            // The body slot comes from the entry's index, so three consecutive entries fill slots
            // 0, 1 and 2.
            this.bodyImages[stage][i % 3] = new Image[count];

            for(int frame = 0; frame < count; ++frame) {
                this.bodyImages[stage][i % 3][frame] = GameCanvas.decodeImage(bodySets[i].readEntry());
            }

            bodySets[i] = null;
        }

    }

    protected final void onHide() {
    }

    /**
     * Resetting the animation clock stops the first tick after a resume from jumping frames.
     */
    protected final void onResume() {
        this.lastAnimTime = System.currentTimeMillis();
        this.pet.resetTimer();
        // If the key -7 soft label is empty, notify mode is cleared, which puts back the Menu
        // label.
        if (this.getCanvas().getSoftKeyLabel(-7).length() <= 0) {
            this.setNotifyShown(false);
        }

        this.setupMenuItems();
    }

    private void refreshNotify() {
        this.setNotifyShown(this.showingNotify);
    }

    private void setNotifyShown(boolean shown) {
        this.showingNotify = shown;
        if (shown) {
            this.setSoftKeys((String)null, GameCanvas.backLabel);
        } else {
            this.setSoftKeys(GameCanvas.menuLabel, (String)null);
        }

    }

    /**
     * Frees every image and the bubble, stops the sound player and clears the static instance.
     */
    protected final void release() {
        this.releaseImages(true);
        // Resetting the static state to idle means the next instance starts in the waiting pose.
        currentState = 3;
        this.background = null;
        this.buttonImage = null;
        this.numbersImage = null;
        this.walkSprite = null;
        if (this.pet != null) {
            this.pet.releaseResources();
        }

        this.pet = null;
        this.soundPlayer.release();
        this.stats = null;
        this.font = null;
        instance = null;
        this.notifyCancelText = null;
        this.notifyTitleText = null;
        System.gc();
    }

    /**
     * The action runs if the stats allow both stat types in the stage's row, if the action matches
     * the bubble's current state, or if debug level 1 is on. Otherwise the pet refuses: state 5 is
     * shown and the bubble starts in mode 2. In the accepted case only currentAction changes here,
     * and updateAction starts the bar once the bubble closes.
     */
    public final void selectStage(int stage, byte action, byte backdrop) {
        if (this.stats.canAct((byte)this.actionTable[stage][0][0], (byte)this.actionTable[stage][1][0]) || action == this.pet.getAnimState() || this.debugLevel == 1) {
            this.currentAction = action;
            this.selectedStage = stage;
            // Stage 2 (socialize) passes backdrop 1 and the others pass 0, so the room switches
            // between scenes.
            this.setBackdrop(backdrop);
            this.pet.startEmotion(action, (byte)1);
        } else {
            this.animFrame = 0;
            currentState = 5;
            this.currentAction = 5;
            this.pet.startEmotion(action, (byte)2);
        }
    }

    public final void activateMenuItem() {
        // 2 is the default result and leaves the screen as it is. Only cases 6 and 7 route a
        // request that can change it.
        byte result = 2;
        switch(this.menuOrder[this.menuIndex]) {
            // Cases follow menuOrder values: 0 is makeup (stage 3), 1 is eat (stage 0), 2 is
            // reading (stage 4), 3 is sleep (stage 1) and 4 is socialize (stage 2).
            case 0:
                this.selectStage(3, (byte)6, (byte)0);
                break;
            case 1:
                this.selectStage(0, (byte)0, (byte)0);
                break;
            case 2:
                this.selectStage(4, (byte)7, (byte)0);
                break;
            case 3:
                this.selectStage(1, (byte)1, (byte)0);
                break;
            case 4:
                this.selectStage(2, (byte)2, (byte)1);
                break;
            case 5:
            default:
                break;
            case 6:
                this.setSoftKeys(GameCanvas.menuLabel, GameCanvas.backLabel);
                result = MessageRouter.route(new MenuEntry(1, "Score Page", (byte[])null, (byte[])null), this, this.getCanvas());
                break;
            case 7:
                // Packs "0" and the game title as the arguments of the minigame request.
                result = MessageRouter.route(new MenuEntry(1, "Minigame", MenuEntry.pack(new byte[][]{String.valueOf(0).getBytes(), GameCanvas.gameTitle.getBytes()}), (byte[])null), this, this.getCanvas());
        }

        // Result 1 removes this screen. Result 0 hides it, drops any popup and reruns onResume so
        // the soft keys and timers are set again.
        if (result == 1) {
            this.getCanvas().removeScreen(this.getName());
        } else if (result == 0) {
            BaseScreen screen = this.getCanvas().getScreen(this.getName());
            screen.setUpdateEnabled(false);
            screen.setPaintEnabled(false);
            if (this.popup != null) {
                this.popup.release();
                this.popup = null;
            }

            this.onResume();
        }

    }

    /**
     * If the first frame for the new state is missing, the screen stops updating but keeps
     * painting. It frees every set except idle, happy and refuse, then requests the frames through
     * showStatusFrames with no source screen.
     */
    private void enterStage() {
        if (stageImages[currentState] == null || stageImages[currentState][0] == null) {
            this.setUpdateEnabled(false);
            this.setPaintEnabled(true);
            this.releaseImages(false);
            showStatusFrames((BaseScreen)null, this.getCanvas());
        }

    }

    /**
     * Input has three modes: welcome pending, normal play with no popup, and popup open. A dialog,
     * purchase prompt or travel panel sends every key except fire to the canvas.
     */
    protected final void handleKey(int keyCode, long time) {
        if (!GameCanvas.welcomeAccepted && !this.waitingCommand) {
            if (keyCode == -5) {
                GameCanvas.welcomeAccepted = true;
                this.setSoftKeys(GameCanvas.menuLabel, (String)null);
                ((GameCanvas) this.getCanvas()).clearDialog();
            } else {
                ((GameCanvas) this.getCanvas()).handleKey(keyCode, time);
            }
        } else if (this.popup == null) {
            if (!this.popupShowing && !this.waitingCommand && !this.travelShowing) {
                switch(keyCode) {
                    case -5:
                        // The selection only moves or activates when the bubble is closed (scroll
                        // position -1) and the bar is full, that is, when no action is playing.
                        if (this.pet.getScrollPos() == -1 && this.barValue >= this.barMax) {
                            this.activateMenuItem();
                        }
                        break;
                    case -4:
                        if (this.pet.getScrollPos() == -1 && this.barValue >= this.barMax) {
                            // Key -4 steps forward and wraps to the first button. Key -3 steps
                            // back and wraps to the last.
                            if (this.menuIndex < this.menuOrder.length - 1) {
                                ++this.menuIndex;
                            } else {
                                this.menuIndex = 0;
                            }
                        }
                        break;
                    case -3:
                        if (this.pet.getScrollPos() == -1 && this.barValue >= this.barMax) {
                            if (this.menuIndex > 0) {
                                --this.menuIndex;
                            } else {
                                this.menuIndex = this.menuOrder.length - 1;
                            }
                        }
                        break;
                    case -2:
                        // Keys -2 and -1 scroll the bubble text, and they work even while an
                        // action plays.
                        this.pet.scrollDown();
                        break;
                    case -1:
                        this.pet.scrollUp();
                }
            } else if (keyCode != -5) {
                ((GameCanvas) this.getCanvas()).handleKey(keyCode, time);
            }
        } else {
            // The popup sees the key first, so its selection is up to date before fire is read.
            this.popup.onKey(keyCode, time);
            if (this.pendingExit) {
                this.pendingExit = false;
                ((GameCanvas) this.getCanvas()).clearDialog();
            } else if (keyCode == -5) {
                MenuEntry selected = this.popup.getSelectedItem();
                String label = null;
                if (selected != null) {
                    label = selected.getTitle();
                }

                if (label != null) {
                    // A minigame choice frees this screen's resources before routing.
                    if (label.indexOf("Minigame") >= 0) {
                        this.release();
                    }

                    byte result;
                    if ((result = MessageRouter.route(selected, this, this.getCanvas())) == 1) {
                        this.getCanvas().removeScreen(this.getName());
                        this.popup.release();
                        this.popup = null;
                    } else if (result == 0) {
                        BaseScreen screen = this.getCanvas().getScreen(this.getName());
                        screen.setUpdateEnabled(false);
                        screen.setPaintEnabled(false);
                        this.popup.release();
                        this.popup = null;
                        this.onResume();
                    } else if (result == 2 && "Choice Back".equals(label)) {
                        this.popup.release();
                        this.popup = null;
                        this.setNotifyShown(false);
                        this.onResume();
                    }
                }
            }
        }

    }

    /**
     * Draws the walk sprite, the overlay and the stage image for one state, then a "z" while
     * sleeping. Every 400 ms, animFrame moves one step and turns around at either end; for 3
     * overlay frames the sequence is 0,1,2,1,0.
     */
    public final void paintSprite(Graphics graphics, int state) {
        if (System.currentTimeMillis() - this.lastAnimTime >= this.animInterval) {
            this.lastAnimTime = System.currentTimeMillis();
            if (this.animFrame == 0) {
                this.animDir = 1;
            } else if (this.overlayImages[state] != null && this.animFrame == this.overlayImages[state].length - 1) {
                this.animDir = -1;
            }

            // Sets with one frame or none stay at frame 0.
            if (this.overlayImages[state] != null && this.overlayImages[state].length > 1) {
                this.animFrame = (byte)(this.animFrame + this.animDir);
            }
        }

        // In state 2 the sprite steps forward through steps 0 to 2. It advances once spriteTick
        // passes 5, so once every 6 paints, and then holds at step 2. In any other state the
        // mirrored slice steps back to 0, and after that the sprite is dropped.
        if (this.walkSprite != null && state == 2) {
            // The clip limits drawing to one slice, and the sprite is shifted left by the slice
            // offset. For example, step 1 clips 43 px at x 190 and places the sprite at 190 - 59 =
            // 131.
            graphics.setClip(this.spriteOrigins[this.spriteFrame][0], this.spriteOrigins[this.spriteFrame][1], this.spriteClips[this.spriteFrame][0][1], ((Layer)this.walkSprite).getHeight());
            this.walkSprite.setTransform(0);
            ((Layer)this.walkSprite).setPosition(this.spriteOrigins[this.spriteFrame][0] - this.spriteClips[this.spriteFrame][0][0], this.spriteOrigins[this.spriteFrame][1]);
            this.walkSprite.paint(graphics);
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            ++this.spriteTick;
            if (this.spriteTick > this.spriteTickLimit && this.spriteFrame < 2) {
                this.spriteTick = 0;
                ++this.spriteFrame;
            }
        } else if (this.walkSprite != null) {
            graphics.setClip(this.spriteOrigins[this.spriteFrame][0], this.spriteOrigins[this.spriteFrame][1], this.spriteClips[this.spriteFrame][1][1], ((Layer)this.walkSprite).getHeight());
            this.walkSprite.setTransform(Sprite.TRANS_MIRROR);
            ((Layer)this.walkSprite).setPosition(this.spriteOrigins[this.spriteFrame][0] - this.spriteClips[this.spriteFrame][1][0], this.spriteOrigins[this.spriteFrame][1]);
            this.walkSprite.paint(graphics);
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            ++this.spriteTick;
            if (this.spriteTick > this.spriteTickLimit) {
                this.spriteTick = 0;
                if (this.spriteFrame > 0) {
                    --this.spriteFrame;
                } else {
                    this.walkSprite = null;
                }
            }
        }

        // The overlay is drawn before the stage image, so the stage image lies on top.
        if (this.overlayImages[state] != null) {
            graphics.drawImage(this.overlayImages[state][this.animFrame], this.imagePositions[state][0] - this.imageOffset[0], this.imagePositions[state][1] - this.imageOffset[1], 20);
        }

        if (stageImages[state] != null) {
            // States 3, 6 and 7 draw one fixed frame. States 4 and 5 move a single frame through
            // their position tables. The other states cycle frames by animFrame.
            if (state == 6 || state == 7 || state == 3) {
                graphics.drawImage(stageImages[state][0], this.stagePositions[state][0] - this.imageOffset[0], this.stagePositions[state][1] - this.imageOffset[1], 20);
            } else if (state == 4) {
                graphics.drawImage(stageImages[state][0], this.happyPositions[this.animFrame][0] - this.imageOffset[0], this.happyPositions[this.animFrame][1] - this.imageOffset[1], 20);
            } else if (state == 5) {
                graphics.drawImage(stageImages[state][0], this.refusePositions[this.animFrame][0] - this.imageOffset[0], this.refusePositions[this.animFrame][1] - this.imageOffset[1], 20);
            } else {
                graphics.drawImage(stageImages[state][this.animFrame], this.stagePositions[state][0] - this.imageOffset[0], this.stagePositions[state][1] - this.imageOffset[1], 20);
            }
        }

        // Over 30 of the 40-tick sleep cycle, idleTicks / 10 raises the "z" by 1 to 3 font heights
        // and moves it 5 px left or right. At tick 15 it sits 2 heights up and 5 px right.
        if (state == 1 && this.idleTicks < 30) {
            this.font.setColor(GameCanvas.progressColors[0]);
            this.font.drawString(graphics, "z", this.stagePositions[state][0] + 20 + ((this.idleTicks / 10) % 2 == 0? -1 : 1) * 5, this.stagePositions[state][1] - this.imageOffset[1] - this.font.getHeight() * (1 + this.idleTicks / 10), 20);
        }

    }

    /**
     * Copies the source rectangle by clipping to the target area and drawing the whole image
     * shifted by the source origin, then restores the full-screen clip.
     */
    private void drawClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(image, destX - srcX, destY - srcY, 20);
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Shows a yes/no dialog. onSoftKey handles the answer: key -7 routes to the avatar request,
     * and key -6 quits.
     */
    public final void showPurchasePopup() {
        this.popupShowing = true;
        ((GameCanvas) this.getCanvas()).setDialog(this.titleText, this.messageText);
        this.setSoftKeys(GameCanvas.yesLabel, GameCanvas.noLabel);
    }

    public final void update() {
        // Until billing is ready, play time is added in whole minutes and saved each minute. Any
        // part of a minute since lastCheckTime is not counted. Once the time reaches saveInterval,
        // the billing screen takes the place of this one, which is released.
        if (!BillingScene.isBillingReady()) {
            if (((GameCanvas) this.getCanvas()).getPlayTime() >= GameCanvas.saveInterval) {
                MessageRouter.route(MenuEntry.create("billing"), this, this.getCanvas());
                ((GameCanvas) this.getCanvas()).removeScreen(this.getName());
                return;
            }

            if (System.currentTimeMillis() - this.lastCheckTime > 60000L) {
                this.lastCheckTime = System.currentTimeMillis();
                ((GameCanvas) this.getCanvas()).setPlayTime(((GameCanvas) this.getCanvas()).getPlayTime() + 60000L);
                ((GameCanvas) this.getCanvas()).savePlayTime();
            }
        }

        // Game logic pauses while the welcome, a popup, a dialog or the travel panel is up, so the
        // bar and bubble freeze behind them.
        if (GameCanvas.welcomeAccepted && this.popup == null && !this.popupShowing && !this.waitingCommand && !this.travelShowing) {
            this.pet.updateAll();
            this.updateAction();
            this.updatePopup();
        }

    }

    public final void updateAction() {
        if (this.barValue < this.barMax) {
            // With barMax 220, a fill from 0 takes 110 updates. After passing 110 (56 updates) the
            // happy pose takes over for the rest.
            this.barValue += 2;
            if (this.barValue > this.barMax / 2) {
                this.currentAction = 4;
                currentState = 4;
                this.idleTicks = 0;
            }

            // Only sleep counts idleTicks, wrapping at 40 to repeat the "z" animation.
            if (this.currentAction == 1) {
                ++this.idleTicks;
                if (this.idleTicks >= 40) {
                    this.idleTicks = 0;
                }
            }
        } else if (this.currentAction != 4 && this.currentAction != 5) {
            // A new action starts only when one is selected (not idle), the bar is full and the
            // bubble is closed. Happy and refuse never reach this branch.
            if (this.currentAction != 3 && this.pet.getScrollPos() == -1) {
                if (this.currentAction == this.pet.getAnimState()) {
                    this.pet.setAnimState((byte)3);
                }

                this.animFrame = 0;
                this.barValue = 0;
                this.showingGain = true;
                // Both pairs in the stage's row are applied. Rows with no second stat pass type -1
                // and amount 0.
                this.stats.addStat((byte)this.actionTable[this.selectedStage][0][0], this.actionTable[this.selectedStage][0][1]);
                this.stats.addStat((byte)this.actionTable[this.selectedStage][1][0], this.actionTable[this.selectedStage][1][1]);
                currentState = this.currentAction;
                // The socialize sprite is built as a single frame the size of the whole image. Its
                // steps come from clipping in paintSprite.
                if (this.currentAction == 2) {
                    try {
                        Image image = Image.createImage("/tamagotchi_socialize_girl.png");
                        this.walkSprite = new Sprite(image, image.getWidth(), image.getHeight());
                    } catch (Exception e) {
                    }
                }

                this.enterStage();
            }
        } else if (this.pet.getScrollPos() == -1) {
            this.animFrame = 0;
            this.currentAction = 3;
            currentState = 3;
            this.idleTicks = 0;
        }

    }

    /**
     * Moves the gain or loss label up one pixel per update and hides it once it passes the limit.
     */
    public final void updatePopup() {
        if (this.showingGain || this.showingLoss) {
            if (this.popupY < this.popupLimitY) {
                this.showingGain = false;
                this.showingLoss = false;
                this.popupY = this.popupStartY;
            } else {
                --this.popupY;
            }
        }

    }

    public final boolean isFilling() {
        return this.barValue < this.barMax;
    }

    public final void paintBackground(Graphics graphics) {
        graphics.drawImage(this.background, 0, 0, 20);
    }

    /**
     * The button image is a strip of actionCount columns in two rows: the top half for the
     * selected look and the bottom half for the others. The column is chosen by action index.
     */
    public final void paintMenu(Graphics graphics) {
        int lineHeight = this.font.getHeight();

        int i;
        for(i = 0; i < this.menuIndex; ++i) {
            // Buttons before the selection are laid out from the left at (width - 20) / 7 spacing.
            // On a 240 px screen, button 2 sits at 10 + 2 * 31 = 72.
            this.drawClipped(graphics, this.buttonImage, this.menuOrder[i] * this.buttonImage.getWidth() / this.actionCount, this.buttonImage.getHeight() / 2, this.buttonImage.getWidth() / this.actionCount, this.buttonImage.getHeight() / 2, 0, 10 + i * (this.getWidth() - 20) / this.menuOrder.length, this.getHeight() - lineHeight - this.buttonImage.getHeight() / 2 - 3, 20);
        }

        for(i = this.menuOrder.length - 1; i > this.menuIndex; --i) {
            // Buttons after the selection are placed back from x 230, and the selected button is
            // drawn last and raised by a sixth of the button height so it overlaps its neighbours.
            this.drawClipped(graphics, this.buttonImage, this.menuOrder[i] * this.buttonImage.getWidth() / this.actionCount, this.buttonImage.getHeight() / 2, this.buttonImage.getWidth() / this.actionCount, this.buttonImage.getHeight() / 2, 0, 230 - (this.menuOrder.length - i) * (this.getWidth() - 20) / this.menuOrder.length, this.getHeight() - lineHeight - this.buttonImage.getHeight() / 2 - 3, 20);
        }

        this.drawClipped(graphics, this.buttonImage, this.menuOrder[this.menuIndex] * this.buttonImage.getWidth() / this.actionCount, 0, this.buttonImage.getWidth() / this.actionCount, this.buttonImage.getHeight() / 2, 0, 10 + this.menuIndex * (this.getWidth() - 20) / this.menuOrder.length, this.getHeight() - lineHeight - this.buttonImage.getHeight() / 2 - 3 - this.buttonImage.getHeight() / 6, 20);
        // The label is centered under the bar unless its left edge would fall at or before x 70,
        // in which case it starts at 70.
        if (this.getWidth() / 2 - this.font.stringWidth(this.actionLabels[this.menuOrder[this.menuIndex]]) / 2 > 70) {
            this.font.setColor(GameCanvas.progressColors[0]);
            this.font.drawString(graphics, this.actionLabels[this.menuOrder[this.menuIndex]], this.getWidth() / 2 - this.font.stringWidth(this.actionLabels[this.menuOrder[this.menuIndex]]) / 2, this.getHeight() - this.font.getHeight() - 1, 20);
        } else {
            this.font.setColor(GameCanvas.progressColors[0]);
            this.font.drawString(graphics, this.actionLabels[this.menuOrder[this.menuIndex]], 70, this.getHeight() - this.font.getHeight() - 1, 20);
        }

    }

    /**
     * Drawn only while filling. It shows a frame with angled ends spanning barMax, a three-shade
     * filled part up to barValue with a dark tip, and the rest in a fourth color.
     */
    public final void paintBar(Graphics graphics, int x, int y) {
        if (this.barValue < this.barMax) {
            graphics.setColor(0);
            graphics.drawLine(x + 2, y - 4, x, y - 2);
            graphics.drawLine(x, y - 1, x + 2, y + 1);
            graphics.drawLine(x + 3, y - 4, x + this.barMax, y - 4);
            graphics.drawLine(x + 3, y + 1, x + this.barMax, y + 1);
            graphics.drawLine(x + this.barMax + 1, y - 4, x + this.barMax + 3, y - 2);
            graphics.drawLine(x + this.barMax + 3, y - 1, x + this.barMax + 1, y + 1);
            graphics.setColor(6995170);
            graphics.drawLine(x + 2, y - 3, x + this.barValue + 1, y - 3);
            graphics.drawLine(x + 1, y - 2, x + this.barValue + 2, y - 2);
            graphics.setColor(826584);
            graphics.drawLine(x + 1, y - 1, x + this.barValue + 2, y - 1);
            graphics.setColor(26538);
            graphics.drawLine(x + 2, y, x + this.barValue + 1, y);
            graphics.setColor(0);
            graphics.drawLine(x + this.barValue + 2, y - 1, x + this.barValue + 1, y);
            graphics.drawLine(x + this.barValue + 2, y - 2, x + this.barValue + 1, y - 3);
            graphics.setColor(11645361);
            graphics.drawLine(x + 2 + this.barValue, y, x + this.barMax + 1, y);
            graphics.drawLine(x + 3 + this.barValue, y - 1, x + this.barMax + 2, y - 1);
            graphics.drawLine(x + 3 + this.barValue, y - 2, x + this.barMax + 2, y - 2);
            graphics.drawLine(x + 2 + this.barValue, y - 3, x + this.barMax + 1, y - 3);
        }
    }

    /**
     * A gain shows "label + amount" for the stage's first stat, and a second line one digit height
     * lower if the row has a second stat. A loss shows the bubble's pending stat type with the
     * absolute value of its scoreDeltas entry. Each number starts at the right edge of its
     * centered label.
     */
    public final void paintDelta(Graphics graphics) {
        String text;
        if (this.showingGain) {
            text = new StringBuffer().append(PetStats.labels[this.actionTable[this.selectedStage][0][0]]).append(" + ").toString();
            this.font.setColor(GameCanvas.progressColors[0]);
            this.font.drawString(graphics, text, this.getWidth() / 2 - this.font.stringWidth(text) / 2, this.popupY - this.font.getHeight() / 2, 20);
            this.paintNumber(graphics, this.actionTable[this.selectedStage][0][1], this.getWidth() / 2 + this.font.stringWidth(text) / 2, this.popupY - this.digitHeight / 2);
            if (this.actionTable[this.selectedStage][1][0] != -1) {
                text = new StringBuffer().append(PetStats.labels[this.actionTable[this.selectedStage][1][0]]).append(" + ").toString();
                this.font.setColor(GameCanvas.progressColors[0]);
                this.font.drawString(graphics, text, this.getWidth() / 2 - this.font.stringWidth(text) / 2, this.popupY - this.font.getHeight() / 2 + this.digitHeight, 20);
                this.paintNumber(graphics, this.actionTable[this.selectedStage][1][1], this.getWidth() / 2 + this.font.stringWidth(text) / 2, this.popupY + this.digitHeight / 2);
            }
        } else if (this.showingLoss) {
            text = new StringBuffer().append(PetStats.labels[this.pet.getPendingType()]).append(" - ").toString();
            this.font.setColor(GameCanvas.progressColors[0]);
            this.font.drawString(graphics, text, this.getWidth() / 2 - this.font.stringWidth(text) / 2, this.popupY - this.font.getHeight() / 2 + this.digitHeight, 20);
            this.paintNumber(graphics, Math.abs(scoreDeltas[this.pet.getPendingType()]), this.getWidth() / 2 + this.font.stringWidth(text) / 2, this.popupY + this.digitHeight / 2);
        }

    }

    /**
     * Glyphs are 9 px wide in the numbers strip, so digit d starts at x = d * 9. For the value 34,
     * glyph 3 comes from x 27 and glyph 4 from x 36, drawn at x and x + 9.
     */
    public final void paintNumber(Graphics graphics, int value, int x, int y) {
        String digits = Integer.toString(value);

        for(int i = 0; i < digits.length(); ++i) {
            this.drawClipped(graphics, this.numbersImage, Integer.parseInt(digits.substring(i, i + 1)) * 9, 0, 9, this.digitHeight, 0, x + i * 9, y, 20);
        }

    }

    public final void paint(Graphics graphics) {
        this.paintBackground(graphics);
        this.paintSprite(graphics, currentState);
        // Centers the 220-unit bar: x = width / 2 - 110 - 2, placed above the button row and
        // label.
        this.paintBar(graphics, this.getWidth() / 2 - this.barMax / 2 - 2, this.getHeight() - this.buttonImage.getHeight() / 2 - this.font.getHeight() - 6);
        this.paintMenu(graphics);
        this.paintDelta(graphics);
        // The bubble is hidden while a popup covers the screen.
        if (this.popup == null) {
            this.pet.paint(graphics);
        }

        ((GameCanvas) this.getCanvas()).paintBackground(graphics);
        if (this.popup == null) {
            ((GameCanvas) this.getCanvas()).paintSoftKeys(graphics);
        } else {
            this.popup.paint(graphics);
        }

        // The canvas dialog carries the purchase prompt, the command text, a pending exit and the
        // welcome.
        if (this.popupShowing || this.waitingCommand || this.pendingExit || !GameCanvas.welcomeAccepted) {
            ((GameCanvas) this.getCanvas()).paintDialog(graphics);
        }

        if (this.travelShowing) {
            PopupPanel.drawLabelPanel(graphics, "TRAVEL", new int[]{(this.getWidth() - this.travelSize[0]) / 2, (this.getHeight() - this.travelSize[1]) / 2}, this.travelSize, 15);
            PopupPanel.drawScrollListOn(graphics, this.font.wrap(this.popupText, this.travelSize[0] - 10), 0, new int[]{(this.getWidth() - this.travelSize[0]) / 2 + 5, (this.getHeight() - this.travelSize[1]) / 2 + 30}, new int[]{this.travelSize[0] - 10, this.travelSize[1] - 10});
        }

        if (this.debugLevel == 1) {
            this.font.setColor(GameCanvas.progressColors[0]);
            this.font.drawString(graphics, "SECRET KEY", 0, 0, 20);
            // Frame rate is 1000 divided by the milliseconds since the last debug paint.
            this.font.drawString(graphics, new StringBuffer().append("frame rate: ").append(1000L / (System.currentTimeMillis() - this.frameTimestamp)).toString(), 0, this.font.getHeight(), 20);
            this.font.drawString(graphics, new StringBuffer().append("memory: ").append(Runtime.getRuntime().freeMemory() / 1024L).append("/").append(Runtime.getRuntime().totalMemory() / 1024L).toString(), 0, this.font.getHeight() * 2, 20);
            this.font.drawString(graphics, new StringBuffer().append("Knowledge: ").append(PetStats.getStatValues()[0]).toString(), 0, this.font.getHeight() * 3, 20);
            this.font.drawString(graphics, new StringBuffer().append("Confidence: ").append(PetStats.getStatValues()[3]).toString(), 0, this.font.getHeight() * 4, 20);
            this.font.drawString(graphics, new StringBuffer().append("Runway Skills: ").append(PetStats.getStatValues()[1]).toString(), 0, this.font.getHeight() * 5, 20);
            this.font.drawString(graphics, new StringBuffer().append("Health: ").append(PetStats.getStatValues()[2]).toString(), 0, this.font.getHeight() * 6, 20);
            this.font.drawString(graphics, new StringBuffer().append("Style: ").append(PetStats.getStatValues()[4]).toString(), 0, this.font.getHeight() * 7, 20);
            this.frameTimestamp = System.currentTimeMillis();
        }

    }

    /**
     * Key -7 confirms or dismisses and key -6 opens the menu or declines. Checks run in priority
     * order: purchase prompt, waiting command, travel panel, open bubble.
     */
    protected final void onSoftKey(int keyCode, String label) {
        if (!GameCanvas.welcomeAccepted && !this.waitingCommand) {
            if (keyCode == -7) {
                GameCanvas.welcomeAccepted = true;
                this.setSoftKeys(GameCanvas.menuLabel, (String)null);
                ((GameCanvas) this.getCanvas()).clearDialog();
            }
        } else {
            if (this.popup == null) {
                if (keyCode == -7) {
                    // This check must come before the waitingCommand check. showPurchasePopup
                    // leaves waitingCommand set, so the next -7 lands here and clears both flags.
                    if (this.popupShowing) {
                        this.waitingCommand = false;
                        this.popupShowing = false;
                        this.setSoftKeys((String)null, (String)null);
                        this.getCanvas().removeScreen(this.getName());
                        ((GameCanvas) this.getCanvas()).clearDialog();
                        MessageRouter.route(new MenuEntry(1, "Request Avatar Page", (byte[])null, (byte[])null), this, this.getCanvas());
                        return;
                    }

                    // The first -7 after a command turns its notice into the purchase prompt.
                    if (this.waitingCommand) {
                        this.showPurchasePopup();
                        return;
                    }

                    if (this.travelShowing) {
                        this.setSoftKeys(GameCanvas.menuLabel, (String)null);
                        this.travelShowing = false;
                        return;
                    }

                    if (this.pet.getScrollPos() != -1) {
                        this.pet.hideBubble();
                        return;
                    }
                } else if (keyCode == -6) {
                    if (this.popupShowing) {
                        this.exitMidlet();
                        return;
                    }

                    // Key -6 is ignored while a command notice is up, so only -7 can move past it.
                    if (this.waitingCommand) {
                        return;
                    }

                    if (GameCanvas.menuLabel.equals(label)) {
                        ((GameCanvas) this.getCanvas()).showMenu(this);
                        return;
                    }
                }
            }

        }
    }

    public final void exitMidlet() {
        ((ANTM9MIDlet)this.getCanvas().getMidlet()).quit();
    }

    /**
     * Clears stage and overlay frames. With all set to false, states 3, 4 and 5 are kept so the
     * idle, happy and refuse poses stay ready. For each cleared stage, overlayImages must hold at
     * least as many slots as stageImages.
     */
    public final void releaseImages(boolean all) {
        for(int stage = 0; stage < stageCount; ++stage) {
            if ((all || stage != 3 && stage != 4 && stage != 5) && stageImages[stage] != null) {
                for(int frame = 0; frame < stageImages[stage].length; ++frame) {
                    stageImages[stage][frame] = null;
                    this.overlayImages[stage][frame] = null;
                }

                stageImages[stage] = null;
                this.overlayImages[stage] = null;
            }
        }

        System.gc();
    }

    public final void playBackgroundMusic() {
        this.soundPlayer.play(this.songPaths[1], GameCanvas.soundOn, 100, 1);
    }

    public final void setSoftKeys(String leftLabel, String rightLabel) {
        ((GameCanvas) this.getCanvas()).setSoftKeys(leftLabel, rightLabel);
    }

    /**
     * Builds a head entry and a body entry per stage, plus a closing "Tama Start" entry, so the
     * array holds stages * 2 + 1 entries. Each data array is [stage, count, frame bytes...], the
     * layout loadImageSets reads.
     */
    public static final MenuEntry[] buildFrameSets(int[] stages) {
        MenuEntry[] entries = new MenuEntry[stages.length * 2 + 1];
        int count = 0;

        for(int i = 0; i < stages.length; ++i) {
            for(int part = 0; part < 2; ++part) {
                byte[][] data;
                // Heads for states 3 to 7 carry only one frame, so their data holds three slots.
                // The frame loop stops after writing data[2] for them.
                if (part == 0 && (stages[i] == 6 || stages[i] == 7 || stages[i] == 3 || stages[i] == 4 || stages[i] == 5)) {
                    data = new byte[3][];
                } else {
                    data = new byte[frameCounts[stages[i]] + 2][];
                }

                data[0] = Integer.toString(stages[i]).getBytes();
                if (part == 0 && (stages[i] == 6 || stages[i] == 7 || stages[i] == 3 || stages[i] == 4 || stages[i] == 5)) {
                    data[1] = Integer.toString(1).getBytes();
                } else {
                    data[1] = Integer.toString(frameCounts[stages[i]]).getBytes();
                }

                for(int frame = 0; frame < frameCounts[stages[i]]; ++frame) {
                    if (part == 0) {
                        // Head paths take the difficulty number and body paths take the mode
                        // number. For example, stage 2's body frames are "/socialize_body" + mode
                        // + "_1.png" through "_3.png".
                        data[frame + 2] = GameCanvas.loadResource(new StringBuffer().append(pathPrefix).append(actionNames[stages[i]]).append("_").append(partNames[part]).append(PetStats.getDifficulty()).append("_").append(frame + 1).append(imageExtension).toString()).toBytes();
                        if (stages[i] == 6 || stages[i] == 7 || stages[i] == 3 || stages[i] == 4 || stages[i] == 5) {
                            break;
                        }
                    } else if (part == 1) {
                        data[frame + 2] = GameCanvas.loadResource(new StringBuffer().append(pathPrefix).append(actionNames[stages[i]]).append("_").append(partNames[part]).append(PetStats.getMode()).append("_").append(frame + 1).append(imageExtension).toString()).toBytes();
                    }
                }

                if (part == 0) {
                    entries[count++] = new MenuEntry(2, "Tama Head", MenuEntry.pack(data), (byte[])null);
                } else if (part == 1) {
                    entries[count++] = new MenuEntry(2, "Tama Body", MenuEntry.pack(data), (byte[])null);
                }
            }
        }

        entries[count] = new MenuEntry(2, "Tama Start", (byte[])null, (byte[])null);
        return entries;
    }

    public final void setShowingLoss(boolean showing) {
        this.showingLoss = showing;
    }

    /**
     * Reloads only when the index changes. 0 loads the apartment and 1 loads the studio. Any other
     * value, such as the 6 from goHome, records the index but keeps the current image.
     */
    public final void setBackdrop(int backdrop) {
        if (this.backdropIndex != backdrop) {
            this.backdropIndex = backdrop;

            try {
                switch(backdrop) {
                    case 0:
                        // Clearing the old image before decoding the new one lets it be collected
                        // first.
                        this.background = null;
                        this.background = Image.createImage("/apartment.jpg");
                        break;
                    case 1:
                        this.background = null;
                        this.background = Image.createImage("/studio.jpg");
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Turns update and paint back on for the screen registered under the game title, removes the
     * caller, and reapplies the soft keys for the current notify state.
     */
    public static final void returnToScreen(BaseScreen from, Screen manager) {
        BaseScreen screen;
        if ((screen = manager.getScreen(gameTitle)) != null) {
            screen.setUpdateEnabled(true);
            screen.setPaintEnabled(true);
        }

        if (from != null) {
            manager.removeScreen(from.getName());
        }

        getInstance().refreshNotify();
    }

    public static final void showStatusFrames(BaseScreen from, Screen manager) {
        // Until the idle images exist, row 3 is sent whatever the state. For example, state 1 with
        // idle loaded packs "2", "1", "2": the count, then the items.
        int[] items = stageImages[3] == null ? stageItems[3] : stageItems[currentState];

        byte[][] data;
        (data = new byte[1 + items.length][0])[0] = String.valueOf(items.length).getBytes();

        for(int i = 0; i < items.length; ++i) {
            data[i + 1] = String.valueOf(items[i]).getBytes();
        }

        MenuEntry[] entries;
        (entries = new MenuEntry[1])[entries.length - 1] = new MenuEntry(1, "Tama", MenuEntry.pack(data), (byte[])null);

        for(int i = 0; i < entries.length; ++i) {
            MessageRouter.route(entries[i], from, manager);
        }

        if (from != null) {
            manager.removeScreen(from.getName());
        }

    }

    /**
     * Reads an int, a string and another int, keeping only the string. It adds the common suffix,
     * shows it as a dialog and sets waitingCommand, so key -7 then leads to the purchase prompt.
     */
    protected final void onCommand(MenuEntry command) {
        if (command.getTitle().equals("Tamagotchi Command")) {
            command.readInt();
            String text = command.readString();
            command.readInt();
            String message = new StringBuffer().append(text).append(GameCanvas.prefixText).toString();
            this.waitingCommand = true;
            ((GameCanvas) this.getCanvas()).setDialog(this.titleText, message);
            this.setSoftKeys((String)null, GameCanvas.nextLabel);
        }

    }

    /**
     * Records backdrop 6, which loads no image, then removes this screen from the canvas.
     */
    public final void goHome() {
        this.setBackdrop(6);
        ((GameCanvas) this.getCanvas()).removeScreen(this.getName());
    }

    public final int getProgress() {
        return this.progress;
    }

    static {
        // The class starts idle. scoreDeltas holds one amount per stat type, read by the loss
        // label.
        currentState = 3;
        scoreDeltas = new int[]{3, 4, 3, 3, 3, 4};
    }
}
