package com.al.bpgamedev.util;

/** A countdown that can be stopped and started again, keeping the time left. */
public final class GameTimer {
    private long remaining;
    /** While running: the time it reaches 0. */
    private long end;
    private boolean running;

    /** A running countdown of the given milliseconds. */
    public static GameTimer create(long millis) {
        GameTimer timer = new GameTimer();
        timer.remaining = millis;
        timer.start();
        return timer;
    }

    public long getRemaining() {
        long left = this.running ? this.end - System.currentTimeMillis() : this.remaining;
        return left > 0 ? left : 0;
    }

    public void stop() {
        this.remaining = getRemaining();
        this.running = false;
    }

    public void start() {
        if (!this.running) {
            this.end = System.currentTimeMillis() + this.remaining;
            this.running = true;
        }
    }

    /** The time left as m:ss, seconds rounded up. */
    public String getText() {
        long seconds = (getRemaining() + 999) / 1000;
        return seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
    }
}
