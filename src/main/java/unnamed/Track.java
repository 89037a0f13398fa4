package unnamed;

/**
 * A track of the level, loaded from a track table: segments of four ints (start tile, top, end
 * tile, bottom; tiles are world units >> 5). Declared with the members Arena calls; the loading
 * and the collision come with the physics.
 */
public final class Track {
    public int segmentCount;
    public int[] segments;
    public int[] vertices;
    public int[] edges;
    public int[] normals;
    // The ground track is contiguous; the upper track is one-way.
    public boolean contiguous;
    public int direction;

    public Track(boolean solid) {
    }

    public void load(int table, int row, int scale, int profileTable, int first, int step, boolean closed,
                     boolean contiguous) {
    }

    public int heightAt(int segment, int x) {
        return 0;
    }

    // Pushes the probe out of the solid side and returns the penetration (<= 0).
    public int collide(int segment, Vec2 probe, Vec2 hit, Vec2 normal, int strength) {
        return 0;
    }
}
