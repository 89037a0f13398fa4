package javax.microedition.m3g;

// Stand-in for JSR 184 (M3G): submesh triangles given as strips.
public class TriangleStripArray extends IndexBuffer {
}
