/*
 * Stand-in for the Nokia UI API's FullCanvas (com.nokia.mid.ui), which no
 * package registry serves: a Canvas that fills the whole screen. The soft key
 * codes are the ones MicroEmulator sends for the left and right soft keys.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    public static final int KEY_SOFTKEY1 = -6;

    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
