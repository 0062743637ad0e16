/**
 * Iterates over potential candidate locations for fitting a template.
 * A location is taken only when the mask of the source image holds
 * <tt>0x80</tt> both at the centre and at the top-left corner of the fragment.
 *
 * @see Candidate
 * @see Gray8Image
 */
public final class TileIterator extends ImageFilter {

    /** Source image with its mask. */
    MaskedImage source;

    int tileWidth, tileHeight, stepX, stepY;

    int col = 0, row = 0;
    int lastCol = 0, lastRow = 0;
    boolean found;

    /**
     * Constructs a filter.
     *
     * @param tileWidth  width of image fragment to return
     * @param tileHeight    height of image fragment to return
     * @param stepX  horizontal stepping
     * @param stepY  vertical stepping
     */
    public TileIterator(int tileWidth, int tileHeight, int stepX, int stepY) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.stepX = stepX;
        this.stepY = stepY;

        found = false;
        image = new Candidate(tileWidth, tileHeight, 0, 0);
    }

    /** First, finds the next position <tt>(row, col)</tt> to stop at.
     * Then, if there was a stop candidate found, returns <tt>true</tt> and
     * keeps <tt>(row, col)</tt> for later use. Otherwise, returns <tt>false</tt>.
     */
    private boolean advance() {
        if (found) {
            if (row<=lastRow) {
                return true;
            }
            return false;
        }

        col++;
        if (col > lastCol) {
            row++;
            col = 0;
        }

        int index = ((tileHeight / 2 + row * stepY) * source.width)
                + (tileWidth / 2 + col * stepX);
        int length = source.getMaskData().length;
        while (row <= lastRow) {
            while (col <= lastCol) {
                int index1 = (row * stepY * source.width)
                        + (col * stepX);
                // 0x80 in the mask marks a candidate pixel
                if ((index < length) && (source.getMaskData()[index] == -128)
                    && (index1 < length) && (source.getMaskData()[index1] == -128)) {
                    found = true;
                    return true;
                }
                col++;
                index += stepX;
            }
            col = 0;
            row++;
            index = ((tileHeight / 2 + row * stepY) * source.width) + (tileWidth / 2);
        }
        found = true; // protection against accidental repeated calls
        return false; // end of image - no more candidates
    }

    /**
     * Checks for a further candidate.
     *
     * @return <tt>true</tt> if no candidate is left, <tt>false</tt> if one was found.
     */
    public boolean isDone() {
        return !advance();
    }

    /**
     * Takes and returns the next potential candidate. The subimage
     * does not cross the current image border; its size does not exceed
     * <tt>tileHeight</tt> rows and <tt>tileWidth</tt> columns.
     *
     * @return  the Candidate holding the copied fragment.
     */
    public BaseImage nextSubimage() {
        if (!(image instanceof Candidate)) {
            throw new IllegalStateException(image.toString() + " should be a Gray8SubImage");
        }
        if (!advance()) {
            throw new IllegalStateException("no subimage available in front");
        }

        byte[] data = source.data;

        int sx = stepX * col,
            sy = stepY * row,
            height = Math.min(source.height - sy, tileHeight),
            width = Math.min(source.width - sx, tileWidth);

        ((Candidate) image).x = sx;
        ((Candidate) image).y = sy;
        byte[] newData = ((Candidate) image).data;
        for (int i = 0; i < height; i++) {
            System.arraycopy(data, sx + (sy + i) * source.width, newData, i * tileWidth, width);
        }

        found = false;
        return image;
    }
}
