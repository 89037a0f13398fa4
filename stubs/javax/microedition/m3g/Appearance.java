package javax.microedition.m3g;

// Stand-in for JSR 184 (M3G): the render state of a submesh.
public class Appearance extends Object3D {
}
