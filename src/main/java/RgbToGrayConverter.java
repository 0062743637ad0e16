/**
 * Creates a grayscale version of the source image by averaging the
 * three colour channels, each shifted into the signed byte range.
 */
public final class RgbToGrayConverter extends ImageFilter {

    /**
     * Creates a grayscale image based on the input color (RGB888) source image.
     */
    public final void convert(BaseImage src) {
        if (!(src instanceof RgbImage)) {
            throw new IllegalArgumentException(src.toString() + " should be an RgbImage, but isn't");
        }

        int[] pixels = ((RgbImage) src).pixels;
        Gray8Image gray = new Gray8Image(src.width, src.height);
        byte[] data = gray.data;
        byte r, g, b;
        for (int i = 0; i < src.width * src.height; i++) {
            r = (byte) ((pixels[i] >> 16) - Byte.MIN_VALUE);
            g = (byte) ((pixels[i] >> 8) - Byte.MIN_VALUE);
            b = (byte) (pixels[i] - Byte.MIN_VALUE);
            data[i] = (byte) ((r + g + b) / 3);
        }

        super.setImage(gray);
    }
}
