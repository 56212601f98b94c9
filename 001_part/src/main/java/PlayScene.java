/**
 * Runs the playing screen as a state machine. A change to nextState is applied by enterState at
 * the start of the next update() call, and render() counts stateTicks for the current state and
 * draws it. loadStage turns marker cells in the stage map into parallel object arrays.
 * updateObjects moves those objects, checkCollisions pairs their hit slots with the player's, and
 * onObjectTouch applies the effects. The player's behaviour follows the mode field: setPlayerForm
 * picks a sprite, mode and starting speeds, and applyPhysics turns the accumulated pushes in
 * targetSpeedX and targetSpeedY into per-tick speeds through a fixed-point square root. Key events
 * only record pendingKey and flags, which handleKeyHold and updatePlayerState read during update.
 */
public final class PlayScene implements GameScene {
    public static boolean debugEnabled = true;
    private GameController controller;

    /**
     * Each index table below is paired with the glyph array on the line after it, and the
     * constructor hands each pair to one BitmapFont.
     */
    public static final byte[] digitIndexes = parseDigits("5?????????");
    public static final char[] digitGlyphs = "1234567890".toCharArray();
    public static final byte[] bannerIndexes = parseDigits("KJJJJJJJ77JJJJJJ=J:GHG7");
    public static final char[] bannerGlyphs = "BCFMSadeilmnoprstu123?!".toCharArray();
    public static final byte[] titleIndexes = parseDigits(";=;;;;6=;;;;9;<6;>=>>>>>>>>>=8==<6");
    public static final char[] titleGlyphs = "abceghimnorstuwlkBCTAGHINRSPd123- ".toCharArray();
    public static final byte[] stageIndexes = parseDigits("887877882687:888897888>9:9666664662362:666646468:8866466666666322264463");
    public static final char[] stageGlyphs = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.:!?()- ".toCharArray();
    public static final byte[] labelIndexes = parseDigits("7777668725768787877677:78666666366235286666453657555646666666622263333");
    public static final char[] labelGlyphs = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.:!?()/ ".toCharArray();
    public BitmapFont bannerFont;
    public BitmapFont titleFont;
    public BitmapFont stageFont;
    public BitmapFont digitFont;
    public BitmapFont labelFont;
    private GameProgress progress;
    /**
     * Static switches read across the scene: paused stops updatePlayerState, collisionsEnabled
     * gates both wall and object contact, and showHitboxes or showTiles make render call
     * drawDebug.
     */
    public static boolean paused = false;
    public static boolean showSoundDebug = false;
    public static boolean collisionsEnabled = true;
    public static boolean showHitboxes = false;
    public static boolean showTiles = false;
    /**
     * Millisecond time stamps taken with System.currentTimeMillis at the start of update and at
     * the start and end of render.
     */
    public long lastTime;
    public long frameTime;
    public long updateTime;
    /**
     * pendingKey holds the normalized code of the key last pressed, or -999 after resetKeyState,
     * which matches no key case. keyTicks counts handleKeyHold calls while that key is held, and
     * onKeyUp reads it to tell a tap from a hold.
     */
    int pendingKey;
    int keyTicks;
    /**
     * warned is set once a held up key passes 6 ticks and blocks fire handling until the key state
     * is reset. fireRequested is set by a short tap and consumed at the end of updatePlayerState.
     */
    boolean warned;
    boolean fireRequested;
    public int[] stageTimers = new int[3];
    /**
     * state is the screen being run. Setting nextState to another value makes the next update()
     * call run enterState, which copies it into state. The drawing code shows 3 as the stage
     * title, 1 as the count-in, 5 as mission completed, 7 as results, 8 as mission failed, 13 as a
     * closing wipe and 15 as credits.
     */
    public byte state;
    public byte nextState;
    /**
     * Incremented only in render and wrapped at 500, and reset to 0 by enterState, startDeath and
     * the goal touch, so timing tests such as stateTicks > 20 count rendered frames since that
     * reset.
     */
    public int stateTicks = 0;
    public int cameraX = 0;
    public int cameraY = 0;
    boolean mapsLoaded = false;
    /**
     * Selects player behaviour in updatePlayerState, drawPlayer, collidesWithWall and
     * onObjectTouch. Mode 2 is the death sequence started by startDeath, 7 follows touching the
     * goal object, 9 runs the player right until past the map edge, and 10 eases toward goalY
     * before switching to 9.
     */
    public byte mode;
    /**
     * Per-tick movement in pixels. applyPhysics derives both from targetSpeedX and targetSpeedY
     * through scaleSpeed and puts the sign back afterwards.
     */
    public short speedX = 6;
    public short speedY = 6;
    public int posX = 0;
    public int posY = 160;
    /**
     * Sequence index in GameData used to draw the player and to look up the player's hit slots.
     * setPlayerForm changes it together with onLand.
     */
    public int spriteFrame = 21;
    public boolean onLand = true;
    /**
     * maxSpeed caps horizontal acceleration on land and runSpeed caps it off land. runSpeed is
     * also added to posX each tick in modes 8 and 9.
     */
    public byte maxSpeed = 3;
    public byte runSpeed = 9;
    /**
     * Copied into cameraStep before each camera update, so it is the most the camera moves per
     * rendered frame.
     */
    public byte cameraMaxStep = 18;
    /**
     * Progress bar counter. applyPhysics stops raising it at 17, and handleKeyHold only allows the
     * mode 4 action once it reaches 17, after which it is set back to 0.
     */
    public byte fillLevel = 0;
    public boolean[] enemyActive;
    /**
     * Map y of the id 18 marker found by loadStage. Every stage start and retry places the player
     * at this height with posX 0.
     */
    public int respawnY;
    /**
     * Overlay sequence drawn beside the player on land: 2 plays sequence 27 and 3 plays sequence
     * 28. drawPlayer sets it back to -1 once that sequence finishes.
     */
    public byte overlayState;
    /**
     * Position of the id 22 marker. The goal test in updateObjects compares the player against it,
     * and modes 8, 9 and 10 steer posY toward goalY.
     */
    public int goalY;
    public int goalX;
    /**
     * Accumulated pushes, not speeds. scaleSpeed takes roughly the square root of one fifth of
     * them, and bumps set them to plus or minus 50 to knock the player away from a wall or object.
     */
    public int targetSpeedX = 0;
    public int targetSpeedY = 0;
    /**
     * Position stored when a shield is used on land. While savedX is not 0, drawPlayer draws image
     * 20 there in modes 4, 5, 8, 9 and 10.
     */
    public int savedX;
    public int savedY;
    /**
     * Ring of five effect slots, where -1 means idle. A fire request starts the slot at
     * effectIndex at 0, and drawPlayer advances each active slot one frame per draw until it
     * reaches the frame count of sequence 28.
     */
    public int[] effectTimers = {-1, -1, -1, -1, -1};
    public int effectIndex = 0;
    /**
     * Coins collected this stage by type, scored at coinValues of the same index. enterState
     * clears them only on a fresh even-stage start, so a retry keeps them.
     */
    public byte[] coinCounts = new byte[3];
    public static final short[] coinValues = {100, 250, 500};
    /**
     * effectType selects pop-up image 60 + effectType after a coin is taken, with -1 meaning none.
     * effectAge counts its frames, and the pop-up disappears after 11 draws.
     */
    public byte effectType;
    public int effectAge;
    public byte lives = 3;
    /**
     * Stops player movement in modes 5 and 9 and the default mode. It is written by every id 7
     * object in updateObjects and in onObjectTouch, so the last write in a tick wins.
     */
    public boolean frozen = false;
    /**
     * Allows one shield reaction per life on even stages. The id 7 touch sets it, and it is
     * cleared when an even stage is started or restarted.
     */
    public boolean shieldUsed = false;
    /**
     * Countdown timers lowered by one at the end of each normal update. An odd quakeTimer offsets
     * tiles and front objects by 4 px, and an even positive shakeTimer shifts the play area down 4
     * px.
     */
    public short quakeTimer = 0;
    public short shakeTimer = 0;
    /**
     * Level height in pixels, set by loadStage from mapOriginY times mapHeight. It bounds the
     * camera and the floor test.
     */
    public short levelHeight;
    /**
     * Coin points. enterState uses it to work out bonusLives, and drawResultScreen recomputes it
     * each frame from the coins counted so far.
     */
    public int coinScore;
    /**
     * Lives earned from coin points at the results screen, added to lives, up to 9, when the
     * results are left with key -6.
     */
    public static int bonusLives = 0;
    /**
     * Scratch rectangles filled by checkCollisions: hit for the current player slot and attack for
     * the current object slot.
     */
    int hitX;
    int hitY;
    int hitW;
    int hitH;
    int attackX = 0;
    int attackY = 0;
    int attackW = 0;
    int attackH = 0;
    /**
     * True while handleKeyHold runs, so onKeyDown ignores presses that arrive in the middle of it.
     */
    boolean inUpdate;
    /**
     * Per-mode counter reset by setPlayerForm. Several modes wrap it at 1000 and change form once
     * it passes a threshold.
     */
    public int modeTimer;
    /**
     * Coins counted so far on the results screen, one per frame, toward coinCounts.
     */
    int[] resultCoins;
    /**
     * Score shown in the Total row of the results. It climbs toward progress.score once all coins
     * are counted.
     */
    public int displayScore = 0;
    public int cameraStep = 8;
    /**
     * Pixels the credits text has scrolled. update raises it by 1 a tick up to 16 times the line
     * count plus 12.
     */
    int creditsScroll = 0;
    String[] creditsLines;
    /**
     * Parallel arrays with one entry per object marker cell, sized and filled by loadStage. An id
     * of -99 marks an entry removed by a pickup, and objectKinds -99 removes an entry from updates
     * and drawing.
     */
    public short[] objectIds;
    public int[] objectX;
    public int[] objectY;
    public byte[] objectKinds;
    public boolean[] objectInFront;
    public short[] animFrame;
    public short[] animTick;
    public boolean[] animLoops;
    public boolean[] objectDone;
    public boolean[] objectTriggered;

    /**
     * Builds the five bitmap fonts from the index and glyph tables and sets four of them to -1
     * spacing, while labelFont keeps its default. All stageTimers start at -999.
     */
    public PlayScene(GameController controller, GameProgress progress) {
        this.controller = controller;
        this.progress = progress;
        bannerFont = new BitmapFont((short) 6, bannerIndexes, (byte) 33, bannerGlyphs);
        titleFont = new BitmapFont((short) 5, titleIndexes, (byte) 19, titleGlyphs);
        stageFont = new BitmapFont((short) 4, stageIndexes, (byte) 13, stageGlyphs);
        digitFont = new BitmapFont((short) 7, digitIndexes, (byte) 16, digitGlyphs);
        labelFont = new BitmapFont((short) 3, labelIndexes, (byte) 10, labelGlyphs);
        bannerFont.setSpacing(-1);
        titleFont.setSpacing(-1);
        stageFont.setSpacing(-1);
        digitFont.setSpacing(-1);
        for (int idx = 0; idx < stageTimers.length; idx++) {
            stageTimers[idx] = -999;
        }
    }

    /**
     * Game mode 0 starts a new game with score 0 and 3 lives, and mode 3 resets saved progress but
     * keeps lives. Both schedule state 3, the stage title. Mode 2 only switches the controller to
     * mode 0 and leaves the state alone. Any other mode changes nothing.
     */
    public final void init() {
        switch (controller.getGameMode()) {
            case 0:
                frozen = false;
                progress.score = 0;
                lives = 3;
                nextState = 3;
                break;
            case 2:
                controller.setGameMode((byte) 0);
                break;
            case 3:
                progress.score = 0;
                progress.reset();
                nextState = 3;
                break;
        }
    }

    /**
     * state is only assigned at the end, so while the cases run it still holds the state being
     * left. The test for a return from state 6 depends on this.
     */
    private void enterState(byte target) {
        stateTicks = 0;
        switch (target) {
            case 1:
                controller.getSheet().clearImages();
                resetKeyState();
                warned = false;
                fireRequested = false;
                GameData.animFinished[27] = true;
                modeTimer = 0;
                effectType = -1;
                effectAge = 0;
                savedX = 0;
                savedY = 0;
                // Coming from state 6 means the player died and a retry was granted. A life is
                // consumed and the stage reloaded, but the maps are not reloaded and coin counts
                // are kept.
                if (state == 6) {
                    lives--;
                    loadStage(progress.stage);
                    // Odd stages restart with the entry run (form 6). Even stages restart on
                    // land (form 3) with their music. Coin counts are kept on this path.
                    if (progress.stage % 2 == 1) {
                        posX = 0;
                        posY = respawnY;
                        cameraX = posX;
                        cameraY = posY;
                        setPlayerForm((byte) 6);
                    } else {
                        if (progress.stage == 6 || progress.stage == 14) {
                            AudioManager.play(4, false);
                        } else {
                            AudioManager.play(1 + progress.stage / 8, false);
                        }
                        shieldUsed = false;
                        posX = 0;
                        posY = respawnY;
                        cameraX = posX;
                        cameraY = posY;
                        setPlayerForm((byte) 3);
                    }
                } else {
                    // Fresh start of a stage. All maps are loaded once per scene through
                    // loadMap(-1, true), with mapsLoaded preventing repeats.
                    System.gc();
                    if (!mapsLoaded) {
                        GameData.loadMap(-1, true);
                        mapsLoaded = true;
                    }
                    loadStage(progress.stage);
                    posX = 0;
                    posY = respawnY;
                    cameraX = 0;
                    // Even stages start on land in form 3 with coin counts cleared. Music is track
                    // 4 on stages 6 and 14 and otherwise 1 + stage / 8, so stage 10 plays track 2.
                    if (progress.stage % 2 == 0) {
                        shieldUsed = false;
                        setPlayerForm((byte) 3);
                        GameData.resetAnim(23);
                        for (int idx = 0; idx < 3; idx++) {
                            coinCounts[idx] = 0;
                        }
                        if (progress.stage == 6 || progress.stage == 14) {
                            AudioManager.play(4, false);
                        } else {
                            AudioManager.play(1 + progress.stage / 8, false);
                        }
                    } else {
                        // Odd stages start with the entry run of form 6 and sequence 35 restarted.
                        // Stages above 21 set progress.stage back to 0.
                        if (progress.stage > 21) {
                            progress.stage = 0;
                        }
                        modeTimer = 0;
                        setPlayerForm((byte) 6);
                        GameData.resetAnim(35);
                    }
                }
                // Stages 6 and 14 always end up in form 6 and off land, overriding whichever form
                // was chosen above.
                if (progress.stage == 6 || progress.stage == 14) {
                    setPlayerForm((byte) 6);
                    onLand = false;
                    break;
                }
                break;
            // Results entry. Coin points are added up per type to get bonusLives, then coinScore
            // is cleared and resultCoins starts at zero, so drawResultScreen can count the coins
            // up from nothing.
            case 7:
                controller.getSheet().clearImages();
                coinScore = 0;
                bonusLives = 0;
                for (int idx = 0; idx < coinCounts.length; idx++) {
                    coinScore += coinCounts[idx] * coinValues[idx];
                }
                // One bonus life per 8000 coin points. For example, 10 coins at 500 plus 12 at 250
                // is 8000, which gives 1 bonus life. It is added to lives when the results
                // are left.
                bonusLives = coinScore / 8000;
                coinScore = 0;
                resultCoins = new int[] {0, 0, 0};
                break;
            // Credits entry. Stage 4 is loaded as the scrolling backdrop, the text is wrapped by
            // stageFont at width 190 into creditsLines, and the camera starts at (0, 20).
            case 15:
                controller.getSheet().clearImages();
                creditsScroll = 0;
                progress.stage = 4;
                loadStage(progress.stage);
                creditsLines = stageFont.wrapText("\n\n\n\n\n\n\n\n\nThe Spy accomplished the mission of destroying The Panel of Torpedo. The frenzy of tides in the sea no longer exist. What would be better than going to have sunshine shower at the nearby beach?\n\n\n\n\nPublisher & Developer:\nExample Games\n\nGame Development:\nAlex Reed, Blake Hart, Casey Lane, Drew Moss, Evan Cole, Finn Park\n\nGraphic Design:\nGale Shaw, Hope Dunn, Ivy Marsh, Jay Ford\n\nMusic:\nKim Rowe\n\nScript:\nNoel Hayes\n\n\nThank you for playing.\nExample Games (c) 2007."
                        .toCharArray(), 190);
                cameraX = 0;
                cameraY = 20;
                AudioManager.play(7, false);
                break;
        }
        state = target;
    }

    /**
     * Stops audio and passes control to controller state 6 in game mode 1, the same steps as key
     * -7 in onKeyDown.
     */
    public final void onHide() {
        AudioManager.stop();
        controller.setGameMode((byte) 1);
        controller.setState((byte) 6);
    }

    public final void onDestroy() {
    }

    public final void update() {
        // When a state change is pending, this tick only runs enterState and returns, so no game
        // logic or timer countdown runs in that tick.
        updateTime = System.currentTimeMillis();
        if (nextState != state) {
            enterState(nextState);
            return;
        }
        switch (state) {
            // Count-in state. It moves to state 2 after 30 ticks, and state 2 uses the default
            // branch. Objects and physics already run here, but held keys are not processed.
            case 1:
                if (stateTicks > 30) {
                    nextState = 2;
                }
                updateObjects();
                updatePlayerState();
                checkCollisions();
                updateProgressBar();
                break;
            // Stage title is shown for 10 ticks and then play begins in state 1.
            case 3:
                if (stateTicks > 10) {
                    nextState = 1;
                }
                break;
            // Mission completed. After 20 ticks it moves to results, and bonus stages 6 and 14 are
            // first advanced by one, so stage 6 shows results as stage 7.
            case 5:
                if (stateTicks > 20) {
                    if (progress.stage == 6 || progress.stage == 14) {
                        progress.stage++;
                    }
                    nextState = 7;
                    break;
                }
                handleKeyHold();
                updateObjects();
                updatePlayerState();
                checkCollisions();
                updateProgressBar();
                break;
            // After a death on a normal stage, any remaining life gives a retry through state 1,
            // whose entry takes the life. With 3 lives this allows three retries, and the fourth
            // death plays track 6 and goes to state 8. A death on a bonus stage goes to results
            // with the stage advanced.
            case 6:
                if (progress.stage != 6 && progress.stage != 14) {
                    if (lives > 0) {
                        nextState = 1;
                        break;
                    }
                    AudioManager.play(6, false);
                    nextState = 8;
                    break;
                }
                progress.stage++;
                nextState = 7;
                break;
            case 7:
                break;
            // Mission failed. After 40 ticks progress is saved and checkLevelEnd picks the high
            // score screen or the menu. This repeats each tick while the state stays 8.
            case 8:
                if (stateTicks > 40) {
                    progress.saveProgress();
                    checkLevelEnd();
                }
                break;
            // Credits. The camera pans right 1 px per tick and the text scrolls up 1 px per tick
            // until every line plus 12 line heights has passed, then progress is saved with stage
            // 0 and checkLevelEnd runs.
            case 15:
                cameraX++;
                updateObjects();
                if (creditsScroll < 16 * (creditsLines.length + 12)) {
                    creditsScroll++;
                    break;
                }
                if (stateTicks > 5) {
                    progress.stage = 0;
                    progress.saveProgress();
                    stateTicks++;
                    checkLevelEnd();
                }
                break;
            // Normal play, which covers state 2 and the closing wipe state 13: held keys, objects,
            // player, collisions and the bar.
            default:
                handleKeyHold();
                updateObjects();
                updatePlayerState();
                checkCollisions();
                updateProgressBar();
                break;
        }
        if (quakeTimer > 0) {
            quakeTimer--;
        }
        if (shakeTimer > 0) {
            shakeTimer--;
        }
    }

    /**
     * span is the number of frames in sequence 0. While fillLevel is below it, sequence 0's frame
     * entry is set to sequenceStart[0] + fillLevel, and fillLevel grows when stateTicks % 10 / 3
     * is 0, that is remainders 0 to 2, on 3 of every 10 ticks. After that, sequence 1 animates
     * instead.
     */
    private void updateProgressBar() {
        int span = GameData.sequenceStart[1] - GameData.sequenceStart[0];
        if (fillLevel < span) {
            GameData.animFrames[0] = GameData.sequenceStart[0] + fillLevel;
            if (stateTicks % 10 / 3 == 0) {
                fillLevel++;
            }
        } else {
            GameData.advanceAnim(1, false);
        }
    }

    /**
     * Maps a stage to a world number, skipping the bonus stages 6 and 14, with two stages per
     * world otherwise. For example stage 5 gives 2, stage 7 gives 2, stage 8 gives 3, stage 15
     * gives 5 and stage 21 gives 8.
     */
    private static byte stageToWorld(int stage) {
        if (stage < 6) {
            return (byte) (stage / 2);
        }
        if (stage < 14) {
            return (byte) (stage / 2 - 1);
        }
        return (byte) (stage / 2 - 2);
    }

    private void updateObjects() {
        for (int idx = 0; idx < objectIds.length; idx++) {
            // Skips entries removed by a pickup.
            if (objectIds[idx] == -99) {
                continue;
            }
            switch (objectKinds[idx]) {
                case 3:
                    // Kind 3 sprite objects update only near the screen. The test starts at y 0
                    // and uses the whole map height as the height, so mainly the x position
                    // decides.
                    if (!isRectNearScreen(objectX[idx], 0, GameData.sequenceWidth[GameData.tileRow[objectIds[idx]]], GameData.mapHeight[progress.stage] * 16)) {
                        continue;
                    }
                    switch (objectIds[idx]) {
                        case 0:
                            pushObjectLeft(idx);
                            break;
                        case 1:
                            // Within 140 px ahead of the player, or anywhere behind, the object
                            // falls 5 px per tick with its frame kept in the early range. It stops
                            // once a floor is below it and it is lower than 160 + cameraY, then it
                            // is marked triggered and holds frame 6. Between 140 and 160 px ahead
                            // it jitters 3 px left and right on alternate ticks.
                            if (objectX[idx] - posX < 140) {
                                if (!objectTriggered[idx]) {
                                    if (animFrame[idx] >= 6) {
                                        animFrame[idx] = -1;
                                    }
                                    objectY[idx] += 5;
                                    if (isFloorBelow(idx) && objectY[idx] > 160 + cameraY) {
                                        objectTriggered[idx] = true;
                                        animFrame[idx] = 6;
                                    }
                                    break;
                                } else {
                                    break;
                                }
                            } else {
                                if (objectX[idx] - posX < 160) {
                                    objectX[idx] += stateTicks % 2 == 0 ? 3 : -3;
                                }
                                animFrame[idx] = -1;
                                break;
                            }
                        case 2:
                            // Same fall and landing as id 1, but the early frame range ends at 12
                            // and the landed frame is 12.
                            if (objectX[idx] - posX < 140) {
                                if (!objectTriggered[idx]) {
                                    if (animFrame[idx] >= 12) {
                                        animFrame[idx] = -1;
                                    }
                                    objectY[idx] += 5;
                                    if (isFloorBelow(idx) && objectY[idx] > 160 + cameraY) {
                                        objectTriggered[idx] = true;
                                        animFrame[idx] = 12;
                                    }
                                    break;
                                } else {
                                    break;
                                }
                            } else {
                                if (objectX[idx] - posX < 160) {
                                    objectX[idx] += stateTicks % 2 == 0 ? 3 : -3;
                                }
                                animFrame[idx] = -1;
                                break;
                            }
                        case 6:
                            // Drifts left 1 px on even ticks and bobs, 1 px down at tick remainder
                            // 0 of 12 and 1 px up at 6, so its height returns every 12 ticks.
                            if (stateTicks % 2 == 0) {
                                objectX[idx]--;
                            }
                            if (stateTicks % 12 == 0) {
                                objectY[idx]++;
                                break;
                            } else if (stateTicks % 12 == 6) {
                                objectY[idx]--;
                                break;
                            }
                            break;
                        case 7:
                            // frozen follows this object's animation: it stays true until the
                            // one-shot animation sets objectDone.
                            if (!objectDone[idx]) {
                                frozen = true;
                                break;
                            }
                            frozen = false;
                            break;
                        case 8:
                            // Moves 3 px right whenever nextRandom(20) returns less than 15. Id 9
                            // below does the same to the left.
                            if (GameController.nextRandom(20) < 15) {
                                objectX[idx] += 3;
                                break;
                            }
                            break;
                        case 9:
                            if (GameController.nextRandom(20) < 15) {
                                objectX[idx] -= 3;
                                break;
                            }
                            break;
                        case 10:
                            // From stage 2 on it bobs on a 12 tick cycle: down at phases 4 to 9
                            // and up at the other six, 2 px per tick on stages 18 to 21 and 1 px
                            // elsewhere, so the movement cancels each cycle.
                            if (progress.stage > 1) {
                                int phase;
                                if ((phase = stateTicks % 12) > 3 && phase < 10) {
                                    if (progress.stage == 18 || progress.stage == 19 || progress.stage == 20 || progress.stage == 21) {
                                        objectY[idx] += 2;
                                        break;
                                    } else {
                                        objectY[idx]++;
                                        break;
                                    }
                                } else if (progress.stage == 18 || progress.stage == 19 || progress.stage == 20 || progress.stage == 21) {
                                    objectY[idx] -= 2;
                                    break;
                                } else {
                                    objectY[idx]--;
                                    break;
                                }
                            }
                            break;
                        case 11:
                            // Triggered once the player comes within 120 px. It then moves left 1
                            // px per tick and falls 4 px except on ticks where nextRandom(10)
                            // returns 0.
                            if (!objectTriggered[idx] && objectX[idx] - posX < 120) {
                                objectTriggered[idx] = true;
                                break;
                            } else if (objectTriggered[idx]) {
                                objectX[idx]--;
                                if (GameController.nextRandom(10) > 0) {
                                    objectY[idx] += 4;
                                    break;
                                }
                            }
                            break;
                        case 12:
                            // Goal check on odd stages only. The player's right edge, posX plus
                            // the width of image 49, must reach goalX - 8, and posY must lie
                            // between goalY - 48 and goalY + 64 less the player height. A hit
                            // starts mode 7 and gives this entry kind -99, so it is no longer
                            // updated or drawn.
                            if (!objectDone[idx]
                                    && posX + GameData.frameWidths[49] >= goalX - 8
                                    && posY >= goalY - 48
                                    && posY + GameData.frameHeights[49] <= goalY + 64
                                    && progress.stage % 2 == 1) {
                                mode = 7;
                                shakeTimer = 10;
                                stateTicks = 0;
                                objectKinds[idx] = -99;
                                GameData.resetAnim(2);
                                objectDone[idx] = true;
                                AudioManager.play(8, false);
                                AudioManager.vibrate();
                                break;
                            }
                            break;
                        case 14:
                        case 15:
                            // When idle, the object waits for nextRandom(30) to return 0, then
                            // clears objectDone so its animation plays. Once the animation
                            // finishes it returns to frame 0 and stops looping. While untriggered
                            // the frame is held at 0.
                            if (!objectTriggered[idx] && GameController.nextRandom(30) == 0) {
                                objectDone[idx] = false;
                                objectTriggered[idx] = true;
                                break;
                            } else if (objectTriggered[idx]) {
                                if (objectDone[idx]) {
                                    animFrame[idx] = 0;
                                    objectTriggered[idx] = false;
                                    animLoops[idx] = false;
                                    break;
                                }
                            } else {
                                animFrame[idx] = 0;
                                break;
                            }
                            break;
                        case 16:
                            // Restarts the animation by clearing objectDone once the player is
                            // within 120 px.
                            if (objectX[idx] - posX < 120) {
                                objectDone[idx] = false;
                                break;
                            }
                            break;
                        case 17:
                            // Triggered within 120 px. It then falls 6 px per tick until it is
                            // below y 160 with a floor under it. While the animation is still
                            // running and on its last frame, x shifts by nextRandom(3) - 1 each
                            // tick.
                            if (!objectTriggered[idx] && objectX[idx] - posX < 120) {
                                objectTriggered[idx] = true;
                                break;
                            } else if (objectTriggered[idx]) {
                                if (!objectDone[idx] && animFrame[idx] == GameData.sequenceStart[GameData.tileRow[objectIds[idx]] + 1] - GameData.sequenceStart[GameData.tileRow[objectIds[idx]]] - 1) {
                                    objectX[idx] += GameController.nextRandom(3) - 1;
                                }
                                if (objectY[idx] > 160 && isFloorBelow(idx)) {
                                    objectDone[idx] = false;
                                    break;
                                }
                                objectY[idx] += 6;
                            }
                            break;
                    }
                    // Both branches advance the object's own animation, so every kind 3 object
                    // near the screen animates once per tick.
                    switch (GameData.tileRow[objectIds[idx]]) {
                        case 2:
                        case 13:
                            advanceAnim(idx);
                            break;
                        default:
                            advanceAnim(idx);
                            break;
                    }
                    break;
                case 10:
                    // Kind 10 entries are invisible triggers and act only while their marker point
                    // is on screen.
                    if (!isOnScreen(objectX[idx], objectY[idx])) {
                        continue;
                    }
                    switch (objectIds[idx]) {
                        case 19:
                            // One-shot trigger. When the player reaches its x, even stages start
                            // the mode 9 run-out and modeTimer is reset.
                            if (!objectDone[idx] && posX >= objectX[idx]) {
                                if (progress.stage % 2 == 0) {
                                    mode = 9;
                                }
                                modeTimer = 0;
                                objectDone[idx] = true;
                            }
                            break;
                        case 20:
                            // On bonus stages 6 and 14, passing this marker starts the mode 9
                            // run-out.
                            if ((progress.stage == 6 || progress.stage == 14) && posX > objectX[idx]) {
                                mode = 9;
                            }
                            break;
                        case 23:
                            // One-shot quake within 120 px: tiles and front objects shake for 10
                            // ticks and the device vibrates.
                            if (!objectTriggered[idx] && objectX[idx] - posX < 120) {
                                objectTriggered[idx] = true;
                                quakeTimer = 10;
                                AudioManager.vibrate();
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Tests every hit slot of each object's current frame against every hit slot of the player's
     * current frame and calls onObjectTouch for each overlapping pair, so one contact can fire
     * several times per tick.
     */
    private void checkCollisions() {
        for (int idx = 0; idx < objectIds.length; idx++) {
            byte sequence = 0;
            // Only kind 3 entries with an id inside tileRow use their own sequence, and all others
            // read slots from sequence 0.
            if (objectKinds[idx] == 3) {
                if (objectIds[idx] < GameData.tileRow.length && objectIds[idx] >= 0) {
                    sequence = GameData.tileRow[objectIds[idx]];
                }
            }
            short seqStart = GameData.sequenceStart[sequence];
            short hitStart = GameData.frameSlotStart[seqStart + animFrame[idx]];
            short hitEnd = GameData.frameSlotStart[seqStart + animFrame[idx] + 1];
            for (int slot = hitStart; slot < hitEnd; slot++) {
                attackX = GameData.slotX[slot] + objectX[idx] - GameData.sequenceOriginX[sequence] + GameData.objectOffsetX[objectIds[idx]];
                attackY = GameData.slotY[slot] + objectY[idx] - GameData.sequenceOriginY[sequence] + GameData.objectOffsetY[objectIds[idx]];
                attackW = GameData.slotWidth[slot];
                attackH = GameData.slotHeight[slot];
                short playerStart = GameData.sequenceStart[spriteFrame];
                short playerFrameStart = GameData.frameSlotStart[playerStart + GameData.animFrames[spriteFrame]];
                short playerFrameEnd = GameData.frameSlotStart[playerStart + GameData.animFrames[spriteFrame] + 1];
                for (int pslot = playerFrameStart; pslot < playerFrameEnd; pslot++) {
                    hitX = GameData.slotX[pslot] + posX - GameData.sequenceOriginX[spriteFrame];
                    hitY = GameData.slotY[pslot] + posY - GameData.sequenceOriginY[spriteFrame];
                    hitW = GameData.slotWidth[pslot];
                    hitH = GameData.slotHeight[pslot];
                    // Id 7 uses a horizontal test only: it touches once posX plus the player slot
                    // width reaches the object slot's left edge, at any height.
                    if (objectIds[idx] == 7) {
                        if (posX + hitW >= attackX) {
                            onObjectTouch(idx);
                        }
                        continue;
                    }
                    if (rectsOverlap(hitX, hitY, hitW, hitH, attackX, attackY, attackW, attackH)) {
                        onObjectTouch(idx);
                    }
                }
            }
        }
    }

    /**
     * Returns true and reacts at the first solid cell found under the player's hit slots. In modes
     * 0, 1 and 2 the reaction is a push of 50 away from the cell centre, and in any other mode the
     * player dies.
     */
    private boolean collidesWithWall(int stage) {
        if (!collisionsEnabled) {
            return false;
        }
        // The stage argument chooses the map size and layers, while the solid-cell table is read
        // for progress.stage. Callers pass progress.stage, so the two agree.
        short mapW = GameData.mapWidth[stage];
        short mapStart = GameData.mapLayerStart[stage];
        byte layerCount = GameData.mapLayerCount[stage];
        int sequence;
        // Mode 0 tests sequence 21's slots and mode 1 tests sequence 34's, otherwise the current
        // sprite's.
        if (mode == 0) {
            sequence = 21;
        } else if (mode == 1) {
            sequence = 34;
        } else {
            sequence = spriteFrame;
        }
        short partStart = GameData.sequenceStart[sequence];
        short slotStart = GameData.frameSlotStart[partStart + GameData.animFrames[sequence]];
        short slotEnd = GameData.frameSlotStart[partStart + GameData.animFrames[sequence] + 1];
        for (int slot = slotStart; slot < slotEnd; slot++) {
            int sx = GameData.slotX[slot] + posX - GameData.sequenceOriginX[sequence];
            int sy = GameData.slotY[slot] + posY - GameData.sequenceOriginY[sequence];
            short sw = GameData.slotWidth[slot];
            short sh = GameData.slotHeight[slot];
            byte runMap = progress.stage;
            // Only layers whose cellType is 2 are searched for solid cells.
            for (int li = layerCount - 1; li >= 0; li--) {
                int cell;
                if (GameData.cellType[mapStart + li] != 2) {
                    continue;
                }
                // Six sample points per slot: the four corners and two points at half height, a
                // third and two thirds across. The cell index is y / 16 * mapW + x / 16, so point
                // (40, 35) on a 100 wide map is cell 202. Because the OR stops at the first match,
                // cell holds the index of the point that hit.
                if (GameData.mapRuns[runMap][cell = sy / 16 * mapW + sx / 16] == 1
                        || GameData.mapRuns[runMap][cell = (sy + sh) / 16 * mapW + sx / 16] == 1
                        || GameData.mapRuns[runMap][cell = sy / 16 * mapW + (sx + sw) / 16] == 1
                        || GameData.mapRuns[runMap][cell = (sy + sh) / 16 * mapW + (sx + sw) / 16] == 1
                        || GameData.mapRuns[runMap][cell = (sy + sh / 2) / 16 * mapW + (sx + sw / 3) / 16] == 1
                        || GameData.mapRuns[runMap][cell = (sy + sh / 2) / 16 * mapW + (sx + sw * 2 / 3) / 16] == 1) {
                    if (mode == 2 || mode == 0 || mode == 1) {
                        // The push direction compares a player reference point, posX + 28 and posY
                        // + 12 on land or posX + 18 and posY + 4 off land, with the cell centre at
                        // cell column * 16 + 8 and cell row * 16 + 8.
                        if ((onLand ? posX + 28 : posX + 18) > cell % mapW * 16 + 8) {
                            targetSpeedX = 50;
                        } else {
                            targetSpeedX = -50;
                        }
                        if ((onLand ? posY + 12 : posY + 4) > cell / mapW * 16 + 8) {
                            targetSpeedY = 50;
                        } else {
                            targetSpeedY = -50;
                        }
                    } else {
                        startDeath();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests the four corners of the object's hit slots against solid cells of the current stage.
     * The frame is taken from the shared GameData.animFrames entry of the object's sequence, and
     * slots reaching levelHeight are skipped, so the bottom edge of the level alone never counts
     * as floor.
     */
    private boolean isFloorBelow(int idx) {
        short mapW = GameData.mapWidth[progress.stage];
        short mapStart = GameData.mapLayerStart[progress.stage];
        byte layerCount = GameData.mapLayerCount[progress.stage];
        byte part = GameData.tileRow[objectIds[idx]];
        short partStart = GameData.sequenceStart[part];
        short slotStart = GameData.frameSlotStart[partStart + GameData.animFrames[part]];
        short slotEnd = GameData.frameSlotStart[partStart + GameData.animFrames[part] + 1];
        for (int slot = slotStart; slot < slotEnd; slot++) {
            int sx = GameData.slotX[slot] + objectX[idx] + GameData.objectOffsetX[objectIds[idx]] - GameData.sequenceOriginX[part];
            int sy = GameData.slotY[slot] + objectY[idx] + GameData.objectOffsetY[objectIds[idx]] - GameData.sequenceOriginY[part];
            short sw = GameData.slotWidth[slot];
            short sh = GameData.slotHeight[slot];
            if (sy + sh >= levelHeight) {
                continue;
            }
            byte runMap = progress.stage;
            for (int li = layerCount - 1; li >= 0; li--) {
                if (GameData.cellType[mapStart + li] == 2
                        && (GameData.mapRuns[runMap][sy / 16 * mapW + sx / 16] == 1
                        || GameData.mapRuns[runMap][(sy + sh) / 16 * mapW + sx / 16] == 1
                        || GameData.mapRuns[runMap][sy / 16 * mapW + (sx + sw) / 16] == 1
                        || GameData.mapRuns[runMap][(sy + sh) / 16 * mapW + (sx + sw) / 16] == 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void addScore(int amount) {
        progress.score += amount;
    }

    /**
     * In modes 0 and 1 only coin ids 3 to 5 react, so the entry run and start-up jump ignore
     * hazards.
     */
    private void onObjectTouch(int idx) {
        if (!collisionsEnabled) {
            return;
        }
        if (mode == 0 || mode == 1) {
            switch (objectIds[idx]) {
                case 3:
                case 4:
                case 5:
                    break;
                default:
                    return;
            }
        }
        switch (objectIds[idx]) {
            case 0:
                // Bump: compares the player point posX + 28 and posY + 12 with the object point x
                // + 26 and y + 19 and sets pushes of 50 away on both axes.
                if (posX + 28 > objectX[idx] + 26) {
                    targetSpeedX = 50;
                } else {
                    targetSpeedX = -50;
                }
                if (posY + 12 > objectY[idx] + 19) {
                    targetSpeedY = 50;
                    return;
                } else {
                    targetSpeedY = -50;
                    return;
                }
            case 1:
            case 2:
                // Kills the player on land unless already dying. The first touch also turns the
                // object into id 2 at frame 15 and marks it triggered, so later touches change
                // nothing more.
                if (mode != 2 && onLand) {
                    startDeath();
                }
                if (!objectTriggered[idx]) {
                    objectIds[idx] = 2;
                    animFrame[idx] = 15;
                    objectTriggered[idx] = true;
                    return;
                }
                return;
            case 3:
                // Coin pickup: counts the coin, adds its value to the score, removes the entry
                // with -99 and starts pop-up image 61. Ids 4 and 5 below do the same with indexes
                // 1 and 2.
                coinCounts[0]++;
                addScore(coinValues[0]);
                objectIds[idx] = -99;
                effectType = 1;
                effectAge = 0;
                return;
            case 4:
                coinCounts[1]++;
                addScore(coinValues[1]);
                objectIds[idx] = -99;
                effectType = 2;
                effectAge = 0;
                return;
            case 5:
                coinCounts[2]++;
                addScore(coinValues[2]);
                objectIds[idx] = -99;
                effectType = 3;
                effectAge = 0;
                return;
            case 6:
                // Same bump as id 0, measured against the object point x + 8 and y + 14.
                if (posX + 28 > objectX[idx] + 8) {
                    targetSpeedX = 50;
                } else {
                    targetSpeedX = -50;
                }
                if (posY + 12 > objectY[idx] + 14) {
                    targetSpeedY = 50;
                    return;
                } else {
                    targetSpeedY = -50;
                    return;
                }
            case 7:
                // First touch freezes the player and starts the object's one-shot animation, which
                // clears frozen through updateObjects when it ends. A later touch once unfrozen,
                // and only once per life, uses the shield: sound 9, horizontal push cleared and
                // mode 10. On land it also stops x movement, stores the position for image 20 and
                // leaves land with sprite 46.
                if (mode != 2) {
                    if (!frozen && !objectTriggered[idx]) {
                        frozen = true;
                        animFrame[idx] = 0;
                        objectDone[idx] = false;
                        objectTriggered[idx] = true;
                        return;
                    } else if (!frozen && !shieldUsed) {
                        AudioManager.play(9, false);
                        shieldUsed = true;
                        targetSpeedX = 0;
                        if (onLand) {
                            speedX = 0;
                            savedX = posX;
                            savedY = posY;
                            onLand = false;
                            spriteFrame = 46;
                        } else {
                            spriteFrame = 34;
                        }
                        mode = 10;
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 10:
                // A hazard that is removed when it kills. It is harmless while dying, in mode 1
                // and during the mode 9 run-out.
                if (mode == 2 || mode == 1 || mode == 9) {
                    return;
                }
                objectIds[idx] = -99;
                startDeath();
                return;
            case 11:
            case 15:
            case 17:
                // Kills unless the player is already dying or in mode 1.
                if (mode != 2 && mode != 1) {
                    startDeath();
                    return;
                }
                return;
            default:
                return;
        }
    }

    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are inclusive, so rectangles that only touch count as overlapping. For example x1
        // = 0 with w1 = 10 against x2 = 10 passes the x test.
        if (x1 > x2 + w2 || x1 + w1 < x2) {
            return false;
        }
        if (y1 > y2 + h2 || y1 + h1 < y2) {
            return false;
        }
        return true;
    }

    /**
     * Applies the held key once per tick. Dying (mode 2) ignores input, and inUpdate shields this
     * work from onKeyDown.
     */
    private void handleKeyHold() {
        if (mode == 2) {
            return;
        }
        inUpdate = true;
        switch (pendingKey) {
            case -5:
                keyTicks++;
                switch (mode) {
                    case 4:
                        // Key -5 in mode 4 only acts once the bar is full at 17. It empties the
                        // bar and starts mode 3 through form 5.
                        if (fillLevel >= 17) {
                            mode = 3;
                            setPlayerForm((byte) 5);
                            fillLevel = 0;
                            break;
                        }
                        break;
                }
                break;
            case -1:
                keyTicks++;
                if (mode == 0) {
                    break;
                }
                // Holding up for more than 6 ticks plays warning sequence 27 once, and only if its
                // previous run has finished.
                if (keyTicks > 6 && !warned && GameData.animFinished[27]) {
                    warned = true;
                    GameData.resetAnim(27);
                }
                // Upward push while not already rising faster than 4 px: -15 per tick on land and
                // -20 off land. In mode 1 the push is first set to -30, so it ends at -50. Upward
                // speed is then capped at -4.
                if (speedY >= -4) {
                    if (onLand) {
                        targetSpeedY -= 15;
                    } else {
                        if (mode == 1) {
                            targetSpeedY = -30;
                        }
                        targetSpeedY -= 20;
                    }
                }
                if (speedY < -4) {
                    speedY = -4;
                    break;
                }
                break;
        }
        inUpdate = false;
    }

    private void resetKeyState() {
        pendingKey = -999;
        keyTicks = 0;
        warned = false;
    }

    /**
     * Per-object animation step. tick counts up and, on reaching the frame's duration, the
     * leftover is carried into the next frame. A looping object wraps, so with 4 frames frame 3
     * goes to 0. A one-shot object stays on its last frame and sets objectDone, which also stops
     * further calls until something clears it.
     */
    private void advanceAnim(int idx) {
        if (objectDone[idx]) {
            return;
        }
        int frame = animFrame[idx];
        int tick = animTick[idx];
        short partStart = GameData.sequenceStart[GameData.tileRow[objectIds[idx]]];
        int frameCount = GameData.sequenceStart[GameData.tileRow[objectIds[idx]] + 1] - partStart;
        byte frameDuration = GameData.frameDuration[partStart + frame];
        if (++tick >= frameDuration) {
            tick -= frameDuration;
            if (animLoops[idx]) {
                frame = (frame + 1) % frameCount;
            } else if (frame >= frameCount - 1) {
                objectDone[idx] = true;
            } else {
                frame++;
            }
        }
        animFrame[idx] = (short) frame;
        animTick[idx] = (short) tick;
    }

    private void drawObject(SpriteSheet sheet, int idx, int x, int y, int flip) {
        drawSprite(sheet, GameData.tileRow[objectIds[idx]], animFrame[idx], x, y, flip);
    }

    /**
     * Flip 1 mirrors horizontally by reflecting the origin and each region's x inside the sequence
     * width, so with width 40 a region at x 5 and 10 wide lands at 25. Flip 2 does the same
     * vertically. Each region's own flags are XORed with flip, so a region already mirrored is
     * drawn unmirrored.
     */
    private static void drawSprite(SpriteSheet sheet, int sprite, int frame, int x, int y, int flip) {
        short spriteW = GameData.sequenceWidth[sprite];
        short spriteH = GameData.sequenceHeight[sprite];
        int offX = 0;
        int offY = 0;
        int originX = GameData.sequenceOriginX[sprite];
        int originY = GameData.sequenceOriginY[sprite];
        if (flip == 1) {
            originX = spriteW - originX - 1;
        } else if (flip == 2) {
            originY = spriteH - originY - 1;
        }
        short partStart = GameData.sequenceStart[sprite];
        short partEnd = GameData.frameRegionStart[partStart + frame + 1];
        for (int part = GameData.frameRegionStart[partStart + frame]; part < partEnd; part++) {
            short image = GameData.regionImage[part];
            short w = GameData.frameWidths[image];
            short h = GameData.frameHeights[image];
            if (flip == 0) {
                offX = GameData.regionX[part];
                offY = GameData.regionY[part];
            } else if (flip == 1) {
                offX = spriteW - GameData.regionX[part] - w;
                offY = GameData.regionY[part];
            } else if (flip == 2) {
                offX = GameData.regionX[part];
                offY = spriteH - GameData.regionY[part] - h;
            }
            sheet.drawImageFlipped(image, offX - originX + x, offY - originY + y, w, h, 0, 0, GameData.regionFlags[part] ^ flip);
            sheet.resetClip();
        }
    }

    private void startDeath() {
        AudioManager.play(8, false);
        AudioManager.vibrate();
        mode = 2;
        // The screen shakes on even shakeTimer values, 10, 8, 6, 4 and 2, which is five shaken
        // frames. stateTicks is reset so the death timing starts here.
        shakeTimer = 10;
        stateTicks = 0;
        // Death sequences 3 and 4 are restarted because mode 2 in updatePlayerState waits for
        // their animFinished flags.
        GameData.resetAnim(3);
        GameData.resetAnim(4);
    }

    private void updatePlayerState() {
        // Paused freezes all player logic, including the end-of-tick fire handling.
        if (paused) {
            return;
        }
        switch (mode) {
            case 0:
                // modeTimer never reaches the wrap at 1000 here, because it is set back to 0 after
                // passing 30.
                modeTimer++;
                if (modeTimer > 1000) {
                    modeTimer -= 1000;
                }
                if (modeTimer > 30) {
                    modeTimer = 0;
                    setPlayerForm((byte) 0);
                }
                // Outside state 1, physics takes over after 10 ticks; until then the player walks
                // 2 px per tick. At tick 31 setPlayerForm leaves mode 0.
                if (state != 1 && modeTimer > 10 || modeTimer > 40) {
                    applyPhysics();
                } else {
                    posX += 2;
                }
                GameData.advanceAnim(spriteFrame, false);
                break;
            case 1:
                // Start-up jump: physics begins after 10 ticks, and after 30 ticks form 1 switches
                // to mode 5 off land.
                modeTimer++;
                if (modeTimer > 1000) {
                    modeTimer -= 1000;
                }
                if (modeTimer > 30) {
                    setPlayerForm((byte) 1);
                }
                if (modeTimer > 10) {
                    applyPhysics();
                }
                GameData.advanceAnim(spriteFrame, false);
                break;
            case 2:
                // No death animation runs while mission failed is shown.
                if (state == 8) {
                    break;
                }
                // On land, death leads to form 4 once the animation has finished and 10 extra
                // ticks have passed. Off land it leads to state 6.
                if (onLand) {
                    GameData.advanceAnim(3, false);
                    GameData.advanceAnim(35, false);
                    if (GameData.animFinished[3] && stateTicks > GameData.frameDuration[3] + 10) {
                        setPlayerForm((byte) 4);
                    }
                    break;
                } else {
                    GameData.advanceAnim(4, false);
                    if (GameData.animFinished[4] && stateTicks > GameData.frameDuration[4] + 10) {
                        nextState = 6;
                    }
                    break;
                }
            case 3:
                updateProgressBar();
                // Dash: during the first 8 ticks the horizontal push drops by 100 per tick, or to
                // 0 when smaller. After 7 ticks the player returns to mode 4 on land or mode 5 off
                // land.
                if (modeTimer < 8) {
                    if (targetSpeedX >= 100) {
                        targetSpeedX -= 100;
                    } else {
                        targetSpeedX = 0;
                    }
                }
                applyPhysics();
                modeTimer++;
                if (modeTimer > 1000) {
                    modeTimer -= 1000;
                }
                if (modeTimer > 7) {
                    if (onLand) {
                        setPlayerForm((byte) 0);
                        mode = 4;
                    } else {
                        setPlayerForm((byte) 1);
                        mode = 5;
                    }
                }
                GameData.advanceAnim(spriteFrame, false);
                break;
            case 5:
                // Sequence 34 loops in mode 5, and frozen only stops movement, not the animation.
                GameData.advanceAnim(34, true);
                if (frozen) {
                    break;
                }
                applyPhysics();
                break;
            case 7:
                // After reaching the goal, completion waits for 20 ticks and the end of sequence
                // 2, then starts state 5 with track 5.
                GameData.advanceAnim(2, false);
                if (stateTicks > 20 && GameData.animFinished[2]) {
                    nextState = 5;
                    AudioManager.play(5, false);
                }
                break;
            case 8: {
                int dy;
                // Moves toward goalY by at most 4 px per tick: a gap of -10 moves 4 and a gap of
                // -3 moves exactly 3.
                if ((dy = posY - goalY) < 0) {
                    posY += dy < -4 ? 4 : -dy;
                } else {
                    posY += dy > 4 ? -4 : -dy;
                }
                posX += runSpeed;
                GameData.advanceAnim(spriteFrame, false);
                break;
            }
            case 9: {
                GameData.advanceAnim(spriteFrame, false);
                if (frozen) {
                    return;
                }
                int dy;
                // Downward steps toward goalY are up to 6 px and upward steps up to 4 px.
                // Horizontal speed grows 2 px per tick: with runSpeed 9 the first tick moves 51 px
                // and the second 53.
                if ((dy = posY - goalY) < 0) {
                    posY += dy < -6 ? 6 : -dy;
                } else if (dy > 0) {
                    posY += dy > 4 ? -4 : -dy;
                }
                modeTimer++;
                posX += 40 + runSpeed + modeTimer * 2;
                // Past the map's right edge, bonus stages go to mission completed and other stages
                // to the closing wipe of state 13.
                if (posX > GameData.mapWidth[progress.stage] * 16) {
                    if (progress.stage == 6 || progress.stage == 14) {
                        nextState = 5;
                    } else {
                        nextState = 13;
                    }
                }
                break;
            }
            case 10:
                GameData.advanceAnim(spriteFrame, true);
                // Moves 5 px per tick toward goalY until within 7 px, then runs physics and
                // switches to the mode 9 run-out once speedX is no longer negative.
                if (posY - goalY > 7) {
                    posY -= 5;
                    break;
                } else if (posY - goalY < -7) {
                    posY += 5;
                    break;
                } else {
                    applyPhysics();
                    if (speedX >= 0) {
                        modeTimer = 0;
                        mode = 9;
                    }
                    break;
                }
            case 11:
                modeTimer++;
                if (modeTimer > 1000) {
                    modeTimer -= 1000;
                }
                if (modeTimer > 30) {
                    setPlayerForm((byte) 1);
                }
                // Form 6 entry run: 10 px per tick without physics, then form 1 after 30 ticks.
                posX += 10;
                GameData.advanceAnim(spriteFrame, false);
                break;
            default:
                // Default covers mode 4, the normal land and water movement, and any mode without
                // its own case.
                if (onLand) {
                    GameData.advanceAnim(33, false);
                    GameData.advanceAnim(21, false);
                }
                if (frozen) {
                    break;
                }
                modeTimer++;
                applyPhysics();
                break;
        }
        // While a warning is active the overlay is kept on sequence 27 and fire requests wait.
        if (warned) {
            overlayState = 2;
            return;
        }
        if (fireRequested) {
            // Fire starts the next ring slot at frame 0, and with all five active it restarts the
            // oldest.
            effectTimers[effectIndex] = 0;
            effectIndex = (effectIndex + 1) % effectTimers.length;
            fireRequested = false;
        }
    }

    private void applyPhysics() {
        // Sets sequence 0's bar frame in proportion to fillLevel out of 17. fillLevel grows when
        // stateTicks % 10 / 2 is 0, on remainders 0 and 1, so 2 of every 10 ticks.
        GameData.animFrames[0] = GameData.sequenceStart[1] * fillLevel / 17;
        if (fillLevel < 17 && stateTicks % 10 / 2 == 0) {
            fillLevel++;
        }
        // Drag: below maxSpeed the push loses speedX squared over 2, so speedX 2 removes 2.
        if (mode != 3 && speedX < maxSpeed) {
            targetSpeedX -= halfSquare(speedX);
        }
        if (onLand) {
            // On land, mode 3 takes speed straight from the push. Otherwise the push grows by 6
            // per tick until speedX reaches maxSpeed, and off land by 15 until runSpeed. Negative
            // pushes are converted as magnitudes and negated.
            if (mode == 3) {
                speedX = scaleSpeed(targetSpeedX);
            } else if (speedX < maxSpeed) {
                targetSpeedX += 6;
                if (targetSpeedX >= 0) {
                    speedX = scaleSpeed(targetSpeedX);
                } else {
                    speedX = (short) -scaleSpeed(-targetSpeedX);
                }
            }
        } else if (speedX < runSpeed) {
            targetSpeedX += 15;
            if (targetSpeedX >= 0) {
                speedX = scaleSpeed(targetSpeedX);
            } else {
                speedX = (short) -scaleSpeed(-targetSpeedX);
            }
        }
        // Vertical update on odd ticks only: gravity adds 10 on land or 15 off land, and drag of
        // speedY squared over 2 always works against the current motion.
        if (stateTicks % 2 > 0) {
            if (onLand) {
                targetSpeedY += 10;
            } else {
                targetSpeedY += 15;
            }
            if (speedY > 0) {
                targetSpeedY -= halfSquare(speedY);
            } else {
                targetSpeedY += halfSquare(speedY);
            }
            if (targetSpeedY > 0) {
                speedY = scaleSpeed(targetSpeedY);
            } else {
                speedY = (short) -scaleSpeed(-targetSpeedY);
            }
        }
        // Downward speed is capped at 4 px per tick.
        if (speedY > 4) {
            speedY = 4;
        }
        int oldX = posX;
        int oldY = posY;
        posX += speedX;
        // Moving vertically while going right costs a third of the vertical speed, so speedX 6
        // with speedY -4 moves 5 px.
        if (absValue(speedY) > 0 && speedX > 1) {
            posX -= absValue(speedY) / 3;
        }
        posY += speedY;
        // Clamps to the map bottom minus the height of image 20 on land or image 49 off land.
        // Reaching the top also clears the upward push.
        if (onLand) {
            if (posY > GameData.mapHeight[progress.stage] * 16 - GameData.frameHeights[20]) {
                posY = GameData.mapHeight[progress.stage] * 16 - GameData.frameHeights[20];
            } else if (posY < 0) {
                posY = 0;
                targetSpeedY = 0;
            }
        } else if (posY > GameData.mapHeight[progress.stage] * 16 - GameData.frameHeights[49]) {
            posY = GameData.mapHeight[progress.stage] * 16 - GameData.frameHeights[49];
        } else if (posY < 0) {
            posY = 0;
            targetSpeedY = 0;
        }
        // collidesWithWall runs first, so its pushes or deaths happen on and off land, and only
        // the position rollback depends on onLand.
        if (collidesWithWall(progress.stage) && onLand) {
            posX = oldX;
            posY = oldY;
        }
    }

    private static short scaleSpeed(int value) {
        // Converts an accumulated push into a speed, roughly sqrt(value / 5). For example, 30
        // gives sqrtFixed(6) = 2, which matches the -2 / -30 pair set in setPlayerForm case 4. A
        // negative value makes sqrtFixed throw, so signed pushes are passed as magnitudes and the
        // sign is put back afterwards.
        return (short) sqrtFixed(2 * value / 10);
    }

    /**
     * Integer half square, for example 3 gives 4.
     */
    private static int halfSquare(int value) {
        return value * value / 2;
    }

    private static int absValue(int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    /**
     * Every form resets modeTimer. Forms 2 and 5 leave mode unchanged for the caller. Form 5 also
     * shrinks the vertical push to two thirds, so -30 becomes -20.
     */
    private void setPlayerForm(byte target) {
        modeTimer = 0;
        switch (target) {
            case 0:
                onLand = true;
                spriteFrame = 21;
                mode = 4;
                break;
            case 1:
                onLand = false;
                spriteFrame = 34;
                mode = 5;
                break;
            case 2:
                onLand = false;
                spriteFrame = 3;
                break;
            case 3:
                onLand = true;
                spriteFrame = 21;
                mode = 0;
                speedX = 0;
                speedY = 0;
                targetSpeedX = 0;
                targetSpeedY = 0;
                break;
            case 4:
                onLand = false;
                spriteFrame = 35;
                mode = 1;
                speedX = 0;
                speedY = -2;
                targetSpeedX = 0;
                // Matches speedY -2, since scaleSpeed(30) is 2.
                targetSpeedY = -30;
                break;
            case 5:
                onLand = true;
                spriteFrame = 30;
                GameData.animFrames[30] = 0;
                GameData.resetAnim(30);
                targetSpeedY = targetSpeedY * 2 / 3;
                break;
            case 6:
                onLand = false;
                spriteFrame = 34;
                mode = 11;
                speedX = 10;
                speedY = -2;
                targetSpeedX = 150;
                targetSpeedY = -20;
                break;
        }
    }

    private void pushObjectLeft(int idx) {
        objectX[idx] -= 2;
    }

    /**
     * The camera aims to keep the player 30 px from the left and 160 px from the top and moves at
     * most cameraStep per call. With posX 100, cameraX 20 and step 18, dx is 50 and cameraX
     * becomes 38. x is clamped to the map width minus the 240 px screen, and y is clamped only on
     * the side it moved toward.
     */
    private void updateCamera() {
        int dx = posX - (30 + cameraX);
        int dy = posY - (160 + cameraY);
        if (dx > 0) {
            cameraX += dx > cameraStep ? cameraStep : dx;
        } else if (dx < 0) {
            cameraX += dx < -cameraStep ? -cameraStep : dx;
        }
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > GameData.mapWidth[progress.stage] * 16 - 240) {
            cameraX = GameData.mapWidth[progress.stage] * 16 - 240;
        }
        if (dy > 0) {
            cameraY += dy > cameraStep ? cameraStep : dy;
            if (cameraY + 320 > levelHeight) {
                cameraY = levelHeight - 320;
            }
        } else if (dy < 0) {
            cameraY += dy < -cameraStep ? -cameraStep : dy;
            if (cameraY < 0) {
                cameraY = 0;
            }
        }
    }

    /**
     * Goes to controller state 10 when progress holds a high score, otherwise back to the menu
     * with track 0.
     */
    private void checkLevelEnd() {
        if (progress.isHighScore()) {
            controller.setState((byte) 10);
        } else {
            goToMenu();
        }
    }

    private void goToMenu() {
        AudioManager.play(0, false);
        controller.setState((byte) 3);
    }

    public final void render(SpriteSheet sheet) {
        frameTime = System.currentTimeMillis();
        lastTime = frameTime;
        // Nothing is drawn and stateTicks does not advance while a state change is pending.
        if (state != nextState) {
            return;
        }
        stateTicks = ++stateTicks % 500;
        sheet.setColor(1);
        sheet.fillRect(0, 0, 240, 320);
        switch (state) {
            // Count-in frame: shows 3 for stateTicks 1 to 9, 2 for 10 to 19 and 1 for 20 to 29.
            // Drawing order is backdrop, layer 3, objects flagged objectInFront, the other
            // objects, layers 1 and 2, then the player and HUD.
            case 1:
                cameraStep = cameraMaxStep;
                updateCamera();
                drawBackdrop(sheet, progress.stage);
                drawLayer(sheet, progress.stage, 3);
                drawForegroundObjects(sheet);
                drawObjects(sheet);
                drawLayer(sheet, progress.stage, 1);
                drawLayer(sheet, progress.stage, 2);
                drawPlayer(sheet);
                drawHudBar(sheet);
                sheet.resetClip();
                sheet.drawImage(89, 0, 0);
                // Up to 3 lives are shown as icons, and more as one icon with a count.
                if (lives < 4) {
                    for (int idx = 0; idx < lives; idx++) {
                        sheet.drawImage(90, 162 + GameData.frameWidths[90] * idx + 3, 4);
                    }
                } else {
                    sheet.drawImage(90, 170, 4);
                    labelFont.drawString(sheet, 195, 5, new StringBuffer().append("X  ").append(lives).toString());
                }
                if (stateTicks < 30) {
                    bannerFont.drawAligned(sheet, 120, 160, Integer.toString(3 - stateTicks / 10), (byte) 1);
                    break;
                }
                break;
            case 3:
                sheet.setColor(1);
                sheet.fillRect(0, 0, 240, 320);
                if (progress.stage != 6 && progress.stage != 14) {
                    int world;
                    // Same world mapping as stageToWorld. The label is world / 3 + 1 and world % 3
                    // + 1, so world 4 reads Stage 2-2.
                    if (progress.stage < 6) {
                        world = progress.stage / 2;
                    } else if (progress.stage < 14) {
                        world = progress.stage / 2 - 1;
                    } else {
                        world = progress.stage / 2 - 2;
                    }
                    stageFont.drawAligned(sheet, 120, 160, 
                            new StringBuffer().append("Stage ").append(world / 3 + 1).append("-").append(world % 3 + 1).toString(), 
                            (byte) 1);
                    break;
                } else {
                    stageFont.drawAligned(sheet, 120, 160, "Bonus Stage ", (byte) 1);
                    break;
                }
            case 7:
                drawResultScreen(sheet);
                break;
            case 15:
                drawCredits(sheet);
                break;
            default:
                // On even positive shakeTimer values the play area is drawn 4 px lower, and the
                // shift is undone before the HUD.
                if (shakeTimer > 0 && shakeTimer % 2 == 0) {
                    sheet.translate(0, 4);
                }
                cameraStep = cameraMaxStep;
                updateCamera();
                drawBackdrop(sheet, progress.stage);
                drawLayer(sheet, progress.stage, 3);
                drawForegroundObjects(sheet);
                drawObjects(sheet);
                drawLayer(sheet, progress.stage, 1);
                drawLayer(sheet, progress.stage, 2);
                drawPlayer(sheet);
                if (shakeTimer > 0 && shakeTimer % 2 == 0) {
                    sheet.translate(0, -4);
                }
                sheet.resetClip();
                sheet.drawImage(89, 0, 0);
                drawHudBar(sheet);
                sheet.resetClip();
                if (lives < 4) {
                    for (int idx = 0; idx < lives; idx++) {
                        sheet.drawImage(90, 162 + GameData.frameWidths[90] * idx + 3, 4);
                    }
                } else {
                    sheet.drawImage(90, 170, 4);
                    labelFont.drawString(sheet, 195, 5, new StringBuffer().append("X  ").append(lives).toString());
                }
                sheet.resetClip();
                break;
        }
        switch (state) {
            case 1:
                // Opening bars from the top and bottom shrink 8 px per frame and are gone at
                // stateTicks 20.
                sheet.resetClip();
                sheet.setColor(1);
                sheet.fillRect(0, 0, 240, 160 - stateTicks * 8);
                sheet.fillRect(0, 160 + stateTicks * 8, 240, 160 - stateTicks * 8);
                sheet.setColor(16711680);
                break;
            case 5:
                bannerFont.drawAligned(sheet, 120, 134, "Mission", (byte) 1);
                bannerFont.drawAligned(sheet, 120, 173, "Completed", (byte) 1);
                break;
            case 8:
                bannerFont.drawAligned(sheet, 120, 134, "Mission", (byte) 1);
                bannerFont.drawAligned(sheet, 120, 173, "Failed", (byte) 1);
                break;
            case 13:
                // Closing bars grow 8 px per frame. After 160 px, at stateTicks 21, state 1 is
                // scheduled with the next stage, and bonus stages 6 and 14 skip two. Stages past
                // 21 set it back to 0.
                if (stateTicks * 8 > 160) {
                    nextState = 1;
                    if (progress.stage != 6 && progress.stage != 14) {
                        progress.stage++;
                    } else {
                        progress.stage += 2;
                    }
                    if (progress.stage > 21) {
                        progress.stage = 0;
                    }
                }
                sheet.resetClip();
                sheet.setColor(1);
                sheet.fillRect(0, 0, 240, stateTicks * 8);
                sheet.fillRect(0, 320 - stateTicks * 8, 240, stateTicks * 8);
                break;
        }
        frameTime = System.currentTimeMillis();
        if (showHitboxes || showTiles) {
            drawDebug(sheet);
        }
    }

    /**
     * Counts coins up one per frame, and only the first unfinished row advances, because the loop
     * breaks there and the rows below it are skipped that frame. Once every row is complete,
     * displayScore climbs toward progress.score in steps chosen by its size. A score of 5000
     * climbs by 350 and reaches it on the 15th frame after being clamped. Until then Total shows
     * the coin subtotal.
     */
    private void drawResultScreen(SpriteSheet sheet) {
        SubmarineMenuScreen.paintBackground(sheet);
        sheet.resetClip();
        sheet.drawImage(154, 36, 24);
        titleFont.drawAligned(sheet, 120, 43, "Result", (byte) 1);
        sheet.drawImage(103, 50, 95);
        sheet.drawImage(98, 50, 120);
        sheet.drawImage(93, 50, 145);
        sheet.drawImage(14, 10, 304);
        for (int idx = 0; idx < 3; idx++) {
            stageFont.drawString(sheet, 75, 95 + idx * 25, "x");
            if (resultCoins[idx] < coinCounts[idx]) {
                resultCoins[idx]++;
                stageFont.drawString(sheet, 90, 95 + idx * 25, Integer.toString(resultCoins[idx]));
                stageFont.drawString(sheet, 160, 95 + idx * 25, new StringBuffer().append("= ").append(resultCoins[idx] * coinValues[idx]).toString());
                break;
            } else if (coinCounts[idx] == 0 || coinCounts[idx] == resultCoins[idx]) {
                stageFont.drawString(sheet, 90, 95 + idx * 25, Integer.toString(resultCoins[idx]));
                stageFont.drawString(sheet, 160, 95 + idx * 25, new StringBuffer().append("= ").append(resultCoins[idx] * coinValues[idx]).toString());
            }
        }
        stageFont.drawString(sheet, 50, 180, "Score");
        stageFont.drawString(sheet, 50, 210, "Total");
        coinScore = 0;
        for (int idx = 0; idx < resultCoins.length; idx++) {
            coinScore += resultCoins[idx] * coinValues[idx];
        }
        digitFont.drawAligned(sheet, 190, 180, Integer.toString(coinScore), (byte) 2);
        if (resultCoins[0] == coinCounts[0] && resultCoins[1] == coinCounts[1] && resultCoins[2] == coinCounts[2]) {
            if (displayScore < progress.score) {
                if (progress.score < 3000) {
                    displayScore += 150;
                } else if (progress.score >= 3000 && progress.score < 10000) {
                    displayScore += 350;
                } else if (progress.score >= 10000 && progress.score < 30000) {
                    displayScore += 550;
                } else if (progress.score >= 30000) {
                    displayScore += 1150;
                }
            }
            if (displayScore > progress.score) {
                displayScore = progress.score;
            }
            if (bonusLives > 0) {
                sheet.drawImage(90, 100, 238);
                stageFont.drawAligned(sheet, 120, 238, new StringBuffer().append(" x ").append(bonusLives).toString(), (byte) 0);
            }
        } else {
            displayScore = coinScore;
        }
        digitFont.drawAligned(sheet, 190, 210, Integer.toString(displayScore), (byte) 2);
    }

    /**
     * While the bar is filling it shows sequence 0 at the frame set in animFrames[0]. Once full,
     * sequence 1 animates at (28, 4).
     */
    private void drawHudBar(SpriteSheet sheet) {
        if (fillLevel < 17) {
            GameData.drawFrame(sheet, 0, GameData.animFrames[0], 28, 4, 0);
        } else {
            GameData.drawSequence(sheet, 1, 28, 4, 0);
        }
    }

    private void drawPlayer(SpriteSheet sheet) {
        // Overlays appear only on land and clear themselves when their sequence finishes.
        if (overlayState != -1 && onLand) {
            switch (overlayState) {
                case 2:
                    GameData.drawSequence(sheet, 27, posX - cameraX + 17, posY - cameraY + 20, 0);
                    if (GameData.animFinished[27]) {
                        overlayState = -1;
                    }
                    GameData.advanceAnim(27, false);
                    break;
                case 3:
                    GameData.drawSequence(sheet, 28, posX - cameraX + 17, posY - cameraY + 20, 0);
                    if (GameData.animFinished[28]) {
                        overlayState = -1;
                    }
                    GameData.advanceAnim(28, false);
                    break;
            }
        }
        switch (mode) {
            case 0:
                GameData.drawSequence(sheet, spriteFrame, posX - cameraX, posY - cameraY, 0);
                break;
            case 1:
            case 11:
                GameData.drawSequence(sheet, spriteFrame, posX - cameraX, posY - cameraY, 0);
                break;
            case 2:
                if (!onLand) {
                    if (!GameData.animFinished[4]) {
                        GameData.drawSequence(sheet, 4, posX - cameraX, posY - cameraY, 0);
                    }
                } else if (!GameData.animFinished[3]) {
                    GameData.drawSequence(sheet, 35, posX - cameraX, posY - cameraY, 0);
                    GameData.drawSequence(sheet, 3, posX - cameraX, posY - cameraY, 0);
                }
                break;
            case 3:
                GameData.drawSequence(sheet, spriteFrame, posX - cameraX, posY - cameraY, 0);
                GameData.drawSequence(sheet, 33, posX - cameraX + 31, posY - cameraY + 7, 0);
                break;
            case 4:
            case 5:
            case 8:
                // On land, active effect slots are drawn beside the player and advanced each draw,
                // so effect speed follows render calls.
                if (onLand) {
                    for (int idx = 0; idx < effectTimers.length; idx++) {
                        if (effectTimers[idx] != -1) {
                            GameData.drawFrame(sheet, 28, effectTimers[idx], posX - cameraX + 17, posY - cameraY + 20, 0);
                            effectTimers[idx]++;
                            if (effectTimers[idx] >= GameData.sequenceStart[29] - GameData.sequenceStart[28]) {
                                effectTimers[idx] = -1;
                            }
                        }
                    }
                    GameData.drawSequence(sheet, 21, posX - cameraX, posY - cameraY, 0);
                    GameData.drawSequence(sheet, 33, posX - cameraX + 31, posY - cameraY + 7, 0);
                } else {
                    GameData.drawSequence(sheet, 34, posX - cameraX, posY - cameraY, 0);
                    if (savedX != 0) {
                        sheet.resetClip();
                        sheet.drawImage(20, savedX - cameraX, savedY - cameraY);
                    }
                }
                break;
            case 7:
                if (!GameData.animFinished[2]) {
                    GameData.drawSequence(sheet, 2, posX + GameData.frameWidths[49] - cameraX + 24, posY - cameraY + 8, 0);
                }
                break;
            case 9:
            case 10:
                GameData.drawSequence(sheet, spriteFrame, posX - cameraX, posY - cameraY, 0);
                if (savedX != 0) {
                    sheet.resetClip();
                    sheet.drawImage(20, savedX - cameraX, savedY - cameraY);
                }
                break;
        }
        // The pop-up rises 1 px per draw from the player's centre, with the width of image 20 on
        // land or image 49 off land, for 11 draws.
        if (effectType != -1) {
            sheet.resetClip();
            sheet.drawImage(60 + effectType, posX - cameraX + (onLand ? GameData.frameWidths[20] / 2 : GameData.frameWidths[49] / 2), posY - cameraY - 10 * effectAge / 10);
            effectAge++;
            if (effectAge > 10) {
                effectType = -1;
            }
        }
    }

    /**
     * baseY is the map's pixel height. Each group tiles a far strip at half camera speed and a
     * near strip at full speed, three copies with a period of 176 px. With cameraX 400 the far
     * offset is -24 and the near offset -48. Stages 8 to 14 always draw. In the other groups only
     * even stages draw, and stages 22 or higher draw nothing.
     */
    private void drawBackdrop(SpriteSheet sheet, int stage) {
        if (stage >= 22) {
            return;
        }
        int baseY = GameData.mapHeight[stage] * GameData.mapOriginY[stage];
        switch (stage) {
            case 0:
            case 2:
            case 4:
            case 6:
                if (progress.stage % 2 == 0) {
                    for (int tile = 0; tile <= 240 / GameData.frameWidths[8]; tile++) {
                        sheet.drawImage(8, tile * GameData.frameWidths[8], GameData.frameHeights[89]);
                        sheet.drawImage(8, tile * GameData.frameWidths[8], 0);
                    }
                    sheet.drawImage(257, -cameraX / 2 % 176, baseY - GameData.frameHeights[257] - 17 - cameraY);
                    sheet.drawImage(257, -cameraX / 2 % 176 + 176, baseY - GameData.frameHeights[257] - 17 - cameraY);
                    sheet.drawImage(257, -cameraX / 2 % 176 + 176 + 176, baseY - GameData.frameHeights[257] - 17 - cameraY);
                    sheet.drawImage(258, -cameraX % 176, baseY - GameData.frameHeights[252] - cameraY + 7);
                    sheet.drawImage(258, -cameraX % 176 + 176, baseY - GameData.frameHeights[252] - cameraY + 7);
                    sheet.drawImage(258, -cameraX % 176 + 176 + 176, baseY - GameData.frameHeights[252] - cameraY + 7);
                    break;
                } else {
                    break;
                }
            case 8:
            case 10:
            case 12:
            case 14:
                for (int tile = 0; tile <= 240 / GameData.frameWidths[8]; tile++) {
                    sheet.drawImage(8, tile * GameData.frameWidths[8], GameData.frameHeights[89]);
                    sheet.drawImage(8, tile * GameData.frameWidths[8], 0);
                }
                sheet.drawImage(255, -cameraX / 2 % 176, baseY - GameData.frameHeights[255] - 17 - cameraY);
                sheet.drawImage(255, -cameraX / 2 % 176 + 176, baseY - GameData.frameHeights[255] - 17 - cameraY);
                sheet.drawImage(255, -cameraX / 2 % 176 + 176 + 176, baseY - GameData.frameHeights[255] - 17 - cameraY);
                sheet.drawImage(256, -cameraX % 176, baseY - GameData.frameHeights[256] - cameraY);
                sheet.drawImage(256, -cameraX % 176 + 176, baseY - GameData.frameHeights[256] - cameraY);
                sheet.drawImage(256, -cameraX % 176 + 176 + 176, baseY - GameData.frameHeights[256] - cameraY);
                break;
            default:
                if (progress.stage % 2 == 0) {
                    for (int tile = 0; tile <= 240 / GameData.frameWidths[8]; tile++) {
                        sheet.drawImage(9, tile * GameData.frameWidths[9], GameData.frameHeights[89]);
                        sheet.drawImage(9, tile * GameData.frameWidths[9], 0);
                    }
                    sheet.drawImage(252, -cameraX / 2 % 176, baseY - GameData.frameHeights[252] - 17 - cameraY);
                    sheet.drawImage(252, -cameraX / 2 % 176 + 176, baseY - GameData.frameHeights[252] - 17 - cameraY);
                    sheet.drawImage(252, -cameraX / 2 % 176 + 176 + 176, baseY - GameData.frameHeights[252] - 17 - cameraY);
                    sheet.drawImage(253, -cameraX % 176, baseY - GameData.frameHeights[253] - cameraY);
                    sheet.drawImage(253, -cameraX % 176 + 176, baseY - GameData.frameHeights[253] - cameraY);
                    sheet.drawImage(253, -cameraX % 176 + 176 + 176, baseY - GameData.frameHeights[253] - cameraY);
                    break;
                }
                break;
        }
    }

    private void drawLayer(SpriteSheet sheet, int stage, int layer) {
        if (stage >= 22) {
            return;
        }
        short mapW = GameData.mapWidth[stage];
        short mapH = GameData.mapHeight[stage];
        short mapStart = GameData.mapLayerStart[stage];
        int left;
        int right;
        // Visible cell window with a 56 px horizontal and 72 px vertical margin. Near the right
        // edge the last 15 columns are used. For cameraX 160 the columns are 6 to 27.
        if (cameraX - 56 + 240 > mapW * 16) {
            left = mapW - 15;
            right = mapW;
        } else {
            left = (cameraX - 56) / 16 > 0 ? (cameraX - 56) / 16 : 0;
            right = (cameraX + 240 + 56) / 16 > mapW ? mapW : (cameraX + 240 + 56) / 16;
        }
        int top = (cameraY - 72) / 16 > 0 ? (cameraY - 72) / 16 : 0;
        int bottom = (cameraY + 320 + 72) / 16 > mapH ? mapH : (cameraY + 320 + 72) / 16;
        byte cellType = GameData.cellType[mapStart + layer];
        boolean solid = GameData.cellSolid[mapStart + layer];
        short sprite = GameData.cellDataIndex[mapStart + layer];
        // Only layers with cellType 0 and the solid flag are drawn. Negative tile values are
        // empty, and value type 0 draws an image, 1 a part and 2 a group. Odd quakeTimer values
        // drop the tiles 4 px.
        if (cellType == 0 && solid) {
            for (int row = top; row < bottom; row++) {
                for (int col = left; col < right; col++) {
                    int cell = row * mapW + col;
                    if (GameData.mapTiles[sprite][cell] >= 0) {
                        int drawX = col * 16 - cameraX;
                        int drawY = row * 16 - cameraY + (quakeTimer % 2 == 0 ? 0 : 4);
                        byte valueType = GameData.mapValueTypes[sprite][GameData.mapTiles[sprite][cell]];
                        short valueId = GameData.mapValueIds[sprite][GameData.mapTiles[sprite][cell]];
                        if (valueType == 0) {
                            sheet.resetClip();
                            sheet.drawImage(valueId, drawX, drawY);
                        } else if (valueType == 2) {
                            sheet.resetClip();
                            GameData.drawGroup(sheet, valueId, drawX, drawY);
                        } else if (valueType == 1) {
                            sheet.resetClip();
                            GameData.drawPart(sheet, valueId, drawX, drawY, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws entries not flagged objectInFront, called after drawForegroundObjects. Kind 0 draws
     * the image at map coordinates, and kind 3 below id 49 draws its sprite relative to the camera
     * with per-id offsets.
     */
    private void drawObjects(SpriteSheet sheet) {
        for (int idx = 0; idx < objectIds.length; idx++) {
            if (objectIds[idx] >= 0 && !objectInFront[idx]) {
                switch (objectKinds[idx]) {
                    case 0:
                        if (isRectOnScreen(objectX[idx], objectY[idx], GameData.frameWidths[GameData.tileRow[objectIds[idx]]], GameData.frameHeights[GameData.tileRow[objectIds[idx]]])) {
                            sheet.drawImage(GameData.tileRow[objectIds[idx]], objectX[idx], objectY[idx]);
                        }
                        break;
                    case 3:
                        if (objectIds[idx] < 49) {
                            if (isRectNearScreen(objectX[idx], objectY[idx], GameData.sequenceWidth[GameData.tileRow[objectIds[idx]]], GameData.sequenceHeight[GameData.tileRow[objectIds[idx]]])) {
                                drawObject(sheet, idx, objectX[idx] - cameraX + GameData.objectOffsetX[objectIds[idx]], objectY[idx] - cameraY + GameData.objectOffsetY[objectIds[idx]], 0);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Draws entries flagged objectInFront with the quake offset added to y. It is called before
     * drawObjects and layers 1 and 2.
     */
    private void drawForegroundObjects(SpriteSheet sheet) {
        for (int idx = 0; idx < objectIds.length; idx++) {
            int y = objectY[idx] + (quakeTimer % 2 == 0 ? 0 : 4);
            if (objectIds[idx] >= 0 && objectInFront[idx]) {
                switch (objectKinds[idx]) {
                    case 0:
                        if (isRectOnScreen(objectX[idx], y, GameData.frameWidths[GameData.tileRow[objectIds[idx]]], GameData.frameHeights[GameData.tileRow[objectIds[idx]]])) {
                            sheet.drawImage(GameData.tileRow[objectIds[idx]], objectX[idx], y);
                        }
                        sheet.resetClip();
                        break;
                    case 3:
                        if (objectIds[idx] < 49) {
                            if (isRectNearScreen(objectX[idx], y, GameData.sequenceWidth[GameData.tileRow[objectIds[idx]]], GameData.sequenceHeight[GameData.tileRow[objectIds[idx]]])) {
                                sheet.resetClip();
                                drawObject(sheet, idx, objectX[idx] - cameraX + GameData.objectOffsetX[objectIds[idx]], y - cameraY + GameData.objectOffsetY[objectIds[idx]], 0);
                            }
                        }
                        break;
                }
            }
        }
    }

    private void drawCredits(SpriteSheet sheet) {
        cameraStep = cameraMaxStep;
        drawBackdrop(sheet, progress.stage);
        drawLayer(sheet, progress.stage, 3);
        drawForegroundObjects(sheet);
        drawObjects(sheet);
        drawLayer(sheet, progress.stage, 1);
        drawLayer(sheet, progress.stage, 2);
        for (int idx = (creditsScroll + 1) / 16; 70 + (idx - creditsScroll / 16) * 16 <= 232 && idx < creditsLines.length; idx++) {
            stageFont.drawString(sheet, 25, 70 + idx * 16 - creditsScroll, creditsLines[idx]);
        }
        sheet.setColor(1);
        sheet.resetClip();
        // Solid bands the height of image 89 cover the top and bottom.
        sheet.fillRect(0, 0, 240, GameData.frameHeights[89]);
        sheet.fillRect(0, 320 - GameData.frameHeights[89], 240, GameData.frameHeights[89]);
    }

    /**
     * Inclusive 240 by 320 screen test in map coordinates.
     */
    private boolean isOnScreen(int x, int y) {
        if (x - cameraX < 0 || x - cameraX > 240 || y - cameraY < 0 || y - cameraY > 320) {
            return false;
        }
        return true;
    }

    /**
     * Tests the four corners and the centre. A rectangle larger than the screen whose five points
     * all lie outside counts as off screen.
     */
    private boolean isRectOnScreen(int x, int y, int w, int h) {
        if (!isOnScreen(x, y)) {
            if (!isOnScreen(x + w, y + h)) {
                if (!isOnScreen(x + w, y)) {
                    if (!isOnScreen(x, y + h)) {
                        if (!isOnScreen(x + (w >> 1), y + (h >> 1))) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Same test with half a screen of margin on each side: x from -120 to 360 and y from -160 to
     * 480 relative to the camera.
     */
    private boolean isNearScreen(int x, int y) {
        if (x - cameraX < -120 || x - cameraX > 360 || y - cameraY < -160 || y - cameraY > 480) {
            return false;
        }
        return true;
    }

    private boolean isRectNearScreen(int x, int y, int w, int h) {
        if (!isNearScreen(x, y)) {
            if (!isNearScreen(x + w, y + h)) {
                if (!isNearScreen(x + w, y)) {
                    if (!isNearScreen(x, y + h)) {
                        if (!isNearScreen(x + (w >> 1), y + (h >> 1))) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public final void onKeyDown(int key) {
        // Presses are ignored while a state change is pending or handleKeyHold is running, and on
        // the results screen, where onKeyUp handles the keys.
        if (state == nextState && !inUpdate) {
            switch (state) {
                case 7:
                    return;
                default:
                    switch (key) {
                        case -7:
                            AudioManager.stop();
                            controller.setGameMode((byte) 1);
                            controller.setState((byte) 6);
                            return;
                        case -6:
                            AudioManager.stop();
                            controller.setGameMode((byte) 1);
                            goToMenu();
                            return;
                        // Digit keys arrive as their character codes, so 53 is the 5 key. 48 and
                        // 53 share the -5 action, 54 maps to -4, 52 to -3, 56 to -2 and 50 to -1.
                        // Switching to a different key resets the hold count.
                        case -5:
                        case 48:
                        case 53:
                            if (pendingKey != -5) {
                                resetKeyState();
                            }
                            pendingKey = -5;
                            break;
                        case -4:
                        case 54:
                            if (pendingKey != -4) {
                                resetKeyState();
                            }
                            pendingKey = -4;
                            break;
                        case -3:
                        case 52:
                            if (pendingKey != -3) {
                                resetKeyState();
                            }
                            pendingKey = -3;
                            break;
                        case -2:
                        case 56:
                            if (pendingKey != -2) {
                                resetKeyState();
                            }
                            pendingKey = -2;
                            break;
                        case -1:
                        case 50:
                            if (pendingKey != -1) {
                                resetKeyState();
                            }
                            pendingKey = -1;
                            break;
                    }
                    break;
            }
        }
    }

    public final void onKeyUp(int key) {
        // The hold count is read before resetKeyState clears it. A tap of up under 6 ticks becomes
        // a fire request.
        int heldTicks = keyTicks;
        resetKeyState();
        if (state != nextState) {
            return;
        }
        switch (key) {
            case -1:
            case 50:
                if (heldTicks < 6) {
                    fireRequested = true;
                    break;
                }
                break;
        }
        switch (state) {
            case 7:
                switch (key) {
                    case -6:
                        // Leaving results adds bonusLives, capped at 9. Stages 6 and 12 then
                        // advance by 2 and others by 1, so 12 becomes 14 and 5 becomes 6. Past 21
                        // the credits start. Otherwise bestWorld is raised if needed, progress is
                        // saved and the next stage title is shown.
                        if ((lives += bonusLives) > 9) {
                            lives = 9;
                        }
                        if (progress.stage != 6 && progress.stage != 12) {
                            if (progress.stage <= 21) {
                                progress.stage++;
                            }
                        } else {
                            progress.stage += 2;
                        }
                        if (progress.stage > 21) {
                            nextState = 15;
                            return;
                        } else {
                            if (stageToWorld(progress.stage) > progress.bestWorld) {
                                progress.bestWorld = stageToWorld(progress.stage);
                                progress.saveProgress();
                            }
                            nextState = 3;
                            progress.saveProgress();
                            return;
                        }
                    case -5:
                    case 53:
                        // Skips the count-up by copying the final coin counts and score straight
                        // in.
                        resultCoins[0] = coinCounts[0];
                        resultCoins[1] = coinCounts[1];
                        resultCoins[2] = coinCounts[2];
                        displayScore = progress.score;
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Uses two passes over the same cells in the same order. The first counts marker cells, value
     * type 9 in solid type 0 layers, so the parallel arrays can be sized exactly. The second fills
     * them, layers from last to first and cells column by column.
     */
    private void loadStage(int stage) {
        int count = 0;
        short mapStart = GameData.mapLayerStart[stage];
        byte layerCount = GameData.mapLayerCount[stage];
        int objectCount = 0;
        for (int layer = layerCount - 1; layer >= 0; layer--) {
            byte cellType = GameData.cellType[mapStart + layer];
            boolean solid = GameData.cellSolid[mapStart + layer];
            short sprite = GameData.cellDataIndex[mapStart + layer];
            if (cellType == 0 && solid) {
                for (int col = 0; col < GameData.mapWidth[stage]; col++) {
                    for (int row = 0; row < GameData.mapHeight[stage]; row++) {
                        int cell = row * GameData.mapWidth[stage] + col;
                        if (GameData.mapTiles[sprite][cell] >= 0) {
                            if (GameData.mapValueTypes[sprite][GameData.mapTiles[sprite][cell]] == 9) {
                                objectCount++;
                            }
                        }
                    }
                }
            }
        }
        objectIds = new short[objectCount];
        objectKinds = new byte[objectCount];
        objectX = new int[objectCount];
        objectY = new int[objectCount];
        objectInFront = new boolean[objectCount];
        animFrame = new short[objectCount];
        animTick = new short[objectCount];
        animLoops = new boolean[objectCount];
        objectDone = new boolean[objectCount];
        objectTriggered = new boolean[objectCount];
        // Defaults: frame 0, looping, not done. Shared sequences 2, 3 and 4 are made one-shot so
        // their animFinished flags can end the goal and death sequences.
        for (int idx = 0; idx < animFrame.length; idx++) {
            animFrame[idx] = 0;
            animTick[idx] = 0;
            animLoops[idx] = true;
            objectDone[idx] = false;
        }
        GameData.animLoops[2] = false;
        GameData.animLoops[3] = false;
        GameData.animLoops[4] = false;
        enemyActive = new boolean[objectCount];
        for (int idx = 0; idx < enemyActive.length; idx++) {
            enemyActive[idx] = true;
        }
        for (int layer = layerCount - 1; layer >= 0; layer--) {
            byte cellType = GameData.cellType[mapStart + layer];
            boolean solid = GameData.cellSolid[mapStart + layer];
            short sprite = GameData.cellDataIndex[mapStart + layer];
            if (cellType == 0 && solid) {
                for (int col = 0; col < GameData.mapWidth[stage]; col++) {
                    for (int row = 0; row < GameData.mapHeight[stage]; row++) {
                        int cell = row * GameData.mapWidth[stage] + col;
                        if (GameData.mapTiles[sprite][cell] >= 0) {
                            if (GameData.mapValueTypes[sprite][GameData.mapTiles[sprite][cell]] == 9) {
                                short id;
                                // Ids inside tileRow become sprite objects with a kind from
                                // tileColumn. Larger ids become kind 10 trigger objects. The cast
                                // through byte keeps only the low 8 bits, so only ids 0 to 127
                                // keep their value.
                                if ((id = GameData.mapValueIds[sprite][GameData.mapTiles[sprite][cell]]) < GameData.tileRow.length) {
                                    objectIds[count] = (byte) id;
                                    objectKinds[count] = GameData.tileColumn[id];
                                    animFrame[count] = 0;
                                    objectTriggered[count] = false;
                                    // Some sprite rows play once. Rows 8, 15, 40, 42 and 43 also
                                    // start done, so they stay still until updateObjects clears
                                    // objectDone.
                                    switch (GameData.tileRow[objectIds[count]]) {
                                        case 2:
                                        case 3:
                                        case 13:
                                        case 14:
                                            animLoops[count] = false;
                                            break;
                                        case 8:
                                        case 15:
                                        case 40:
                                        case 42:
                                        case 43:
                                            animLoops[count] = false;
                                            objectDone[count] = true;
                                            break;
                                    }
                                    switch (GameData.tileRow[objectIds[count]]) {
                                        case 37:
                                        case 43:
                                            objectInFront[count] = false;
                                            break;
                                        default:
                                            objectInFront[count] = true;
                                            break;
                                    }
                                } else {
                                    objectIds[count] = (byte) id;
                                    objectKinds[count] = 10;
                                }
                                // Markers sit at their cell's top-left pixel. Id 22 sets the goal
                                // and id 18 the respawn height.
                                objectX[count] = col * 16;
                                objectY[count] = row * 16;
                                if (objectIds[count] == 22) {
                                    goalY = objectY[count];
                                    goalX = objectX[count];
                                } else if (objectIds[count] != 7 && objectIds[count] == 18) {
                                    respawnY = objectY[count];
                                }
                                count++;
                            }
                        }
                    }
                }
            }
        }
        levelHeight = (short) (GameData.mapOriginY[stage] * GameData.mapHeight[stage]);
    }

    /**
     * Debug view, skipped on the stage title. Hitboxes draw a 10 px square at the player's
     * position and outline every player slot and object slot pair. Tiles fills each solid cell of
     * collision layers in the current colour.
     */
    private void drawDebug(SpriteSheet sheet) {
        if (state == 3) {
            return;
        }
        sheet.resetClip();
        if (showHitboxes) {
            sheet.setColor(65280);
            sheet.fillRect(posX - cameraX, posY - cameraY, 10, 10);
            for (int idx = 0; idx < objectIds.length; idx++) {
                byte sequence = 0;
                if (objectKinds[idx] == 3) {
                    if (objectIds[idx] < GameData.tileRow.length && objectIds[idx] >= 0) {
                        sequence = GameData.tileRow[objectIds[idx]];
                    }
                }
                short seqStart = GameData.sequenceStart[sequence];
                short slotStart = GameData.frameSlotStart[seqStart + animFrame[idx]];
                short slotEnd = GameData.frameSlotStart[seqStart + animFrame[idx] + 1];
                for (int slot = slotStart; slot < slotEnd; slot++) {
                    int ax = GameData.slotX[slot] + objectX[idx] - GameData.sequenceOriginX[sequence] + GameData.objectOffsetX[objectIds[idx]];
                    int ay = GameData.slotY[slot] + objectY[idx] - GameData.sequenceOriginY[sequence] + GameData.objectOffsetY[objectIds[idx]];
                    short aw = GameData.slotWidth[slot];
                    short ah = GameData.slotHeight[slot];
                    short playerStart = GameData.sequenceStart[spriteFrame];
                    short pStart = GameData.frameSlotStart[playerStart + GameData.animFrames[spriteFrame]];
                    short pEnd = GameData.frameSlotStart[playerStart + GameData.animFrames[spriteFrame] + 1];
                    for (int pslot = pStart; pslot < pEnd; pslot++) {
                        int px = GameData.slotX[pslot] + posX - GameData.sequenceOriginX[spriteFrame];
                        int py = GameData.slotY[pslot] + posY - GameData.sequenceOriginY[spriteFrame];
                        short pw = GameData.slotWidth[pslot];
                        short ph = GameData.slotHeight[pslot];
                        sheet.setDrawColor(1157562368);
                        sheet.drawRect(px - cameraX, py - cameraY, pw, ph);
                        sheet.drawRect(ax - cameraX, ay - cameraY, aw, ah);
                    }
                }
            }
        }
        if (showTiles) {
            short mapW = GameData.mapWidth[progress.stage];
            short mapStart = GameData.mapLayerStart[progress.stage];
            byte layerCount = GameData.mapLayerCount[progress.stage];
            byte runMap = progress.stage;
            for (int layer = layerCount - 1; layer >= 0; layer--) {
                if (GameData.cellType[mapStart + layer] == 2) {
                    for (int cell = 0; cell < GameData.mapRuns[runMap].length; cell++) {
                        if (GameData.mapRuns[runMap][cell] == 1) {
                            int cellY = cell / mapW * 16;
                            sheet.fillRect(cell % mapW * 16 - cameraX, cellY - cameraY, 16, 16);
                        }
                    }
                }
            }
        }
    }

    // Each character encodes one value as its offset from '0'.
    private static byte[] parseDigits(String text) {
        int length;
        byte[] digits = new byte[length = text.length()];
        int pos = length;
        // Fills from the last character back. Each byte is the character code minus 48, so '7'
        // gives 7.
        while (--pos >= 0) {
            digits[pos] = (byte) (text.charAt(pos) - 48);
        }
        return digits;
    }

    // Newton iteration square root on 20.12 fixed-point values.
    private static int sqrtFixed(int value) {
        int iterations = 8;
        if (value > 409600) {
            iterations = 12;
        }
        if (value > 4096000) {
            iterations = 16;
        }
        if (value < 0) {
            throw new ArithmeticException("Input Error");
        }
        if (value == 0) {
            return 0;
        }
        int guess = value + 4096 >> 1;
        for (int step = 0; step < iterations; step++) {
            guess = guess + divideFixed(value, guess) >> 1;
        }
        if (guess < 0) {
            throw new ArithmeticException("Overflow");
        }
        return guess >> 6;
    }

    // Fixed-point (12 fractional bits) division, pre-scaling large operands to avoid overflow.
    private static int divideFixed(int numerator, int denominator) {
        int negative = 0;
        // A divisor of exactly 4096 is 1.0 and returns the numerator unchanged. Any other whole
        // multiple of 4096 divides by its integer part directly.
        if (denominator == 4096) {
            return numerator;
        }
        if ((denominator & 0xfff) == 0) {
            return numerator / (denominator >> 12);
        }
        // Signs are stripped here and restored on the quotient.
        if (numerator < 0) {
            numerator = -numerator;
            negative = 1;
        }
        if (denominator < 0) {
            denominator = -denominator;
            if (negative != 0) {
                negative = 0;
            } else {
                negative = 1;
            }
        }
        // Shifting the numerator left by 12 - shift must stay within an int, so larger numerators
        // use larger shifts. Above 413695 the shift is 3, leaving a 9 bit shift. Before dividing,
        // 1 << shift is added to both operands and the divisor is scaled down by the same shift.
        int shift = 0;
        if (numerator > 413695) {
            shift = 3;
        }
        if (numerator > 4100095) {
            shift = 4;
        }
        if (numerator > 8257535) {
            shift = 6;
        }
        if (numerator > 32833535) {
            shift = 8;
        }
        if (numerator > 132120575) {
            shift = 10;
        }
        if (shift > 0) {
            int round = 2 << shift - 1;
            numerator += round;
            denominator += round;
        }
        // Without pre-scaling this is (n << 12) / d. In the square root of 25, (25 << 12) / 2060
        // gives 49.
        int quotient = (numerator << 12 - shift) / (denominator >> shift);
        if (negative != 0) {
            return -quotient;
        }
        return quotient;
    }
}
