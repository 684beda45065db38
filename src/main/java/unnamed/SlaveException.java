package unnamed;

/**
 * The protocol MCU answered with an error or did not do what was asked.
 */
public class SlaveException extends ProtocolException {
    private final String message;

    public SlaveException(String message) {
        this.message = message;
    }

    /**
     * Overridden so that callers and logs see the text stored here.
     */
    public String getMessage() {
        return this.message;
    }
}
