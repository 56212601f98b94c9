/*
 * Drives the submarine game's menus through a simulated phone and the real MIDlet, pressing key
 * codes and checking the controller's state and the menu screen's private fields, which are read
 * by reflection. Each test boots afresh in boot, reaches the title with toTitle and opens title
 * items with open. rows() reads the high-score page back by swapping the sheet's Graphics for a
 * recorder during one paint.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.TreeMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
        // getDeclaredField finds only fields declared on the object's own class, and setAccessible
        // lets the private ones be read.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Object menu() throws Exception {
        return field(game(), "menu");
    }

    private static void waitState(final int state) {
        // The game loop changes the state on its own thread, so the test polls for up to 5000 ms.
        Phone.waitFor(() -> game().getState() == state, 5000);
    }

    /** Answers the sound prompt, waits out the splash and presses a key on "Press Any Key". */
    private static void toTitle(int soundKey) {
        // The key that answers the sound prompt sets the sound: -6 leaves it on, -7 turns it off,
        // as the first two tests check.
        Phone.press(soundKey);
        waitState(2);
        Phone.press(53);
        waitState(3);
    }

    /** Picks a title menu item: 0 New Game, 1 Continue, 2 High Score, 3 Settings, ... */
    private static void open(int item) {
        // Each -2 moves down one item, so open(3) presses it three times before -6.
        for (int i = 0; i < item; i++) {
            Phone.press(-2);
        }
        Phone.press(-6);
    }

    @Test
    public void soundPromptSplashAndAnyKeyLeadToTheTitle() throws Exception {
        assertEquals(0, game().getState());
        // The prompt goes to the splash at once, without waiting for a tick.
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
        // Toggles only change what the screen shows; the settings take effect when -7 leaves it,
        // which is why sound is still on here.
        Phone.press(-4, -2, -4);  // Sound Off, Vibration Off
        assertTrue(AudioManager.isSoundOn());
        Phone.press(-7);
        assertEquals(3, game().getState());
        assertFalse(AudioManager.isSoundOn());
        assertFalse(AudioManager.isVibrationOn());
        open(3);
        // A reopened settings screen shows the settings now in force.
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
        // One down press moves a page, but no further than the start of the last full page: with 6
        // rows and 8 lines the index becomes min(6, 2) = 2.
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
    public void highScoreShowsTheStoredTableFiveRanksAPage() throws Exception {
        GameProgress progress = (GameProgress) field(game(), "progress");
        // Scores 100 to 1000 each beat the table's last entry, which starts at 0. After the
        // restart the table must come back from the record store.
        for (int i = 1; i <= 10; i++) {
            progress.score = i * 100;
            assertTrue(progress.isHighScore());
            progress.submitName("N" + i);
        }
        Phone.restart();
        toTitle(-6);
        open(2);
        assertEquals(7, game().getState());
        // Each row is rank, dot, name and score drawn side by side, so N10 with 1000 reads
        // "1.N101000".
        assertArrayEquals(new String[] {"1.N101000", "2.N9900", "3.N8800", "4.N7700", "5.N6600"}, rows());
        // One down press shows the next five ranks.
        Phone.press(-2);
        assertArrayEquals(new String[] {"6.N5500", "7.N4400", "8.N3300", "9.N2200", "10.N1100"}, rows());
        Phone.press(-1);
        assertEquals("1.N101000", rows()[0]);
    }

    /** The table's rows as the menu font draws them, each row's glyphs read from left to right. */
    private static String[] rows() throws Exception {
        final SpriteSheet sheet = game().getSheet();
        final Object strip = sheet.images[4];
        final int[] glyphX = (int[]) field(SubmarineMenuScreen.fontItem, "glyphX");
        final TreeMap<Integer, TreeMap<Integer, Character>> rows = new TreeMap<>();
        Graphics recorder = new Graphics() {
            int clipX;

            public void setClip(int x, int y, int width, int height) {
                clipX = x;
            }

            // The recorder takes clipX - x as the glyph's left edge in the strip: a glyph at strip
            // x 30 clipped at 100 is drawn from 70.
            public void drawImage(Image image, int x, int y, int anchor) {
                int g = 0;
                while (g < glyphX.length && glyphX[g] != clipX - x) {
                    g++;
                }
                // Rows stand 24 px apart from y 102; the title and soft keys lie outside them.
                if (image == strip && g < glyphX.length && y >= 100 && y < 220) {
                    // Keying by y and then by clipX lets the TreeMaps give rows top to bottom and
                    // glyphs left to right.
                    rows.computeIfAbsent(y, k -> new TreeMap<>()).put(clipX, PlayScene.stageGlyphs[g]);
                }
            }
        };
        // This is the lock run() holds for a frame, so the loop cannot draw during the swap; the
        // buffer's Graphics is put back afterwards.
        synchronized (game()) {
            sheet.setGraphics(recorder);
            ((SubmarineMenuScreen) menu()).paint(sheet);
            sheet.setGraphics(((Image) field(game(), "buffer")).getGraphics());
        }
        String[] text = new String[rows.size()];
        int i = 0;
        for (TreeMap<Integer, Character> row : rows.values()) {
            StringBuilder line = new StringBuilder();
            for (char c : row.values()) {
                line.append(c);
            }
            text[i++] = line.toString();
        }
        return text;
    }

    @Test
    public void highScoreTableKeepsTheTenBestNewestFirstAmongEquals() throws Exception {
        GameProgress progress = (GameProgress) field(game(), "progress");
        // Eleven scores for ten slots push out the 100, leaving 200 as the lowest entry.
        for (int i = 1; i <= 11; i++) {
            progress.score = i * 100;
            assertTrue(progress.isHighScore());
            progress.submitName("N" + i);
        }
        progress.score = 200;
        // A score equal to the last entry does not qualify, because isHighScore needs a strictly
        // greater score.
        assertFalse(progress.isHighScore());
        progress.score = 1100;
        assertTrue(progress.isHighScore());
        // submitName shifts entries while lastScore >= their score, so the tie with 1100 lands
        // above N11, and N2 drops out, leaving 300 last.
        progress.submitName("TIE");
        assertArrayEquals(new String[] {"TIE", "N11", "N10", "N9", "N8", "N7", "N6", "N5", "N4", "N3"},
                progress.getNames());
        assertEquals(300, progress.getScores()[9]);
    }

    @Test
    public void rightSoftKeyOnTheTitleQuits() throws Exception {
        toTitle(-6);
        // A key held down with no release is enough, so the title quits on the press itself.
        Phone.keyDown(-7);
        // The phone goes back to its list of MIDlets.
        Phone.waitFor(() -> !(Phone.midlet() instanceof SubmarineMIDlet), 2000);
    }
}
