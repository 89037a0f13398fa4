package javax.microedition.m3g;

// Stand-in for JSR 184 (M3G): the colour a lit surface reflects.
public class Material extends Object3D {
    public static final int DIFFUSE = 1024;

    private int diffuse = 0xFFCCCCCC;

    public void setColor(int target, int argb) {
        if (target == DIFFUSE) {
            diffuse = argb;
        }
    }

    /**
     * Always diffuse here; M3G returns the asked colour.
     */
    public int getColor(int target) {
        return diffuse;
    }
}
