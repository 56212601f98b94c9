package com.al.ANTM9;

import com.al.bpgamedev.BaseScreen;
import com.al.bpgamedev.util.GameInputListener;
import com.al.bpgamedev.util.GameProgress;
import com.al.bpgamedev.util.MenuEntry;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseScreen implements GameInputListener {
    private Image splashImage;
    private MenuEntry pendingPage;
    private long startTime;
    /**
     * Width and height of the choice box; the constructor adds 15 to the height, giving 85.
     */
    private int[] boxSize = {230, 70};
    private boolean started = false;
    public static String title;
    public static String[] lines = new String[2];
    private int highlight = 0;
    private int lineHeight;
    /**
     * Space at the top of the box for the title; the two choice rows sit in a bar below it.
     */
    private int topMargin = 20;
    private int barWidth;
    private GameProgress musicPlayer;
    /**
     * Set after the first routing attempt whatever its result, so pendingPage is routed only once.
     */
    private boolean finished = false;
    private Image copyrightImage;
    /**
     * Reported through getProgress; setup raises it to 50 and then to 99.
     */
    private int progress = 0;

    public SplashScreen(String imageName, MenuEntry pendingPage) {
        super("Splash");
        // A missing image leaves splashImage null, and paint then draws nothing.
        try {
            this.splashImage = Image.createImage(new StringBuffer().append("/").append(imageName).toString());
        } catch (Exception e) {
        }
        this.pendingPage = pendingPage;
        this.boxSize[1] = this.boxSize[1] + 15;
    }

    protected final void setup() {
        // Height of one choice row: font height plus popup padding. The highlight moves down by
        // this amount.
        this.lineHeight = GameCanvas.getFont().getHeight() + PopupPanel.linePadding;
        this.barWidth = this.boxSize[0] - 8;
        try {
            this.copyrightImage = Image.createImage("/cr.png");
        } catch (IOException e) {
        }
        // Each progress step sleeps 200 ms on the calling thread.
        setProgressAndWait(50);
        this.musicPlayer = getCanvas().getMidlet().getSoundPlayer();
        this.musicPlayer.load("/antm_loop.mid");
        setProgressAndWait(99);
    }

    public final void release() {
        this.splashImage = null;
        this.pendingPage = null;
        this.copyrightImage = null;
        System.gc();
    }

    public final void handleKey(int code, long time) {
        if (!this.started) {
            if (code == -5) {
                this.started = true;
                ((GameCanvas) getCanvas()).setSoundOn(this.highlight == 0);
                this.musicPlayer.play("/antm_loop.mid", GameCanvas.soundOn, 100, -1);
                this.startTime = System.currentTimeMillis();
                return;
            } else if (code == -1) {
                this.highlight = 0;
                return;
            } else if (code == -2) {
                this.highlight = 1;
                return;
            }
        } else if (!this.finished) {
            try {
                byte routeResult = MessageRouter.route(this.pendingPage, this, getCanvas());
                if (routeResult == (byte) 1) {
                    ((GameCanvas) getCanvas()).setSoftKeys((String) null, (String) null);
                    getCanvas().removeScreen(getName());
                }
            } catch (Exception e) {
            }
            this.finished = true;
        }
    }

    public final void paint(Graphics g) {
        if (this.splashImage != null) {
            g.drawImage(this.splashImage, 0, getHeight() - this.splashImage.getHeight(), 20);
            if (!this.started) {
                // The box is centred on screen. The bar inside is inset 4 px and starts below the
                // title margin.
                int[] boxPos = new int[]{(getWidth() - this.boxSize[0]) / 2, (getHeight() - this.boxSize[1]) / 2};
                g.setColor(11974326);
                g.fillRoundRect(boxPos[0], boxPos[1], this.boxSize[0], this.boxSize[1], 6, 6);
                g.setColor(0);
                g.drawRoundRect(boxPos[0], boxPos[1], this.boxSize[0], this.boxSize[1], 6, 6);
                g.setColor(8882055);
                g.drawRoundRect(boxPos[0] + 1, boxPos[1] + 1, this.boxSize[0] - 2, this.boxSize[1] - 2, 6, 6);
                g.setColor(14013909);
                g.fillRoundRect((boxPos[0] + 0) + 4, (boxPos[1] + this.topMargin) + 4, this.barWidth, (this.boxSize[1] - this.topMargin) - 8, 6, 6);
                g.setColor(0);
                g.drawRoundRect((boxPos[0] + 0) + 4, (boxPos[1] + this.topMargin) + 4, this.barWidth, (this.boxSize[1] - this.topMargin) - 8, 6, 6);
                g.setColor(PopupPanel.colorPopup);
                // The highlight fills one row inside the bar, lineHeight * highlight below its
                // top.
                g.fillRect(((boxPos[0] + 0) + 4) + 2, ((boxPos[1] + 4) + (this.lineHeight * this.highlight)) + this.topMargin + 2, this.barWidth - 4, this.lineHeight);
                GameCanvas.getFont().setColor(GameCanvas.progressColors[0]);
                GameCanvas.getFont().drawString(g, title, boxPos[0] + ((this.boxSize[0] - GameCanvas.getFont().stringWidth(title)) / 2), boxPos[1] + ((this.topMargin - GameCanvas.getFont().getHeight()) / 2), 20);
                GameCanvas.getFont().setColor(GameCanvas.progressColors[0]);
                GameCanvas.getFont().drawString(g, lines[0], ((boxPos[0] + 4) + ((this.barWidth - GameCanvas.getFont().stringWidth(lines[0])) / 2)), (((boxPos[1] + 4) + this.topMargin) + 2) + ((this.lineHeight - GameCanvas.getFont().getHeight()) / 2), 20);
                GameCanvas.getFont().setColor(GameCanvas.progressColors[0]);
                GameCanvas.getFont().drawString(g, lines[1], ((boxPos[0] + 4) + ((this.barWidth - GameCanvas.getFont().stringWidth(lines[1])) / 2)), ((((boxPos[1] + 4) + this.lineHeight) + this.topMargin) + 2) + ((this.lineHeight - GameCanvas.getFont().getHeight()) / 2), 20);
            }
            g.drawImage(this.copyrightImage, (getWidth() - this.copyrightImage.getWidth()) / 2, (getHeight() - this.copyrightImage.getHeight()) - 3, 20);
        }
    }

    public final void update() {
        // Five seconds after the choice, key code 42 is passed to handleKey, which routes the page
        // just as a real key would.
        if (this.started && System.currentTimeMillis() - this.startTime > 5000) {
            handleKey(42, 0);
        }
    }

    /**
     * Stores the value and then blocks for 200 ms; an interrupt only cuts the wait short.
     */
    private void setProgressAndWait(int newProgress) {
        this.progress = newProgress;
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
    }

    public final int getProgress() {
        return this.progress;
    }
}
