package javax.microedition.m3g;

// Stand-in for JSR 184 (M3G): the triangles of a submesh.
public abstract class IndexBuffer extends Object3D {
}
