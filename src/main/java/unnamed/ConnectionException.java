package unnamed;

import java.io.IOException;

/**
 * The link to the protocol MCU is gone (closed or its reader stopped).
 */
public class ConnectionException extends IOException {

    /**
     * This is an IOException, so code that catches IOException also catches it.
     */
    public ConnectionException(String message) {
        super(message);
    }
}
