package javax.microedition.m3g;

// Stand-in for JSR 184 (M3G): how drawn pixels are blended with the target.
public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int REPLACE = 68;

    private int blending = REPLACE;

    /**
     * Unlike M3G, any value is accepted.
     */
    public void setBlending(int mode) {
        blending = mode;
    }

    public int getBlending() {
        return blending;
    }
}
