package unnamed;

/**
 * Helper of AtCommand, built in its constructor and not kept; it has no behaviour of its own.
 */
final class AtEventHandler {

    /**
     * Both arguments are ignored, and constructing this has no effect.
     */
    AtEventHandler(AtCommand owner, byte unused) {
    }
}
