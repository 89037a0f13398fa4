package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

/**
 * Arena's scene over M3G: the meshes of the mesh table, the layers and objects of a level or of
 * the menu background, groups of sprites, the particles of the effect pool and the camera.
 * The mesh table has a row a mesh: model and part (the actor model and body part it belongs to,
 * -1 for scenery), colour, M3G file, bounds model. Layer and object tables have a row a mesh
 * placed: mesh row, x, y, z in table units. A tiled layer has rows of tiles from the top, each
 * cell a row of the tile table (mesh, width, height) or -1. Groups are numbered as they are made;
 * each holds nodes that can be shown, hidden and moved, and a node may show a sprite of table
 * 171, drawn over the 3D frame where the camera sees it.
 */
public final class Renderer2 {
    public static VertexBuffer[] vertexBuffers;
    public static TriangleStripArray[] indexBuffers;
    public static Appearance[] appearances;
    /**
     * 64 particles. The effect pool's lifetimes, positions and colours are read at indexes 0..63.
     */
    public static Node[] particleNodes = new Node[64];
    public static Group sceneRoot;

    // How far the camera sees, in table units.
    public int farClip;
    public int meshTable;
    public int effectGroup;
    public EffectPool effectPool;
    public final View view = new View();

    private final World world = new World();
    private final Camera camera = new Camera();
    private final Background background = new Background();
    // The layers, objects and groups of the current scene.
    private Group scene;
    private Node[][] groups = new Node[16][];
    private int[][] sprites = new int[16][];
    private int groupCount;
    private final Hashtable models = new Hashtable();
    private Graphics target;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private final float[] matrix = new float[16];
    private final float[] xyz = new float[3];
    private final Transform transform = new Transform();

    // The camera pose that points are projected through, and the pose of what is projected.
    public static final class View {
        private final Vec3 eye = new Vec3();
        // x points where the camera looks, y up and z to its right (Matrix.lookAt).
        private final Matrix axes = new Matrix();
        private final Vec3 position = new Vec3();
        private final Matrix rotation = new Matrix();
        private int centerX;
        private int centerY;
        private int focal;

        public void setPose(Vec3 position, Matrix rotation) {
            this.position.copy(position);
            this.rotation.copy(rotation);
        }

        // The screen point of a point in the posed object, in 1024ths of a pixel, and its depth
        // before the camera in z (not above 0 when it is behind).
        public void project(Vec3 in, Vec3 out) {
            Vec3 p = Vec3.obtain();
            p.copy(in);
            rotation.transform(p);
            p.add(position);
            p.subtract(eye);
            int depth = p.dot(axes.xAxis);
            // A point behind the camera stays at the screen centre.
            int x = centerX << 10;
            int y = centerY << 10;
            if (depth > 0) {
                x += (int) (((long) p.dot(axes.zAxis) * focal << 10) / depth);
                // Screen y grows downwards, so up subtracts.
                y -= (int) (((long) p.dot(axes.yAxis) * focal << 10) / depth);
            }
            out.set(x, y, depth);
            Vec3.release(p);
        }
    }

    public Renderer2() {
        world.addChild(camera);
        world.setActiveCamera(camera);
        world.setBackground(background);
        // Static, so it holds the world of the last Renderer2 made.
        sceneRoot = world;
        // The scene group must exist before createGroup adds to it.
        clearScene();
        // Each particle is a square of its own colour, blended over the scene.
        VertexArray square = new VertexArray(4, 3, 2);
        // Corners at ±1, scaled by 16, give a square 32 across: one table unit.
        square.set(0, 4, new short[] {-1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0});
        TriangleStripArray strip = new TriangleStripArray(0, new int[] {4});
        // One appearance serves every particle. Each particle's colour is the default colour of
        // its own vertex buffer, set in render.
        Appearance look = new Appearance();
        CompositingMode blend = new CompositingMode();
        blend.setBlending(CompositingMode.ALPHA);
        look.setCompositingMode(blend);
        for (int i = 0; i < 64; i++) {
            VertexBuffer vertices = new VertexBuffer();
            vertices.setPositions(square, 16, null);
            particleNodes[i] = new Mesh(vertices, strip, look);
        }
    }

    // The look of a mesh: its colour, with bits 0xf00 of the scope as its transparency in
    // fifteenths (0 solid), blended unless solid, drawn in the given layer.
    public Appearance createAppearance(int material, int scope, boolean solid, int layerMode) {
        Appearance appearance = new Appearance();
        Material colour = new Material();
        // Alpha is (15 - t) * 17 for transparency t: t = 0 gives 255, t = 5 gives 170, t = 15
        // gives 0.
        colour.setColor(Material.DIFFUSE, (15 - (scope >> 8 & 15)) * 17 << 24 | material & 0xFFFFFF);
        appearance.setMaterial(colour);
        CompositingMode compositing = new CompositingMode();
        // REPLACE ignores the alpha, so a solid mesh is always drawn opaque.
        compositing.setBlending(solid ? CompositingMode.REPLACE : CompositingMode.ALPHA);
        appearance.setCompositingMode(compositing);
        appearance.setLayer(layerMode);
        return appearance;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
        view.centerX = x + (width >> 1);
        view.centerY = y + (height >> 1);
        // The focal length of the camera's 60 degree field of view: half the height over tan 30.
        view.focal = height * 887 >> 10;
    }

    // Drops the layers, objects, groups and models of the scene.
    public void clearScene() {
        if (scene != null) {
            world.removeChild(scene);
        }
        scene = new Group();
        world.addChild(scene);
        groupCount = 0;
        models.clear();
    }

    // Clears to the colour in the given row of the table.
    public void loadBackground(int table, int row) {
        // The top byte is forced on, so the table gives only the colour.
        background.setColor(0xFF000000 | ResourceLoader.get(table, row, 0));
    }

    public void addLayer(int table, int first, int second) {
        addObjects(table, first, second);
    }

    public void addTiledLayer(int table, int tileTable, int first, int second) {
        // A negative table gives an empty group, which still takes a group number.
        int rows = table < 0 ? 0 : ResourceLoader.rowCount(table);
        int columns = table < 0 ? 0 : ResourceLoader.getWidth(table);
        int group = createGroup(rows * columns, first, second);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int tile = ResourceLoader.get(table, row, column);
                if (tile >= 0) {
                    // Rows run downwards in -y because y points up. Column 2 of a tile 3 wide
                    // gives x = 2 * 3 << 5 = 192.
                    place(groups[group][row * columns + column], ResourceLoader.get(tileTable, tile, 0),
                            column * ResourceLoader.get(tileTable, tile, 1) << 5, -row * ResourceLoader.get(tileTable, tile, 2) << 5, 0);
                }
            }
        }
    }

    // A group of the table's objects, a node a row; a missing table gives an empty group.
    public int addObjects(int table, int first, int second) {
        int rows = table < 0 ? 0 : ResourceLoader.rowCount(table);
        int group = createGroup(rows, first, second);
        for (int row = 0; row < rows; row++) {
            // Table units are 32 scene units each.
            place(groups[group][row], ResourceLoader.get(table, row, 0), ResourceLoader.get(table, row, 1) << 5,
                    ResourceLoader.get(table, row, 2) << 5, ResourceLoader.get(table, row, 3) << 5);
        }
        return group;
    }

    private static void place(Node node, int mesh, int x, int y, int z) {
        node.setTranslation(x, y, z);
        // Mesh rows out of range or without a buffer leave the node empty. Each call adds a mesh,
        // and nothing here removes an earlier one.
        if (mesh >= 0 && mesh < vertexBuffers.length && vertexBuffers[mesh] != null) {
            ((Group) node).addChild(new Mesh(vertexBuffers[mesh], indexBuffers[mesh], appearances[mesh]));
        }
    }

    // A group of count empty nodes, shown, at the origin.
    public int createGroup(int count, int first, int second) {
        // Capacity doubles. Group numbers are indexes, so they stay valid until clearScene
        // restarts them at 0.
        if (groupCount == groups.length) {
            Node[][] moreGroups = new Node[groupCount * 2][];
            int[][] moreSprites = new int[groupCount * 2][];
            System.arraycopy(groups, 0, moreGroups, 0, groupCount);
            System.arraycopy(sprites, 0, moreSprites, 0, groupCount);
            groups = moreGroups;
            sprites = moreSprites;
        }
        Group group = new Group();
        Node[] nodes = groups[groupCount] = new Node[count];
        int[] shown = sprites[groupCount] = new int[count];
        for (int i = 0; i < count; i++) {
            group.addChild(nodes[i] = new Group());
            // -1 means no sprite on the node.
            shown[i] = -1;
        }
        scene.addChild(group);
        return groupCount++;
    }

    public void setSprite(int group, int index, int sprite) {
        sprites[group][index] = sprite;
    }

    public void setVisible(int group, int index, boolean visible) {
        groups[group][index].setRenderingEnable(visible);
    }

    // Moves a node to position, turned by rotation unless it is null.
    public void setTransform(int group, int index, Matrix rotation, Vec3 position) {
        Node node = groups[group][index];
        // The position goes into the node's translation, because present reads it back from there.
        // The rotation's matrix is built at the origin.
        node.setTranslation(position.x, position.y, position.z);
        if (rotation != null) {
            node.setTransform(toTransform(rotation.xAxis, rotation.yAxis, rotation.zAxis, Vec3.ORIGIN));
        }
    }

    // Finds the mesh rows of a model (column 0 of the mesh table), once a scene.
    public void loadModel(int model) {
        Integer key = new Integer(model);
        if (models.get(key) == null) {
            int rows = ResourceLoader.rowCount(meshTable);
            int count = 0;
            // Sized for every row, then trimmed to the rows found.
            int[] found = new int[rows];
            for (int row = 0; row < rows; row++) {
                if (ResourceLoader.get(meshTable, row, 0) == model) {
                    found[count++] = row;
                }
            }
            int[] meshes = new int[count];
            System.arraycopy(found, 0, meshes, 0, count);
            // The cache lives until clearScene empties it.
            models.put(key, meshes);
        }
    }

    // Shows on a node the meshes of the model that belong to the part named by the node's index
    // (column 1 of the mesh table).
    public void setModel(int group, int index, int model) {
        loadModel(model);
        int[] meshes = (int[]) models.get(new Integer(model));
        for (int i = 0; i < meshes.length; i++) {
            if (ResourceLoader.get(meshTable, meshes[i], 1) == index) {
                place(groups[group][index], meshes[i], 0, 0, 0);
            }
        }
    }

    // Places the camera at eye, looking at target.
    public void setCamera(Vec3 eye, Vec3 target) {
        view.eye.copy(eye);
        view.axes.lookAt(eye, Vec3.UP, target);
        // M3G's camera looks down its -z with y up.
        Vec3 back = Vec3.obtain();
        back.copy(view.axes.xAxis);
        back.scale(-1024);
        // Camera columns: right is x, up is y and back is z.
        camera.setTransform(toTransform(view.axes.zAxis, view.axes.yAxis, back, eye));
        Vec3.release(back);
        // The near plane is one table unit. setViewport must come first for the aspect ratio.
        camera.setPerspective(60, viewWidth / (float) viewHeight, 32, farClip << 5);
    }

    private Transform toTransform(Vec3 x, Vec3 y, Vec3 z, Vec3 position) {
        Vec3[] columns = {x, y, z};
        for (int c = 0; c < 3; c++) {
            // Row-major: rotation column c of the 4x4 is axis c, divided from 1024 fixed point.
            // The position is used in scene units as given.
            matrix[c] = columns[c].x / 1024f;
            matrix[4 + c] = columns[c].y / 1024f;
            matrix[8 + c] = columns[c].z / 1024f;
            matrix[12 + c] = 0;
        }
        matrix[3] = position.x;
        matrix[7] = position.y;
        matrix[11] = position.z;
        matrix[15] = 1;
        // One shared Transform is reused, so each call overwrites the last result.
        transform.set(matrix);
        return transform;
    }

    // Draws the scene into g, with a depth buffer when depth is 1. The live particles are shown
    // where the effect pool has them.
    public void render(Graphics g, int depth) {
        target = g;
        if (effectPool != null) {
            for (int i = 0; i < 64; i++) {
                Mesh particle = (Mesh) particleNodes[i];
                boolean live = effectPool.lifetimes[i] > 0;
                particle.setRenderingEnable(live);
                if (live) {
                    Vec3 at = effectPool.positions[i];
                    particle.setTranslation(at.x, at.y, at.z);
                    particle.getVertexBuffer().setDefaultColor(0xFF000000 | effectPool.colors[i]);
                }
            }
        }
        Graphics3D g3d = Graphics3D.getInstance();
        // Bound here and released in endFrame. Graphics3D holds one target at a time, so each
        // render needs its endFrame.
        g3d.bindTarget(g, depth == 1, 0);
        g3d.setViewport(viewX, viewY, viewWidth, viewHeight);
        g3d.render(world);
    }

    public void endFrame() {
        Graphics3D.getInstance().releaseTarget();
    }

    // Draws the shown sprites over the frame, where the camera sees their nodes.
    public void present() {
        Vec3 at = Vec3.obtain();
        // Reuses one array to avoid allocating every frame.
        float[] xyz = this.xyz;
        for (int group = 0; group < groupCount; group++) {
            Node[] nodes = groups[group];
            int[] shown = sprites[group];
            for (int i = 0; i < nodes.length; i++) {
                if (shown[i] >= 0 && nodes[i].isRenderingEnabled()) {
                    nodes[i].getTranslation(xyz);
                    at.set((int) xyz[0], (int) xyz[1], (int) xyz[2]);
                    // Only the node's translation counts, and its group is taken to sit at the
                    // origin.
                    view.setPose(at, Matrix.IDENTITY);
                    view.project(Vec3.ORIGIN, at);
                    // Nodes at or behind the camera draw no sprite.
                    if (at.z > 0) {
                        // From 1024ths to pixels: 122880 >> 10 is 120.
                        GameLoop.drawImageScaled(target, shown[i], at.x >> 10, at.y >> 10, 0);
                    }
                }
            }
        }
        Vec3.release(at);
    }
}
