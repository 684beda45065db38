package unnamed;

/**
 * Thrown when JSON text cannot be parsed.
 */
public class JsonException extends Exception {

	public JsonException() {
		// One fixed message; the position of the error is not given.
		super("JSON syntax error");
	}
}
