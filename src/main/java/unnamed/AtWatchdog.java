package unnamed;

/**
 * Helper of AtCommand, built in its constructor and not kept. Nothing sets a command timeout,
 * so it has no behaviour of its own.
 */
final class AtWatchdog {

    /**
     * Both arguments are ignored, and constructing this has no effect.
     */
    AtWatchdog(AtCommand owner, byte unused) {
    }
}
