package unnamed;

/**
 * Arena's 2D vector, fixed point with 1024 = 1.0, taken from and returned to a pool. Declared
 * with the members Arena calls; the arithmetic comes with the 3D view.
 */
public final class Vec2 {
    public int x;
    public int y;

    public static void initPool(int size) {
    }

    public static Vec2 obtain() {
        return null;
    }

    public static void release(Vec2 v) {
    }

    public void set(int x, int y) {
    }
}
