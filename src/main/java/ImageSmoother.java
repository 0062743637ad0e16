/**
 * Resizes a mask to a fixed size. Each target pixel takes the nearest source pixel, so the mask
 * keeps only the values it had.
 */
public final class ImageSmoother extends ImageFilter {
    private final int width, height;

    public ImageSmoother(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void push(Gray8Image mask) {
        Gray8Image target = new Gray8Image(width, height);
        for (int y = 0; y < height; y++) {
            int row = (y * mask.height / height) * mask.width;
            for (int x = 0; x < width; x++) {
                target.data[y * width + x] = mask.data[row + x * mask.width / width];
            }
        }
        setImage(target);
    }
}
