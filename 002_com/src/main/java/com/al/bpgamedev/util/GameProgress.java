package com.al.bpgamedev.util;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound player: plays MIDI resources, one at a time. A phone that cannot play one stays
 * silent.
 */
public final class GameProgress {
    private final Hashtable players = new Hashtable();
    private Player playing;

    /** Makes the sound ready, so it starts at once when played. */
    public void load(String path) {
        if (this.players.get(path) == null) {
            try {
                Player player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
                player.prefetch();
                this.players.put(path, player);
            } catch (Exception e) {
            }
        }
    }

    /** Stops the sound playing and, when enabled, plays this one: loops -1 repeats it for ever. */
    public void play(String path, boolean enabled, int volume, int loops) {
        stop();
        if (enabled) {
            load(path);
            this.playing = (Player) this.players.get(path);
        }
        if (this.playing != null) {
            try {
                this.playing.setLoopCount(loops);
                VolumeControl control = (VolumeControl) this.playing.getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(volume);
                }
                this.playing.start();
            } catch (Exception e) {
            }
        }
    }

    public void playMusic(String path) {
        play(path, true, 100, -1);
    }

    public void stop() {
        if (this.playing != null) {
            try {
                this.playing.stop();
            } catch (Exception e) {
            }
            this.playing = null;
        }
    }

    /** Stops and frees every sound. */
    public void release() {
        stop();
        for (Enumeration e = this.players.elements(); e.hasMoreElements(); ) {
            ((Player) e.nextElement()).close();
        }
        this.players.clear();
    }
}
