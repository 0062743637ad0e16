/**
 * Moves the picture at each q[i] to p[i] by resampling the four squares around p[i].
 * showWarpResult is called on this thread.
 */
public final class Warper extends Thread {

  private FaceCanvas callback;

  /**
   * Read by index together, so q needs at least p.length entries.
   */
  private Point[] p;
  private Point[] q;
  /**
   * Both pixel arrays are row-major with at least w * h entries.
   */
  private int[] srcPixels;
  private int[] dstPixels;
  private int w;
  private int h;

  Warper(FaceCanvas canvas, int[] srcPixels, int[] dstPixels, int width, int height, Point[] destPoints, Point[] srcPoints) {
    callback = canvas;
    this.srcPixels = srcPixels;
    this.dstPixels = dstPixels;
    w = width;
    h = height;
    p = destPoints;
    q = srcPoints;
  }

  public final void run() {
    // Starting from a full copy leaves every pixel outside the four squares unchanged.
    System.arraycopy(srcPixels, 0, dstPixels, 0, w * h);

    for (int i = 0; i < p.length; i++) {
      int dx = q[i].x - p[i].x;
      int dy = q[i].y - p[i].y;

      // The length is truncated before doubling: dx = 3 and dy = 4 give 5 << 1 = 10, so each
      // square around p[i] is 10 pixels wide.
      int r = (int) Math.sqrt(dx * dx + dy * dy) << 1;

      Rect rect = new Rect();
      Point A = new Point(0, 0);
      Point B = new Point(0, 0);
      Point C = new Point(0, 0);
      Point D = new Point(0, 0);

      // 0 length vector not allowed
      if (r == 0) {
        // A zero-length pair is skipped; later pairs are still applied.
        continue;
      }

      // top-left quadrant
      setRect(rect, p[i].x - r, p[i].y - r, p[i].x, p[i].y);
      clipRect(rect, w, h);
      setPoint(A, rect.x, rect.y);
      setPoint(B, rect.x + rect.width, rect.y);
      setPoint(C, rect.x, rect.y + rect.height);
      setPoint(D, q[i].x, q[i].y);
      // Corners are passed swapped pairwise, so fillQuadrant runs from A to B along the top and
      // from C to D along the bottom. The corner at p[i] is replaced by q[i].
      fillQuadrant(rect, B, A, D, C);

      // top-right quadrant
      setRect(rect, p[i].x, p[i].y - r, p[i].x + r, p[i].y);
      clipRect(rect, w, h);
      setPoint(A, rect.x, rect.y);
      setPoint(B, rect.x + rect.width, rect.y);
      setPoint(C, q[i].x, q[i].y);
      setPoint(D, rect.x + rect.width, rect.y + rect.height);
      fillQuadrant(rect, B, A, D, C);

      // bottom-left quadrant
      setRect(rect, p[i].x - r, p[i].y, p[i].x, p[i].y + r);
      clipRect(rect, w, h);
      setPoint(A, rect.x, rect.y);
      setPoint(B, q[i].x, q[i].y);
      setPoint(C, rect.x, rect.y + rect.height);
      setPoint(D, rect.x + rect.width, rect.y + rect.height);
      fillQuadrant(rect, B, A, D, C);

      // bottom-right quadrant
      setRect(rect, p[i].x, p[i].y, p[i].x + r, p[i].y + r);
      clipRect(rect, w, h);
      setPoint(A, q[i].x, q[i].y);
      setPoint(B, rect.x + rect.width, rect.y);
      setPoint(C, rect.x, rect.y + rect.height);
      setPoint(D, rect.x + rect.width, rect.y + rect.height);
      fillQuadrant(rect, B, A, D, C);
      // With several pairs, the result is copied back into srcPixels, so each pair warps the
      // output of the ones before it; with one pair, srcPixels is left as given.
      if (p.length > 1) {
        System.arraycopy(dstPixels, 0, srcPixels, 0, w * h);
      }
    }
    callback.showWarpResult();

  }

  /**
   * For each column x, points at fraction x / mw are taken along the top edge from B toward A and
   * along the bottom edge from D toward C. The column then steps from the top point toward the
   * bottom one in mh equal steps, copying the source pixel at the truncated position.
   */
  private void fillQuadrant(Rect rect, Point A, Point B, Point C, Point D) {
    int mw = rect.width;
    int mh = rect.height;

    // A square clipped to zero width or height gives Infinity here, but the loops below then run
    // zero times.
    double rmw = 1.0 / mw;
    double rmh = 1.0 / mh;

    for (int x = 0; x < mw; x++) {
      double xrmw = x * rmw;
      double xx1 = B.x + (A.x - B.x) * xrmw;
      double yy1 = B.y + (A.y - B.y) * xrmw;
      double xx2 = D.x + (C.x - D.x) * xrmw;
      double yy2 = D.y + (C.y - D.y) * xrmw;

      double yw = rmh * (xx2 - xx1);
      double yh = rmh * (yy2 - yy1);

      int index = rect.x + x + rect.y * w;

      for (int y = 0; y < mh; y++) {
        // Clamping on every step keeps the source index inside the image even when the sampled
        // line leaves it.
        if (xx1 < 0) {
          xx1 = 0;
        }
        if (xx1 >= w) {
          xx1 = w - 1;
        }
        if (yy1 < 0) {
          yy1 = 0;
        }
        if (yy1 >= h) {
          yy1 = h - 1;
        }
        int i = ((int) xx1) + ((int) yy1) * w;
        dstPixels[index] = srcPixels[i];
        xx1 += yw;
        yy1 += yh;

        index += w;
      }
    }
  }

  /**
   * Right and bottom edges are kept strictly inside: x = 95, width 10, DstWidth 100 gives width
   * 100 - 95 - 1 = 4. A square wholly outside ends with a width or height of zero or less and
   * draws nothing.
   */
  private static void clipRect(Rect r, int DstWidth, int DstHeight) {
    if (r.x < 0) {
      r.width += r.x;
      r.x = 0;
    }
    if (r.y < 0) {
      r.height += r.y;
      r.y = 0;
    }
    if (r.x + r.width >= DstWidth) {
      r.width = DstWidth - r.x - 1;
    }
    if (r.y + r.height >= DstHeight) {
      r.height = DstHeight - r.y - 1;
    }
  }

  private static void setRect(Rect r, int left, int top, int right, int bottom) {
    r.x = left;
    r.y = top;
    r.width = right - left;
    r.height = bottom - top;
  }

  private static void setPoint(Point v, int x, int y) {
    v.x = x;
    v.y = y;
  }
}
