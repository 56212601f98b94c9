package com.al.ANTM9.minigame.selreno;

import com.al.ANTM9.PetStats;
import com.al.ANTM9.GameCanvas;
import com.al.ANTM9.minigame.MinigameScreen;
import com.al.bpgamedev.util.MenuEntry;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SelrenoGame extends MinigameScreen
{
    /**
     * The order is relied on: 0 footstep, 1 pass, 2 fail.
     */
    public static String[] SOUND_PATHS = {
        "/footstep.mid",
        "/model_positive.mid",
        "/model_lose.mid"
    };

    // update state constants
    private static final int STATE_COUNTDOWN = 0; // opening countdown
    private static final int STATE_FLASHING  = 1; // show random KP pattern
    private static final int STATE_INPUT     = 2; // player enters pattern
    private static final int STATE_PASS      = 3; // display passed
    private static final int STATE_FAIL      = 4; // display failed

    // current pose
    private static final int POSE_DEFAULT = 0;
    private static final int POSE_FOOTSTEP = 1;
    private static final int POSE_PASS = 2;
    private static final int POSE_FAIL = 3;
    private int pose;    // current pose

    // layout (pixel coordinates)
    private final int[] catPos       = {  88,  114 };    // cat
    private final int[] secondCatPos = {  76,  120 };    // cat in the pass pose
    private final int[] bodyPos      = {  65,  187 };    // cat in the fail pose
    /**
     * Row 0 serves the standing and walking poses, row 1 the pass pose, row 2 the fail pose.
     */
    private final int[] markPos[]  = {          // overlay positions for each pose
        { 102,  98 },
        { 100,  99 },
        { 120, 170 },
    };
    private final int[] gridOrigin   = {  19, 42 };           // top-left position of the first KP cell
    private final int[] cellSize     = { 14, 15+18 };         // size of cells (padding included)
    private final int[]  numberOffset = { 7, 15+7 };          // offset of numerals within cells
    /**
     * x offsets of the shadow: index 0 for standing and walking, 1 for pass, 2 for fail.
     */
    private final int[]  shadowOffset  = { 2, 3,   -5+28 };    // shadow position offset


    // image resources
    public static String[] IMAGE_PATHS =
    {
        "/selreno_1.jpg",
        "/selreno_2.jpg",
        "/selreno_3.jpg",
        "/selreno_4.png",
        "/selreno_5.png",
        "/selreno_head{head}_1.png",
        "/selreno_body{body}_1.png",
        "/selreno_body{body}_2.png",
        "/selreno_body{body}_3.png",
    };

    private int state;                  // current game state
    private long stateTime;             // start time of the countdown in milliseconds
    private long failTime;              // time the fail state was entered
    private long passTime;              // time the pass state was entered
    private long pointerTapTime;        // last correct input time in milliseconds
    private int roundScore;             // score of this round
    private int score;
    private boolean alarmed;            // toggled while no input for two seconds
    private boolean passed;             // pass
    private static final int MAX_PATTERN_LENGTH = 7;

    private int[] pattern = new int[MAX_PATTERN_LENGTH];           // random KP pattern
    private int patternLength;          // length of current random KP pattern
    private boolean matched;            // whole pattern entered
    private int popupIndex;              // index of the last shown digit
    private long popupTime;            // time the last digit was shown in milliseconds
    private long sequenceTime;         // delay between digits in milliseconds

    private boolean isfirstStyle;
    private int[] input = new int[MAX_PATTERN_LENGTH];             // player KP input
    private int inputLength;    // length of current player KP input

    private long animationTime;         // previous animation time

    private int animationframeIndex;   // current animation frame
    private int walkFrameCount;     // number of animation frames
    private Sprite[] backgrounds;
    private Sprite cellSprite;
    private Image selrenoNumbers;
    private Image selrenoBang;

    private Image selrenoHead;
    private Image selrenoBody;
    private Sprite walkSprite;
    private Image selrenoShadow;

    private MenuEntry loader;

    private int progress;

    /**
     * Cat walk constructor.
     * @param loader image loader
     * @param gameDifficulty difficulty level
     * @param stats pet stats
     */
    public SelrenoGame(MenuEntry loader, int gameDifficulty, PetStats stats)
    {
        super(stats, GameCanvas.gameTitle, 1, gameDifficulty);
        // Three backgrounds; backgroundIndex cycles through them.
        backgrounds = new Sprite[3];
        this.loader = loader;
    }

    protected final void setup()
    {
        super.setup();
        progress = 0;
        reset();
        setProgress(20);
        startRound(1);
        setProgress(40);
        loadImages();
        // Each sound goes through loadSound once so it is loaded before play.
        for (int i = 0; i < SOUND_PATHS.length; i++) {
            loadSound(SOUND_PATHS[i]); // preload
        }
        setProgress(99);
    }

    /**
     * The argument is stored as the absolute progress, not added. Each call blocks for 200 ms.
     */
    private void setProgress(int percent) {
        progress = percent;
        try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
		}
    }

    protected final void release()
    {
        super.release();
        for (int i = 0; i < backgrounds.length; i++) {
            backgrounds[i] = null;
        }
        backgrounds = null;
        cellSprite = null;
        selrenoNumbers = null;
        selrenoBang = null;

        selrenoHead = null;
        selrenoBody = null;
        walkSprite = null;
        selrenoShadow = null;
        pattern = null;
        input = null;
        loader = null;
        System.gc();
    }

    /**
     * Returns the loading progress set during setup (20 to 99), not a round count.
     */
    public final int getProgress()
    {
        return progress;
    }

    protected final void onHide()
    {
        getTimer().stop();
    }
    
    /**
     * Get game's result.
     * @return 1 passed, -1 failed, -2 timed out, 0 still running
     */
    public final int getResult()
    {
        // A win is checked before the time-out, so a win on the last tick still returns 1.
        if (passed) 
        {   
            getTimer().stop();
            setExtraScore(100);
            return 1;
        }
        else if (getCurrentScore() > 0  && getTimer().getRemaining() <= 0)
        {
            // A time-out counts only while lives remain; with none left the next branch reports
            // -1.
            getTimer().stop();
            return -2;
        }
        else if (getCurrentScore() <= 0)
        {
            getTimer().stop();
            return -1;
        }
        return 0; // still running
    }

    protected final void onRoundComplete()
    {
        
        startRound(getRoundIndex());
    }

    public final void onFailed()
    {

        if (getCurrentScore() > 0)
        {
            // Restarts only while lives remain; otherwise getResult reports -1.
            startRound(getRoundIndex());
        }
    }

    protected final void onStateChange()
    {
        switch (getState()) {
            case 10 :
                release();
                break;
            default :
                break;
        }
    }

    protected final void onUpdate()
    {
        // update game logic
        if (getState() == 2)
        {
            long curTime = System.currentTimeMillis();
            // The countdown lasts 3 s. The round timer starts only here, because startRound stops
            // it right after setting it.
            if (state == STATE_COUNTDOWN && curTime - stateTime > 3000)
            { // start playing
                setState(STATE_FLASHING);
                getTimer().start();
            }
            updateTick();
            updateAnimation();
        }
    }

    protected final void handleKey(int key, long time)
    {
        // Keys are mapped only while the screen state is 2; super.handleKey still gets every key.
        if (getState() == 2)
        {
            // negative codes are the device's direction and fire keys
            switch (key)
            {
                // Codes -5 to -1 map onto 5, 6, 4, 8 and 2, the keypad's centre and cross keys.
                case -5 :
                case Canvas.KEY_NUM5 :
                    sendInputEvent(5);
                    break;
                case -4 :
                case Canvas.KEY_NUM6 :
                    sendInputEvent(6);
                    break;
                case -3 :
                case Canvas.KEY_NUM4 :
                    sendInputEvent(4);
                    break;
                case -2 :
                case Canvas.KEY_NUM8 :
                    sendInputEvent(8);
                    break;
                case -1 :
                case Canvas.KEY_NUM2 :
                    sendInputEvent(2);
                    break;
                case Canvas.KEY_NUM0 :
                    sendInputEvent(0);
                    break;
                case Canvas.KEY_NUM1 :
                    sendInputEvent(1);
                    break;
                case Canvas.KEY_NUM3 :
                    sendInputEvent(3);
                    break;
                case Canvas.KEY_NUM7 :
                    sendInputEvent(7);
                    break;
                case Canvas.KEY_NUM9 :
                    sendInputEvent(9);
                    break;
                default :
                    break;
            }
        } // end of state checking
        super.handleKey(key, time);
    } // end of handleKey(int, long)
    
    // send input event from keys or mouse
    public final void sendInputEvent(int data)
    {
        if (state == STATE_INPUT && !matched)
        {
            // Only the slot just written is compared. inputLength advances only on a match, so one
            // wrong key ends the attempt. Once the whole pattern is in, keys wait for the walk.
            input[inputLength] = data;

            if (pattern[inputLength] == input[inputLength])
            {

                if (pose == POSE_DEFAULT)
                {
                    setPose(POSE_FOOTSTEP); // start animation

                }
                else if (pose == POSE_FOOTSTEP)
                {
                    // extend the running animation
                    walkFrameCount += 4;
                }

                pointerTapTime = System.currentTimeMillis();
                alarmed = false;

                inputLength++;
                // roundScore counts the correct digits of this pattern and is added to score only
                // on entering STATE_PASS, so a failed attempt adds nothing.
                roundScore++;
                // pattern finished
                if (inputLength >= patternLength)
                {
                    matched = true;
                }

                playSoundOnce(SOUND_PATHS[0]); // sound
                return;
            }
            // incorrect input
            setState(STATE_FAIL);
        }
    }

    /**
     * Create random KP pattern
     * @param length length of pattern (values filled only in the first 'length' parts)
     * @return int[] result of patterns
     */
    private int[] createPattern(int length)
    {
        resetSequence();
        for (int i = 0; i < length; i++)
        {
            // nextInt() % 10 lies in -9..9 and abs maps it into 0..9; the remainder is too small
            // for abs to overflow.
            pattern[i] = GameCanvas.random.nextInt() % 10;
            pattern[i] = Math.abs(pattern[i]);
        }
        return pattern;
    } // end of createPattern(int)
    
    /**
     * Draw the game screen.
     * @param graphics Graphics
     */
    protected final void paintContent(Graphics graphics) 
    {
        // check timer
        if (getState() != 2)
        {
            // The round timer is held whenever the screen state is not 2.
            getTimer().stop();
        }

        paintBackdrop(graphics);
        paintPose(graphics);
        paintSequence(graphics);
        // draw progress bar
        paintProgressBar(graphics, score * 2, 38);

        ((GameCanvas) getCanvas()).paintBackground(graphics);
        ((GameCanvas) getCanvas()).paintSoftKeys(graphics);
        paintTimer(graphics);
    } // end of paintContent(Graphics)

    private void paintBackdrop(Graphics graphics)
    {
        // The current background is painted twice: as is at x 0, and mirrored from half the screen
        // width.
        backgrounds[backgroundIndex].setTransform(Sprite.TRANS_NONE);
        backgrounds[backgroundIndex].setPosition(0, 0);
        backgrounds[backgroundIndex].paint(graphics);
        
        backgrounds[backgroundIndex].setTransform(Sprite.TRANS_MIRROR);
        backgrounds[backgroundIndex].setPosition(getWidth()/2, 0);
        backgrounds[backgroundIndex].paint(graphics);
    }
    /**
     * Draw a number with the numeral image.
     * @param graphics Graphics
     * @param digit int number to draw
     * @param xCoord int x coord
     * @param yCoord int y coord
     * @param viewMode int 0-normal/1-pop up
     */
    public final void drawNumber(Graphics graphics, int digit, int xCoord, int yCoord, int viewMode)
    {
        // Digits are drawn left to right, one glyph width apart. A negative value fails in
        // parseInt on its "-".
        String numerals = Integer.toString(digit);
        for (int i = 0; i < numerals.length(); i++)
        {
            int n = Integer.parseInt(numerals.substring(i, i + 1));
            // The numeral strip is 10 glyphs wide and 2 rows high, and viewMode picks the row. For
            // a 100x20 strip, digit 7 in mode 1 copies the 10x10 region at (70, 10).
            graphics.drawRegion(selrenoNumbers, selrenoNumbers.getWidth() * n / 10, selrenoNumbers.getHeight() * viewMode / 2,
                                selrenoNumbers.getWidth() / 10, selrenoNumbers.getHeight() / 2, 0,
                                xCoord + i * selrenoNumbers.getWidth() / 10, yCoord, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draw the sequence of KPs
     * @param graphics Graphics
     */
    private void paintSequence(Graphics graphics) 
    {
        if (state == STATE_FLASHING || state == STATE_INPUT
            || state == STATE_PASS || state == STATE_FAIL)
        {
            for (int i = 0; i <= popupIndex; i++)
            {
                int frameIndex = 0; // default;
                // Frame 0 marks the active cell: the newest digit while flashing, the next slot to
                // enter during input or fail, and every cell on pass.
                if (state != STATE_PASS)
                {
                    frameIndex = 1;
                    if (state != STATE_FLASHING && i == inputLength)
                    {
                        frameIndex = 0;
                    }
                    
                    if (state == STATE_FLASHING && i == popupIndex)
                    {
                        frameIndex = 0;
                    }
                }
                // draw cell
                int xPos = 0;
                int metricsX = 0;
                // Cells zigzag: odd indices shift right by 14 px, use the odd-cell frames and move
                // the numeral 3 px. Rows step 33 px, so cell 3 lies at y 141 and x 33 minus half
                // the frame width.
                if (i % 2 == 0)
                {
                    xPos = 0;
                }
                else
                {
                    xPos = cellSize[0];
                    frameIndex += 2;
                    metricsX = 3;
                }
                cellSprite.setFrame(frameIndex);
                cellSprite.setPosition(gridOrigin[0] + xPos - cellSprite.getWidth() / 2, gridOrigin[1] + i * cellSize[1]);
                cellSprite.paint(graphics);

                // During input and fail, only digits already entered show their numeral.
                if ((state == STATE_FLASHING || state == STATE_PASS) || i < inputLength)
                { // numerals
                    drawNumber(graphics, pattern[i], gridOrigin[0] + xPos - numberOffset[0] + metricsX, gridOrigin[1] + i * cellSize[1] + numberOffset[1], 0);

                }
                // highlight incorrect input
                if (i == inputLength && state == STATE_FAIL)
                {
                    // On fail, the expected digit of the wrong slot is drawn from the second
                    // numeral row.
                    drawNumber(graphics, pattern[i], gridOrigin[0] + xPos - numberOffset[0] + metricsX, gridOrigin[1] + i * cellSize[1] + numberOffset[1], 1);
                }
            }
        }
    } // end of paintSequence(Graphics)


    /**
     * Draw the game character
     * @param graphics Graphics
     */
    private void paintPose(Graphics graphics) 
    {
        if (pose == POSE_DEFAULT)
        { // default posture
            // The shadow's bottom aligns with the sprite's bottom; in the standing pose it sits 2
            // px lower.
            graphics.drawImage(selrenoShadow, catPos[0] + shadowOffset[0], catPos[1] + walkSprite.getHeight() - selrenoShadow.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
            
            walkSprite.setTransform(Sprite.TRANS_NONE);
            walkSprite.setPosition(catPos[0], catPos[1]);
            walkSprite.paint(graphics);
            
            graphics.drawImage(selrenoBang, markPos[0][0], markPos[0][1], Graphics.TOP | Graphics.LEFT);
            
        }
        else if (pose == POSE_FOOTSTEP)
        { // walking
            int bangOffset = 0;

            // The first walking frame is sheet frame 1; after that the two frames alternate.
            walkSprite.setFrame((animationframeIndex + 1) % 2);

            graphics.drawImage(selrenoShadow, catPos[0] + shadowOffset[0], catPos[1] + walkSprite.getHeight() - selrenoShadow.getHeight(), Graphics.TOP | Graphics.LEFT);
            
            if (!isfirstStyle)
            {
                walkSprite.setTransform(Sprite.TRANS_MIRROR);
                // The mark shifts 2 px to follow the mirrored sprite.
                bangOffset = 2;
            }
            else
            {
                walkSprite.setTransform(Sprite.TRANS_NONE);
            }
            walkSprite.setPosition(catPos[0], catPos[1]);
            walkSprite.paint(graphics);

            graphics.drawImage(selrenoBang, markPos[0][0] + bangOffset, markPos[0][1], Graphics.TOP | Graphics.LEFT);
        }
        else if (pose == POSE_PASS)
        { // passed
            graphics.drawImage(selrenoShadow, secondCatPos[0] + shadowOffset[1], secondCatPos[1] + selrenoHead.getHeight() - selrenoShadow.getHeight(), Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(selrenoHead, secondCatPos[0], secondCatPos[1], Graphics.TOP | Graphics.LEFT);

            graphics.drawImage(selrenoBang, markPos[1][0], markPos[1][1], Graphics.TOP | Graphics.LEFT);
        }
        else if (pose == POSE_FAIL)
        { // failed
            // The shadow is centred on the screen plus 23 px (-5+28) and rests on floorY, the same
            // y as bodyPos.
            graphics.drawImage(selrenoShadow, getWidth() / 2 - selrenoBody.getWidth() / 2 + shadowOffset[2], floorY + selrenoBody.getHeight() - selrenoShadow.getHeight(), Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(selrenoBody, bodyPos[0], bodyPos[1], Graphics.TOP | Graphics.LEFT);

            graphics.drawImage(selrenoBang, markPos[2][0], markPos[2][1], Graphics.TOP | Graphics.LEFT);
        }
    }

    private final int floorY = 187;   // floor position

    // load images 
    private void loadImages()
    {

        // Entries are read in a fixed order: three backgrounds, cell sheet, shadow, mark, walk
        // sheet, head, body. The loader's data must match it.
        loader.skip();
        loader.readString();
        loader.skip();
        Image selrenoAnim = null;

        for (int i = 0; i < backgrounds.length; i++) {
            selrenoAnim = GameCanvas.decodeImage(loader.readEntry());
            backgrounds[i] = new Sprite(selrenoAnim, selrenoAnim.getWidth(), selrenoAnim.getHeight());
        }

        setProgress(60);

        // background
        selrenoAnim = GameCanvas.decodeImage(loader.readEntry());
        // The cell sheet is four frames wide: 0 and 1 for even cells, 2 and 3 for odd cells.
        cellSprite = new Sprite(selrenoAnim, selrenoAnim.getWidth() / 4, selrenoAnim.getHeight());
        selrenoShadow = GameCanvas.decodeImage(loader.readEntry());
        selrenoBang = GameCanvas.decodeImage(loader.readEntry());

        setProgress(70);
        selrenoAnim = GameCanvas.decodeImage(loader.readEntry());
        walkSprite = new Sprite(selrenoAnim, selrenoAnim.getWidth() / 2, selrenoAnim.getHeight());
        selrenoHead = GameCanvas.decodeImage(loader.readEntry());
        selrenoBody = GameCanvas.decodeImage(loader.readEntry());


        setProgress(80);
        // others
        try
        {
            selrenoNumbers = Image.createImage("/selreno_numbers.png");
        }
        catch (Exception e)
        {
        }
    } // end of loadImages()

    /** reset the pattern */
    private void resetSequence()
    {
        for (int i = 0; i < MAX_PATTERN_LENGTH; i++)
        {
            pattern[i] = -1;
        }
    }

    private void startRound(int roundNumber)
    {
        setState(STATE_COUNTDOWN);
        walkFrameCount = 4;
        
        patternLength = 3;
        alarmed = false;
        isfirstStyle = false;
        // A restarted round drops all points, so the 19-point goal starts over.
        score = 0;
        roundScore = 0;
        startTimer(60*1000);
        getTimer().stop();
        passed = false;
        matched = false;

        // clear patterns
        clearInput();
        resetSequence();

        inputLength = 0;
        popupIndex = 0;
    } // end of startRound(int)

    private void clearInput()
    {
        for (int i = 0; i < MAX_PATTERN_LENGTH; i++)
        {
            input[i] = -1;
        }
    }

    // update tick-related logic
    private void updateTick()
    {
        long curTime = System.currentTimeMillis();
        // The first digit shows at once at index 0. With length 3 and 1000 ms, the digits appear
        // at 0, 1 and 2 s and input opens at 3 s.
        if (state == STATE_FLASHING && curTime - popupTime > sequenceTime)
        {
            popupIndex += 1; // reveal the next digit
            // The bounds test must come first: a full 7-digit pattern has no -1 after it, and
            // pattern[7] would throw.
            if (popupIndex >= MAX_PATTERN_LENGTH || pattern[popupIndex] == -1)
            { // finished
                // Step back so popupIndex names the last real digit; paintSequence draws cells
                // 0..popupIndex, so every cell stays visible during input.
                popupIndex -= 1;
                setState(STATE_INPUT);
            }
            popupTime = curTime;
        }
        // toggle while waiting for input
        if (curTime - pointerTapTime > 2000)
        { 
            // Flips on every tick, not once, as long as more than 2 s have passed since the last
            // correct key or since input opened.
            alarmed = !alarmed;
        }
    } // end of updateTick()
    
    // set game state to i
    private void setState(int state)
    {
        if (state == STATE_COUNTDOWN)
        { // countdown
            stateTime = System.currentTimeMillis();
        }
        else if (state == STATE_FLASHING)
        {
            popupTime = System.currentTimeMillis();
            // Reveal delay shrinks linearly with score: 1000 ms at 0, 811 ms at 12 (600*12/38
            // truncates to 189), 400 ms at 38.
            sequenceTime = 1000L - 600L*score/38L;

            // Length grows by 4 digits per 10 points: 3 at score 0, 4 at 3, 5 at 7, 7 from 12 on.
            // Four passed rounds give 3+4+5+7 = 19 points, the winning score.
            patternLength = 3 + (4*score/10);

            if (patternLength > MAX_PATTERN_LENGTH)
                patternLength = MAX_PATTERN_LENGTH;

            // Forces the maximum length once fewer than patternLength points remain below 38.
            if (38 - score < patternLength) 
                patternLength = MAX_PATTERN_LENGTH;

            // The pattern is refilled with -1 before the new digits, so the first -1 marks its end
            // for updateTick.
            resetSequence();
            clearInput();
            inputLength = 0;
            popupIndex = 0;
            createPattern(patternLength);

        }
        else if (state == STATE_INPUT)
        {
            // The tap clock restarts here, so the 3 s timeout and the 2 s alarm count from the
            // start of input.
            inputLength = 0;
            pointerTapTime = System.currentTimeMillis();
            walkFrameCount = 4;
            alarmed = false;

            setPose(POSE_DEFAULT);
            roundScore = 0;
            matched = false;
        }
        else if (state == STATE_PASS)
        {
            score += roundScore;

            passTime = System.currentTimeMillis();
            setPose(POSE_PASS);

            playSoundOnce(SOUND_PATHS[1]);

        }
        else if (state == STATE_FAIL)
        {
            failTime = System.currentTimeMillis();
            setPose(POSE_FAIL);
            vibrate();
            playSoundOnce(SOUND_PATHS[2]);
        }
        // The field is assigned last and the parameter shadows it, so every branch above still
        // sees the previous state.
        this.state = state;
    } // end of setState(int)
    
    // change the pose
    private void setPose(int index)
    {
        if (index == POSE_FOOTSTEP)
        {
            animationframeIndex = 0;
            animationTime = System.currentTimeMillis();
            walkFrameCount = 4;
            clearInput();
        }
        pose = index;
    }

    // animation progress by time
    private void updateAnimation()
    {
        long curTime = System.currentTimeMillis();
        if (state == STATE_INPUT)
        {
            if (pose == POSE_FOOTSTEP && curTime - animationTime > 200)
            {
                animationframeIndex++;
                // Each walking frame lasts 200 ms. The walk ends after walkFrameCount frames:
                // 4, plus 4 for each further correct key while walking.
                if (animationframeIndex >= walkFrameCount)
                {
                    // A matched pattern passes only once the walk finishes.
                    if (matched)
                    { // matched, passed
                        setState(STATE_PASS);
                    }
                    else
                    {
                        setPose(POSE_DEFAULT);
                    }
                }
                else
                {
                    // Every second frame flips the mirrored pose and cycles the background through
                    // its three images.
                    if (animationframeIndex % 2 == 0)
                    {
                        isfirstStyle = !isfirstStyle;
                        
                        ++backgroundIndex;
                        if (backgroundIndex > backgrounds.length - 1) {
                            backgroundIndex = 0;
                        }

                    }

                    animationTime = curTime;
                }
            }
            // next incorrect/timeout
            if (!matched && curTime - pointerTapTime > 3000)
            {
                // More than 3 s without a correct key, while the pattern is unfinished, counts the
                // same as a wrong key.
                setState(STATE_FAIL);
                return;
            }
        }
        else if (state == STATE_PASS)
        {
            if (curTime - passTime > 1000)
            {
                // Winning needs lives left and at least 19 points. The state stays STATE_PASS, so
                // getResult keeps returning 1.
                if (getCurrentScore() > 0 && score >= 19)
                {
                    passed = true;
                    return;
                }
                setState(STATE_FLASHING);
            }
        }
        else if (state == STATE_FAIL)
        {
            if (curTime - failTime > 1000)
            {
                // A failure does not lower score; after 1 s a new pattern is sized from the
                // unchanged score.
                setState(STATE_FLASHING);
            }
        }
    } // end of updateAnimation()

    private int backgroundIndex = 0;

    /**
     * Reset.
     */
    public final void reset()
    {
        setExtraScore(0);
        setScore(1);
        pose = POSE_DEFAULT;// default pose
    }

    protected final void onResume()
    {
        getTimer().start();
    }

    protected final void onReset()
    {
        reset();
        startRound(1);
    }
}
