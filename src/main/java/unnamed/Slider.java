package unnamed;

/**
 * A camera path through up to capacity key points, sampled at 1024 per key: position 1536 lies
 * halfway between keys 1 and 2. The path is a Hermite curve through the keys. A looping path
 * closes from the last key back to the first; an open one holds its end keys outside its range.
 */
public final class Slider {
    private final int[] points;
    private final int[] tangents;
    private int count;
    private boolean looping;
    private int duration;

    public Slider(int capacity, boolean looping) {
        // Three ints per key (x, y, z), so key k starts at 3 * k.
        points = new int[capacity * 3];
        tangents = new int[capacity * 3];
        this.looping = looping;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    // How long the path keeps its heading through a key: a key's tangent is the chord between its
    // neighbours times duration / 2048, so 1024 makes a Catmull-Rom curve and less slows the path
    // down towards each key. An open path's end keys take the chord to their one neighbour.
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setPoint(int index, int x, int y, int z) {
        points[index * 3] = x;
        points[index * 3 + 1] = y;
        points[index * 3 + 2] = z;
    }

    // Works out the tangents once the keys are set.
    public void build() {
        // Call after the keys, count, looping and duration are set; sample reads whatever tangents
        // were last built.
        for (int i = 0; i < count; i++) {
            int previous = i - 1;
            int next = i + 1;
            // Shift 11 is duration / 2048 over a chord of two spans; the open ends use 10 over a
            // chord of one span. Keys at 0, 100, 200 with duration 1024 give tangent 100 at all
            // three.
            int scale = 11;
            if (looping) {
                // Key 0 of a loop takes key count - 1 as its previous neighbour.
                previous = (previous + count) % count;
                next %= count;
            } else if (previous < 0 || next == count) {
                previous = Math.max(previous, 0);
                next = Math.min(next, count - 1);
                scale = 10;
            }
            for (int c = 0; c < 3; c++) {
                tangents[i * 3 + c] = (int) ((long) (points[next * 3 + c] - points[previous * 3 + c]) * duration >> scale);
            }
        }
    }

    public void sample(int position, Vec3 out) {
        // Fewer than two keys make no curve; with none, out is left as it was.
        if (count < 2) {
            if (count == 1) {
                out.set(points[0], points[1], points[2]);
            }
            return;
        }
        // Four keys give span 3072 open, 4096 looping.
        int span = (looping ? count : count - 1) << 10;
        position = looping ? GameLoop.wrapIndex(position, 0, span) : GameLoop.clamp(position, 0, span);
        // An open path at its end stays on the last span with t = 1024 instead of starting a span
        // past the last key.
        int key = Math.min(position >> 10, (span >> 10) - 1);
        int next = (key + 1) % count;
        long t = position - (key << 10);
        // t2 and t3 stay over 1024: t = 512 gives 256 and 128.
        long t2 = t * t >> 10;
        long t3 = t2 * t >> 10;
        // The Hermite weights of the two keys and their tangents, over 1024.
        long fromKey = 2 * t3 - 3 * t2 + 1024;
        long toKey = 3 * t2 - 2 * t3;
        long fromTangent = t3 - 2 * t2 + t;
        long toTangent = t3 - t2;
        key *= 3;
        next *= 3;
        out.set(weigh(key, next, fromKey, toKey, fromTangent, toTangent), weigh(key + 1, next + 1, fromKey, toKey, fromTangent, toTangent),
                weigh(key + 2, next + 2, fromKey, toKey, fromTangent, toTangent));
    }

    private int weigh(int from, int to, long fromKey, long toKey, long fromTangent, long toTangent) {
        // Weights up to 1024 times coordinates need the long products before the shift back.
        return (int) (fromKey * points[from] + toKey * points[to] + fromTangent * tangents[from] + toTangent * tangents[to] >> 10);
    }
}
