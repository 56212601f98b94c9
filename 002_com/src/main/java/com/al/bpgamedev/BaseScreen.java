package com.al.bpgamedev;

import javax.microedition.lcdui.Graphics;

/**
 * A screen in the stack of a {@link Screen}, which calls the hooks below. Its lifecycle state is
 * 0 added, 1 loading (setup runs off the loop thread), 2 loaded and hidden, 3 entering, 4 shown,
 * 5 shown at the front, where the keys go. The update and paint hooks run only while enabled.
 */
public abstract class BaseScreen {
    private final String name;
    Screen owner;
    /** A show was asked for, so the screen is shown once it has loaded. */
    boolean shown;
    volatile int state;
    boolean updateEnabled = true;
    boolean paintEnabled = true;
    private boolean persistent = true;

    public BaseScreen(String name) {
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    public final Screen getCanvas() {
        return this.owner;
    }

    public final int getWidth() {
        return Screen.current.getWidth();
    }

    public final int getHeight() {
        return Screen.current.getHeight();
    }

    public int getState() {
        return this.state;
    }

    public final void setUpdateEnabled(boolean enabled) {
        this.updateEnabled = enabled;
    }

    public final void setPaintEnabled(boolean enabled) {
        this.paintEnabled = enabled;
    }

    public void refresh() {
        if (this.owner != null) {
            this.owner.repaint();
        }
    }

    /** A screen marked loaded is shown without running setup. */
    public final void setLoaded(boolean loaded) {
        this.state = loaded ? 2 : 0;
    }

    /** A screen that is not persistent is released when hidden, and set up again when shown. */
    public final void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    final boolean isPersistent() {
        return this.persistent;
    }

    /** Loads what the screen needs; runs off the loop thread. */
    protected void setup() {
    }

    /** Drops what setup loaded. */
    protected void release() {
    }

    protected void update() {
    }

    protected void paint(Graphics g) {
    }

    protected void handleKey(int code, long time) {
    }

    /** Held keys, once an update: index 0-9 the digits, 12-16 the codes -1 to -5. */
    protected void handleKeys(boolean[] held) {
    }

    /** A soft key, -6 left or -7 right, with the label it shows. */
    protected void onSoftKey(int code, String label) {
    }

    protected void onHide() {
    }

    protected void onResume() {
    }
}
