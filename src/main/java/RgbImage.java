/**
 * Image whose pixels are stored as one int each, in an array of width*height entries.
 */
public final class RgbImage extends BaseImage {
    public final int[] pixels;

    public RgbImage(int width, int height) {
        super(width, height);
        this.pixels = new int[width * height];
    }

    public String toString() {
        return super.toString() + " (" + width + "x" + height + ")";
    }
}
