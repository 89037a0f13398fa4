package unnamed;

/**
 * Arena's rotation matrix, fixed point with 1024 = 1.0, held as its three axes and taken from
 * and returned to a pool. Declared with the members Arena calls; the arithmetic comes with the
 * 3D view.
 */
public final class Matrix {
    public static final Matrix IDENTITY = new Matrix();

    public final Vec3 xAxis = new Vec3();
    public final Vec3 yAxis = new Vec3();
    public final Vec3 zAxis = new Vec3();

    public static void initPool(int size) {
    }

    public static Matrix obtain() {
        return null;
    }

    public static Matrix obtainCopy(Matrix m) {
        return null;
    }

    public static void release(Matrix m) {
    }

    public void lookAt(Vec3 eye, Vec3 up, Vec3 target) {
    }

    public void multiply(Matrix m) {
    }

    public void preMultiply(Matrix m) {
    }

    public void setRotation(int angle) {
    }

    public void rotate(int angle) {
    }

    public void setDirection(int x, int y) {
    }

    public void transform(Vec3 v) {
    }

    public void readTable(int table, int row, int column) {
    }
}
