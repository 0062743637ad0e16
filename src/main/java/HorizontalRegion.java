/**
 * A Haar feature whose value is the integral buffer entry at its corner,
 * multiplied by its scale.
 */
final class HorizontalRegion extends HaarFeature {

  /**
   * The index of the corner of this region in the buffer.
   */
  private int index;
  private int column;
  private int row;


  /**
   * The factor applied to the buffer value.
   */
  private int scale;

  /**
   * Creates a new region.
   *
   * @param stage    The owning stage.
   * @param column   The column of the corner.
   * @param row      The row of the corner.
   * @param scale    The factor applied to the buffer value.
   */
  public HorizontalRegion(HaarStage stage, int column, int row, int scale) {
    super(stage);
    this.column = column;
    this.row = row;
    this.scale = scale;
  }

  /**
   * Evaluates this feature on the given buffer.
   *
   * @param buffer The buffer containing the integral values.
   * @return The overall value of this feature.
   */
  protected final int evaluate(Buffer buffer) {

    int[] data = buffer.values;

    // index is meaningful only after setStride has been called.
    return scale * data[index];
  }


  /**
   * Sets the row width for this feature, turning the corner position into
   * an absolute buffer index.
   *
   * @param stride The row width of the buffer.
   */

  protected final void setStride(int stride) {

    // Converts the 1-based corner (column, row) into a 0-based flat index. Example: column
    // 3, row 2, row width 10 gives (2-1)*10+3-1 = 12.
    index = (row - 1) * stride + column - 1;
  }

  public final String toString() {
    return new StringBuffer().append("(hr 0 0 ").append(column).append(" ").append(row).append(" ").append(scale)
        .append(")").toString();
  }
}
