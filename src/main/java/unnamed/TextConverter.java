package unnamed;

/**
 * Converts reply text for SMS: letters with Czech and Slovak diacritics become plain letters, so
 * the text fits the GSM 7-bit alphabet.
 */
public final class TextConverter {

	/**
	 * ACCENTED and PLAIN must keep the same length and order, because the index found in one picks
	 * the letter in the other.
	 */
	private static final String ACCENTED =
		"\u00e1\u00e4\u010d\u010f\u00e9\u011b\u00ed\u013a\u013e\u0148\u00f3\u00f4\u00f6\u0155\u0159\u0161\u0165\u00fa\u016f\u00fc\u00fd\u017e"
		+ "\u00c1\u00c4\u010c\u010e\u00c9\u011a\u00cd\u0139\u013d\u0147\u00d3\u00d4\u00d6\u0154\u0158\u0160\u0164\u00da\u016e\u00dc\u00dd\u017d";
	private static final String PLAIN =
		"aacdeeillnooorrstuuuyz"
		+ "AACDEEILLNOOORRSTUUUYZ";

	private TextConverter() {
	}

	public static String convert(String s) {
		if (s == null) {
			// Null input returns null.
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int k = ACCENTED.indexOf(c);
			// A character not listed in ACCENTED is copied unchanged.
			sb.append(k >= 0 ? PLAIN.charAt(k) : c);
		}
		return sb.toString();
	}
}
