/**
 * Mutable rectangle given by its top-left corner, width and height.
 */
public final class Rect {
    public int x, y, width, height;
}
