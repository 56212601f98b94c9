package com.al.bpgamedev;

import com.al.bpgamedev.util.GameProgress;
import com.al.bpgamedev.util.TextResources;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * A game MIDlet: on its first start it makes the text resources, the sound player and the game
 * screen, shows the screen and runs its loop; pausing stops the loop and the sound.
 */
public abstract class GameMIDlet extends MIDlet {
    private TextResources textResources;
    private GameProgress soundPlayer;
    private Screen screen;

    protected abstract Screen createGameScreen();

    protected abstract TextResources createTextResources();

    public final TextResources getTextResources() {
        return this.textResources;
    }

    public final GameProgress getSoundPlayer() {
        return this.soundPlayer;
    }

    protected void startApp() throws MIDletStateChangeException {
        if (this.screen == null) {
            // The screen's constructor reads the texts, so they come first.
            this.textResources = createTextResources();
            this.soundPlayer = new GameProgress();
            this.screen = createGameScreen();
        }
        Display.getDisplay(this).setCurrent(this.screen);
        this.screen.start();
    }

    protected void pauseApp() {
        this.screen.stop();
        this.soundPlayer.stop();
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        this.screen.stop();
        this.soundPlayer.release();
    }
}
