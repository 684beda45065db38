package unnamed;

/**
 * Makes free text (e.g. an SMS) safe for the one-line, space-separated configurator event.
 */
public final class TextFormat {

	private TextFormat() {
	}

	/** Backslash, CR, LF and tab become \\, \r, \n, \t; other control chars become \\uXXXX. */
	public static String escape(String s) {
		if (s == null) {
			// Null gives the empty string, so callers need no null check.
			return "";
		}
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\':
					sb.append("\\\\");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\t':
					sb.append("\\t");
					break;
				default:
					// DEL (0x7F) is escaped as well. Spaces and characters from 0x80 up pass
					// through unchanged.
					if (c < ' ' || c == 0x7F) {
						String hex = Integer.toHexString(c);
						sb.append("\\u");
						for (int n = hex.length(); n < 4; n++) {
							sb.append('0');
						}
						sb.append(hex);
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
}
