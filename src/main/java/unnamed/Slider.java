package unnamed;

/**
 * A camera path through a table's key points, sampled at 1024 per key. Declared with the members
 * Arena calls; the sampling comes with the 3D view.
 */
public final class Slider {
    public Slider(int capacity, boolean closed) {
    }

    public void setCount(int count) {
    }

    public void setLooping(boolean looping) {
    }

    public void setDuration(int duration) {
    }

    public void setPoint(int index, int x, int y, int z) {
    }

    public void build() {
    }

    public void sample(int position, Vec3 out) {
    }
}
