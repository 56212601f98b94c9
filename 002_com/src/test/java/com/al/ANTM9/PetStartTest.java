/*
 * Drives the pet game's MIDlet on a simulated phone that is wiped and started once for the class,
 * so the tests share one running game. test1 walks from the splash screen through billing to the
 * main menu by key presses, polling the canvas's screen list for each screen's state. test2 checks
 * that a reopened record store keeps only committed writes.
 */
package com.al.ANTM9;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bpi.pa.client.BillingClient;

import midlettest.Phone;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pet game's start through the real MIDlet, driven with key codes; the game's store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PetStartTest {
    /**
     * Wiping before the start means the game begins with no saved data.
     */
    @BeforeClass
    public static void start() {
        Phone.wipe();
        Phone.start("com.al.ANTM9.ANTM9MIDlet");
    }

    private static GameCanvas canvas() {
        return (GameCanvas) Phone.current();
    }

    /** The state of the screen whose name starts so, or -1 when there is none. */
    private static int state(String name) {
        // Rows pair a screen name with its state as decimal text; the first match wins, and no
        // match yields -1.
        String[][] rows = canvas().getScreenList();
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0].startsWith(name)) {
                return Integer.parseInt(rows[i][1]);
            }
        }
        return -1;
    }

    private static void waitShown(final String name) {
        // Passes once the screen's state is 4 or more, which a screen missing from the list (-1)
        // never reaches.
        Phone.waitFor(() -> state(name) >= 4, 5000);
    }

    @Test
    public void test1SplashThenBillingWhereBuyAsksTheClientAndTryOpensTheMainMenu() {
        waitShown("Splash");
        Phone.press(-2);
        Phone.press(-1);
        Phone.press(-2);
        Phone.press(-5);
        Phone.waitFor(() -> !GameCanvas.soundOn, 2000);
        Phone.press(-5);
        waitShown("Billing");
        assertEquals(-1, state("Splash"));
        assertEquals(GameCanvas.buyLabel, canvas().getSoftKeyLabel(-6));
        assertEquals(GameCanvas.tryLabel, canvas().getSoftKeyLabel(-7));
        final int[] asked = {0};
        // Installed before the buy soft key is pressed, so the counter sees the purchase that
        // press triggers.
        BillingScene.billing = new BillingClient() {
            public void purchase() {
                asked[0]++;
            }
        };
        Phone.press(-6);
        waitShown(MainMenu.screenName);
        assertEquals(1, asked[0]);
        // Still unpaid, so the fifth item of the main menu is Buy, which opens the billing again.
        for (int i = 0; i < 4; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        waitShown("Billing");
        Phone.press(-7);
        waitShown(MainMenu.screenName);
        assertEquals(-1, state("Billing"));
    }

    @Test
    public void test2RecordStoreKeepsCommittedValuesAcrossAReopen() {
        RecordStore store = new RecordStore("PetTest");
        store.write("a", "one".getBytes());
        store.commit();
        store.write("a", "two".getBytes());
        store.write("b", new byte[]{0, 10, 61, -1});
        store.commit();
        // Written after the last commit, so the reopened store must not return it.
        store.write("c", "pending".getBytes());
        RecordStore reopened = new RecordStore("PetTest");
        assertArrayEquals("two".getBytes(), reopened.read("a"));
        assertArrayEquals(new byte[]{0, 10, 61, -1}, reopened.read("b"));
        assertNull(reopened.read("c"));
    }
}
