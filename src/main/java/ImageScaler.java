/**
 * Scales a grayscale image to a fixed size. Each target pixel is the mean of the source pixels it
 * covers, so that shrinking keeps the detail a detector needs.
 */
public final class ImageScaler extends ImageFilter {
    private final int width, height;

    public ImageScaler(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void push(Gray8Image source) {
        Gray8Image target = new Gray8Image(width, height);
        for (int ty = 0; ty < height; ty++) {
            int y0 = ty * source.height / height;
            int y1 = Math.max(y0 + 1, (ty + 1) * source.height / height);
            for (int tx = 0; tx < width; tx++) {
                int x0 = tx * source.width / width;
                int x1 = Math.max(x0 + 1, (tx + 1) * source.width / width);
                int sum = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        sum += source.data[y * source.width + x];
                    }
                }
                target.data[ty * width + tx] = (byte) (sum / ((x1 - x0) * (y1 - y0)));
            }
        }
        setImage(target);
    }
}
