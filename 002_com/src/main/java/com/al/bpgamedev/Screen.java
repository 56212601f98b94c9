package com.al.bpgamedev;

import com.al.bpgamedev.util.MenuEntry;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas. It holds a stack of screens keyed by their names, runs the update and paint
 * loop on its own thread, and hands the keys to the front screen: the soft keys -6 and -7 with the
 * labels they show, the other codes with the time. A screen's setup runs on a thread of its own,
 * started by the next update after the screen is asked to show.
 */
public abstract class Screen extends Canvas implements Runnable {
    /** Milliseconds per update. */
    private static final int TICK = 50;
    static Screen current;
    private final GameMIDlet midlet;
    /** Bottom to top. */
    private final Vector screens = new Vector();
    private final String[] softKeyLabels = {"", ""};
    /** Index 0-9 the digit keys, 11 - code for the codes -1 to -5. */
    private final boolean[] heldKeys = new boolean[17];
    private volatile Thread loop;
    private boolean paused;

    public Screen(GameMIDlet midlet) {
        this.midlet = midlet;
        current = this;
    }

    public final GameMIDlet getMidlet() {
        return this.midlet;
    }

    /** Mode 0, the one the games use, is full screen. */
    public final void setScreenMode(int mode) {
        setFullScreenMode(mode == 0);
    }

    public abstract void dispatch(MenuEntry entry);

    public final void addScreen(BaseScreen screen) {
        screen.owner = this;
        this.screens.addElement(screen);
    }

    /** Brings the screen to the front and shows it, once it has loaded. */
    public final void showScreen(String name) {
        BaseScreen screen = getScreen(name);
        if (screen != null) {
            bringToFront(name);
            if (screen.state == 2) {
                screen.state = 3;
                screen.onResume();
            } else if (screen.state < 2) {
                screen.shown = true;
            }
        }
    }

    public final void hideScreen(String name) {
        BaseScreen screen = getScreen(name);
        if (screen != null) {
            screen.shown = false;
            if (screen.state >= 3) {
                screen.onHide();
                screen.state = 2;
                if (!screen.isPersistent()) {
                    screen.release();
                    screen.state = 0;
                }
            }
        }
    }

    public final void removeScreen(String name) {
        BaseScreen screen = getScreen(name);
        if (screen != null) {
            this.screens.removeElement(screen);
            if (screen.state >= 2) {
                screen.release();
            }
            screen.state = 0;
            screen.shown = false;
        }
    }

    public final void sendToBack(String name) {
        BaseScreen screen = getScreen(name);
        if (screen != null) {
            this.screens.removeElement(screen);
            this.screens.insertElementAt(screen, 0);
        }
    }

    public final void bringToFront(String name) {
        BaseScreen screen = getScreen(name);
        if (screen != null) {
            this.screens.removeElement(screen);
            this.screens.addElement(screen);
        }
    }

    public final BaseScreen getScreen(String name) {
        BaseScreen[] list = list();
        for (int i = 0; i < list.length; i++) {
            if (list[i].getName().equals(name)) {
                return list[i];
            }
        }
        return null;
    }

    /** One row {name, state} per screen, bottom to top. */
    public final String[][] getScreenList() {
        BaseScreen[] list = list();
        String[][] rows = new String[list.length][];
        for (int i = 0; i < list.length; i++) {
            rows[i] = new String[]{list[i].getName(), Integer.toString(list[i].state)};
        }
        return rows;
    }

    private BaseScreen[] list() {
        synchronized (this.screens) {
            BaseScreen[] list = new BaseScreen[this.screens.size()];
            this.screens.copyInto(list);
            return list;
        }
    }

    /** The top screen on display, or null. */
    private BaseScreen front() {
        BaseScreen[] list = list();
        for (int i = list.length - 1; i >= 0; i--) {
            if (list[i].state >= 3) {
                return list[i];
            }
        }
        return null;
    }

    /** A null label leaves that key blank. */
    public final void setSoftKeyLabels(String left, String right) {
        this.softKeyLabels[0] = left == null ? "" : left;
        this.softKeyLabels[1] = right == null ? "" : right;
    }

    public final void clearSoftKeys() {
        setSoftKeyLabels(null, null);
    }

    /** The label of -6 or -7, "" when blank. */
    public final String getSoftKeyLabel(int code) {
        return this.softKeyLabels[code == -6 ? 0 : 1];
    }

    protected final void keyPressed(int code) {
        setHeld(code, true);
        synchronized (this) {
            BaseScreen screen = front();
            if (screen == null) {
                return;
            }
            if (code == -6 || code == -7) {
                screen.onSoftKey(code, getSoftKeyLabel(code));
            } else {
                screen.handleKey(code, System.currentTimeMillis());
            }
        }
    }

    protected final void keyReleased(int code) {
        setHeld(code, false);
    }

    private void setHeld(int code, boolean down) {
        int index = code >= 48 && code <= 57 ? code - 48 : 11 - code;
        if (index >= 0 && index < this.heldKeys.length) {
            this.heldKeys[index] = down;
        }
    }

    /**
     * One step of the loop: starts the setup of each screen asked to show, marks the screens on
     * display (the top one 5, the others 4), updates the enabled ones bottom to top and hands the
     * held keys to the front one.
     */
    protected void update() {
        BaseScreen[] list = list();
        boolean top = true;
        for (int i = list.length - 1; i >= 0; i--) {
            if (list[i].state == 0 && list[i].shown) {
                load(list[i]);
            } else if (list[i].state >= 3) {
                list[i].state = top ? 5 : 4;
                top = false;
            }
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i].state >= 3 && list[i].updateEnabled) {
                list[i].update();
            }
        }
        BaseScreen screen = front();
        if (screen != null) {
            screen.handleKeys(this.heldKeys);
        }
    }

    private void load(final BaseScreen screen) {
        screen.state = 1;
        new Thread() {
            public void run() {
                screen.setup();
                screen.state = screen.shown ? 3 : 2;
            }
        }.start();
    }

    protected final void paint(Graphics g) {
        synchronized (this) {
            paintScreen(g);
        }
    }

    /** Paints the enabled screens on display, bottom to top. */
    protected void paintScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        BaseScreen[] list = list();
        for (int i = 0; i < list.length; i++) {
            if (list[i].state >= 3 && list[i].paintEnabled) {
                list[i].paint(g);
            }
        }
    }

    /** Shown again: the loop goes on and the enabled screens on display resume. */
    protected void showNotify() {
        synchronized (this) {
            this.paused = false;
            BaseScreen[] list = list();
            for (int i = 0; i < list.length; i++) {
                if (list[i].state >= 3 && list[i].updateEnabled) {
                    list[i].onResume();
                }
            }
        }
    }

    /** Hidden: the loop holds and the screens on display hear of it. */
    protected void hideNotify() {
        synchronized (this) {
            this.paused = true;
            BaseScreen[] list = list();
            for (int i = 0; i < list.length; i++) {
                if (list[i].state >= 3) {
                    list[i].onHide();
                }
            }
        }
    }

    final void start() {
        if (this.loop == null) {
            this.loop = new Thread(this);
            this.loop.start();
        }
    }

    final void stop() {
        this.loop = null;
    }

    public final void run() {
        while (this.loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            if (!this.paused) {
                synchronized (this) {
                    update();
                }
                repaint();
                serviceRepaints();
            }
            long rest = TICK - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }
}
