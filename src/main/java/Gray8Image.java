/**
 * A grayscale image with one signed byte per pixel, row by row.
 */
public class Gray8Image extends BaseImage {
    public final byte[] data;

    public Gray8Image(int width, int height) {
        super(width, height);
        data = new byte[width * height];
    }

    /**
     * Creates an image whose every pixel is <tt>fill</tt>.
     */
    public Gray8Image(int width, int height, byte fill) {
        this(width, height);
        for (int i = 0; i < data.length; i++) {
            data[i] = fill;
        }
    }
}
