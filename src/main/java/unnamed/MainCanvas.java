/*
 * Routes this canvas's callbacks into static GameLoop methods. Screen size is pushed at
 * construction and on every resize. Paint, key presses and releases, and hide/show go to
 * rendering, input, pause and resume. Key code -10 is dropped before reaching the engine.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

// Full-screen canvas that forwards painting, key events and visibility changes to the engine.
public final class MainCanvas extends FullCanvas {
    public MainCanvas() {
        // Pushes the size before any paint.
        GameLoop.applyScreenSize(getWidth(), getHeight());
    }

    protected final void paint(Graphics g) {
        GameLoop.render(g);
    }

    protected final void keyPressed(int key) {
        // Dropped for both press and release.
        if (key == -10) {
            return;
        }

        GameLoop.keyPressed(key);
    }

    protected final void keyReleased(int key) {
        if (key == -10) {
            return;
        }

        // Releases are queued, while presses go straight to keyPressed.
        GameLoop.queueKeyPress(key);
    }

    protected final void hideNotify() {
        GameLoop.pause();
    }

    protected final void showNotify() {
        GameLoop.resume();
    }

    protected final void sizeChanged(int w, int h) {
        GameLoop.applyScreenSize(w, h);
    }
}
