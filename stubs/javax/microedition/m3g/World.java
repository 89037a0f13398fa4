package javax.microedition.m3g;

// Stand-in for JSR 184 (M3G): the root of a scene, with the camera it is seen through and the
// background it is cleared to.
public class World extends Group {
    private Camera activeCamera;
    private Background background;

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    public Camera getActiveCamera() {
        return activeCamera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public Background getBackground() {
        return background;
    }
}
