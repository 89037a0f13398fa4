package unnamed;

/**
 * Arena's 64 particles, spawned from the effect tables. Declared with the members Arena calls;
 * the particles come with the 3D view.
 */
public final class EffectPool {
    public static int timeStep;

    public int[] lifetimes = new int[64];
    public Vec3[] positions = new Vec3[64];
    public Vec3[] previous = new Vec3[64];
    public Vec3 velocity = new Vec3();
    public int[] damping = new int[64];
    public int[] gravity = new int[64];
    public int activeCount;

    public EffectPool(int effectTable, int colorTable) {
    }

    public void spawn(int effect, Vec3 origin, Vec3 direction) {
    }

    public void reset() {
    }
}
