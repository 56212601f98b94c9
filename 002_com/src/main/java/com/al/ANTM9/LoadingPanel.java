/*
 * Draws the loading screen the canvas shows while other screens load: a mirrored background pair,
 * the canvas top bar, a blinking two-frame spinner and a progress bar. The bar reads whichever
 * screen GameCanvas last passed to setProgressSource and drops it once loading is done. While the
 * canvas overlay dialog is visible, the panel also takes keys to scroll or close that dialog.
 */
package com.al.ANTM9;

import com.al.bpgamedev.BaseScreen;
import com.al.bpgamedev.util.GameInputListener;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class LoadingPanel extends BaseScreen {
    private GameInputListener progressSource;
    private int frame;
    private Sprite spinner;
    private Sprite background;
    private final int[] barColors;
    private final GameCanvas owner;

    LoadingPanel(GameCanvas board) {
        super("Loading");
        this.owner = board;
        this.frame = 0;
        // Colours passed through to drawBar.
        this.barColors = new int[]{16777215, 0, 16777215, 14145495, 8355711};

        try {
            Image loadImg = Image.createImage("/loading.png");
            // The loading image holds two spinner frames stacked vertically.
            this.spinner = new Sprite(loadImg, loadImg.getWidth(), loadImg.getHeight() / 2);
            this.background = new Sprite(Image.createImage("/mainmenu_bg.jpg"));
        } catch (Exception e) {
        }

    }

    public final void update() {
        ++this.frame;
        // frame cycles 0 to 8. paint shows spinner frame 0 for values 0 to 3 and 8, and frame 1
        // for values 4 to 7.
        if(this.frame > 8) {
            this.frame = 0;
        }

    }

    public final void paint(Graphics g2) {
        // Transform 2 is Sprite.TRANS_MIRROR, so the background draws mirrored at the left and
        // plain from the middle.
        this.background.setTransform(2);
        this.background.setPosition(0, 0);
        this.background.paint(g2);
        this.background.setTransform(0);
        this.background.setPosition(this.getWidth() / 2, 0);
        this.background.paint(g2);
        this.owner.paintBackground(g2);
        GameCanvas.getFontInternal().setColor(GameCanvas.progressColors[0]);
        if(this.frame % 8 < 4) {
            this.spinner.setFrame(0);
        } else {
            this.spinner.setFrame(1);
        }

        this.spinner.setPosition((this.getWidth() - this.spinner.getWidth()) / 2, 165);
        this.spinner.paint(g2);
        int percent = 0;
        if(this.progressSource != null) {
            percent = this.progressSource.getProgress();
            // The source is dropped once it reports 100 or, if it is a screen, once its state
            // passes 3; after that the bar is drawn full.
            if(percent >= 100) {
                this.progressSource = null;
            } else if(this.progressSource instanceof BaseScreen && ((BaseScreen)this.progressSource).getState() > 3) {
                this.progressSource = null;
            }

            this.drawProgress(g2, percent);
        } else {
            this.drawProgress(g2, 100);
        }

    }

    private void drawProgress(Graphics g2, int percent) {
        // A 105-pixel bar centred at y 147 is filled percent × 105 / 100 pixels, for example 42
        // pixels at 40 percent.
        GameCanvas.getTextBoxInternal().drawBar(g2, (this.getWidth() - 105) / 2, 147, 105, percent * 105 / 100, this.barColors);
    }

    public final void setProgressSource(GameInputListener ps) {
        this.progressSource = ps;
    }

    protected final void handleKey(int key, long t2) {
        // Keys act only while the overlay is up. Key -5 closes it unless the canvas is busy, and
        // other keys go to the canvas dialog scrolling.
        if(GameCanvas.isOverlayVisible(this.owner)) {
            if(key == -5) {
                if(GameCanvas.isBusy(this.owner)) {
                    return;
                }

                this.owner.closeConfigMsg();
                this.owner.clearDialog();
                GameCanvas.setOverlayVisible(this.owner, false);
            } else {
                this.owner.handleKey(key, t2);
            }
        }

    }

    protected final void onSoftKey(int cmdId, String label) {
        if(GameCanvas.isOverlayVisible(this.owner)) {
            // The right soft key closes the overlay even while the canvas is busy.
            if(cmdId == -7) {
                this.owner.closeConfigMsg();
                this.owner.clearDialog();
                GameCanvas.setOverlayVisible(this.owner, false);
            }

        }
    }
}
