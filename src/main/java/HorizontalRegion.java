/**
 * A Haar feature whose value is the integral buffer entry at its corner,
 * multiplied by its scale.
 */
final class HorizontalRegion extends HaarFeature {

  /**
   * The index of the corner of this region in the buffer.
   */
  private int index;
  private int firstColumn;
  private int stride;


  /**
   * The factor applied to the buffer value.
   */
  private int scale;

  /**
   * Creates a new region.
   *
   * @param stack    The owning stage.
   * @param x0       The column of the corner.
   * @param z0       The row of the corner.
   * @param sz       The factor applied to the buffer value.
   */
  public HorizontalRegion(HaarStage stack, int x0, int z0, int sz) {
    super(stack);
    this.firstColumn = x0;
    this.stride = z0;
    this.scale = sz;
  }

  /**
   * Evaluates this feature on the given buffer.
   *
   * @param z The buffer containing the integral values.
   * @return The overall value of this feature.
   */
  protected final int evaluate(Buffer z) {

    int[] a = z.values;

    // index is meaningful only after setStride has been called.
    int d = scale * a[index];
    return d;
  }


  /**
   * Sets the row width for this feature, turning the corner position into
   * an absolute buffer index.
   *
   * @param z The row width of the buffer.
   */

  protected final void setStride(int z) {

    // Converts the 1-based corner (firstColumn, stride) into a 0-based flat index. Example: column
    // 3, row 2, row width 10 gives (2-1)*10+3-1 = 12.
    index = (stride - 1) * z + firstColumn - 1;
  }

  public final String toString() {
    return new StringBuffer().append("(hr 0 0 ").append(firstColumn).append(" ").append(stride).append(" ").append(scale)
        .append(")").toString();
  }
}
