import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import midlettest.Phone;

/**
 * The submarine game's menu jobs, driven through the real MIDlet and controller with key codes.
 * Each test starts the game afresh, on a phone whose record stores are empty.
 */
public class SubmarineMenusTest {
    @Before
    public void boot() throws Exception {
        Phone.startAfresh("SubmarineMIDlet");
    }

    private static GameController game() {
        return (GameController) Phone.current();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Object menu() throws Exception {
        return field(game(), "menu");
    }

    private static void waitState(final int state) {
        Phone.waitFor(() -> game().getState() == state, 5000);
    }

    /** Answers the sound prompt, waits out the splash and presses a key on "Press Any Key". */
    private static void toTitle(int soundKey) {
        Phone.press(soundKey);
        waitState(2);
        Phone.press(53);
        waitState(3);
    }

    /** Picks a title menu item: 0 New Game, 1 Continue, 2 High Score, 3 Settings, ... */
    private static void open(int item) {
        for (int i = 0; i < item; i++) {
            Phone.press(-2);
        }
        Phone.press(-6);
    }

    @Test
    public void soundPromptSplashAndAnyKeyLeadToTheTitle() throws Exception {
        assertEquals(0, game().getState());
        Phone.press(-7);
        assertFalse(AudioManager.isSoundOn());
        assertEquals(1, game().getState());
        waitState(2);
        Phone.press(50);
        assertEquals(3, game().getState());
    }

    @Test
    public void settingsApplyOnLeavingAndShowWhenReopened() throws Exception {
        toTitle(-6);
        assertTrue(AudioManager.isSoundOn());
        open(3);
        assertEquals(4, game().getState());
        Phone.press(-4, -2, -4);  // Sound Off, Vibration Off
        assertTrue(AudioManager.isSoundOn());
        Phone.press(-7);
        assertEquals(3, game().getState());
        assertFalse(AudioManager.isSoundOn());
        assertFalse(AudioManager.isVibrationOn());
        open(3);
        assertArrayEquals(new String[] {"Off", "Off"}, (String[]) field(menu(), "toggleValues"));
        Phone.press(-2, -5, -7);  // Vibration On, with a vibration, and back
        assertTrue(AudioManager.isVibrationOn());
    }

    @Test
    public void instructionsScrollAndAboutShowsTheVersion() throws Exception {
        toTitle(-6);
        open(4);
        assertEquals(8, game().getState());
        int rows = ((Integer) field(menu(), "visibleRows")).intValue();
        assertTrue(((String[]) field(menu(), "menuItems")).length > rows);
        String[] lines = (String[]) field(menu(), "menuItems");
        Phone.press(-2);
        assertEquals(Math.min(rows, lines.length - rows), field(menu(), "selectedIndex"));
        Phone.press(-1);
        assertEquals(0, field(menu(), "selectedIndex"));
        Phone.press(-7);
        open(5);
        assertEquals(9, game().getState());
        assertEquals("V.1.0", ((String[]) field(menu(), "menuItems"))[2]);
        Phone.press(-7);
        assertEquals(3, game().getState());
    }

    @Test
    public void continueOpensTheStagePicker() throws Exception {
        ((GameProgress) field(game(), "progress")).bestWorld = 2;
        toTitle(-6);
        open(1);
        assertEquals(13, game().getState());
        assertEquals(2, field(menu(), "selectedIndex"));
        Phone.press(-2);
        assertEquals(0, field(menu(), "selectedIndex"));
        final Object picker = menu();
        final Object tick = field(picker, "blinkTick");
        Phone.waitFor(() -> {
            try {
                return !tick.equals(field(picker, "blinkTick"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 2000);
        Phone.press(-7);
        assertEquals(3, game().getState());
    }

    @Test
    public void highScoreShowsTheStoredTable() throws Exception {
        toTitle(-6);
        GameProgress progress = (GameProgress) field(game(), "progress");
        synchronized (game()) {
            progress.score = 700;
            assertTrue(progress.isLastStage());
            game().setState((byte) 10);
        }
        Phone.press(-2, -5);  // "BAAAA"
        assertEquals(7, game().getState());
        Phone.restart();
        toTitle(-6);
        open(2);
        assertEquals(7, game().getState());
        assertEquals("BAAAA", ((String[]) field(menu(), "menuItems"))[0]);
        assertEquals(700, ((GameProgress) field(game(), "progress")).getScores()[0]);
    }

    @Test
    public void highScoreTableKeepsTheTenBestNewestFirstAmongEquals() throws Exception {
        GameProgress progress = (GameProgress) field(game(), "progress");
        for (int i = 1; i <= 11; i++) {
            progress.score = i * 100;
            assertTrue(progress.isLastStage());
            progress.submitName("N" + i);
        }
        progress.score = 200;
        assertFalse(progress.isLastStage());
        progress.score = 1100;
        assertTrue(progress.isLastStage());
        progress.submitName("TIE");
        assertArrayEquals(new String[] {"TIE", "N11", "N10", "N9", "N8", "N7", "N6", "N5", "N4", "N3"},
                progress.getNames());
        assertEquals(300, progress.getScores()[9]);
    }

    @Test
    public void rightSoftKeyOnTheTitleQuits() throws Exception {
        toTitle(-6);
        Phone.keyDown(-7);
        // The phone goes back to its list of MIDlets.
        Phone.waitFor(() -> !(Phone.midlet() instanceof SubmarineMIDlet), 2000);
    }
}
