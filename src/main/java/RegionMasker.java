/**
 * Sets a rectangle of a mask to one value, clipped to the mask.
 */
public final class RegionMasker extends ImageFilter {
    private final int x, y, width, height;
    private final byte value;

    public RegionMasker(int x, int y, int width, int height, byte value) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.value = value;
    }

    public final void push(Gray8Image mask) {
        Gray8Image target = new Gray8Image(mask.width, mask.height);
        // The input is copied first, so push leaves the given mask unchanged and pixels outside
        // the rectangle keep their values.
        System.arraycopy(mask.data, 0, target.data, 0, mask.data.length);
        // Rows and columns are clamped to the mask, so x=-2 with width 5 covers columns 0 to 2,
        // and a rectangle wholly outside writes nothing.
        for (int row = Math.max(0, y); row < Math.min(mask.height, y + height); row++) {
            for (int col = Math.max(0, x); col < Math.min(mask.width, x + width); col++) {
                target.data[row * mask.width + col] = value;
            }
        }
        setImage(target);
    }
}
