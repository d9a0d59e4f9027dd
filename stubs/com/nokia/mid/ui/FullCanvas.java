// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that takes the
// whole screen, with the key codes of the keys Canvas does not name. Only what GameCanvas uses is
// here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike the Nokia UI API, addCommand does not throw here.
 */
public abstract class FullCanvas extends Canvas {
    public static final int KEY_UP_ARROW = -1;
    public static final int KEY_DOWN_ARROW = -2;
    public static final int KEY_LEFT_ARROW = -3;
    public static final int KEY_RIGHT_ARROW = -4;
    public static final int KEY_SOFTKEY3 = -5;
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;
    public static final int KEY_SEND = -10;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
