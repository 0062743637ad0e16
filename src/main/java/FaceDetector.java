import java.util.Vector;

/**
 * FaceDetector is an ImageFilter that detects human faces in Gray8Images,
 * using a classifier template that is parsed in the background.
 */

public final class FaceDetector extends ImageFilter {

  private SplashCanvas view;
  private DetectTemplate template;

  private int maxScale = 10;
  private int minScale = 5;

  private boolean ready = false;
  public int[] faces = null;
  public FaceCanvas canvas;

  /**
   * Creates a detector and starts parsing its template.
   *
   * @param width  Not used.
   * @param height Not used.
   * @param v      The view handed to the template parser.
   */
  public FaceDetector(int width, int height, SplashCanvas v) {
    super();

    // These override the field initializers, so the scale range is 5 to 30.
    minScale = 5;
    maxScale = 30;
    view = v;
    // The template is parsed on a background thread. detect must not run before it has been set.
    new Thread(new ParseTask(this)).start();
  }

  /**
   * Detects faces in the image, stores x, y, width and height of each one
   * in faces, and notifies the canvas.
   *
   * @param  image  The image to inspect.
   */

  public final void detect(BaseImage image) {

    int w, h;

    Vector result = new Vector(20);

    if (image instanceof Gray8Image) {
      Gray8Image processed = (Gray8Image) image;

      if (
          (image.width < template.width) ||
          (image.height < template.height)) {
        // The image must be at least the template's size in both dimensions.
        throw
            new IllegalArgumentException(
                "image " + image.toString() + " is too small; minimum size is " +
                template.width + " x " + template.height);
      }

      int scale;

      // iterate through scaling factors, i.e. the size of the tiles to be tested
      scale = Math.min(maxScale, Math.min(image.width / template.width, image.height / template.height));

      // The mask is carried from one scale to the next, and each hit is written into it.
      Gray8Image mask = new Gray8Image(1, 1, Byte.MIN_VALUE);

      // Scale counts in half steps, from twice the factor down to minScale+2. Example: a 240x320
      // image with a 24x24 template gives factor 10, so steps run 20 down to 7. At 20 the image is
      // shrunk to 24 wide.
      for (scale = scale << 1; scale > minScale + 1; scale--) {
        TileIterator domain;

        w = (processed.width << 1) / scale;
        h = (processed.height << 1) / scale;

        // scale the image and the mask to the current size
        ImageScaler scaler = new ImageScaler(w, h);
        scaler.push(processed);
        Gray8Image filtered = (Gray8Image) scaler.getResult();

        ImageSmoother smoother = new ImageSmoother(w, h);
        smoother.push(mask);
        mask = (Gray8Image) smoother.getResult();

        MaskedImage masked = new MaskedImage(filtered, mask);

        // The step is about 1/40 of the scaled size, at least 1. Example: width 120 gives 3.
        int dx = Math.max(1, masked.width / 40);
        int dy = Math.max(1, masked.height / 40);

        domain = new TileIterator(template.width, template.height, dx, dy);
        if (masked.width < domain.tileWidth || masked.height < domain.tileHeight) {
          throw new IllegalArgumentException(masked.toString() + " is too small");
        }
        domain.source = masked;
        domain.lastCol = (masked.width - domain.tileWidth) / domain.stepX;
        domain.lastRow = (masked.height - domain.tileHeight) / domain.stepY;
        domain.col = -1;
        domain.row = 0;
        domain.found = false;

        // masking: remove already-found tiles to prevent overlap
        int lastx = -template.width;
        int lasty = -template.height;

        // test tiles
        while (!domain.isDone()) {
          Candidate candidate = (Candidate) domain.nextSubimage();

          // A tile is tested only if its x or its y lies more than one template size past the last
          // hit at this scale.
          if (candidate.x > lastx + template.width || candidate.y > lasty + template.height) {
            if (template.matches(candidate)) {
              lastx = candidate.x;
              lasty = candidate.y;
              // Converts back to original pixels via scale/2. Example: x=10 at step 7 gives 35; a
              // 24-wide template gives 84.
              result.addElement(new Integer(lastx * scale / 2));
              result.addElement(new Integer(lasty * scale / 2));
              result.addElement(new Integer(template.width * scale / 2));
              result.addElement(new Integer(template.height * scale / 2));

              RegionMasker masker = new RegionMasker(lastx, lasty, template.width, template.height, Byte.MAX_VALUE);

              masker.push(mask);
              mask = (Gray8Image) masker.getResult();
            }
          }
        }
      }

      // Four ints per face: x, y, width, height. They replace the previous call's results, and
      // canvas must be set before detect runs.
      faces = new int[result.size()];
      for (int ii = 0; ii < result.size(); ii++) {
        faces[ii] = ((Integer) result.elementAt(ii)).intValue();
      }
      canvas.onFaceDetected();
    } else {
      throw
          new IllegalArgumentException(
              "image " + image.toString() + " is not a Gray8Image");
    }
  }

  static DetectTemplate setTemplate(FaceDetector obj, DetectTemplate newTemplate) {
    return (obj.template = newTemplate);
  }

  static SplashCanvas getView(FaceDetector obj) {
    return obj.view;
  }
}
