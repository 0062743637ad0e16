/**
 * Inclusive integral image of a template-sized tile: each value is the sum of all pixels above and
 * to the left of it, itself included. The row width is the template width.
 */
public final class Buffer {
    public final int[] values;

    public Buffer(int size) {
        values = new int[size];
    }
}
