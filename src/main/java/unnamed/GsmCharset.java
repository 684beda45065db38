package unnamed;

/**
 * GSM 03.38 default 7-bit alphabet. A GSM string here is a String whose chars are the septet
 * codes (0..127); a char of the extension table is ESC (0x1B) followed by its code.
 */
public final class GsmCharset {
    private static final char ESC = 0x1B;

    /** Unicode char of each basic septet code; index 0x1B holds the escape itself. */
    private static final String BASIC =
        "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
        + "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
        + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
        + "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
        + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";

    /** Extension table: EXT_CHARS.charAt(i) is coded as ESC followed by EXT_CODES.charAt(i). */
    private static final String EXT_CHARS = "\f^{}\\[~]|\u20ac";
    private static final String EXT_CODES = "\n\u0014\u0028\u0029\u002f\u003c\u003d\u003e\u0040\u0065";

    /** Letters with diacritics and the letter that convert puts in their place. */
    private static final String ACCENTED =
        "\u00e1\u00c1\u00e2\u00c2\u00e3\u00c3\u00c0\u00ea\u00ca\u00eb\u00cb\u00c8\u00ed\u00cd\u00ee\u00ce\u00ef\u00cf\u00cc"
        + "\u00f3\u00d3\u00f4\u00d4\u00f5\u00d5\u00d2\u00fa\u00da\u00fb\u00db\u00d9\u00fd\u00dd\u00ff\u00e7"
        + "\u010d\u010c\u010f\u010e\u011b\u011a\u0148\u0147\u0159\u0158\u0161\u0160\u0165\u0164\u016f\u016e\u017e\u017d"
        + "\u013e\u013d\u013a\u0139\u0155\u0154\u0151\u0150\u0171\u0170\u0105\u0104\u0119\u0118\u0107\u0106\u0142\u0141"
        + "\u0144\u0143\u015b\u015a\u017a\u0179\u017c\u017b";
    private static final String PLAIN =
        "aAaAaAAeEeEEiIiIiII"
        + "oOoOoOOuUuUUyYyc"
        + "cCdDeEnNrRsStTuUzZ"
        + "lLlLrRoOuUaAeEcClL"
        + "nNsSzZzZ";

    private GsmCharset() {
    }

    /**
     * Decodes unpacked septets (one a byte) to text. An escape followed by an unknown code gives
     * the basic char of that code.
     */
    public static String fromGsm7(byte[] septets) {
        StringBuffer sb = new StringBuffer(septets.length);
        for (int i = 0; i < septets.length; i++) {
            int code = septets[i] & 0x7F;
            if (code == ESC && i + 1 == septets.length) {
                sb.append(' ');
            } else if (code == ESC) {
                int ext = septets[++i] & 0x7F;
                int k = EXT_CODES.indexOf((char) ext);
                sb.append(k >= 0 ? EXT_CHARS.charAt(k) : BASIC.charAt(ext));
            } else {
                sb.append(BASIC.charAt(code));
            }
        }
        return sb.toString();
    }

    /** Decodes 8-bit user data, one char a byte (ISO 8859-1). */
    public static String from8Bit(byte[] data) {
        StringBuffer sb = new StringBuffer(data.length);
        for (int i = 0; i < data.length; i++) {
            sb.append((char) (data[i] & 0xFF));
        }
        return sb.toString();
    }

    /** True when every char of text is in the basic or the extension table. */
    public static boolean isGsm7(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ESC || (BASIC.indexOf(c) < 0 && EXT_CHARS.indexOf(c) < 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Codes text as septet codes, extension chars as ESC plus code. Chars outside the alphabet
     * become '?'.
     */
    public static String toGsm7(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int code = c == ESC ? -1 : BASIC.indexOf(c);
            if (code >= 0) {
                sb.append((char) code);
                continue;
            }
            int k = EXT_CHARS.indexOf(c);
            if (k >= 0) {
                sb.append(ESC).append(EXT_CODES.charAt(k));
            } else {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    /**
     * Makes text fit the GSM alphabet: letters with diacritics that the alphabet lacks lose them
     * (e.g. "\u010d" gives "c"); other chars are left as they are.
     */
    public static String convert(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int k = BASIC.indexOf(c) < 0 ? ACCENTED.indexOf(c) : -1;
            sb.append(k >= 0 ? PLAIN.charAt(k) : c);
        }
        return sb.toString();
    }
}
