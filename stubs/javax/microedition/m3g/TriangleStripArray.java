package javax.microedition.m3g;

// Stand-in for JSR 184 (M3G): submesh triangles given as strips of consecutive vertices.
public class TriangleStripArray extends IndexBuffer {
    private final int[] stripLengths;

    /**
     * firstIndex is dropped; M3G starts there.
     */
    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        this.stripLengths = stripLengths;
    }
}
