package javax.microedition.m3g;

// Stand-in for JSR 184 (M3G): a node drawn from one vertex buffer and its submeshes.
public class Mesh extends Node {
    private final VertexBuffer vertices;
    private final IndexBuffer[] submeshes;
    private final Appearance[] appearances;
    private int scope = -1;

    /**
     * Null vertices or submesh are kept here, unlike M3G, which throws NullPointerException.
     */
    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this.vertices = vertices;
        submeshes = new IndexBuffer[] {submesh};
        appearances = new Appearance[] {appearance};
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    public IndexBuffer getIndexBuffer(int index) {
        return submeshes[index];
    }

    public int getSubmeshCount() {
        return submeshes.length;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
