package midlettest;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet of suite.jad in MicroEmulator without a window, on the 240x320 device, and
 * drives it with key codes as the phone's keypad would. Record stores are files under the test
 * JVM's user.home, so they survive {@link #restart()}; {@link #wipe()} clears them.
 */
public final class Phone {
    private static String running;

    private Phone() {
    }

    public static void start(String midletClass) {
        running = midletClass;
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
                "--appclassloader", "system", "--rms", "file", "--propertiesjad", "suite.jad", midletClass});
        waitFor(new Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletAccess() != null && current() != null;
            }
        }, 5000);
    }

    /** Starts the MIDlet, or starts it again, on a phone whose record stores are empty. */
    public static void startAfresh(String midletClass) throws Exception {
        if (running != null) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        wipe();
        start(midletClass);
    }

    /** Destroys the running MIDlet, as the phone does on exit, and starts it again. */
    public static void restart() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        start(running);
    }

    /** Deletes every record store, as on a phone where the suite was never run. */
    public static void wipe() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Displayable current() {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    public static void keyDown(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    public static void keyUp(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /**
     * Presses and releases each key, then waits until the phone has handed them all to the MIDlet
     * (unless the keys ended it).
     */
    public static void press(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            keyDown(codes[i]);
            keyUp(codes[i]);
        }
        final MIDlet midlet = midlet();
        if (midlet != null) {
            final CountDownLatch handled = new CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(handled::countDown);
            waitFor(() -> handled.getCount() == 0 || midlet() != midlet, 2000);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public interface Condition {
        boolean holds();
    }

    /** Polls until the condition holds; fails the test after the time given. */
    public static void waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            sleep(20);
        }
    }
}
