/*
 * Close callback given to the transport's shutdown. onClose closes the session's connection, then
 * clears the session's reference. If close throws, its IOException is rethrown unchecked and the
 * reference is left set.
 */
package unnamed;

import java.io.IOException;

final class ConnectionCloser implements CloseListener {
    private final CommandSession owner;

    ConnectionCloser(final CommandSession owner) {
        this.owner = owner;
    }

    public final void onClose() {
        try {
            CommandSession.getConnection(this.owner).close();
        }
        catch (IOException e) {
            throw sneakyThrow(e);
        }
        CommandSession.clearConnection(this.owner, null);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }
}
