import javax.microedition.lcdui.Image;

/**
 * ImageHolder wraps an Image object to display.
 */
final class ImageHolder {

  /** The image to paint. */
  public Image image;

  /**
   * Creates a holder with the given <code>image</code>.
   *
   * @param image The image to paint.
   * @param secs Not used.
   */
  public ImageHolder(Image image, int secs) {
    // Keeps the reference as given; null is accepted.
    this.image = image;
  }
}
