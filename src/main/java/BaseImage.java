/**
 * An image of a fixed size. Subclasses hold the pixels.
 */
public abstract class BaseImage {
    public final int width;
    public final int height;

    protected BaseImage(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
