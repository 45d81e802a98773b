/*
 * Stand-in for FullCanvas of Nokia's UI API, which no registry serves: a Canvas that takes the
 * whole screen. In full-screen mode MicroEmulator hands the soft keys to keyPressed as -6 (left)
 * and -7 (right).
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
