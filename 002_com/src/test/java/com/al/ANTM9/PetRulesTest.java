/*
 * Checks the pet game's rules directly, without key presses. It covers the clamps on stats and
 * money in PetStats, the actions canAct allows, the mood pickMood chooses, the weighted stat pick,
 * MessageRouter's result code and dispatches for each title, and the ranking. The game is started
 * once, for its texts, then paused. MessageRouter is handed a Screen whose dispatch only records
 * titles, and also keeps the High Score Page entry for ranking to read back.
 */
package com.al.ANTM9;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.al.bpgamedev.Screen;
import com.al.bpgamedev.util.MenuEntry;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import midlettest.Phone;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The rules the pet game's jobs rest on: the stats, the routing of messages, the ranking. */
public class PetRulesTest {
    /**
     * Shared by capture and route; route clears it before each call. It holds titles as Strings,
     * plus the High Score Page entry itself.
     */
    private static final Vector dispatched = new Vector();
    private static Screen capture;
    private static GameCanvas canvas;

    /** The game is started for its texts and then paused, so its loop routes nothing meanwhile. */
    @BeforeClass
    public static void start() {
        Phone.wipe();
        Phone.start("com.al.ANTM9.ANTM9MIDlet");
        canvas = (GameCanvas) Phone.current();
        MIDletBridge.getMIDletAccess().pauseApp();
        capture = new Screen(null) {
            public void dispatch(MenuEntry entry) {
                // A null entry is recorded as the text "null".
                dispatched.addElement(entry == null ? "null" : entry.getTitle());
                if (entry != null && entry.getTitle().equals("High Score Page")) {
                    dispatched.addElement(entry);
                }
            }
        };
        capture.setFullScreenMode(true);
    }

    private static void setStats(int a, int b, int c, int d, int e, int f) {
        int[] values = {a, b, c, d, e, f};
        // Sets stats 0 to 5 in order.
        for (byte i = 0; i < 6; i++) {
            new PetStats().setStat(i, values[i]);
        }
    }

    private static MenuEntry entry(String title, String[] fields) {
        byte[][] bytes = new byte[fields.length][];
        for (int i = 0; i < fields.length; i++) {
            bytes[i] = fields[i].getBytes();
        }
        // Packs each field as bytes into one entry with id 1.
        return new MenuEntry(1, title, MenuEntry.pack(bytes), null);
    }

    /** Routes a title with fields to the capturing canvas: the result, then what was dispatched. */
    private static String route(String title, String... fields) {
        MessageRouter.reset();
        dispatched.removeAllElements();
        // The result code, a space, then the dispatched list as Vector prints it, for example "1
        // [Main Menu]".
        return MessageRouter.route(entry(title, fields), null, capture) + " " + dispatched;
    }

    @Test
    public void statsAndMoneyStayInTheirRanges() {
        PetStats stats = new PetStats();
        setStats(95, 10, 10, 10, 10, 10);
        // 95 + 10 stops at 100, 10 - 15 stops at 0, 250 becomes 100, and index -1 changes no stat.
        stats.addStat((byte) 0, 10);
        stats.subtractStat((byte) 1, 15);
        stats.setStat((byte) 2, 250);
        stats.addStat((byte) -1, 5);
        assertArrayEquals(new int[]{100, 0, 100, 10, 10, 10}, PetStats.getStatValues());
        stats.setMoney(-5);
        assertEquals(0, PetStats.getMoney());
        // Money stays within 0 to 99999999: -5 becomes 0, and 99999998 + 5 stops at 99999999.
        stats.setMoney(99999998);
        stats.addMoney(5);
        assertEquals(99999999, PetStats.getMoney());
    }

    @Test
    public void actionsNeedEveryCheckedStatUnder90AndTheMoodFollowsTheAverage() {
        PetStats stats = new PetStats();
        setStats(89, 90, 10, 10, 10, 10);
        // The second argument is a further stat to check, -1 for none: stat 0 at 89 may act, stat
        // 1 at 90 may not, and checking stat 1 along with stat 0 refuses too.
        assertTrue(stats.canAct((byte) 0, (byte) -1));
        assertFalse(stats.canAct((byte) 1, (byte) -1));
        assertFalse(stats.canAct((byte) 0, (byte) 1));
        assertTrue(stats.canAct((byte) 0, (byte) 2));
        // Pairs of average and mood: 4 gives 1, 5 and 9 give 0, 10 and 90 give -1, 91 gives 2.
        int[][] averages = {{4, 1}, {5, 0}, {9, 0}, {10, -1}, {90, -1}, {91, 2}};
        for (int i = 0; i < averages.length; i++) {
            int v = averages[i][0];
            setStats(v, v, v, v, v, v);
            assertEquals("average " + v, averages[i][1], stats.pickMood());
        }
    }

    @Test
    public void aWeightedPickIsAStatAboveZeroThatAtLeastHalfTheOthersMatch() {
        // With these values, 200 picks yield only stat 2 (10) and stat 5 (20); never the zeros at
        // 0 and 3, nor 50 or 40.
        setStats(0, 50, 10, 0, 40, 20);
        Set picked = new HashSet();
        for (int i = 0; i < 200; i++) {
            picked.add(Integer.valueOf(new PetStats().pickWeightedStat()));
        }
        assertEquals(new HashSet(Arrays.asList(new Integer[]{Integer.valueOf(2), Integer.valueOf(5)})), picked);
    }

    @Test
    public void eachTitleIsRoutedOnceWithItsResult() {
        new PetStats().setDifficulty(3);
        new PetStats().setMode(1);
        assertEquals("1 [Main Menu]", route("Main Menu"));
        assertEquals("1 [Login]", route("Login", "1"));
        assertEquals("1 [Error]", route("Error", "0", "message", "link"));
        assertEquals("1 [billing]", route("billing"));
        assertEquals("1 [Tama Emotion]", route("Tama Emotion"));
        // A Tama message with three fields dispatches head and body twice, then Start.
        assertEquals("1 [Tama Head, Tama Body, Tama Head, Tama Body, Tama Start]", route("Tama", "2", "0", "4"));
        assertEquals("1 [Minigame]", route("Minigame", "0", GameCanvas.gameTitle));
        assertEquals("1 [null]", route("Minigame", "1", GameCanvas.gameTitle));
        assertEquals("2 []", route("Choice Back"));
        assertEquals("0 [Score Page]", route("Score Page"));
        assertEquals("1 [Avatar Page]", route("Request Avatar Page"));
        String[] requests = {"Request Login", "Request Set Avatar", "Request Send Avatar", "Request Eliminated Avatar", "Request Config Msg"};
        for (int i = 0; i < requests.length; i++) {
            assertEquals("1 []", route(requests[i]));
        }
        assertEquals("2 []", route("Request Score Sync"));
        assertEquals("2 [Score Sync]", route("Score Sync", "1", "2", "3", "4", "5", "6", "7"));
        assertEquals("0 []", route("Request High Score Page"));
        assertEquals("3 []", route("Unknown"));
        // A title is routed once until the next reset.
        route("Score Page");
        assertEquals(3, MessageRouter.route(MenuEntry.create("Score Page"), null, capture));
        assertEquals(1, dispatched.size());
        // Set Avatar sets the avatar id of its first field; the canvas reads both fields.
        MessageRouter.reset();
        // Routed to the real canvas: the fields 4 and 2 become difficulty 4 and mode 2.
        assertEquals(1, MessageRouter.route(entry("Set Avatar", new String[]{"4", "2"}), null, canvas));
        assertEquals(4, PetStats.getDifficulty());
        assertEquals(2, PetStats.getMode());
    }

    @Test
    public void theRankingTakesThePlayerInByMoneyAndDropsTheLastDefault() {
        GameCanvas.userName = "Zoe";
        new PetStats().setMoney(700);
        // With 700, Zoe enters fourth, between April 720 and Kate 680, and the last default, Kit
        // 170, drops out.
        assertEquals("Ken 910 Jason 730 April 720 Zoe 700 Kate 680 Amy 600 Candy 540 Nancy 500 James 430 Tom 280", ranking());
        // Money equal to a default score stays behind it, so 170 does not enter.
        new PetStats().setMoney(170);
        assertEquals("Ken 910 Jason 730 April 720 Kate 680 Amy 600 Candy 540 Nancy 500 James 430 Tom 280 Kit 170", ranking());
    }

    private static String ranking() {
        // The page entry is the last element dispatched; it holds a count, then a name and a score
        // for each row.
        route("High Score Page", "10");
        MenuEntry page = (MenuEntry) dispatched.lastElement();
        int count = page.readInt();
        StringBuffer rows = new StringBuffer();
        for (int i = 0; i < count; i++) {
            rows.append(i == 0 ? "" : " ").append(page.readString()).append(' ').append(page.readInt());
        }
        return rows.toString();
    }
}
