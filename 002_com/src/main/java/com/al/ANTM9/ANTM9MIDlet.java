/*
 * Ties the game to the MIDlet lifecycle: startApp sets up billing before the base class starts,
 * and destroyApp saves scores and the record store, then shuts billing down before the base
 * teardown. quit runs destroyApp(false), ignores a MIDletStateChangeException, and then calls
 * notifyDestroyed.
 */
package com.al.ANTM9;

import com.al.bpgamedev.GameMIDlet;
import com.al.bpgamedev.Screen;
import com.al.bpgamedev.util.TextResources;

import javax.microedition.midlet.MIDletStateChangeException;

public class ANTM9MIDlet extends GameMIDlet {

	protected final Screen createGameScreen() {
		return new GameCanvas(this);
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		GameCanvas.saveScores();
		GameCanvas.recordStore.save();

		BillingScene.shutdownBilling();
		
		super.destroyApp(unconditional);
	}

	public final void quit() {
		try {
			destroyApp(false);
		} catch (MIDletStateChangeException err) {}

		notifyDestroyed();
	}

	public final void pauseApp() {
		super.pauseApp();
	}

	public final void startApp() throws MIDletStateChangeException {
		BillingScene.initBilling(this);

		super.startApp();
	}

	protected final TextResources createTextResources() {
		return new TextResources(3);
	}
}
