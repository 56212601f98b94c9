/*
 * Shows a full-screen error dialog for an "Error" message handled by the canvas. The constructor
 * fills the canvas dialog with the localized error title and the message, and sets the soft keys
 * by type: type 1 offers only Quit, and type 2 adds OK. Pressing OK opens the link and then quits.
 * Paint draws only that dialog and the keys.
 */
package com.al.ANTM9;

import com.al.bpgamedev.BaseScreen;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

final class ErrorPanel extends BaseScreen {
    private String url;
    private int errorType;
    private final GameCanvas owner;

    ErrorPanel(GameCanvas board, int type, String msg, String link) {
        super("errorPanel");
        this.owner = board;
        this.errorType = type;
        this.url = link;
        board.setDialog(GameCanvas.getErrorText(board), msg);
        if(type == 1) {
            board.setSoftKeys((String)null, GameCanvas.quitLabel);
        } else if(type == 2) {
            board.setSoftKeys(GameCanvas.okLabel, GameCanvas.quitLabel);
        }

    }

    protected final void update() {
    }

    protected final void paint(Graphics g2) {
        owner.paintDialog(g2);
        owner.paintSoftKeys(g2);
    }

    protected final void onSoftKey(int cmd, String label) {
        // The right soft key quits for every type. Any other key acts only for type 2.
        if(cmd == -7) {
            ((ANTM9MIDlet)this.owner.getMidlet()).quit();
        } else if(this.errorType == 2) {
            try {
                this.owner.getMidlet().platformRequest(this.url);
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
            ((ANTM9MIDlet)this.owner.getMidlet()).quit();
        }

    }
}
