/*
 * Keeps layer, material and compositing mode; setLayer takes any value, whereas M3G throws
 * IllegalArgumentException outside -63 to 63.
 */
package javax.microedition.m3g;

// Stand-in for JSR 184 (M3G): the render state of a submesh, which it keeps.
public class Appearance extends Object3D {
    private int layer;
    private Material material;
    private CompositingMode compositingMode;

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public int getLayer() {
        return layer;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }
}
