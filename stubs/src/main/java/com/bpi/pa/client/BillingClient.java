/*
 * STAND-IN, not the operator's billing client (com.bpi.pa.client), which can't be had. It lets
 * the pet game run: it never reports a purchase (state 1), and purchase() buys nothing, so the
 * game's trial check stays in force.
 */
package com.bpi.pa.client;

import javax.microedition.midlet.MIDlet;

public class BillingClient {
    public void init(MIDlet midlet) {
    }

    public void close() {
    }

    /** 0: not purchased. */
    public int getState() {
        return 0;
    }

    public void purchase() {
    }
}
