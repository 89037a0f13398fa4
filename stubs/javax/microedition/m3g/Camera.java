package javax.microedition.m3g;

// Stand-in for JSR 184 (M3G): a camera node, which keeps its perspective projection.
public class Camera extends Node {
    private final float[] perspective = new float[4];

    /**
     * No parameter checks, unlike M3G.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        perspective[0] = fovy;
        perspective[1] = aspectRatio;
        perspective[2] = near;
        perspective[3] = far;
    }
}
