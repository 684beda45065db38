package unnamed;

import java.io.IOException;

/**
 * A board link error that is counted and retried, such as a missing reply ("Timeout").
 */
public class ProtocolException2 extends IOException {

    public ProtocolException2(String message) {
        super(message);
    }
}
