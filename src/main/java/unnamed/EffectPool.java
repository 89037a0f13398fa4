package unnamed;

/**
 * Arena's 64 particles. An effect is a row of the effect table: particle count, lifetime in steps,
 * speed, spread, damping (1024 keeps the whole velocity), gravity per step and the row of its
 * colour in the colour table. Arena moves the live particles a Verlet step a frame (velocity is
 * position less previous position); Renderer2 shows them.
 */
public final class EffectPool {
    // The length of a step, 1024 = one frame; set with the actors' step.
    public static int timeStep;

    public int[] lifetimes = new int[64];
    public Vec3[] positions = new Vec3[64];
    public Vec3[] previous = new Vec3[64];
    public Vec3 velocity = new Vec3();
    public int[] damping = new int[64];
    public int[] gravity = new int[64];
    public int activeCount;
    // Colour of each particle, 0xRRGGBB.
    final int[] colors = new int[64];

    private final int effectTable;
    private final int colorTable;

    public EffectPool(int effectTable, int colorTable) {
        this.effectTable = effectTable;
        this.colorTable = colorTable;
        for (int i = 0; i < 64; i++) {
            positions[i] = new Vec3();
            previous[i] = new Vec3();
        }
    }

    // Starts the effect's particles at origin in free slots, heading along direction at the
    // effect's speed, each turned aside by up to the spread. A zero direction bursts evenly.
    public void spawn(int effect, Vec3 origin, Vec3 direction) {
        if (effect < 0 || effect >= ResourceLoader.rowCount(effectTable)) {
            return;
        }
        // Slots are taken in order of index; once all 64 are live, the rest of the count is
        // dropped.
        int count = ResourceLoader.get(effectTable, effect, 0);
        int spread = ResourceLoader.get(effectTable, effect, 3);
        Vec3 heading = Vec3.obtain();
        heading.copy(direction);
        // Normalized before scaling, so column 2 alone sets the speed, whatever the length of
        // direction.
        heading.normalize();
        heading.scale(ResourceLoader.get(effectTable, effect, 2));
        for (int i = 0; i < 64 && count > 0; i++) {
            // A slot is free when its lifetime is 0 or below.
            if (lifetimes[i] <= 0) {
                lifetimes[i] = ResourceLoader.get(effectTable, effect, 1);
                damping[i] = ResourceLoader.get(effectTable, effect, 4);
                gravity[i] = ResourceLoader.get(effectTable, effect, 5);
                colors[i] = ResourceLoader.get(colorTable, ResourceLoader.get(effectTable, effect, 6), 0);
                velocity.copy(heading);
                velocity.offset(GameLoop.randomRange(-spread, spread + 1), GameLoop.randomRange(-spread, spread + 1),
                        GameLoop.randomRange(-spread, spread + 1));
                // A step shorter than 1024 gives a shorter first move.
                velocity.scale(timeStep);
                positions[i].copy(origin);
                previous[i].copy(origin);
                // Previous is origin less velocity, so the first Verlet step moves the particle by
                // velocity.
                previous[i].subtract(velocity);
                count--;
            }
        }
        // Every Vec3 taken with obtain goes back with release.
        Vec3.release(heading);
    }

    // Ends every particle.
    public void reset() {
        for (int i = 0; i < 64; i++) {
            lifetimes[i] = 0;
        }
        // Zeroed lifetimes mark every slot free for spawn.
        activeCount = 0;
    }
}
