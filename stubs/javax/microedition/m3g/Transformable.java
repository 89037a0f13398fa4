package javax.microedition.m3g;

// Stand-in for JSR 184 (M3G): an object with a translation and a general 4x4 transform, which it
// keeps.
public abstract class Transformable extends Object3D {
    private final float[] translation = new float[3];
    private final Transform transform = new Transform();

    public void setTranslation(float x, float y, float z) {
        translation[0] = x;
        translation[1] = y;
        translation[2] = z;
    }

    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    /**
     * Null throws here; M3G resets to identity.
     */
    public void setTransform(Transform transform) {
        this.transform.set(transform);
    }

    public void getTransform(Transform transform) {
        transform.set(this.transform);
    }
}
