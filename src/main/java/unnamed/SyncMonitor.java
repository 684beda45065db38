package unnamed;

/** Helper monitor used to wait for and signal notifications. */
final class SyncMonitor {

    private SyncMonitor(final AtCommand owner) {}

    public final synchronized void await() throws InterruptedException {
        // wait() can return without release(), so callers should recheck their condition.
        wait();
    }

    // waits a fixed time, whatever the given delay
    public final synchronized void await(final long delay) throws InterruptedException {
        wait(150L);
    }

    public final synchronized void signal() {
        // Wakes every waiting thread, not just one.
        notifyAll();
    }

    SyncMonitor(final AtCommand owner, final byte flag) {
        this(owner);
    }
}
