/**
 * A tile copied out of a larger image, with its position in that image.
 *
 * @see TileIterator
 */
public final class Candidate extends Gray8Image {
    /** Offset of the tile in the image it was copied from. */
    public int x, y;

    public Candidate(int width, int height, int x, int y) {
        super(width, height);
        this.x = x;
        this.y = y;
    }
}
