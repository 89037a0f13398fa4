package javax.microedition.m3g;

// Stand-in for JSR 184 (M3G): vertex attributes of two-byte components, which it keeps.
public class VertexArray extends Object3D {
    private final int components;
    private final short[] values;

    /**
     * Ignores componentSize; M3G also allows bytes.
     */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
        components = numComponents;
        values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(values, 0, this.values, firstVertex * components, numVertices * components);
    }
}
