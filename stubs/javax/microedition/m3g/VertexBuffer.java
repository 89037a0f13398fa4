package javax.microedition.m3g;

// Stand-in for JSR 184 (M3G): the vertices of a mesh, with the colour used where they have none.
public class VertexBuffer extends Object3D {
    private int defaultColor = 0xFFFFFFFF;
    private VertexArray positions;

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    /**
     * Scale and bias are dropped, unlike M3G.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
    }
}
