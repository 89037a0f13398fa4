package javax.microedition.m3g;

import java.io.IOException;

// Stand-in for JSR 184 (M3G): loads the scene objects of a resource file. The placeholder meshes
// it reads come with the 3D view; until then every load fails, as M3G's does for a missing file.
public class Loader {
    public static Object3D[] load(String name) throws IOException {
        throw new IOException(name);
    }
}
