package javax.microedition.m3g;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// Stand-in for JSR 184 (M3G): loads the objects of an M3G file from the application's resources.
// The game's meshes are blank placeholders, a file that holds only the M3G file identifier; each
// loads as one empty mesh. A missing file or another identifier fails as M3G's loader does.
public class Loader {
    private static final byte[] IDENTIFIER = {(byte) 0xAB, 'J', 'S', 'R', '1', '8', '4', (byte) 0xBB, '\r', '\n', 0x1A, '\n'};

    public static Object3D[] load(String name) throws IOException {
        InputStream stream = Loader.class.getResourceAsStream(name);
        if (stream == null) {
            throw new IOException(name);
        }
        byte[] identifier = new byte[IDENTIFIER.length];
        try {
            new DataInputStream(stream).readFully(identifier);
        } finally {
            stream.close();
        }
        for (int i = 0; i < identifier.length; i++) {
            if (identifier[i] != IDENTIFIER[i]) {
                throw new IOException(name + " is not an M3G file");
            }
        }
        // Bytes after the identifier are never read, unlike M3G.
        return new Object3D[] {new Mesh(new VertexBuffer(), new TriangleStripArray(0, new int[] {3}), new Appearance())};
    }
}
