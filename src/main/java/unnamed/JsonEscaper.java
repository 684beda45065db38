package unnamed;

/**
 * Escapes text for use inside a JSON string literal.
 */
public final class JsonEscaper {

	private JsonEscaper() {
	}

	/** The JSON-escaped text without the surrounding quotes; null gives "". */
	public static String escape(String s) {
		if (s == null) {
			return "";
		}
		String quoted = new JsonValue(s).toString();
		// Drops the first and last char, taken as the quotes of the JSON form.
		return quoted.substring(1, quoted.length() - 1);
	}
}
