/*
 * Builds a PNG in memory. encode reads the image row by row into unfiltered scanlines, wraps them
 * as a zlib stream of stored blocks with an Adler-32 trailer, and writes the signature and the
 * IHDR, IDAT and IEND chunks. writeChunk frames each chunk with its length and a CRC-32 from
 * update, whose lookup table is built lazily on first use and shared by every instance.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

/**
 * Encodes an Image as PNG. CLDC has no deflater, so the pixels go into stored (uncompressed)
 * deflate blocks, which every PNG reader accepts.
 */
public final class PngEncoder {
    private static int[] crcTable;

    private final Image image;
    private final boolean alpha;

    /**
     * @param image the picture to encode
     * @param alpha true to keep the alpha channel (RGBA), false for RGB
     */
    public PngEncoder(Image image, boolean alpha) {
        this.image = image;
        this.alpha = alpha;
    }

    public byte[] encode() {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] row = new int[width];
        // RGB takes 3 bytes per pixel and RGBA 4, plus one filter byte per row, so a 10x2 RGB
        // image needs 2*(1+30)=62 raw bytes.
        int bytesPerPixel = alpha ? 4 : 3;
        // Each scanline starts with filter type 0 (none).
        byte[] raw = new byte[height * (1 + width * bytesPerPixel)];
        int p = 0;
        for (int y = 0; y < height; y++) {
            image.getRGB(row, 0, width, 0, y, width, 1);
            raw[p++] = 0;
            for (int x = 0; x < width; x++) {
                // getRGB yields packed ARGB ints, so the shifts pick red, green and blue, and the
                // byte cast keeps only the low eight bits.
                raw[p++] = (byte) (row[x] >> 16);
                raw[p++] = (byte) (row[x] >> 8);
                raw[p++] = (byte) row[x];
                if (alpha) {
                    // Alpha goes last in PNG's RGBA order, and the unsigned shift takes the top
                    // byte.
                    raw[p++] = (byte) (row[x] >>> 24);
                }
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x89);
        out.write(new byte[] {'P', 'N', 'G', 13, 10, 26, 10}, 0, 7);

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.write(8); // bit depth
        header.write(alpha ? 6 : 2); // colour type
        header.write(0); // compression
        header.write(0); // filter
        header.write(0); // no interlace
        writeChunk(out, "IHDR", header.toByteArray());

        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        // The 0x78 0x01 header means deflate with a 32K window and no dictionary, and 0x7801 is a
        // multiple of 31 as the header check requires.
        zlib.write(0x78);
        zlib.write(0x01);
        int offset = 0;
        do {
            // A stored block holds at most 65535 bytes, so larger data is split. The do-while
            // still writes one final empty block when raw is empty.
            int length = Math.min(0xffff, raw.length - offset);
            // Header byte 1 marks the final block, with block type 00 meaning stored.
            zlib.write(offset + length == raw.length ? 1 : 0);
            // LEN and then its one's complement NLEN, each little-endian, with write keeping only
            // the low byte.
            zlib.write(length);
            zlib.write(length >> 8);
            zlib.write(~length);
            zlib.write(~length >> 8);
            zlib.write(raw, offset, length);
            offset += length;
        } while (offset < raw.length);
        // Adler-32 over the uncompressed bytes, written big-endian after the blocks as zlib
        // requires.
        int a = 1, b = 0;
        for (int i = 0; i < raw.length; i++) {
            a = (a + (raw[i] & 0xff)) % 65521;
            b = (b + a) % 65521;
        }
        writeInt(zlib, (b << 16) | a);
        writeChunk(out, "IDAT", zlib.toByteArray());
        writeChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes();
        writeInt(out, data.length);
        out.write(name, 0, 4);
        out.write(data, 0, data.length);
        // The CRC covers the type and data but not the length, starting from all ones and inverted
        // at the end.
        int crc = update(0xffffffff, name, 4);
        writeInt(out, ~update(crc, data, data.length));
    }

    private static int update(int crc, byte[] data, int length) {
        if (crcTable == null) {
            int[] table = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    // Reflected CRC-32 polynomial, giving one table entry per byte value.
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                table[n] = c;
            }
            crcTable = table;
        }
        for (int i = 0; i < length; i++) {
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
        }
        return crc;
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        // Big-endian, and each write keeps only the low eight bits of its shifted value.
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
