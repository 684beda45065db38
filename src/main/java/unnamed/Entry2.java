package unnamed;

/**
 * A plain record with public mutable fields. timestamp and category are left for the caller to
 * set.
 */
public final class Entry2 {

    /** When was the entry made. */
    public long timestamp;

    /** Optional category. */
    public String category;

    /** The text record. */
    public String message;

    public Entry2(String message) {
        this.message = message;
    }
}
