/*
 * Shows a purchase prompt over a two-half background and owns one static BillingClient shared by
 * all callers. setup loads the prompt text and image, shows the text as the canvas dialog and
 * picks the soft keys. paint draws the image, then the canvas's background, dialog and soft keys.
 * A buy press requests a purchase and returns to the main menu, try returns without buying, and
 * exit ends the MIDlet. Until initBilling runs, getBillingState reports 0 and isBillingReady is
 * false.
 */
package com.al.ANTM9;

import com.al.bpgamedev.BaseScreen;
import com.al.bpgamedev.util.GameInputListener;
import com.al.bpgamedev.util.MenuEntry;
import com.al.bpgamedev.util.TextResources;
import com.bpi.pa.client.BillingClient;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class BillingScene extends BaseScreen implements GameInputListener {
    private int score = 0;

    private String billingText;
    private String purchasedText;
    private Sprite background;

	// Billing handler.
    public static BillingClient billing = null;

    public BillingScene(final boolean nextSceneTimer) {
        super(new StringBuffer().append("Billing").append(System.currentTimeMillis()).toString());

        int[] timer = { 0, 250 };
    }

	public final void setup() {
        loadBillingContent();

        try {
            background = new Sprite(Image.createImage("/mainmenu_bg.jpg"));
        } catch (IOException ex) {
            ex.printStackTrace();
        }

		showContent(false);

        // Once play time reaches GameCanvas.saveInterval the second key offers exit in place of
        // try, so from then on the main menu is reached from here only by buying.
        if (((GameCanvas) getCanvas()).getPlayTime() >= GameCanvas.saveInterval) {
            ((GameCanvas) getCanvas()).setSoftKeys(GameCanvas.buyLabel, GameCanvas.exitLabel);
        } else {
			((GameCanvas) getCanvas()).setSoftKeys(GameCanvas.buyLabel, GameCanvas.tryLabel);
        }
    }

    private void loadBillingContent() {
        final TextResources res = getCanvas().getMidlet().getTextResources();

        // If the resource can't be read, billingText keeps its old value, and the finally block
        // still closes res before the early return completes.
        try {
            res.open("hkbpi");

            billingText = res.get("BILLING_CONTENT");
        } catch (IOException ex) {  
            return;
        } finally {
            res.close();
        }
    }

    public final void showContent(final boolean showPurchased) {
		// Show content purchased string.
		((GameCanvas) getCanvas()).setDialog(null, showPurchased ? purchasedText : billingText);
	}

    public final void release() {
        ((GameCanvas) getCanvas()).clearDialog();

        background = null;
        System.gc();
    }

    public final void paint(final Graphics g) {
        // Two copies fill the screen halves: mirrored at x 0, then unmirrored from the middle.
        // setPosition follows each setTransform because a Sprite transform moves the sprite around
        // its reference pixel.
        background.setTransform(Sprite.TRANS_MIRROR);
        background.setPosition(0, 0);

        background.paint(g);

        background.setTransform(Sprite.TRANS_NONE);
        background.setPosition(getWidth() / 2, 0);

        background.paint(g);

        ((GameCanvas) getCanvas()).paintBackground(g);
        ((GameCanvas) getCanvas()).paintDialog(g);
        ((GameCanvas) getCanvas()).paintSoftKeys(g);
    }

    /**
     * Code -7 is matched against the try and exit labels, and -6 against the buy label. Any other
     * code or label is ignored.
     */
    protected final void onSoftKey(final int eventCode, final String message) {
		if (eventCode == -7) {
            if (GameCanvas.tryLabel.equals(message)) {
				((GameCanvas) getCanvas()).onMessageAlt(MenuEntry.create("Main Menu"));
            	getCanvas().removeScreen(getName());
			} else if (GameCanvas.exitLabel.equals(message)) {
				((MIDlet) getCanvas().getMidlet()).notifyDestroyed();
            }
		} else if (eventCode == -6 && GameCanvas.buyLabel.equals(message)) {
			// The purchase is requested before leaving, and the screen goes to the main menu
			// whether or not it succeeds.
			restorePurchases();
			((GameCanvas) getCanvas()).onMessageAlt(MenuEntry.create("Main Menu"));
			getCanvas().removeScreen(getName());
        }
	}
	
	/**
	 * Creates the client only once. billing is assigned before init, so if init throws, the
	 * exception is dropped, the client stays set, and later calls do not retry.
	 */
	public static final void initBilling(final ANTM9MIDlet midlet) {
		if (billing == null) {
			try {
                billing = new BillingClient();
				billing.init(midlet);
			} catch (Exception ex) {
			}
		}
	}
	
	public static final void shutdownBilling() {
		if (billing != null) {
			billing.close();
		}
	}
	
	public static final boolean isBillingReady() {
        return getBillingState() == 1;
	}
	
	public static final int getBillingState() {
		if (billing != null) {
			return billing.getState();
		}
		
		return 0;
    }

	public final void restorePurchases() {
		try {
			// With no client created the call throws, and the exception is printed rather than
			// passed on.
			billing.purchase();
		} catch (Exception ex) {
			ex.printStackTrace();
        }
    }

	public final int getProgress() {
		return score;
    }

	protected final void checkBillingReady() {
        if (isBillingReady()) {
			((GameCanvas) getCanvas()).onMessageAlt(MenuEntry.create("Main Menu"));
			getCanvas().removeScreen(getName());
		}
	}
}
