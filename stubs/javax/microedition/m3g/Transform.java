package javax.microedition.m3g;

// Stand-in for JSR 184 (M3G): a 4x4 matrix, row by row.
public class Transform {
    private final float[] matrix = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, this.matrix, 0, 16);
    }

    public void set(Transform transform) {
        set(transform.matrix);
    }

    public void get(float[] matrix) {
        System.arraycopy(this.matrix, 0, matrix, 0, 16);
    }
}
