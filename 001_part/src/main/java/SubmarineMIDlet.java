import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The submarine game's MIDlet: it makes the controller once, shows it and starts its loop.
 */
public final class SubmarineMIDlet extends MIDlet {
    private GameController controller;

    protected void startApp() {
        if (controller == null) {
            AudioManager.display = Display.getDisplay(this);
            controller = new GameController(this);
            controller.start();
        }
        Display.getDisplay(this).setCurrent(controller);
    }

    protected void pauseApp() {
    }

    /**
     * Stops the loop and the sound.
     */
    protected void destroyApp(boolean unconditional) {
        controller.stop();
        AudioManager.stop();
    }
}
