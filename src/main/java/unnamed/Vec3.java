package unnamed;

/**
 * Arena's 3D vector, fixed point with 1024 = 1.0, taken from and returned to a pool. Positions are
 * in world units; directions and the axes of a Matrix have length 1024.
 */
public final class Vec3 {
    private static Vec3[] pool = new Vec3[0];
    private static int free;

    public static final Vec3 ORIGIN = new Vec3();
    /**
     * Built while the pool is still empty, so UP is a new vector, never one of the pool's.
     */
    public static final Vec3 UP = obtainAt(0, 1024, 0);

    public int x;
    public int y;
    public int z;

    // Fills the pool with size vectors; obtain makes new ones once they are all out.
    public static void initPool(int size) {
        pool = new Vec3[size];
        for (free = 0; free < size; free++) {
            pool[free] = new Vec3();
        }
    }

    // A zero vector from the pool.
    public static Vec3 obtain() {
        return obtainAt(0, 0, 0);
    }

    public static Vec3 obtainAt(int x, int y, int z) {
        Vec3 v = free > 0 ? pool[--free] : new Vec3();
        v.set(x, y, z);
        return v;
    }

    public static void release(Vec3 v) {
        // Release each vector once: the pool does not check, and a doubled entry would be handed
        // out twice.
        if (free < pool.length) {
            pool[free++] = v;
        }
    }

    // The distance between two points, in their own units.
    public static int distance(Vec3 a, Vec3 b) {
        return length(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    private static int length(long x, long y, long z) {
        // Long squares keep large coordinates from overflowing; the cast drops the fraction: (3,
        // 4, 0) gives 5, (1, 1, 0) gives 1.
        return (int) Math.sqrt((double) (x * x + y * y + z * z));
    }

    public void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void copy(Vec3 v) {
        set(v.x, v.y, v.z);
    }

    public void add(Vec3 v) {
        offset(v.x, v.y, v.z);
    }

    public void subtract(Vec3 v) {
        offset(-v.x, -v.y, -v.z);
    }

    // This becomes a - b.
    public void setDifference(Vec3 a, Vec3 b) {
        set(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public void offset(int dx, int dy, int dz) {
        x += dx;
        y += dy;
        z += dz;
    }

    // Multiplies by factor / 1024: 2048 doubles the vector, 512 halves it.
    public void scale(int factor) {
        set((int) ((long) x * factor >> 10), (int) ((long) y * factor >> 10), (int) ((long) z * factor >> 10));
    }

    public void shiftLeft(int bits) {
        set(x << bits, y << bits, z << bits);
    }

    /**
     * An arithmetic shift rounds down: -3 >> 1 is -2.
     */
    public void shiftRight(int bits) {
        set(x >> bits, y >> bits, z >> bits);
    }

    // Scales to length 1024. The zero vector stays as it is.
    public void normalize() {
        // (3, 4, 0) becomes (614, 819, 0).
        int length = length(x, y, z);
        if (length != 0) {
            set((int) (((long) x << 10) / length), (int) (((long) y << 10) / length), (int) (((long) z << 10) / length));
        }
    }

    // The dot product over 1024: two equal unit vectors give 1024.
    public int dot(Vec3 v) {
        // Long products keep two 1024-scaled values from overflowing before the shift.
        return (int) ((long) x * v.x + (long) y * v.y + (long) z * v.z >> 10);
    }

    // Moves amount / 1024 of the way to target: 0 stays, 1024 arrives.
    public void blendTo(Vec3 target, int amount) {
        // 512 moves halfway; the shift rounds down, so a move of -3 by 512 becomes -2.
        offset((int) ((long) (target.x - x) * amount >> 10), (int) ((long) (target.y - y) * amount >> 10),
                (int) ((long) (target.z - z) * amount >> 10));
    }

    /**
     * Reads x, y and z from offset, offset + 1 and offset + 2, as storeTo writes them.
     */
    public void loadFrom(int[] data, int offset) {
        set(data[offset], data[offset + 1], data[offset + 2]);
    }

    public void storeTo(int[] data, int offset) {
        data[offset] = x;
        data[offset + 1] = y;
        data[offset + 2] = z;
    }

    // Reads x, y and z from three columns of a table row, starting at column.
    public void readTable(int table, int row, int column) {
        set(ResourceLoader.get(table, row, column), ResourceLoader.get(table, row, column + 1), ResourceLoader.get(table, row, column + 2));
    }

    // This becomes a x b, over 1024.
    void setCross(Vec3 a, Vec3 b) {
        set((int) ((long) a.y * b.z - (long) a.z * b.y >> 10), (int) ((long) a.z * b.x - (long) a.x * b.z >> 10),
                (int) ((long) a.x * b.y - (long) a.y * b.x >> 10));
    }
}
