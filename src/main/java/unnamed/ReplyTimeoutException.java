package unnamed;

import java.io.IOException;

/**
 * A board link error that is counted and retried: a reply that did not come in time ("Timeout").
 */
public class ReplyTimeoutException extends IOException {

    /**
     * Because it is an IOException, any handler for I/O errors also catches it.
     */
    public ReplyTimeoutException(String message) {
        super(message);
    }
}
