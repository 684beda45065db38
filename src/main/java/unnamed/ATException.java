package unnamed;

/**
 * An AT command failed: the interpreter could not be opened or written, or the reply was not
 * the expected one.
 */
public class ATException extends Exception {

    /**
     * Both constructors only pass through to Exception.
     */
    public ATException() {
        super();
    }

    public ATException(String message) {
        super(message);
    }
}
