package unnamed;

/**
 * Arena's 3D vector, fixed point with 1024 = 1.0, taken from and returned to a pool. Declared
 * with the members Arena calls; the arithmetic comes with the 3D view.
 */
public final class Vec3 {
    public static final Vec3 ORIGIN = new Vec3();
    public static final Vec3 UP = new Vec3();

    public int x;
    public int y;
    public int z;

    public static void initPool(int size) {
    }

    public static Vec3 obtain() {
        return null;
    }

    public static Vec3 obtainAt(int x, int y, int z) {
        return null;
    }

    public static void release(Vec3 v) {
    }

    public static int distance(Vec3 a, Vec3 b) {
        return 0;
    }

    public void set(int x, int y, int z) {
    }

    public void copy(Vec3 v) {
    }

    public void add(Vec3 v) {
    }

    public void subtract(Vec3 v) {
    }

    public void setDifference(Vec3 a, Vec3 b) {
    }

    public void offset(int dx, int dy, int dz) {
    }

    public void scale(int factor) {
    }

    public void shiftLeft(int bits) {
    }

    public void shiftRight(int bits) {
    }

    public void normalize() {
    }

    public int dot(Vec3 v) {
        return 0;
    }

    public void blendTo(Vec3 target, int amount) {
    }

    public void loadFrom(int[] data, int offset) {
    }

    public void storeTo(int[] data, int offset) {
    }

    public void readTable(int table, int row, int column) {
    }
}
