package unnamed;

/**
 * Arena's 2D vector, fixed point with 1024 = 1.0, taken from and returned to a pool.
 */
public final class Vec2 {
    /**
     * Empty until initPool: release then keeps nothing and obtain always makes a new vector.
     */
    private static Vec2[] pool = new Vec2[0];
    private static int free;

    public int x;
    public int y;

    // Fills the pool with size vectors; obtain makes new ones once they are all out.
    public static void initPool(int size) {
        pool = new Vec2[size];
        for (free = 0; free < size; free++) {
            pool[free] = new Vec2();
        }
    }

    // A zero vector from the pool.
    public static Vec2 obtain() {
        // Released vectors keep their old values, so obtain zeroes them.
        Vec2 v = free > 0 ? pool[--free] : new Vec2();
        v.set(0, 0);
        return v;
    }

    public static void release(Vec2 v) {
        // With the pool full, v is dropped for the collector.
        if (free < pool.length) {
            pool[free++] = v;
        }
    }

    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
