/**
 * Thrown when a detection template does not have the expected layout.
 */
public final class FormatException extends Exception {
    public FormatException(String message) {
        super(message);
    }
}
