package unnamed;

/**
 * A track of the level: a line of segments, solid on one side. A track table has a piece a row,
 * as a layer table does (mesh row, x, y, z in table units); the profile table gives each piece's
 * mesh row its length and rise in tiles (table units; world units are tiles << 5). Segment s is
 * four ints from 4 * s: start tile, height at the start, end tile, height at the end (tiles).
 * direction 1 makes the level solid below the segments (a floor), -1 above them.
 */
public final class Track {
    public int segmentCount;
    public int[] segments;
    // The ends of each segment, world units: x0, y0, x1, y1.
    public int[] vertices;
    // The direction of each segment and the normal towards its open side, length 1024: x, y.
    public int[] edges;
    public int[] normals;
    // The ground track is contiguous; the upper track is one-way.
    public boolean contiguous;
    public int direction;
    // A track that is not solid stops nothing.
    private final boolean solid;

    public Track(boolean solid) {
        this.solid = solid;
    }

    // Reads the pieces from row on; scale (1024 = 1.0) sizes positions and profiles.
    public void load(int table, int row, int scale, int profileTable, int lengthColumn, int riseColumn, boolean floor,
                     boolean contiguous) {
        // Every row from row to the table's end is a piece; row past the last row makes the size
        // negative.
        segmentCount = ResourceLoader.rowCount(table) - row;
        segments = new int[segmentCount * 4];
        vertices = new int[segmentCount * 4];
        edges = new int[segmentCount * 2];
        normals = new int[segmentCount * 2];
        this.contiguous = contiguous;
        direction = floor ? 1 : -1;
        Vec3 edge = Vec3.obtain();
        for (int s = 0; s < segmentCount; s++) {
            int piece = ResourceLoader.get(table, row + s, 0);
            // scale 512 halves positions and sizes, 1024 keeps them.
            int x = ResourceLoader.get(table, row + s, 1) * scale >> 10;
            int y = ResourceLoader.get(table, row + s, 2) * scale >> 10;
            int length = ResourceLoader.get(profileTable, piece, lengthColumn) * scale >> 10;
            int rise = ResourceLoader.get(profileTable, piece, riseColumn) * scale >> 10;
            int at = s * 4;
            segments[at] = x;
            segments[at + 1] = y;
            segments[at + 2] = x + length;
            segments[at + 3] = y + rise;
            for (int i = 0; i < 4; i++) {
                // Tiles << 5: tile 300 is world x 9600.
                vertices[at + i] = segments[at + i] << 5;
            }
            edge.set(length, rise, 0);
            // A zero-length piece keeps a zero edge, so heightAt returns its start height.
            edge.normalize();
            edges[s * 2] = edge.x;
            edges[s * 2 + 1] = edge.y;
            // The edge turned a quarter left, flipped for a ceiling: a flat floor gets (0, 1024),
            // a flat ceiling (0, -1024).
            normals[s * 2] = -edge.y * direction;
            normals[s * 2 + 1] = edge.x * direction;
        }
        Vec3.release(edge);
    }

    // The height of the segment's line at x, world units.
    public int heightAt(int segment, int x) {
        int dx = edges[segment * 2];
        int y = vertices[segment * 4 + 1];
        // dx 0 returns the start height instead of dividing by zero; the long product keeps x
        // distance times slope from overflowing.
        return dx == 0 ? y : y + (int) ((long) (x - vertices[segment * 4]) * edges[segment * 2 + 1] / dx);
    }

    // Pushes the probe out of the solid side along the segment's normal, by strength / 1024 of
    // the way, and returns the penetration measured along the normal (<= 0). hit gets the point
    // of the line under or over the probe, normal (unless null) the segment's normal.
    public int collide(int segment, Vec2 probe, Vec2 hit, Vec2 normal, int strength) {
        if (!solid) {
            return 0;
        }
        int height = heightAt(segment, probe.x);
        int depth = (probe.y - height) * direction;
        // A probe exactly on the line counts as outside.
        if (depth >= 0) {
            return 0;
        }
        int normalX = normals[segment * 2];
        int normalY = normals[segment * 2 + 1];
        // The vertical depth times |normalY| / 1024: depth -100 and normalY 922 give -91, since
        // the shift rounds down.
        int penetration = (int) ((long) depth * Math.abs(normalY) >> 10);
        hit.set(probe.x, height);
        // penetration is negative, so subtracting moves the probe along the normal towards the
        // open side; strength 1024 moves it the whole way.
        probe.x -= (int) ((long) normalX * penetration * strength >> 20);
        probe.y -= (int) ((long) normalY * penetration * strength >> 20);
        if (normal != null) {
            normal.set(normalX, normalY);
        }
        return penetration;
    }
}
