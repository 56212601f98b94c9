import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music, sound effects and the vibration cue, with their On/Off settings. Sound id n plays the
 * MIDI resource /n.mid: 0 title, 1-3 stage music, 4 bonus stages, 5 Mission Completed, 6 Mission
 * Failed, 7 ending, 8 explosion, 9 transformation. One sound plays at a time.
 */
public final class AudioManager {
    static Display display; // the MIDlet's Display, set by SubmarineMIDlet, vibrates the phone
    private static Player player;
    private static boolean soundOn = true;
    private static boolean vibrationOn = true;

    private AudioManager() {
    }

    /**
     * Stops what is playing and plays the sound, repeating it when loop is set. Nothing plays
     * while the sound is off, or when the phone cannot play the resource.
     */
    public static void play(int id, boolean loop) {
        if (!soundOn) {
            return;
        }
        stop();
        InputStream in = ResourceLoader.open("/" + id + ".mid");
        if (in == null) {
            return;
        }
        try {
            player = Manager.createPlayer(in, "audio/midi");
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e) {
            stop();
        }
    }

    public static void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * A short vibration, when vibration is on.
     */
    public static void vibrate() {
        if (vibrationOn) {
            display.vibrate(200);
        }
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    /**
     * Turning the sound off also stops what is playing.
     */
    public static void setSoundOn(boolean on) {
        soundOn = on;
        if (!on) {
            stop();
        }
    }

    public static boolean isVibrationOn() {
        return vibrationOn;
    }

    public static void setVibrationOn(boolean on) {
        vibrationOn = on;
    }
}
