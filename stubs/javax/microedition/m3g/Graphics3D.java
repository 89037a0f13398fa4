package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

// Stand-in for JSR 184 (M3G): renders into a bound Graphics. It draws no geometry: rendering a
// world clears the viewport to the world's background colour (black without one), as M3G does
// before it draws the scene.
public class Graphics3D {
    private static Graphics3D instance;

    private Graphics target;
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /**
     * depthBuffer and hints are ignored; M3G renders with them.
     */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        this.target = (Graphics) target;
        setViewport(0, 0, this.target.getClipWidth(), this.target.getClipHeight());
    }

    public void releaseTarget() {
        target = null;
    }

    /**
     * Unchecked here; M3G rejects non-positive sizes.
     */
    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    public int getViewportX() {
        return viewportX;
    }

    public int getViewportY() {
        return viewportY;
    }

    public int getViewportWidth() {
        return viewportWidth;
    }

    public int getViewportHeight() {
        return viewportHeight;
    }

    public void render(World world) {
        if (target == null || world.getActiveCamera() == null) {
            throw new IllegalStateException();
        }
        Background background = world.getBackground();
        target.setColor(background == null ? 0 : background.getColor());
        target.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
    }
}
