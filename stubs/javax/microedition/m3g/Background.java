package javax.microedition.m3g;

// Stand-in for JSR 184 (M3G): the colour a world is cleared to before it is drawn.
public class Background extends Object3D {
    private int color;

    public void setColor(int argb) {
        color = argb;
    }

    public int getColor() {
        return color;
    }
}
