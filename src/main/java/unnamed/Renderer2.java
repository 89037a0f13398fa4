package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Arena's scene over M3G: the meshes of table 439, the level layers, sprite groups, particles and
 * the camera. Declared with the members Arena calls; the scene comes with the 3D view.
 */
public final class Renderer2 {
    public static VertexBuffer[] vertexBuffers;
    public static TriangleStripArray[] indexBuffers;
    public static Appearance[] appearances;
    public static Node[] particleNodes = new Node[64];
    public static Group sceneRoot;

    public int farClip;
    public int meshTable;
    public int effectGroup;
    public EffectPool effectPool;
    public final View view = new View();

    // The camera pose that points are projected through.
    public static final class View {
        public void setPose(Vec3 position, Matrix rotation) {
        }

        public void project(Vec3 in, Vec3 out) {
        }
    }

    public Appearance createAppearance(int material, int scope, boolean solid, int layerMode) {
        return null;
    }

    public void setViewport(int x, int y, int width, int height) {
    }

    public void clearScene() {
    }

    public void loadBackground(int table, int mode) {
    }

    public void addLayer(int table, int first, int second) {
    }

    public void addTiledLayer(int table, int textureTable, int first, int second) {
    }

    public int addObjects(int table, int first, int second) {
        return 0;
    }

    public int createGroup(int count, int first, int second) {
        return 0;
    }

    public void setSprite(int group, int index, int sprite) {
    }

    public void setVisible(int group, int index, boolean visible) {
    }

    public void setTransform(int group, int index, Matrix rotation, Vec3 position) {
    }

    public void loadModel(int model) {
    }

    public void setCamera(Vec3 eye, Vec3 target) {
    }

    public void render(Graphics g, int mode) {
    }

    public void endFrame() {
    }

    public void present() {
    }
}
