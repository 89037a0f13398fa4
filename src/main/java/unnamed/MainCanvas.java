package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

// Full-screen canvas that forwards painting, key events and visibility changes to the engine.
public final class MainCanvas extends FullCanvas {
    public MainCanvas() {
        ScreenHelper.applyScreenSize(getWidth(), getHeight());
    }

    protected final void paint(Graphics g) {
        ScreenHelper.render(g);
    }

    protected final void KEYPRESSED(int key) {
        // Key code -10 is ignored on both press and release.
        if (key == -10) {
            return;
        }

        ScreenHelper.keyPressed(key);
    }

    protected final void KEYRELEASED(int key) {
        if (key == -10) {
            return;
        }

        // The release is queued rather than handled on the event thread.
        ScreenHelper.queueKeyPress(key);
    }

    protected final void hideNotify() {
        ScreenHelper.pause();
    }

    protected final void showNotify() {
        ScreenHelper.resume();
    }

    protected final void sizeChanged(int w, int h) {
        // The screen size is applied again so layout follows orientation or size changes.
        ScreenHelper.applyScreenSize(w, h);
    }
}
