package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

// Stand-in for the Nokia UI API's FullCanvas (no registry serves it): a Canvas that takes the
// whole screen, through MIDP 2.0's own full-screen mode.
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
