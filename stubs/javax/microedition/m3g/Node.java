package javax.microedition.m3g;

// Stand-in for JSR 184 (M3G): a scene graph node, which keeps whether it is rendered.
public abstract class Node extends Transformable {
    private boolean renderingEnabled = true;

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }
}
