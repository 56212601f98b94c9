package com.al.bpgamedev.util;

/** A screen whose loading the loading panel shows. */
public interface GameInputListener {
    /** Loading progress, 0 to 100. */
    int getProgress();
}
