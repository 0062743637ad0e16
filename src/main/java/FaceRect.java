/**
 * A detected face: its top-left corner and its size in pixels.
 */
public final class FaceRect {
    public int left, top, scaleX, scaleY;
}
