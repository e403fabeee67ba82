/*
 * Provides random integers from one shared Random, and builds PNG bytes from ARGB pixels with no
 * compression. encodeImage lays the pixels out as PNG rows, wraps them in a zlib stream of stored
 * deflate blocks with an Adler-32 trailer, then calls putChunk to write the IHDR, IDAT and IEND
 * chunks. Each chunk ends with a CRC-32 from crc, whose table is built on the first call. putInt
 * writes every integer big-endian.
 */
import java.util.Random;

public class MathUtil {
    public static Random rnd = new Random();
    public static int[] crcTable;

    public static int random() {
        // The unsigned shift clears the sign bit, so the result lies in 0 to 2^31 - 1.
        return rnd.nextInt() >>> 1;
    }

    public static int nextInt(int n) {
        return rnd.nextInt(n);
    }

    // A PNG of the pixels (0xAARRGGBB, width a row, a trailing extra element ignored) for Image.createImage:
    // the zlib stream is made of stored deflate blocks, as CLDC has no compressor.
    public static byte[] encodeImage(int[] argb, int width, boolean alpha) {
        int height = argb.length / width;
        int bpp = alpha ? 4 : 3;
        int rowLen = width * bpp + 1;
        byte[] raw = new byte[rowLen * height];
        int p = 0;
        for (int y = -1; ++y < height;) {
            // Each row starts with filter type 0 (none), which is why rowLen has one byte more
            // than the pixels.
            raw[p++] = 0;
            for (int x = -1; ++x < width;) {
                int c = argb[y * width + x];
                raw[p++] = (byte) (c >> 16);
                raw[p++] = (byte) (c >> 8);
                raw[p++] = (byte) c;
                if (alpha)
                    raw[p++] = (byte) (c >>> 24);
            }
        }
        // A stored block holds at most 65535 bytes; 70000 raw bytes, for example, give 2 blocks. z
        // adds the 2-byte zlib header, 5 header bytes per block and the 4-byte checksum.
        int blocks = (raw.length + 65534) / 65535;
        byte[] z = new byte[2 + raw.length + blocks * 5 + 4];
        z[0] = 0x78;
        z[1] = 1;
        int q = 2;
        for (int off = 0; off < raw.length || q == 2; off += 65535) {
            int n = Math.min(65535, raw.length - off);
            // The last block gets the final-block bit. LEN and its complement NLEN follow, low
            // byte first.
            z[q++] = (byte) (off + n >= raw.length ? 1 : 0);
            z[q++] = (byte) n;
            z[q++] = (byte) (n >> 8);
            z[q++] = (byte) ~n;
            z[q++] = (byte) (~n >> 8);
            System.arraycopy(raw, off, z, q, n);
            q += n;
        }
        // Adler-32 of the raw rows, stored after the last block.
        int a = 1, b = 0;
        for (int i = -1; ++i < raw.length;) {
            a = (a + (raw[i] & 0xff)) % 65521;
            b = (b + a) % 65521;
        }
        putInt(z, q, b << 16 | a);
        // The 8 signature bytes, the IHDR chunk (13 data bytes plus 12), and the 12 framing bytes
        // each for IDAT and IEND.
        byte[] png = new byte[8 + 25 + 12 + z.length + 12];
        byte[] sig = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        System.arraycopy(sig, 0, png, 0, 8);
        byte[] ihdr = new byte[13];
        putInt(ihdr, 0, width);
        putInt(ihdr, 4, height);
        ihdr[8] = 8;
        // Colour type 6 is RGBA and 2 is RGB. The compression, filter and interlace bytes stay 0.
        ihdr[9] = (byte) (alpha ? 6 : 2);
        p = putChunk(png, 8, "IHDR", ihdr);
        p = putChunk(png, p, "IDAT", z);
        putChunk(png, p, "IEND", new byte[0]);
        return png;
    }

    private static int putChunk(byte[] png, int p, String type, byte[] data) {
        putInt(png, p, data.length);
        for (int i = -1; ++i < 4;)
            png[p + 4 + i] = (byte) type.charAt(i);
        System.arraycopy(data, 0, png, p + 8, data.length);
        // The CRC covers the type and data bytes, not the length.
        putInt(png, p + 8 + data.length, crc(png, p + 4, data.length + 4));
        return p + 12 + data.length;
    }

    private static int crc(byte[] b, int off, int len) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = -1; ++n < 256;) {
                int c = n;
                for (int k = -1; ++k < 8;)
                    c = (c & 1) != 0 ? 0xedb88320 ^ c >>> 1 : c >>> 1;
                crcTable[n] = c;
            }
        }
        int c = -1;
        for (int i = off - 1; ++i < off + len;)
            c = crcTable[(c ^ b[i]) & 0xff] ^ c >>> 8;
        return ~c;
    }

    private static void putInt(byte[] b, int p, int v) {
        b[p] = (byte) (v >> 24);
        b[p + 1] = (byte) (v >> 16);
        b[p + 2] = (byte) (v >> 8);
        b[p + 3] = (byte) v;
    }
}
