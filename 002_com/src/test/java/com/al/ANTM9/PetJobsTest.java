/*
 * Drives the pet game end to end on an emulated phone, one key press at a time. Each test wipes
 * the phone, starts the MIDlet and walks from the splash and billing screens through the menus,
 * the nickname form, the avatar room, the pet screen and the catwalk minigame. The helpers share
 * one static canvas. They read its list of screen names and state numbers to wait for a screen to
 * appear or leave. They use reflection to read private fields or to cut timers short so waits stay
 * brief.
 */
package com.al.ANTM9;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.al.ANTM9.commonUI.ScoreScreen;
import com.al.ANTM9.minigame.MinigameScreen;
import com.bpi.pa.client.BillingClient;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

import midlettest.OwnVm;
import midlettest.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/**
 * The pet game's jobs, each on a phone of its own whose record stores are empty until the test
 * starts the game. Reflection only reads state the screens keep to themselves, and shortens the
 * game's own timers.
 */
@RunWith(OwnVm.class)
public class PetJobsTest {
    /**
     * Negative key codes for the four directions, fire and the two soft keys, as passed to
     * Phone.press; label looks soft-key texts up by the same codes.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    /**
     * Set by toMainMenu and relaunch from the phone's current displayable and read by every helper
     * below, so it always refers to the canvas of the latest start.
     */
    private static GameCanvas canvas;

    /** Ends the game that is left running, so its threads stop with the test. */
    @After
    public void stop() throws Exception {
        // Only a game that is still running is destroyed; after an exit the phone shows its MIDlet
        // list and there is nothing to end.
        if (Phone.midlet() instanceof ANTM9MIDlet) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
    }

    /** Starts the game on a new phone and goes on to the main menu. */
    private static void launch() {
        // Wiping first empties the record stores, so the game finds no user and takes the
        // first-start path.
        Phone.wipe();
        Phone.start("com.al.ANTM9.ANTM9MIDlet");
        toMainMenu();
    }

    /** Passes the splash (sound on) and the billing screen (TRY). */
    private static void toMainMenu() {
        // Taken before any wait, because state() and screen() read the screen list through this
        // canvas.
        canvas = (GameCanvas) Phone.current();
        waitShown("Splash");
        // Two FIRE presses leave the splash with sound on; the wait for Billing absorbs any delay
        // between the screens.
        Phone.press(FIRE);
        Phone.press(FIRE);
        waitShown("Billing");
        // SOFT_R is TRY on the billing screen.
        Phone.press(SOFT_R);
        waitShown(MainMenu.screenName);
    }

    /** After an exit the phone shows its list of MIDlets; this starts the game again. */
    private static void relaunch() {
        Phone.start("com.al.ANTM9.ANTM9MIDlet");
        // Waits up to five seconds for the canvas to replace the MIDlet list before taking it as
        // the new canvas.
        Phone.waitFor(() -> Phone.current() instanceof GameCanvas, 5000);
        canvas = (GameCanvas) Phone.current();
    }

    /**
     * Returns the state number in the second column of the first row whose name starts with the
     * prefix, or -1 when no row matches. Matching by prefix lets callers pass short names such as
     * "score"; with several matches only the first counts.
     */
    private static int state(String name) {
        String[][] rows = canvas.getScreenList();
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0].startsWith(name)) {
                return Integer.parseInt(rows[i][1]);
            }
        }
        return -1;
    }

    /**
     * Same prefix search as state, but returns the screen the canvas holds under the full name
     * found, or null when none matches.
     */
    private static Object screen(String name) {
        String[][] rows = canvas.getScreenList();
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0].startsWith(name)) {
                return canvas.getScreen(rows[i][0]);
            }
        }
        return null;
    }

    private static void waitShown(final String name) {
        // A state of 4 or more counts as shown; the wait lasts at most five seconds.
        Phone.waitFor(() -> state(name) >= 4, 5000);
    }

    private static void waitGone(final String name) {
        // Gone means the name has left the screen list entirely, which state reports as -1.
        Phone.waitFor(() -> state(name) == -1, 5000);
    }

    private static String label(int key) {
        return canvas.getSoftKeyLabel(key);
    }

    private static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            Phone.press(key);
        }
    }

    /** A field the game keeps to itself (a static one when the owner is a class). */
    private static Field field(Object owner, String name) {
        // Starts at the class itself when the owner is a Class, else at the object's class, and
        // climbs through superclasses, since getDeclaredField sees only one class's own fields.
        // The first match is made accessible; an AssertionError names the field when no class has
        // it.
        for (Class c = owner instanceof Class ? (Class) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new AssertionError(name);
    }

    private static Object get(Object owner, String name) {
        try {
            // For a static field the owner passed here is the Class, which Field.get ignores.
            return field(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static int number(Object owner, String name) {
        // Any boxed number, such as Integer, Long or Byte, is narrowed with intValue.
        return ((Number) get(owner, name)).intValue();
    }

    private static boolean flag(Object owner, String name) {
        // Null or any non-Boolean value reads as false.
        return Boolean.TRUE.equals(get(owner, name));
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        // Overwrites a private field; the tests use it to cut timers short, for example
        // lastCheckTime or stateTime set to 0.
        field(owner, name).set(owner, value);
    }

    private static EmotionBubble bubble() {
        // The EmotionBubble kept in the pet screen's field named pet.
        return (EmotionBubble) get(TamagotchiScreen.getInstance(), "pet");
    }

    private static int[] stats() {
        // Cloned, so a snapshot taken before an action is not changed by later writes to the live
        // array.
        return PetStats.getStatValues().clone();
    }

    private static void nickNameCommand(boolean ok) throws Exception {
        NameInputScreen form = canvas.getNickNameForm();
        Command command = ok ? form.okCommand : form.backCommand;
        // Hands the command straight to the display's command handler, as if the form's soft key
        // had been pressed.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, form.form);
    }

    /** From the main menu on a new phone: Start, the nickname "Zoe", the avatar in the middle. */
    private static void toPet() throws Exception {
        Phone.press(FIRE);
        // The nickname Form replaces the canvas on the display.
        Phone.waitFor(() -> Phone.current() instanceof Form, 2000);
        canvas.getNickNameForm().nameField.setString("Zoe");
        nickNameCommand(true);
        pickAvatar();
    }

    /** Right from the middle button to the catwalk, and on through its instructions to play. */
    private static MinigameScreen toCatwalk() {
        // Two RIGHT presses from the middle button reach the catwalk entry.
        press(RIGHT, 2);
        Phone.press(FIRE);
        waitShown(GameCanvas.gameTitle);
        final MinigameScreen game = (MinigameScreen) canvas.getScreen(GameCanvas.gameTitle);
        // The instructions, the keys, READY, GO, then play.
        Phone.waitFor(() -> game.getState() == 0 && GameCanvas.nextLabel.equals(label(SOFT_R)), 3000);
        // Between presses the test waits for the game's state, so no press lands before the game
        // can take it.
        Phone.press(FIRE);
        Phone.waitFor(() -> game.getState() == 1, 2000);
        Phone.press(FIRE);
        Phone.waitFor(() -> game.getState() == 4, 2000);
        Phone.press(FIRE);
        Phone.waitFor(() -> game.getState() == 2, 3000);
        return game;
    }

    /** Picks the avatar in the middle of the room, waits for the pet screen and takes its notice. */
    private static void pickAvatar() {
        waitShown("AvatarRoom");
        Phone.press(FIRE);
        waitShown(TamagotchiScreen.gameTitle);
        // The welcome notice needs OK (SOFT_R) only while it has not been accepted; the check lets
        // pickAvatar run again later in the same run, after a reset or a No.
        if (!GameCanvas.welcomeAccepted) {
            Phone.press(SOFT_R);
            Phone.waitFor(() -> GameCanvas.welcomeAccepted, 2000);
        }
    }

    /** From the pet screen, MENU, then Settings. */
    private static void openSettings() throws Exception {
        // SOFT_L is MENU on the pet screen; Settings is one item below the first.
        Phone.press(SOFT_L);
        waitShown(MainMenu.screenName);
        Phone.press(DOWN);
        Phone.press(FIRE);
        final MainMenu menu = canvas.getMainPanel();
        // The menu's private showSettings flag is how the test sees that the settings page is
        // open.
        Phone.waitFor(() -> flag(menu, "showSettings"), 2000);
    }

    @Test
    public void firstStartLeadsThroughTheNicknameAndTheAvatarRoomToThePet() throws Exception {
        launch();
        // No user is stored yet, so the id is -1 before the nickname is entered.
        assertEquals(-1, GameCanvas.userId);
        Phone.press(FIRE);
        Phone.waitFor(() -> Phone.current() instanceof Form, 2000);
        final NameInputScreen form = canvas.getNickNameForm();
        // The name field takes at most six characters.
        assertEquals(6, form.nameField.getMaxSize());
        // A name of the default ranking is refused with the hint.
        form.nameField.setString(ScoreScreen.DEFAULT_NAMES[0]);
        nickNameCommand(true);
        // The refusal adds a second item, the hint, and the form stays on screen.
        Phone.waitFor(() -> form.form.size() == 2, 2000);
        assertSame(form.form, Phone.current());
        // Back returns to the canvas and its main menu.
        nickNameCommand(false);
        Phone.waitFor(() -> Phone.current() == canvas, 2000);
        waitShown(MainMenu.screenName);
        Phone.press(FIRE);
        Phone.waitFor(() -> Phone.current() instanceof Form, 2000);
        canvas.getNickNameForm().nameField.setString("Zoe");
        nickNameCommand(true);
        waitShown("AvatarRoom");
        assertEquals("Zoe", GameCanvas.userName);
        // The first user to register gets id 1.
        assertEquals(1, GameCanvas.userId);
        // Left from the first avatar wraps to the thirteenth; two rights then give the second.
        final Object room = screen("AvatarRoom");
        int[] keys = {LEFT, RIGHT, RIGHT};
        int[] selected = {12, 0, 1};
        for (int i = 0; i < keys.length; i++) {
            final int expected = selected[i];
            Phone.press(keys[i]);
            // Each press is followed by a wait until selectedIndex holds the expected value and
            // spinState is back to 0, so the next press does not arrive during the turn.
            Phone.waitFor(() -> number(room, "selectedIndex") == expected && number(room, "spinState") == 0, 2000);
        }
        Phone.press(FIRE);
        waitShown(TamagotchiScreen.gameTitle);
        // Picking index 1 gives difficulty 2 and the mode bodyTypes[1].
        assertEquals(2, PetStats.getDifficulty());
        assertEquals(GameCanvas.bodyTypes[1], PetStats.getMode());
        // The first notice, then the menu key.
        assertEquals(GameCanvas.okLabel, label(SOFT_R));
        Phone.press(SOFT_R);
        Phone.waitFor(() -> GameCanvas.menuLabel.equals(label(SOFT_L)), 2000);
    }

    @Test
    public void careActionsRaiseTheirStatsUntilThePetRefusesAndTheBubbleScrolls() throws Exception {
        launch();
        toPet();
        final TamagotchiScreen tama = TamagotchiScreen.getInstance();
        // After this, nextInterval is set far ahead so no emotion of the bubble's own turns up
        // during the test; only the care actions open bubbles.
        final EmotionBubble pet = bubble();
        set(pet, "nextInterval", Long.valueOf(Long.MAX_VALUE / 2));
        // Going out (the middle button) says a six-line text, more than the bubble shows.
        Arrays.fill(EmotionBubble.qaTable[2][1], "1\n2\n3\n4\n5\n6");
        // FIRE on the middle button is going out; its text now has six lines, more than the bubble
        // shows, so it opens at scroll 0 and can scroll.
        Phone.press(FIRE);
        Phone.waitFor(() -> pet.getScrollPos() == 0, 2000);
        assertEquals(GameCanvas.dismissLabel, label(SOFT_R));
        // DOWN scrolls one line and UP scrolls back.
        Phone.press(DOWN);
        Phone.waitFor(() -> pet.getScrollPos() == 1, 2000);
        Phone.press(UP);
        Phone.waitFor(() -> pet.getScrollPos() == 0, 2000);
        // Left from going out: sleep, read, eat, make-up; each row lists the stats it raises.
        int[][] raised = {{5, 2}, {2, 5}, {0, 3}, {2, 4}, {4, 3, 3, 3}};
        // The first pass uses the bubble already open from going out; later passes press LEFT to
        // the next action and open it. Each row holds pairs of stat index and amount, so make-up's
        // {4, 3, 3, 3} adds 3 to stat 4 and 3 to stat 3.
        for (int i = 0; i < raised.length; i++) {
            if (i > 0) {
                Phone.press(LEFT);
                Phone.press(FIRE);
                Phone.waitFor(() -> pet.getScrollPos() == 0, 2000);
            }
            final int[] expected = stats();
            for (int j = 0; j < raised[i].length; j += 2) {
                expected[raised[i][j]] += raised[i][j + 1];
            }
            // SOFT_R dismisses the bubble and carries out the action; the wait ends when the live
            // stats equal the snapshot plus the raises.
            Phone.press(SOFT_R);
            Phone.waitFor(() -> Arrays.equals(expected, PetStats.getStatValues()), 2000);
            // The bar refills before the next action; the test lets it start past half.
            set(tama, "barValue", Integer.valueOf(200));
            // barValue is first set to 200 so the refill is short, and the next action waits until
            // the bar has stopped filling.
            Phone.waitFor(() -> !tama.isFilling(), 2000);
        }
        // Eat again with Health at 90: the pet refuses and the stats stay.
        new PetStats().setStat((byte) 2, 90);
        int[] before = stats();
        // RIGHT from make-up leads back to eat.
        Phone.press(RIGHT);
        Phone.press(FIRE);
        Phone.waitFor(() -> pet.getScrollPos() == 0, 2000);
        // While the refusal is shown currentAction is 5; after dismiss it is 3 again and no stat
        // has moved.
        assertEquals(5, number(tama, "currentAction"));
        Phone.press(SOFT_R);
        Phone.waitFor(() -> number(tama, "currentAction") == 3, 2000);
        assertArrayEquals(before, PetStats.getStatValues());
    }

    @Test
    public void emotionsAndRequestsComeOnTheirTimersAndALowAverageEndsInThePurchasePopup() throws Exception {
        launch();
        toPet();
        final EmotionBubble pet = bubble();
        // Every stat at 4 makes the average 4, the low average that leads to the purchase popup.
        for (byte i = 0; i < 6; i++) {
            new PetStats().setStat(i, 4);
        }
        int bubbles = 0;
        // Up to eight rounds. When no text is pending, nextInterval 0 makes the next emotion or
        // request due at once. Each bubble that opens is counted and dismissed, until YES shows on
        // the left soft key.
        for (int i = 0; i < 8 && !GameCanvas.yesLabel.equals(label(SOFT_L)); i++) {
            if (get(pet, "pendingText") == null) {
                set(pet, "nextInterval", Long.valueOf(0));
            }
            Phone.waitFor(() -> pet.getScrollPos() != -1 || GameCanvas.yesLabel.equals(label(SOFT_L)), 3000);
            if (pet.getScrollPos() != -1) {
                bubbles++;
                Phone.press(SOFT_R);
                Phone.waitFor(() -> pet.getScrollPos() == -1, 2000);
            }
        }
        // At least two bubbles must have been shown before the popup.
        assertTrue(bubbles >= 2);
        assertEquals(GameCanvas.noLabel, label(SOFT_R));
        // No: a new model from the avatar room.
        Phone.press(SOFT_R);
        pickAvatar();
        // The new model starts at difficulty 1 with every stat at 10.
        assertEquals(1, PetStats.getDifficulty());
        assertArrayEquals(new int[]{10, 10, 10, 10, 10, 10}, PetStats.getStatValues());
    }

    @Test
    public void settingsToggleSoundAndVibrationSyncTheScoreAndReset() throws Exception {
        launch();
        toPet();
        openSettings();
        final MainMenu menu = canvas.getMainPanel();
        // The first settings item toggles sound, the second vibration.
        Phone.press(FIRE);
        Phone.waitFor(() -> !GameCanvas.soundOn, 2000);
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitFor(() -> !GameCanvas.vibrationOn, 2000);
        // Score sync: its dialog, then OK.
        new PetStats().setMoney(321);
        // The third item syncs the score; the money 321 is stored as the text "321" under
        // TotalScore before the OK dialog is closed.
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitFor(() -> GameCanvas.okLabel.equals(label(SOFT_R)), 2000);
        assertEquals("321", new String(GameCanvas.recordStore.read("TotalScore")));
        Phone.press(SOFT_R);
        // Closing the OK dialog clears the menu's syncDoneShown flag.
        Phone.waitFor(() -> !flag(menu, "syncDoneShown"), 2000);
        // Reset: No closes the dialog, Yes leads to the avatar room.
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitFor(() -> GameCanvas.noLabel.equals(label(SOFT_R)), 2000);
        Phone.press(SOFT_R);
        // No closes the dialog and leaves the menu with MENU on the left key.
        Phone.waitFor(() -> !canvas.hasDialog(), 2000);
        assertEquals(GameCanvas.menuLabel, label(SOFT_L));
        // Reset again: Yes wipes the pet. Difficulty is -1 until a new avatar is picked, and money
        // is 0 afterwards.
        Phone.press(FIRE);
        Phone.waitFor(() -> GameCanvas.yesLabel.equals(label(SOFT_L)), 2000);
        Phone.press(SOFT_L);
        waitShown("AvatarRoom");
        assertEquals(-1, PetStats.getDifficulty());
        pickAvatar();
        assertEquals(1, PetStats.getDifficulty());
        assertEquals(0, PetStats.getMoney());
    }

    @Test
    public void scorePageAndMenuContinueReturnToTheSamePet() throws Exception {
        launch();
        toPet();
        final TamagotchiScreen tama = TamagotchiScreen.getInstance();
        set(bubble(), "nextInterval", Long.valueOf(Long.MAX_VALUE / 2));
        // From the middle button, right once to the score page.
        Phone.press(RIGHT);
        Phone.press(FIRE);
        waitShown("score");
        assertEquals(GameCanvas.backLabel, label(SOFT_R));
        Phone.press(SOFT_R);
        waitGone("score");
        // After Back, the test waits until the pet screen's state reads 5 again.
        Phone.waitFor(() -> state(TamagotchiScreen.gameTitle) == 5, 2000);
        Phone.press(SOFT_L);
        waitShown(MainMenu.screenName);
        // FIRE on the first main menu item is Continue, which must bring back the same
        // TamagotchiScreen instance.
        Phone.press(FIRE);
        waitGone(MainMenu.screenName);
        assertSame(tama, TamagotchiScreen.getInstance());
        Phone.waitFor(() -> state(TamagotchiScreen.gameTitle) == 5, 2000);
        assertEquals(GameCanvas.menuLabel, label(SOFT_L));
    }

    @Test
    public void minigamePausesOnMenuOffersARetryAfterALossAndPaysAWin() throws Exception {
        launch();
        toPet();
        final MinigameScreen game = toCatwalk();
        // MENU holds the clock, Continue runs it again.
        Phone.press(SOFT_L);
        waitShown(MainMenu.screenName);
        // While the menu covers the catwalk, the remaining time must not change over 150 ms.
        long held = game.getTimer().getRemaining();
        Phone.sleep(150);
        assertEquals(held, game.getTimer().getRemaining());
        Phone.press(FIRE);
        waitGone(MainMenu.screenName);
        // After Continue the clock runs again, so the remaining time falls below the held value.
        Phone.waitFor(() -> game.getTimer().getRemaining() < held, 2000);
        // The minute runs out with the one life: lost, and a retry is offered.
        game.startTimer(0);
        Phone.waitFor(() -> game.getState() == 9, 8000);
        // FIRE on the result offers Yes and No for a retry; Yes returns to the instructions in
        // state 0.
        Phone.press(FIRE);
        Phone.waitFor(() -> GameCanvas.yesLabel.equals(label(SOFT_L)) && GameCanvas.noLabel.equals(label(SOFT_R)), 2000);
        Phone.press(SOFT_L);
        Phone.waitFor(() -> game.getState() == 0, 2000);
        // Two presses pass the instructions and the keys; READY and GO then follow as in
        // toCatwalk.
        Phone.press(FIRE);
        Phone.press(FIRE);
        Phone.waitFor(() -> game.getState() == 4, 2000);
        Phone.press(FIRE);
        Phone.waitFor(() -> game.getState() == 2, 3000);
        // The walk skips its three seconds' countdown; then the digits flash, and are repeated.
        set(game, "stateTime", Long.valueOf(0));
        // Reads the private state field, not getState, to see the walk reach its state 2.
        Phone.waitFor(() -> number(game, "state") == 2, 6000);
        // Sixteen points are counted as won before, so this pattern wins.
        set(game, "score", Integer.valueOf(16));
        // Keys 48 to 57 are the digit keys 0 to 9, so 48 + pattern[i] presses the digit at each
        // place of the pattern.
        int[] pattern = (int[]) get(game, "pattern");
        for (int i = 0; i < number(game, "patternLength"); i++) {
            Phone.press(48 + pattern[i]);
        }
        Phone.press(48 + pattern[0]);  // a key more while the model still walks
        int money = PetStats.getMoney();
        int runway = PetStats.getStatValues()[1];
        Phone.waitFor(() -> game.getState() == 9, 8000);
        // A win pays at least 100; back on the pet screen stat 1 has risen by 10, and the minigame
        // has left the screen list.
        assertTrue(PetStats.getMoney() >= money + 100);
        Phone.press(FIRE);
        waitShown(TamagotchiScreen.gameTitle);
        assertEquals(runway + 10, PetStats.getStatValues()[1]);
        assertEquals(-1, state(GameCanvas.gameTitle));
    }

    @Test
    public void aboutShowsTheVersionAndContentOpensEachOfItsEightTexts() throws Exception {
        launch();
        final MainMenu menu = canvas.getMainPanel();
        // About is two items below the first; later SOFT_L leaves it and DOWN moves to Content.
        press(DOWN, 2);
        Phone.press(FIRE);
        Phone.waitFor(() -> get(menu, "allLines") != null, 2000);
        String[] about = (String[]) get(menu, "allLines");
        // The first About line begins with the menu's version text followed by MIDlet-Version from
        // the MIDlet's properties.
        assertTrue(about[0].startsWith(get(menu, "version") + Phone.midlet().getAppProperty("MIDlet-Version")));
        Phone.press(SOFT_L);
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitFor(() -> flag(menu, "showContentPage"), 2000);
        String[] titles = (String[]) get(menu, "contentTitles");
        String[] texts = (String[]) get(menu, "contentTexts");
        assertEquals(8, titles.length);
        // For each content item, FIRE opens it and its first shown line must begin the matching
        // text; SOFT_R closes it and DOWN moves on.
        for (int i = 0; i < titles.length; i++) {
            final String text = texts[i];
            Phone.press(FIRE);
            Phone.waitFor(() -> flag(menu, "showSelectedContentPage") && get(menu, "selectedLyric") != null
                    && text.startsWith(((String[]) get(menu, "selectedLyric"))[0]), 2000);
            Phone.press(SOFT_R);
            Phone.press(DOWN);
            Phone.waitFor(() -> !flag(menu, "showSelectedContentPage"), 2000);
        }
    }

    @Test
    public void exitThroughTheMenuSavesThePetTheMoneyAndThePlayTime() throws Exception {
        launch();
        toPet();
        // The pet screen counts a minute of play.
        set(TamagotchiScreen.getInstance(), "lastCheckTime", Long.valueOf(0));
        // With lastCheckTime 0, the pet screen's next check counts a full minute, so the play time
        // becomes exactly 60000 ms.
        Phone.waitFor(() -> canvas.getPlayTime() == 60000, 2000);
        new PetStats().setStat((byte) 3, 42);
        new PetStats().setMoney(250);
        int[] stats = stats();
        Phone.press(SOFT_L);
        waitShown(MainMenu.screenName);
        // Exit is the last item.
        press(DOWN, 5);
        Phone.press(FIRE);
        // After Exit destroys the MIDlet, the store ANTM9RMS is read back and each value is
        // compared as decimal text.
        Phone.waitFor(() -> !(Phone.midlet() instanceof ANTM9MIDlet), 3000);
        RecordStore saved = new RecordStore("ANTM9RMS");
        assertEquals("Zoe", new String(saved.read("UserName")));
        assertEquals("1", new String(saved.read("UserId")));
        assertEquals("1", new String(saved.read("AvatarID")));
        for (int i = 0; i < stats.length; i++) {
            // Each stat is stored under its name in PetStats.labels.
            assertEquals(String.valueOf(stats[i]), new String(saved.read(PetStats.labels[i])));
        }
        assertEquals("250", new String(saved.read("TotalScore")));
        assertEquals("60000", new String(saved.read("playtime")));
    }

    @Test
    public void aStartWithAStoredPetLogsInStraightToIt() throws Exception {
        // A phone where Zoe chose the second avatar.
        Phone.wipe();
        Phone.start("com.al.ANTM9.ANTM9MIDlet");
        // Stores user 1, Zoe, with isNewGame 0 and avatar 2, so the restarted game finds a
        // returning player.
        GameCanvas.recordStore.write("UserId", "1".getBytes());
        GameCanvas.recordStore.write("UserName", "Zoe".getBytes());
        GameCanvas.recordStore.write("isNewGame", "0".getBytes());
        GameCanvas.recordStore.write("AvatarID", "2".getBytes());
        GameCanvas.recordStore.commit();
        Phone.restart();
        // The stored name is loaded before the splash.
        assertEquals("Zoe", GameCanvas.userName);
        toMainMenu();
        // Start now leads straight to the pet screen, with no avatar room or nickname form, and
        // the difficulty comes from the stored avatar.
        Phone.press(FIRE);
        waitShown(TamagotchiScreen.gameTitle);
        assertEquals(-1, state("AvatarRoom"));
        assertSame(canvas, Phone.current());
        assertEquals(2, PetStats.getDifficulty());
    }

    @Test
    public void trialEndsOnThePetScreenUnlessPaidAndItsPlayTimeIsKept() throws Exception {
        launch();
        toPet();
        final TamagotchiScreen tama = TamagotchiScreen.getInstance();
        // With a billing client whose state is 1, reaching saveInterval of play shows no Billing
        // screen and keeps the same pet screen.
        BillingScene.billing = new BillingClient() {
            public int getState() {
                return 1;
            }
        };
        canvas.setPlayTime(GameCanvas.saveInterval);
        Phone.sleep(300);
        assertEquals(-1, state("Billing"));
        assertSame(tama, TamagotchiScreen.getInstance());
        // Unpaid: the minute that completes the trial ends it.
        BillingScene.billing = new BillingClient();
        // One minute short of the limit, plus lastCheckTime 0, lets the next check add the minute
        // that completes the trial; with the new client the Billing screen replaces the pet.
        canvas.setPlayTime(GameCanvas.saveInterval - 60000);
        set(tama, "lastCheckTime", Long.valueOf(0));
        waitShown("Billing");
        assertEquals(-1, state(TamagotchiScreen.gameTitle));
        assertEquals(GameCanvas.buyLabel, label(SOFT_L));
        assertEquals(GameCanvas.exitLabel, label(SOFT_R));
        // Exit on the right soft key ends the MIDlet, so the phone no longer shows the canvas.
        Phone.press(SOFT_R);
        Phone.waitFor(() -> !(Phone.midlet() instanceof ANTM9MIDlet), 3000);
        assertNotSame(canvas, Phone.current());
        relaunch();
        // The completed play time survives the restart, and after the splash the billing screen
        // offers Exit on the right where TRY was.
        assertEquals(GameCanvas.saveInterval, canvas.getPlayTime());
        waitShown("Splash");
        Phone.press(FIRE);
        Phone.press(FIRE);
        waitShown("Billing");
        assertEquals(GameCanvas.exitLabel, label(SOFT_R));
    }

    @Test
    public void afterAboutTheTextIsDrawnAsBefore() throws Exception {
        launch();
        // Compares the font inside GameCanvas.getFont() before and after About opens, by style and
        // size.
        Font before = (Font) get(GameCanvas.getFont(), "font");
        final MainMenu menu = canvas.getMainPanel();
        press(DOWN, 2);
        Phone.press(FIRE);
        Phone.waitFor(() -> get(menu, "allLines") != null, 2000);
        Font after = (Font) get(GameCanvas.getFont(), "font");
        assertEquals(before.getStyle(), after.getStyle());
        assertEquals(before.getSize(), after.getSize());
    }

    @Test
    public void theCatwalkClockHoldsWhileThePhoneHidesTheGameAndBehindTheMenu() throws Exception {
        launch();
        toPet();
        final MinigameScreen game = toCatwalk();
        // A plain Form set on the display hides the game as a call would; while it shows, the held
        // time must stay fixed for 150 ms, and it must run again once the canvas is back.
        Display display = Display.getDisplay(Phone.midlet());
        Form call = new Form("Call");
        display.setCurrent(call);
        Phone.press();
        final long held = game.getTimer().getRemaining();
        Phone.sleep(150);
        assertEquals(held, game.getTimer().getRemaining());
        display.setCurrent(canvas);
        Phone.waitFor(() -> game.getTimer().getRemaining() < held, 2000);
        // MENU over the catwalk, then a call and back.
        Phone.press(SOFT_L);
        waitShown(MainMenu.screenName);
        display.setCurrent(call);
        Phone.press();
        display.setCurrent(canvas);
        Phone.press();
        // With the menu over the catwalk, coming back from the form must not restart the clock.
        long menuHeld = game.getTimer().getRemaining();
        Phone.sleep(150);
        assertEquals(menuHeld, game.getTimer().getRemaining());
    }
}
