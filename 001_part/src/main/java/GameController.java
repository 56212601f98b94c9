import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas and the game loop. State 11 is play (PlayScene); every other state is a
 * menu screen, made anew on each change of state (SubmarineMenuScreen): 0 sound prompt, 1 splash,
 * 2 "Press Any Key", 3 title, 4 settings, 5 settings from the pause menu, 6 pause, 7 high scores,
 * 8 instructions, 9 about, 10 name entry, 13 stage picker, 14 story, 16 confirmation.
 * Game modes: 0 no run suspended, 1 a run suspended (the title offers Resume Game), 2 resume it.
 */
public final class GameController extends Canvas implements Runnable {
    private static final int FRAME = 100;   // ms a tick: the countdown shows each number 10 ticks
    private static final Random random = new Random();

    private SubmarineMIDlet midlet;
    private GameProgress progress = new GameProgress();
    private SpriteSheet sheet = new SpriteSheet((short) 261);
    // Frames are drawn here and kept, as the pause screens paint over part of the last one.
    private Image buffer = Image.createImage(240, 320);
    private PlayScene play;
    private SubmarineMenuScreen menu;
    private byte state;
    private byte gameMode;
    private volatile boolean running;

    public GameController(SubmarineMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        sheet.setGraphics(buffer.getGraphics());
        play = new PlayScene(this, progress);
        setState((byte) 0);
    }

    public byte getState() {
        return state;
    }

    /**
     * Entering play starts or resumes a run by the game mode; any other state gets a new screen.
     */
    public void setState(byte state) {
        this.state = state;
        if (state == 11) {
            play.init();
        } else {
            menu = new SubmarineMenuScreen(this, progress);
            menu.initMenu();
        }
    }

    public byte getGameMode() {
        return gameMode;
    }

    public void setGameMode(byte gameMode) {
        this.gameMode = gameMode;
    }

    public PlayScene getPlayScene() {
        return play;
    }

    public SpriteSheet getSheet() {
        return sheet;
    }

    /**
     * A random number from 0 to n - 1.
     */
    public static int nextRandom(int n) {
        return random.nextInt(n);
    }

    public String readProperty(String name) {
        return midlet.getAppProperty(name);
    }

    public void quit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    void start() {
        running = true;
        new Thread(this).start();
    }

    void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                sheet.resetClip();
                if (state == 11) {
                    play.update();
                } else {
                    menu.tick();
                }
                if (state == 11) {
                    play.render(sheet);
                } else {
                    menu.paint(sheet);
                }
            }
            repaint();
            serviceRepaints();
            long wait = FRAME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected synchronized void keyPressed(int keyCode) {
        if (state == 11) {
            play.onKeyDown(keyCode);
        } else {
            menu.handleKey(keyCode);
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        if (state == 11) {
            play.onKeyUp(keyCode);
        } else {
            menu.resetKey(keyCode);
        }
    }

    protected synchronized void showNotify() {
        if (state != 11) {
            menu.playStateSound();
        }
    }

    protected synchronized void hideNotify() {
        if (state == 11) {
            play.onHide();
        } else {
            menu.stopSound();
        }
    }
}
