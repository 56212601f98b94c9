/*
 * Base screen for timed minigames: a numeric state machine moves through two scrollable
 * instruction pages, a round banner, ready and go prompts, play, round-clear and life-lost pauses,
 * and a result dialog with a retry prompt. Subclasses supply the game itself through getResult,
 * onUpdate, paintContent and the on* hooks. update runs once per frame and, in state 2, polls
 * getResult to pick the next state, while handleKey and onSoftKey drive the instruction, retry and
 * exit states. paint draws the subclass content, then the overlay for the current state, and also
 * moves state 8 on to 9. Every transition except one direct assignment goes through setState,
 * which starts and stops the timer, records each round's time bonus, stamps the time the delay
 * states measure, and calls onStateChange. On a win the bonus money is credited to the PetStats
 * store, and leaving applies stat changes chosen by difficulty and result.
 */
package com.al.ANTM9.minigame;

import com.al.ANTM9.GameCanvas;
import com.al.ANTM9.PetStats;
import com.al.ANTM9.PopupPanel;
import com.al.ANTM9.TamagotchiScreen;
import com.al.bpgamedev.BaseScreen;
import com.al.bpgamedev.util.GameInputListener;
import com.al.bpgamedev.util.GameProgress;
import com.al.bpgamedev.util.GameTimer;
import com.al.bpgamedev.util.Layout;
import com.al.bpgamedev.util.TextResources;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Call setup before play: it fills the strings, sound player, geometry and Display that update,
 * paint, handleKey and vibrate read.
 */
public abstract class MinigameScreen extends BaseScreen implements GameInputListener {

    /**
     * Instruction text for state 0, wrapped into lines by setup and again when a retry resets the
     * game.
     */
    private String playText;
    /**
     * Control text for state 1, wrapped into lines when handleKey leaves state 0.
     */
    private String keyText;
    /**
     * Current state number, changed through setState except for the one direct assignment in
     * handleKey's retry branch.
     */
    private int state;
    /** Highest score reached */
    private int highScore;
    /** Current score */
    private int currentScore;
    /** Bonus money */
    private int extraScore;

    /**
     * Top-left corner of the board once setup centres it on the screen.
     */
    private int[] origin = new int[2]; //origin coordinates
    /**
     * Added to the board's Y origin in setup. At 0 the board is centred exactly.
     */
    private int yOffset = 0;

    /**
     * Static, so every instance shares it; setup overwrites it with the current screen's width and
     * height.
     */
    public static int[] screenSize = new int[2];
    /** Stat changes per difficulty after a win or a loss */
    public static final int[][][] riseEffects = { { { 1, 10 } } };
    /**
     * Indexed the same way as riseEffects, as [difficulty][row] = {stat id, delta}. Only row 0
     * exists, so leaveGame needs difficulty 0 or the lookup throws ArrayIndexOutOfBoundsException.
     */
    public static final int[][][] fallEffects = { { { 1, -10 } } };
    /**
     * Board width and height. setup uses them for centring, wrapping and the text box size.
     */
    private final int[] boardSize = { 200, 200 }; //Board size

    /**
     * Remaining time captured when startTimer creates the timer. recordRoundScore divides by it,
     * so it must be non-zero.
     */
    private long timeBase = 0;

    /**
     * Static and filled by loadStrings, so it holds the text last loaded by any instance.
     */
    public static String scoreLabel;
    private String timeBonusLabel;

    private String playTitle;
    private String keyTitle;
    private String retryTitle;
    private String retryContent;

    private GameTimer timer;
    /**
     * Title drawn above the text box in states 0, 1, 9 and 11. paint replaces it with the play or
     * key title in states 0 and 1.
     */
    private String message;
    private Layout layout;
    /**
     * Wrapped text lines for the scroll list; scrollIndex is the first visible line.
     */
    private String[] lines;
    private int scrollIndex;
    private int[] textPos = new int[2];
    private int[] textArea = new int[2];
    /**
     * Number of lines that fit in textArea's height; it caps downward scrolling in handleKey.
     */
    private int visibleLines;

    /**
     * Set only by startTimer. It gates timer start and stop in states 2 and 6, the time-bonus text
     * and paintTimer.
     */
    private boolean timerActive = false;

    /**
     * Time in milliseconds at which the current timed state began; update and paint compare it
     * with the clock.
     */
    private long stateStart;
    /**
     * Zero-based index of the current round, bounded by roundCount and used to index roundScores.
     */
    private int roundIndex;
    private int roundCount = 1;

    /**
     * Fallback texts, replaced by loadStrings when the "minigame" resource opens successfully.
     */
    private String readyText = "READY ?";
    private String goText = "GO!";
    private String roundText = "ROUND";
    private String clearText = "CLEAR";

    private String failText = "YOU CAN DO BETTER!";

    /**
     * Delays in milliseconds: goDelay for states 5 and 14, roundStartDelay for state 3,
     * lifeLostDelay for the round-clear state 6, and failDelay for state 12.
     */
    private int goDelay = 1000;
    private int roundStartDelay = 1000;
    private int lifeLostDelay = 2000;
    private int failDelay = 3500;

    /**
     * Chooses getAltMessage over getMessage when finishRound builds the result text.
     */
    private boolean showAlternate;

    private String goodPrefix = "";

    private String badPrefix = "";

    private String goodLoopPrefix = "";

    private String badLoopPrefix = "";

    /** The retry prompt is showing */
    private boolean retryPending;

    /**
     * When true, round starts and failures go to state 17 instead of the round banner or ready
     * states.
     */
    private boolean multiStage;

    private GameProgress soundPlayer;

    /**
     * Sound path that showPendingMessage plays with loops set to -1. Null means nothing is played.
     */
    private String pendingMessage;

    /**
     * Receives the bonus money and the stat changes on leaving.
     */
    private PetStats scoreStore;

    /**
     * Time bonus per round, sized by the constructor's roundCount and summed by getTotalScore.
     */
    private int[] roundScores;

    private boolean timeBonusEnabled = true;

    /**
     * Total time bonus, split evenly across rounds by integer division in recordRoundScore.
     */
    private int timeBonusMax = 30;

    private Display display;

    private int vibrateDuration = 1000;

    /**
     * Lets each failure vibrate only once. It is re-armed on retry and when state 12 ends without
     * an outright loss.
     */
    private boolean vibrateArmed = true;

    /**
     * Row index into riseEffects and fallEffects.
     */
    protected int difficulty;

    /**
     * roundCount must be at least 1, because recordRoundScore divides timeBonusMax by it.
     */
    public MinigameScreen(PetStats scoreStore, String title, int roundCount, int level) {
        super(title);
        layout = GameCanvas.getFont();
        this.difficulty = level;
        setRoundCount(roundCount);
        this.scoreStore = scoreStore;
        // The array length is fixed here. Raising roundCount later through setRoundCount would
        // make getTotalScore and the retry reset read past its end.
        this.roundScores = new int[roundCount];
    }

    /** Release cache */
    protected void release() {
        // Drops the references held for play. After this, methods that use the timer, text lines
        // or score store cannot run.
        playText = keyText = null;
        origin = null;

        scoreStore = null;
        timer = null;

        display = null;
        message = null;
        lines = null;
        textPos = textArea = null;
        pendingMessage = null;

        ((GameCanvas) getCanvas()).clearDialog();

        // Asks the VM to collect the objects just released.
        System.gc();
    }

    protected final void setRoundCount(int roundCount) {
        // roundScores is not resized, so the value must not exceed the count given to the
        // constructor.
        this.roundCount = roundCount;
    }

    /**
     * Reads every text from the "minigame" resource and turns the line markers into real newlines.
     * On any exception the stack trace is printed, fields read before the failure keep their new
     * values, and close is skipped.
     */
    public final void loadStrings() {
        TextResources text = getCanvas().getMidlet().getTextResources();
        try {
            text.open("minigame");

            readyText = text.get("READY");
            goText = text.get("GO");
            roundText = text.get("LEVEL");
            clearText = text.get("CLEAR");
            failText = text.get("LOST_LIFE");

            // Assigned to the static field, so this label is shared by all instances.
            scoreLabel = GameCanvas.replaceAll(text.get("SCORE"), GameCanvas.lineText, GameCanvas.newline);
            timeBonusLabel = GameCanvas.replaceAll(text.get("TIMEBONUS"), GameCanvas.lineText, GameCanvas.newline);

            playTitle = text.get("PLAY_TITLE");
            keyTitle = text.get("KEY_TITLE");
            retryTitle = text.get("RETRY_TITLE");
            retryContent = text.get("RETRY_CONTENT");

            goodPrefix = GameCanvas.replaceAll(text.get("GOOD"), GameCanvas.lineText, GameCanvas.newline);
            badPrefix = GameCanvas.replaceAll(text.get("BAD"), GameCanvas.lineText, GameCanvas.newline);

            playText = GameCanvas.replaceAll(text.get("PLAY"), GameCanvas.lineText, GameCanvas.newline);
            keyText = GameCanvas.replaceAll(text.get("KEY"), GameCanvas.lineText, GameCanvas.newline);

            text.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Strings are loaded first, because the wrap below needs playText.
     */
    protected void setup() {
        loadStrings();

        this.soundPlayer = getCanvas().getMidlet().getSoundPlayer();

        screenSize[0] = getWidth();
        screenSize[1] = getHeight();

        // Centres the board. For a 240-wide screen this gives (240 - 200) / 2 = 20.
        origin[0] = (getWidth() - boardSize[0]) / 2; //Origin X
        origin[1] = (getHeight() - boardSize[1]) / 2 + yOffset; //Origin Y

        // Wrap width is the board width minus 10 on each side and one CJK character width, so
        // wrapped lines stay inside the text box.
        lines = layout.wrap(playText, boardSize[0] - 10
                - 10 - GameCanvas.cjkCharWidth);

        scrollIndex = 0;

        textPos[0] = origin[0] + 5; //Text block X position
        // The Y position is 30 below the board top, then shifted by 320 minus the screen height.
        // On a 300-high screen: origin 50, so 80 + 20 = 100.
        textPos[1] = 20 + origin[1] + 10; //Text block Y position
        textPos[1] += 320 - getHeight();

        textArea[0] = boardSize[0] - 10; //Text block width
        // origin[1] cancels out, so the height is always 200 - 5 - 30 = 165 whatever the screen
        // size.
        textArea[1] = boardSize[1] + origin[1] - 5 - (20 + origin[1] + 10); //Text block height

        visibleLines = PopupPanel.rowsFitting(textArea[1]); //Number of visible lines

        try {
            Image.createImage("/heart.png");
        } catch (Exception e) {}
        // vibrate uses this Display, so it only works after setup.
        this.display = Display.getDisplay(getCanvas().getMidlet());
        ((GameCanvas) getCanvas()).setSoftKeys(null, GameCanvas.nextLabel);
    }

    private void clearMessage() {
        // Releases the sound player and removes the canvas dialog; used on entering state 10 and
        // in leaveGame.
        soundPlayer.release();
        ((GameCanvas) getCanvas()).clearDialog();
    }

    /**
     * Restarts the timer and loop only while playing (state 2). Otherwise it just repaints and
     * replays the pending sound. States 0, 1, 9 and 15 are left alone.
     */
    public final void resume() {
        if (state != 0 && state != 1
                && state != 9 && state != 15) {

            // The timer restarts only in state 2; other states start it later when setState(2)
            // runs.
            if (timer != null && state == 2) {
                timer.start();
                setUpdateEnabled(true);
                setPaintEnabled(true);
            }

            refresh();
            showPendingMessage();
        }
    }

    /**
     * Stops the timer, the loop and the sound, except in states 0, 1, 9 and 15.
     */
    public final void pause() {
        if (state != 0 && state != 1
                && state != 9 && state != 15) {

            if (timer != null) {
                timer.stop();

                // With update and paint disabled, the frame loop makes no progress until resume
                // re-enables them.
                setUpdateEnabled(false);
                setPaintEnabled(false);
            }

            stopSound();

        }
    }

    /**
     * Creates the round timer
     */
    public final void startTimer(long offset) {
        // Later transitions into states 2 and 6 only touch the timer after this flag is set.
        timerActive = true;
        timer = GameTimer.create(offset);

        // Captured before play so each round's remaining time can be scaled against the full
        // duration.
        timeBase = timer.getRemaining();
    }

    public final GameTimer getTimer() {
        return timer;
    }

    protected final String getMessage() {
        // Result text has the form "title--body". finishRound splits it at the first "--", so the
        // good and bad prefixes must contain that marker. Only result 1 counts as a win; any other
        // value uses badPrefix.
        if (getResult() == 1)
            if (timerActive && timeBonusEnabled)
                return goodPrefix + scoreLabel + extraScore + timeBonusLabel
                        + getTotalScore();
            else
                return goodPrefix + scoreLabel + extraScore;
        else
            return badPrefix + scoreLabel + extraScore;
    }

    /**
     * Same layout as getMessage, but starts with the loop prefixes; chosen when showAlternate is
     * set.
     */
    protected final String getAltMessage() {
        if (getResult() == 1)
            if (timerActive && timeBonusEnabled)
                return goodLoopPrefix + scoreLabel + extraScore
                        + timeBonusLabel + getTotalScore();
            else
                return goodLoopPrefix + scoreLabel + extraScore;
        else
            return badLoopPrefix + scoreLabel + extraScore;
    }

    /**
     * Shows a titled, scrollable text in state 11. The fire key then resumes play unless
     * retryPending is set.
     */
    protected final void showMessage(String title, String msg) {

        message = title;
        lines = layout.wrap(msg, boardSize[0] - 10 - 10 - GameCanvas.cjkCharWidth);
        scrollIndex = 0;
        setState(11);

    }


    /**
     * Set the result of minigame
     * @throws IllegalStateException 游戏状态不对
     */
    protected final void finishRound() throws IllegalStateException {
        // Only valid while playing or during the round-clear transition; setState(6) calls this on
        // the last round while the state is still 6.
        if (this.state != 2
                && this.state != 6) {
            throw new IllegalStateException();
        }
        String msg = null;
        if (!showAlternate)
            msg = getMessage();
        else
            msg = getAltMessage();

        // Money is credited only on a win. For example, extraScore 5 and a time bonus total of 12
        // add 17; without the time bonus only 5 is added.
        if (getResult() == 1) {
            if (timeBonusEnabled) {
                scoreStore.addMoney(extraScore + getTotalScore());
            } else {
                scoreStore.addMoney(extraScore);
            }
        }

        // If no "--" is present, indexOf returns -1 and the substring call throws.
        int index = msg.indexOf("--");
        String title = msg.substring(0, index); //Title
        message = title;
        // The wrapped body feeds the scroll list that paint draws in state 9, while the dialog
        // shows the same body.
        lines = layout.wrap(msg.substring(index + 2), boardSize[0] - 10
                - 10 - GameCanvas.cjkCharWidth);

        ((GameCanvas) getCanvas()).setDialog(title.toUpperCase(), msg.substring(index + 2));

        // State 8 stamps stateStart, and paint moves on to state 9 after 200 ms.
        setState(8);
    }

    public final void recordRoundScore() {
        // Divides first, so the per-round share is truncated. With 30 spread over 3 rounds, 4500
        // remaining of 9000 gives 4500 * 10 / 9000 = 5. With 4 rounds the share is 7, and 2 of the
        // 30 are never reachable.
        roundScores[getRoundIndex()] = (int) (getTimer().getRemaining() * (timeBonusMax / roundCount)
                / timeBase);
    }

    public final int getTotalScore() {
        int sc = 0;

        // Sums every round slot. Unplayed rounds are still 0 because retry and construction zero
        // them.
        for (int c = 0; c < roundCount; c++) {
            sc += roundScores[c];
        }

        return sc;
    }

    public final int getState() {
        return state;
    }

    public final int getCurrentScore() {
        return currentScore;
    }


    public final int getRoundIndex() {
        return roundIndex;
    }

    /**
     * 设置最新的分数
     */
    public final void setScore(int newScore) {
        // highScore only rises, while currentScore can drop; entering state 12 lowers it by one.
        if (highScore < newScore) {
            highScore = newScore;
        }

        currentScore = newScore;
    }

    /**
     * @param newExtra
     *            加一些外带的小钱
     */
    public final void setExtraScore(int newExtra) {
        extraScore = newExtra;
    }

    /**
     * 又一轮结束了
     */
    protected abstract void onRoundComplete();

    /**
     * @return 返回结果；0为游戏中，1为通过，-1为失败，-2为失去一条命
     */
    protected int getResult() {
        // Returning 0 here keeps processResult calling onUpdate on every frame until a subclass
        // overrides this.
        return 0;
    }

    /**
     * 换个状态了
     */
    protected abstract void onStateChange();

    /**
     * 失败时处理
     */
    protected abstract void onFailed();

    /**
     * @param key 软键 -6 或 -7
     * @param keyValue 软键的标签
     */
    protected final void onSoftKey(int key, String keyValue) {
        // -6 is the left soft key. Which action runs depends on the label the canvas currently
        // shows there.
        if (key == -6) {
            if (GameCanvas.menuLabel.equals(keyValue)) {
                // The menu is ignored on the first instruction page; otherwise the timer and sound
                // stop before the menu opens.
                if (state != 0) {
                    timer.stop();

                    stopSound();
                    ((GameCanvas) getCanvas()).showMenu(this);
                }
            } else if (GameCanvas.yesLabel.equals(keyValue)) {
                // Yes on the retry prompt fully restarts: round index, vibration, the subclass
                // reset, round bonuses and bonus money are cleared, and the play instructions are
                // shown again. highScore and currentScore are kept.
                retryPending = false;

                roundIndex = 0;
                vibrateArmed = true;

                onReset();

                for (int i = 0; i < roundCount; i++) {
                    roundScores[i] = 0;
                }

                extraScore = 0;

                lines = layout.wrap(playText, boardSize[0] - 10
                        - 10 - GameCanvas.cjkCharWidth);

                scrollIndex = 0;

                setState(0);
            } else if (GameCanvas.getItLabel.equals(keyValue)) {
                // Takes the bonus money earned so far and leaves, re-allowing exit on the canvas.
                scoreStore.addMoney(extraScore);
                leaveGame();
                retryPending = false;
                ((GameCanvas) getCanvas()).setExitAllowed(true);
            }
        } else if (key == -7) {
            // -7 is the right soft key. No and Skip both credit extraScore and leave, while Next
            // acts like the fire key.
            if (GameCanvas.noLabel.equals(keyValue)
                    || GameCanvas.skipLabel.equals(keyValue)) {
                scoreStore.addMoney(extraScore);
                leaveGame();
                retryPending = false;
            } else if (GameCanvas.nextLabel.equals(keyValue)) {
                handleKey(-5, 0L);
            }
        }
    }

    /**
     * Each row is {stat id, delta}; the id is narrowed to a byte for addStat.
     */
    private void playEffect(int[][] effect) {
        for (int i = 0; i < effect.length; i++) {
            scoreStore.addStat((byte) effect[i][0], effect[i][1]);
        }
    }

    protected final void leaveGame() {
        ((GameCanvas) getCanvas()).currentScreenKey = null;
        // Any result other than 1, including 0 from leaving mid-game, applies the fall effects.
        if (getResult() == 1) {
            playEffect(riseEffects[this.difficulty]);
        } else {
            playEffect(fallEffects[this.difficulty]);
        }

        clearMessage();
        ((GameCanvas) getCanvas()).setSoftKeys((String) null, (String) null);

        // Stats are applied and the dialog and soft keys cleared before the screen is removed and
        // the status frames are shown.
        getCanvas().removeScreen(getName());
        TamagotchiScreen.showStatusFrames(this, getCanvas());

    }

    /**
     * @param key
     *            玩家按的键值 -5 确认 -1 上 -2 下
     * @param when
     *            未使用
     */
    protected void handleKey(int key, long when) {
        // Outside the instruction, result and message states, keys only skip waiting: any key in
        // state 4 goes to 5, and in 13 to 14. All other keys are dropped.
        if (this.state != 0
                && this.state != 9
                && this.state != 11
                && this.state != 1) {

            if (this.state == 4) {
                setState(5);
            } else if (state == 13) {
                setState(14);
            }

            return;
        }
        switch (key) {
            case -5:
                // Fire is ignored while the retry prompt waits for Yes or No.
                if (!retryPending) {
                    scrollIndex = 0;

                    if (state == 0) {
                        setState(1);

                        lines = layout.wrap(keyText, boardSize[0] - 10
                                - 10 - GameCanvas.cjkCharWidth);

                        scrollIndex = 0;
                    } else if (state == 1) {
                        ((GameCanvas) getCanvas()).setSoftKeys(GameCanvas.menuLabel, (String) null);

                        // A single-round game skips the round banner and goes straight to the
                        // ready prompt.
                        if (!multiStage) {
                            if (roundCount == 1) {
                                setState(4);
                            } else {
                                setState(3);
                            }
                        } else {
                            setState(17);
                        }
                    } else if (state == 11) {
                        ((GameCanvas) getCanvas()).setSoftKeys(GameCanvas.menuLabel, (String) null);
                        setState(2);

                        // Leaving a message to resume play also restarts the pending sound.
                        showPendingMessage();
                    } else if (state == 9) { //Round Completion Screen
                        // On the completion screen, a win leaves at once; any other result opens
                        // the retry prompt.
                        if (this.getResult() == 1) {
                            leaveGame();
                        } else {
                            retryPending = true;
                            state = 15;

                            // showMessage moves the state on to 11 before the Yes and No soft keys
                            // are set.
                            showMessage(retryTitle, retryContent);

                            ((GameCanvas) getCanvas()).setSoftKeys(GameCanvas.yesLabel, GameCanvas.noLabel);
                        }
                    }
                }

                break;
            case -1:
                // Scrolling up stops at the first line.
                scrollIndex = scrollIndex == 0 ? 0
                        : (scrollIndex - 1);

                break;
            case -2:
                // Scrolling down stops once the last line is visible. With 12 lines and 8 visible,
                // the largest index is 4; with 8 or fewer lines, nothing scrolls.
                if (visibleLines < lines.length) {
                    scrollIndex = scrollIndex == lines.length - visibleLines ? lines.length
                            - visibleLines
                            : (scrollIndex + 1);
                }

                break;
        }
    }

    protected abstract void onUpdate();

    /**
     * Called only from update in state 2. Result 0 keeps the game running; the other results hand
     * over to a state change and skip onUpdate for that frame.
     */
    private void processResult() {
        if (getState() == 2) {
            int x = 0;

            switch (x = getResult()) {
                case 0:
                    onUpdate();
                    return;
                case -1:
                    // A loss vibrates once and then finishes with the result dialog.
                    if (vibrateArmed) {
                        vibrate();
                        vibrateArmed = false;
                    }

                    finishRound();
                    break;
                case -2:
                    // Losing a life pauses in state 12, which stops the timer and lowers the
                    // score.
                    setState(12);

                    if (vibrateArmed) {
                        vibrate();
                        vibrateArmed = false;
                    }

                    return;
                case 1:
                    setState(6);
                    break;
            }
        }
    }


    /**
     * Each frame handles the timed transitions for the current state, then normally gives the
     * subclass its onUpdate. State 16 only redirects and does not call onUpdate.
     */
    protected final void update() {
        int state = getState();

        if (state == 3) { //Round Start
            // The round banner stays for roundStartDelay milliseconds, then the ready prompt
            // appears.
            if ((System.currentTimeMillis() - stateStart) > this.roundStartDelay) {
                setState(4);
            }

            onUpdate();

            return;
        } else if (state == 6) { //Round Completion State

            // Only a non-final round stays in state 6, because setState(6) on the last round calls
            // finishRound. Once lifeLostDelay has passed, the next round's banner shows.
            if ((System.currentTimeMillis() - stateStart) > this.lifeLostDelay) {
                if (!multiStage) {
                    if (roundIndex < roundCount) {
                        setState(3);
                    }
                } else {
                    setState(17);
                    onRoundComplete();
                }
            }

            onUpdate();

            return;
        } else if (state == 4 || state == 13) {
            onUpdate();

            return;
        } else if (state == 12) { //Life lost

            if ((System.currentTimeMillis() - stateStart) > this.failDelay) {
                if (!multiStage) {
                    // A result still at -1 returns to state 2, so processResult can finish the
                    // round there. Otherwise the player gets a ready prompt again and onFailed
                    // runs.
                    if (getResult() == -1) {
                        setState(2);
                    } else {
                        setState(13);

                        vibrateArmed = true;

                        onFailed();
                    }
                } else {
                    if (getResult() == -1) {
                        setState(2);
                    } else if (roundIndex < roundCount - 1) {
                        vibrateArmed = true;

                        onFailed();

                        setState(17);
                    } else {
                        // State 2 is set first because finishRound throws unless the state is 2 or
                        // 6. Entering 2 also restarts the timer if one is active.
                        setState(2);

                        finishRound();
                    }
                }
            }

            onUpdate();

            return;
        } else if (state == 5 || state == 14) {

            // After goDelay milliseconds, play starts or resumes.
            if ((System.currentTimeMillis() - stateStart) > this.goDelay) {
                setState(2);
            }

            onUpdate();

            return;
        } else if (state == 2) {
            processResult();

            return;
        } else if (state == 17) {
            onUpdate();

            return;
        } else if (state == 16) {
            if (roundCount == 1) {
                setState(4);
            } else {
                setState(3);
            }
        }
    }

    /**
     * Set the current status of game
     */
    private void setState(int i) {
        // The field is set before any side effects, so finishRound and onStateChange see the new
        // state.
        state = i;

        if (i == 2) { //Playing game

            if (timerActive) {
                timer.start();
            }
        } else if (i == 10) {
            clearMessage();
        } else if (i == 6) { //Round Completed
            // Stopping the timer before recording keeps the remaining time fixed for
            // recordRoundScore.
            if (timerActive) {
                timer.stop();

                recordRoundScore();
            }

            // Advances the round, or finishes the game on the last one. With roundCount 3, index 1
            // becomes 2, and index 2 calls finishRound.
            if (roundIndex < roundCount - 1) { //Not the last round
                roundIndex++;

                stateStart = System.currentTimeMillis();
            } else {
                finishRound();
            }

            stopSound();
        } else if (i == 7) {
            // Unconditionally advances to the next round, then shows its banner or state 17.
            roundIndex++;

            if (!multiStage) {
                setState(3);
            } else {
                setState(17);
            }

            stopSound();
        } else if (i == 3 || i == 4
                || i == 13
                || i == 5
                || i == 14
                || i == 8) {

            // From round 2 onward, entering the banner tells the subclass the previous round is
            // complete.
            if (i == 3 && getRoundIndex() > 0 && !multiStage) { //Round start
                onRoundComplete();
            }

            if (i == 5) {
                showPendingMessage();
            }

            // These states are timed or watched by paint, so their start time is stamped here.
            stateStart = System.currentTimeMillis();
        } else if (i == 12) {

            if (getTimer() != null) {
                getTimer().stop();
            }

            // Each lost life lowers currentScore by one through setScore.
            setScore(getCurrentScore() - 1);

            stateStart = System.currentTimeMillis();
        } else if (state == 9) {
            ((GameCanvas) getCanvas()).setSoftKeys(null, GameCanvas.nextLabel);

            timer.stop();
            stopSound();
        } else if ((state == 0 || i == 1 || i == 11)) {
            ((GameCanvas) getCanvas()).setSoftKeys(null, GameCanvas.nextLabel);

            timer.stop();
            stopSound();
        }

        // Runs after all updates above, so the subclass sees the new state, round index and score.
        onStateChange();

        // The screen is removed only after onStateChange has run for state 10.
        if (i == 10) {
            ((GameCanvas) getCanvas()).setSoftKeys((String) null, (String) null);
            getCanvas().removeScreen(getName());
        }
    }

    /**
     * draw the board
     */
    protected final void paint(Graphics g) {
        // Subclass content is drawn first, so the overlays below appear on top.
        paintContent(g);

        if (state == 0 || state == 1
                || state == 9
                || state == 11) {
            if (state == 0) {
                message = this.playTitle;
            } else if (state == 1) {
                message = keyTitle;
            }

            layout.setColor(GameCanvas.progressColors[0]);

            GameCanvas.getTextBox().drawTitle(g, message);

            PopupPanel.drawScrollListOn(g, lines, scrollIndex, textPos,
                    textArea);
        } else if (state == 15) {

            ((GameCanvas) getCanvas()).paintDialog(g);
        } else if (this.state == 8) {
            // The result dialog state becomes 9 once more than 200 ms have passed since it was
            // entered; nothing else is drawn in that frame.
            if (stateStart - System.currentTimeMillis() + 200L < 0L) {
                setState(9);

                return;
            }
        } else if (this.state == 6) {
            layout.setColor(GameCanvas.progressColors[1]);
            // Centred horizontally. With Graphics.TOP the text's top edge sits at the screen's
            // vertical middle.
            layout.drawString(g, clearText, (screenSize[0] - layout
                    .stringWidth(clearText)) / 2, screenSize[1] / 2, Graphics.TOP
                    | Graphics.LEFT);
        } else if (this.state == 3) {
            layout.setColor(GameCanvas.progressColors[1]);
            // Width is measured from the label plus " 3", so the x position stays the same each
            // round and assumes a single-digit round number.
            layout.drawString(g, roundText + " " + (roundIndex + 1),
                    (screenSize[0] - layout
                            .stringWidth(roundText + " 3")) / 2,
                    screenSize[1] / 2, Graphics.TOP | Graphics.LEFT);
        } else if (this.state == 4
                || this.state == 13) {
            layout.setColor(GameCanvas.progressColors[1]);
            // The same ready prompt serves the first start (4) and the restart after a lost life
            // (13).
            layout.drawString(g, readyText, (screenSize[0] - layout
                    .stringWidth(readyText)) / 2, screenSize[1] / 2, Graphics.TOP
                    | Graphics.LEFT);
        } else if (this.state == 5
                || this.state == 14) {
            layout.setColor(GameCanvas.progressColors[1]);
            layout.drawString(g, goText, (screenSize[0] - layout
                    .stringWidth(goText)) / 2, screenSize[1] / 2, Graphics.TOP
                    | Graphics.LEFT);
        } else if (this.state == 12) {

            layout.setColor(GameCanvas.progressColors[1]);
            // Shown during state 12 until failDelay passes.
            layout.drawString(g, this.failText, (screenSize[0] - layout
                    .stringWidth(this.failText)) / 2, screenSize[1]
                    / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Show the UI
     */
    protected abstract void paintContent(Graphics g);

    /**
     * Draws a progress bar with a marker at pos out of length
     */
    protected final void paintProgressBar(Graphics g, int pos, int length) {
        //Progressbar borderline
        GameCanvas.getTextBox()
                .drawBar(
                        g,
                        (getWidth() - 131) / 2,
                        screenSize[1] - 20,
                        131,
                        (pos * 131) / length,
                        new int[] {
                                16777215,
                                0,
                                PopupPanel.barFillLight,
                                PopupPanel.barFill,
                                PopupPanel.barFillDark });

        //Position marker
        int markerX = (getWidth() - 131) / 2 + (pos * 131) / length;
        // The dark outer triangle, 10 wide, ends at screenSize[1] - 23, just above the bar. The
        // 6-wide inner triangle nested inside it leaves a dark outline.
        g.setColor(0);
        g.fillTriangle(markerX - 5, screenSize[1] - 30, markerX + 5,
                screenSize[1] - 30, markerX, screenSize[1] - 23);
        g.setColor(16777215);
        g.fillTriangle(markerX - 3, screenSize[1] - 29, markerX + 3,
                screenSize[1] - 29, markerX, screenSize[1] - 24);
    }

    /**
     * Draws the remaining time centred in the last text row at the screen's bottom, only once
     * startTimer has run.
     */
    protected final void paintTimer(Graphics g) {
        if (timerActive) {
            layout.setColor(GameCanvas.progressColors[0]);
            layout.drawString(g, timer.getText(), (screenSize[0] / 2)
                    - (layout.stringWidth(timer.getText()) / 2),
                    screenSize[1] - layout.getHeight(), Graphics.TOP
                            | Graphics.LEFT);
        }
    }

    protected final void loadSound(String path) {
        soundPlayer.load(path);
    }

    protected final void playSoundOnce(String path) {
        playSound(path, 1);
    }

    protected final void playSound(String path, int loops) {
        // Every sound plays at volume 100 and follows the global sound switch.
        soundPlayer.play(path, GameCanvas.soundOn, 100, loops);
    }

    protected final void stopSound() {
        soundPlayer.stop();
    }

    /**
     * Plays the pending sound with loops -1 when one is set. Entry into state 5, leaving state 11
     * and resume all call this.
     */
    protected final void showPendingMessage() {
        if (pendingMessage != null) {
            playSound(pendingMessage, -1);
        }
    }

    /**
     * Reset
     */
    protected abstract void onReset();

    /**
     * Needs the Display from setup, and does nothing while the global vibration switch is off.
     */
    public final void vibrate() {
        if (GameCanvas.vibrationOn) {
            display.vibrate(vibrateDuration);
        }
    }

    /**
     * @return the roundLimit
     */
    public abstract int getProgress();
}
