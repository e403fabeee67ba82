import java.io.ByteArrayOutputStream;
import java.io.InputStream;

// The resource files: resource id n is the file /n in the jar.
public class ResourcePack {
    // Loads a packed id range into Assets in the given mode, so that loadResource finds it there
    public static void preload(int pack, int mode) throws Exception {
        Assets.loadPack(pack, mode);
        Assets.finishLoading();
    }

    // The bytes of resource id: Assets' copy when it holds one, else the file
    public static byte[] loadResource(int id) throws Exception {
        byte[] b = Assets.getBytes(id);
        return b != null ? b : read("/" + id);
    }

    public static byte[] read(String name) throws Exception {
        // A name with no resource gives a null stream, and read then throws NullPointerException.
        return read(ResourcePack.class.getResourceAsStream(name));
    }

    public static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
