package unnamed;

/**
 * Arena's rotation matrix, fixed point with 1024 = 1.0, held as its three axes (the columns: where
 * the matrix takes x, y and z) and taken from and returned to a pool. Angles are GameLoop.sine's,
 * 1024 to a turn; setRotation, rotate and setDirection turn about z.
 */
public final class Matrix {
    /**
     * Starts empty, so obtain works before initPool by making new matrices.
     */
    private static Matrix[] pool = new Matrix[0];
    private static int free;

    public static final Matrix IDENTITY = new Matrix();

    public final Vec3 xAxis = new Vec3();
    public final Vec3 yAxis = new Vec3();
    public final Vec3 zAxis = new Vec3();

    public Matrix() {
        xAxis.x = 1024;
        yAxis.y = 1024;
        zAxis.z = 1024;
    }

    // Fills the pool with size matrices; obtain makes new ones once they are all out.
    public static void initPool(int size) {
        pool = new Matrix[size];
        for (free = 0; free < size; free++) {
            pool[free] = new Matrix();
        }
    }

    // An identity matrix from the pool.
    public static Matrix obtain() {
        return obtainCopy(IDENTITY);
    }

    public static Matrix obtainCopy(Matrix m) {
        // The free matrices are pool[0..free), taken from the top like a stack.
        Matrix copy = free > 0 ? pool[--free] : new Matrix();
        // A pooled matrix keeps its old axes, so all three are overwritten.
        copy.copy(m);
        return copy;
    }

    public static void release(Matrix m) {
        // Beyond the pool's size a released matrix is dropped. A released matrix must not be used
        // again, because the next obtain hands it out.
        if (free < pool.length) {
            pool[free++] = m;
        }
    }

    void copy(Matrix m) {
        xAxis.copy(m.xAxis);
        yAxis.copy(m.yAxis);
        zAxis.copy(m.zAxis);
    }

    // Points x from eye to target; z is x cross up, to the side, and y is z cross x, upwards.
    public void lookAt(Vec3 eye, Vec3 up, Vec3 target) {
        xAxis.setDifference(target, eye);
        xAxis.normalize();
        // Eye to target must not be parallel to up, or z has no length to normalize.
        zAxis.setCross(xAxis, up);
        zAxis.normalize();
        yAxis.setCross(zAxis, xAxis);
    }

    // This becomes this * m: m is applied first.
    public void multiply(Matrix m) {
        // The columns of this * m are this applied to m's columns, so they are built in a copy
        // while this stays unchanged.
        Matrix product = obtainCopy(m);
        transform(product.xAxis);
        transform(product.yAxis);
        transform(product.zAxis);
        copy(product);
        release(product);
    }

    // This becomes m * this: m is applied after this.
    public void preMultiply(Matrix m) {
        // m must be another matrix, because its axes are read while these change.
        m.transform(xAxis);
        m.transform(yAxis);
        m.transform(zAxis);
    }

    // A turn of angle about z.
    public void setRotation(int angle) {
        int cos = GameLoop.cosine(angle);
        int sin = GameLoop.sine(angle);
        // For example, angle 256 (a quarter turn) takes x to (0, 1024) and y to (-1024, 0).
        xAxis.set(cos, sin, 0);
        yAxis.set(-sin, cos, 0);
        zAxis.set(0, 0, 1024);
    }

    // Turns by angle about this matrix's own z, before what it holds.
    public void rotate(int angle) {
        Matrix turn = obtain();
        turn.setRotation(angle);
        multiply(turn);
        release(turn);
    }

    // A turn about z that takes x to the direction (x, y).
    public void setDirection(int x, int y) {
        xAxis.set(x, y, 0);
        xAxis.normalize();
        // y is the unit x turned a quarter turn about z.
        yAxis.set(-xAxis.y, xAxis.x, 0);
        zAxis.set(0, 0, 1024);
    }

    // Applies this matrix to v.
    public void transform(Vec3 v) {
        // Products go through long: a coordinate of 3,000,000 times 1024 already passes int range.
        long x = v.x;
        long y = v.y;
        long z = v.z;
        // The shift restores the scale: 100 * 512 >> 10 gives 50.
        v.set((int) (x * xAxis.x + y * yAxis.x + z * zAxis.x >> 10), (int) (x * xAxis.y + y * yAxis.y + z * zAxis.y >> 10),
                (int) (x * xAxis.z + y * yAxis.z + z * zAxis.z >> 10));
    }

    // A turn about z by the angle in the given column of a table row.
    public void readTable(int table, int row, int column) {
        setRotation(ResourceLoader.get(table, row, column));
    }
}
