import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import midlettest.Phone;

/**
 * The submarine game's play jobs and the rules they rest on, through the real MIDlet, controller
 * and PlayScene with key codes, on the shipped x.dat and x.map. Positions are set on PlayScene's
 * public fields only to reach a spot of a map quickly; stage 0 is 48 tiles wide, with a 250 coin
 * at (192, 128), the seabed from y 304 and the transformation point at x 640; stage 1 is 64 wide,
 * with the Panel at x 928 between rocks that leave y 112 to 191 open.
 */
public class SubmarinePlayTest {
    @Before
    public void boot() throws Exception {
        Phone.startAfresh("SubmarineMIDlet");
    }

    private static GameController game() {
        return (GameController) Phone.current();
    }

    private static PlayScene play() {
        return game().getPlayScene();
    }

    private static GameProgress progress() {
        try {
            Field field = GameController.class.getDeclaredField("progress");
            field.setAccessible(true);
            return (GameProgress) field.get(game());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object menu(String name) throws Exception {
        Field menu = GameController.class.getDeclaredField("menu");
        menu.setAccessible(true);
        Field field = SubmarineMenuScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(menu.get(game()));
    }

    private static void waitState(int state) {
        Phone.waitFor(() -> game().getState() == state, 8000);
    }

    /** Waits until PlayScene has entered the state. */
    private static void waitPlay(int state) {
        Phone.waitFor(() -> play().state == state && play().nextState == state, 10000);
    }

    /** Sound off, splash, any key: the title. */
    private static void toTitle() {
        Phone.press(-7);
        waitState(2);
        Phone.press(53);
        waitState(3);
    }

    /** New Game, the story skipped, the stage title and the countdown: stage 0 in play. */
    private static void startPlay() {
        toTitle();
        Phone.press(-6, -6);
        waitState(11);
        waitPlay(2);
    }

    /** Puts the player at (x, y), the camera beside it. */
    private static void at(int x, int y) {
        synchronized (game()) {
            play().posX = x;
            play().posY = y;
            play().cameraX = x - 30;
        }
    }

    /** Opens the results of the stage, as the Panel or a bonus stage's end does. */
    private static void results(int stage) throws Exception {
        synchronized (game()) {
            progress().stage = (byte) stage;
            play().nextState = 7;
        }
        waitPlay(7);
    }

    @Test
    public void newGameShowsTheStoryTheStageTitleAndTheCountdownThenPlays() throws Exception {
        toTitle();
        Phone.press(-6);
        assertEquals(14, game().getState());
        Phone.press(-6);  // Skip
        waitState(11);
        waitPlay(3);  // "Stage 1-1"
        waitPlay(1);  // 3, 2, 1
        assertEquals(0, progress().stage);
        assertEquals(3, play().lives);
        waitPlay(2);
        assertTrue(play().onLand);
        assertTrue(play().posX > 0);
    }

    @Test
    public void upClimbsItsReleaseSinksAndFireStopsTheEngineOnAFullBar() throws Exception {
        startPlay();
        Phone.waitFor(() -> play().mode == 4, 3000);  // Up does nothing in the entry run
        at(60, 200);
        Phone.keyDown(-1);
        Phone.waitFor(() -> play().posY < 180, 3000);
        int bubbles = play().effectIndex;
        Phone.keyUp(-1);
        Phone.waitFor(() -> play().speedY > 0, 4000);  // the climb's push dies away
        int y = play().posY;
        Phone.waitFor(() -> play().posY > y + 8, 2000);
        assertEquals(bubbles, play().effectIndex);  // a hold gives no bubble, a tap does
        Phone.press(-1);
        Phone.waitFor(() -> play().effectIndex == (bubbles + 1) % 5, 1000);
        at(60, 120);
        Phone.waitFor(() -> play().fillLevel >= 17, 3000);
        Phone.keyDown(-5);
        Phone.waitFor(() -> play().mode == 3 && play().speedX == 0, 2000);
        Phone.keyUp(-5);
        assertTrue(play().fillLevel < 17);  // the bar was emptied
        Phone.waitFor(() -> play().mode == 4, 2000);
        Phone.keyDown(-5);  // the bar is not full again yet
        Phone.sleep(300);
        Phone.keyUp(-5);
        assertEquals(4, play().mode);
    }

    @Test
    public void aCoinScoresAWallMakesTheTorpedoAndItsDeathCostsALife() throws Exception {
        startPlay();
        at(186, 124);
        Phone.waitFor(() -> progress().score == 250, 2000);
        assertEquals(1, play().coinCounts[1]);
        at(100, 290);  // onto the seabed
        Phone.waitFor(() -> !play().onLand && play().mode == 5, 8000);
        assertEquals(3, play().lives);
        // the torpedo sinks onto the seabed in its turn
        Phone.waitFor(() -> play().state == 1 && play().lives == 2, 10000);
        assertTrue(play().onLand);
        assertTrue(play().posX < 100);
        assertEquals(250, progress().score);
    }

    @Test
    public void theSubmarineStageLeadsToItsTorpedoStageWhosePanelEndsTheWorld() throws Exception {
        startPlay();
        at(600, 100);  // before the transformation point
        Phone.waitFor(() -> progress().stage == 1 && play().state == 2, 15000);
        assertFalse(play().onLand);
        at(824, 140);
        waitPlay(5);  // Mission Completed
        waitPlay(7);
        Phone.press(-5);  // the count-up is skipped
        assertEquals(progress().score, play().displayScore);
        Phone.press(-6);
        waitPlay(3);
        assertEquals(2, progress().stage);
        assertEquals(1, progress().bestWorld);
    }

    @Test
    public void theLastLifeLostShowsMissionFailedThenNameEntryAndTheTable() throws Exception {
        startPlay();
        synchronized (game()) {
            play().lives = 0;
            progress().score = 1200;
            play().onLand = false;  // the torpedo
            play().spriteFrame = 34;
            play().mode = 5;
        }
        at(100, 305);
        waitPlay(8);  // Mission Failed
        waitState(10);
        Phone.press(-2, -5);  // "BAAAA"
        assertEquals(7, game().getState());
        assertEquals("BAAAA", ((String[]) menu("menuItems"))[0]);
        assertEquals(1200, progress().getScores()[0]);
    }

    @Test
    public void theRightSoftKeyPausesAndResumeGameGoesOnWithTheSameRun() throws Exception {
        startPlay();
        Phone.press(-7);
        assertEquals(6, game().getState());
        assertArrayEquals(new String[] {"Resume Game", "Settings", "Back to Title"}, (String[]) menu("menuItems"));
        Phone.press(-4, -5);
        assertEquals(5, game().getState());
        Phone.press(-7);
        assertEquals(6, game().getState());
        int x = play().posX;
        Phone.press(-3, -5);  // Back to Title
        assertEquals(3, game().getState());
        assertEquals("Resume Game", ((String[]) menu("menuItems"))[((Integer) menu("selectedIndex")).intValue()]);
        assertEquals(x, play().posX);
        Phone.press(-5);
        assertEquals(11, game().getState());
        Phone.waitFor(() -> play().posX > x, 2000);
        assertEquals(2, play().state);
        assertEquals(3, play().lives);
    }

    @Test
    public void continueStartsThePickedWorldAfterAFreshStart() throws Exception {
        startPlay();
        results(3);
        Phone.press(-6);  // on to world 2, the best reached
        waitPlay(3);
        Phone.restart();
        toTitle();
        Phone.press(-2, -6);  // Continue
        assertEquals(13, game().getState());
        assertEquals(2, menu("selectedIndex"));
        Phone.press(-2);  // past the best world, round to the first
        assertEquals(0, menu("selectedIndex"));
        Phone.press(-1);
        assertEquals(2, menu("selectedIndex"));
        Phone.press(-7);
        assertEquals(3, game().getState());
        Phone.press(-2, -6);
        Phone.press(-6);
        assertEquals(16, game().getState());
        Phone.press(-6);
        assertEquals(11, game().getState());
        waitPlay(3);
        assertEquals(4, progress().stage);
        assertEquals(3, play().lives);
    }

    @Test
    public void coinsScoreTheirValuesAndEach8000CoinPointsGiveALifeUpToNine() throws Exception {
        startPlay();
        at(122, 140);  // the 100 coin at (128, 144)
        Phone.waitFor(() -> progress().score == 100, 2000);
        at(538, 188);  // the 500 coin at (544, 192)
        Phone.waitFor(() -> progress().score == 600, 2000);
        int[][] coins = {{10, 12, 10}, {0, 0, 15}, {0, 0, 16}};
        int[] livesBefore = {3, 3, 9};
        int[] livesAfter = {4, 3, 9};
        for (int i = 0; i < coins.length; i++) {
            synchronized (game()) {
                play().lives = (byte) livesBefore[i];
                for (int c = 0; c < 3; c++) {
                    play().coinCounts[c] = (byte) coins[i][c];
                }
            }
            results(1);
            Phone.press(-5);
            int points = coins[i][0] * 100 + coins[i][1] * 250 + coins[i][2] * 500;
            Phone.waitFor(() -> play().coinScore == points, 2000);  // "Score"
            Phone.press(-6);
            waitPlay(3);
            assertEquals(livesAfter[i], play().lives);
        }
    }

    @Test
    public void stageOrderTheBonusCostsNoLifeAndTheLastStageEndsTheRun() throws Exception {
        startPlay();
        results(13);
        Phone.press(-6);
        waitPlay(3);
        assertEquals(14, progress().stage);  // the second bonus stage
        waitPlay(2);
        at(300, 305);  // the torpedo onto the seabed
        waitPlay(7);
        assertEquals(15, progress().stage);
        assertEquals(3, play().lives);
        Phone.press(-6);
        waitPlay(3);
        assertEquals(16, progress().stage);
        assertEquals(6, progress().bestWorld);
        results(21);
        Phone.press(-6);
        waitPlay(15);  // the ending credits, over stage 4's map
        assertEquals(4, progress().stage);
    }
}
