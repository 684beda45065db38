package unnamed;

/**
 * A checked exception whose message is meant for the client.
 */
public final class MessageException extends Exception {

    /**
     * Creates an new instance.
     *
     * @param message An exception message for client.
     */
    public MessageException(String message) {
        super(message);
    }
}
