/**
 * Base of the image filters: it holds the image that the filter produced last.
 */
public class ImageFilter {
    protected BaseImage image;

    protected void setImage(BaseImage image) {
        this.image = image;
    }

    public BaseImage getResult() {
        return image;
    }

    public BaseImage nextSubimage() {
        return image;
    }
}
