import java.util.Vector;

import javax.microedition.lcdui.Image;

// The asset cache by id: resource files as bytes (mode 1), as decoded images (mode 2) or both (3), and the
// objects that the program makes under its own ids. An id may be packed as (count - 1) << 16 | first.
public class Assets {
    public static Object[] objects = new Object[256];
    public static byte[][] bytes = new byte[256][];
    public static Vector queue = new Vector();
    // Raw text n is line n of the language's file; text n is raw text n + 11
    public static String[] texts;

    public static void init() {
        queue.removeAllElements();
        for (int i = objects.length; --i >= 0;)
            release(i, 3);
    }

    public static void load(int id, int mode) {
        queue.addElement(new int[]{id & 0xffff, mode});
    }

    public static void loadImages(int[] ids, int mode) {
        for (int i = -1; ++i < ids.length;)
            load(ids[i], mode);
    }

    public static void loadFrames(int id, int first, int mode) {
        load(id, mode);
    }

    public static void loadPack(int pack, int mode) {
        for (int i = pack & 0xffff; i <= (pack & 0xffff) + (pack >> 16); i++)
            load(i, mode);
    }

    public static void finishLoading() throws Exception {
        while (!queue.isEmpty()) {
            int[] q = (int[]) queue.elementAt(0);
            queue.removeElementAt(0);
            byte[] b = ResourcePack.loadResource(q[0]);
            if ((q[1] & 1) != 0)
                bytes[q[0]] = b;
            if ((q[1] & 2) != 0) {
                try {
                    objects[q[0]] = Image.createImage(b, 0, b.length);
                } catch (IllegalArgumentException notAnImage) {
                }
            }
        }
    }

    public static Object get(int id) {
        return objects[id & 0xffff];
    }

    // Decodes the image from its bytes when it was loaded as bytes only
    public static Image getImage(int id) {
        byte[] b = getBytes(id);
        if (isMissing(id) && b != null)
            put(id, Image.createImage(b, 0, b.length));
        return (Image) get(id);
    }

    public static byte[] getBytes(int id) {
        return bytes[id & 0xffff];
    }

    // Frame n of a strip of square frames, counted from first
    public static Image getFrame(int id, int first, int n) {
        Image strip = getImage(id);
        int h = strip.getHeight();
        return Image.createImage(strip, (first + n) * h, 0, h, h, 0);
    }

    public static void put(int id, Object o) {
        objects[id & 0xffff] = o;
    }

    public static boolean isMissing(int id) {
        return get(id) == null;
    }

    public static void release(int id, int mode) {
        if ((mode & 1) != 0)
            bytes[id & 0xffff] = null;
        if ((mode & 2) != 0)
            objects[id & 0xffff] = null;
    }

    // Drops the loaded bytes of every id; the decoded images and the program's own objects stay
    public static void release() {
        for (int i = objects.length; --i >= 0;)
            release(i, 1);
    }

    public static void releaseFrames(int id, int mode) {
        release(id, mode);
    }

    public static void releaseImages(int[] ids, int mode) {
        for (int i = -1; ++i < ids.length;)
            release(ids[i], mode);
    }

    public static void releasePack(int pack, int mode) {
        for (int i = pack & 0xffff; i <= (pack & 0xffff) + (pack >> 16); i++)
            release(i, mode);
    }

    public static void cleanUp() {
        System.gc();
    }

    public static void setLanguage(int pack, int language) throws Exception {
        String s = new String(ResourcePack.read("/" + pack + "-" + language + ".txt"), "UTF-8");
        Vector lines = new Vector();
        for (int i; (i = s.indexOf('\n')) >= 0; s = s.substring(i + 1))
            lines.addElement(s.substring(0, i));
        lines.addElement(s);
        lines.copyInto(texts = new String[lines.size()]);
    }

    public static String getRawText(int id) {
        return texts[id];
    }

    public static String getText(int id) {
        return texts[id + 11];
    }
}
