/**
 * Declares no members and holds no state or behaviour.
 */
final class EmptyHolder {
}
