import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Opens the suite's resources: x.dat, x.map, image.dat and the sounds.
 */
public final class ResourceLoader {

    private ResourceLoader() {
    }

    /**
     * Returns the resource at path, such as "/x.dat", as a big-endian data stream, or null when
     * the suite holds no such resource.
     */
    public static DataInputStream open(String path) {
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        return in == null ? null : new DataInputStream(in);
    }
}
