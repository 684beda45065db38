package unnamed;

/**
 * Reads a text line by line. Lines end at '\n'; a trailing '\r' stays in the line (callers trim).
 */
public final class LineReader {

	private final String text;
	private int position;

	/** A null text reads as empty. */
	public LineReader(String text) {
		this.text = text == null ? "" : text;
		this.position = 0;
	}

	/** The next line without its '\n', or null at the end of the text. */
	public String readLine() {
		// An empty text gives no line, and "a\n" gives "a" then null, with no empty last line.
		if (position >= text.length()) {
			return null;
		}
		int end = text.indexOf('\n', position);
		String line;
		if (end < 0) {
			line = text.substring(position);
			position = text.length();
		} else {
			line = text.substring(position, end);
			position = end + 1;
		}
		return line;
	}
}
