package unnamed;

import java.util.Vector;

/**
 * Text helpers: hex and decimal number formatting and parsing, and splitting of text lists.
 */
public final class HexFormat {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private HexFormat() {
	}

	// ---- hex ----

	/** The low digits hex digits of v, upper case, zero-padded (e.g. 26,8 gives "0000001A"). */
	public static String toHex(long v, int digits) {
		// Digits beyond the 16 a long holds come out as '0'; a digits of 0 gives "".
		char[] c = new char[digits];
		for (int i = digits - 1; i >= 0; i--) {
			c[i] = DIGITS[(int) (v & 0xF)];
			// The shift is unsigned, so a negative v gives its two's complement digits, e.g. -1,4
			// gives "FFFF".
			v >>>= 4;
		}
		return new String(c);
	}

	/** Same as toHex(long,int). */
	public static String format(long v, int digits) {
		return toHex(v, digits);
	}

	/** Upper-case hex of v without padding. */
	public static String toHex(int v) {
		// A negative v gives all eight digits, e.g. -1 gives "FFFFFFFF".
		return Integer.toHexString(v).toUpperCase();
	}

	/** Two hex digits of the low byte of v. */
	public static String toHexByte(int v) {
		return toHex(v & 0xFF, 2);
	}

	/** Same as toHexByte. */
	public static String byteToHex(int v) {
		return toHexByte(v);
	}

	/** Upper-case hex of all bytes, two digits each, no separators. */
	public static String toHex(byte[] b) {
		return toHex(b, 0, b.length);
	}

	/** Upper-case hex of len bytes from off, two digits each, no separators. */
	public static String toHex(byte[] b, int off, int len) {
		StringBuffer sb = new StringBuffer(len * 2);
		for (int i = off; i < off + len; i++) {
			// The mask after the shift drops the sign extension of negative bytes.
			sb.append(DIGITS[(b[i] >> 4) & 0xF]).append(DIGITS[b[i] & 0xF]);
		}
		return sb.toString();
	}

	/** Same as toHex(byte[],int,int): the hex form sent on the I2C line. */
	public static String toHexString(byte[] b, int off, int len) {
		return toHex(b, off, len);
	}

	/** Hex of len bytes from off with a space between bytes, for logs. */
	public static String hexDump(byte[] b, int off, int len) {
		StringBuffer sb = new StringBuffer(len * 3);
		for (int i = off; i < off + len; i++) {
			if (i > off) {
				sb.append(' ');
			}
			sb.append(DIGITS[(b[i] >> 4) & 0xF]).append(DIGITS[b[i] & 0xF]);
		}
		return sb.toString();
	}

	/** Same as hexDump. */
	public static String format(byte[] b, int off, int len) {
		return hexDump(b, off, len);
	}

	/** Bytes of a hex text, two digits a byte; a bad digit or an odd length throws IllegalArgumentException. */
	public static byte[] fromHex(String s) {
		// Checked first, as the loop would otherwise drop the last digit.
		if ((s.length() & 1) != 0) {
			throw new IllegalArgumentException("odd hex length: " + s);
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			// Lower-case digits are accepted too.
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("bad hex: " + s);
			}
			b[i] = (byte) ((hi << 4) | lo);
		}
		return b;
	}

	// ---- decimal ----

	/** v with exactly decimals digits after the point, rounded half away from zero. */
	public static String format(double v, int decimals) {
		if (Double.isNaN(v) || Double.isInfinite(v)) {
			return String.valueOf(v);
		}
		int d = decimals < 0 ? 0 : decimals;
		long scale = 1;
		for (int i = 0; i < d; i++) {
			scale *= 10;
		}
		// Rounds the magnitude, e.g. 1.25 at 1 decimal gives 13, so "1.3", and -1.25 gives "-1.3".
		double x = Math.floor(Math.abs(v) * scale + 0.5);
		// Larger magnitudes do not fit a long, so the plain Java text is returned.
		if (x >= 9.0e18) {
			return String.valueOf(v);
		}
		long r = (long) x;
		StringBuffer sb = new StringBuffer();
		// A value that rounds to zero gives "0.00", not "-0.00".
		if (v < 0 && r != 0) {
			sb.append('-');
		}
		sb.append(r / scale);
		if (d > 0) {
			String frac = Long.toString(r % scale);
			sb.append('.');
			// The fraction is padded with leading zeros, e.g. r 105 with scale 100 gives "1.05".
			for (int i = frac.length(); i < d; i++) {
				sb.append('0');
			}
			sb.append(frac);
		}
		return sb.toString();
	}

	/** As format(double,int), with decimalSeparator instead of '.'. */
	public static String format(double v, int decimals, char decimalSeparator) {
		return format(v, decimals).replace('.', decimalSeparator);
	}

	/** Same as format(double,int). */
	public static String formatFloat(float v, int decimals) {
		// The float is widened to double first, e.g. 0.1f at 2 decimals still gives "0.10".
		return format(v, decimals);
	}

	/** 10 to the power decimals (1 for 0 or less): the steps per unit at that many decimals. */
	public static int scaleFactor(int decimals) {
		int f = 1;
		for (int i = 0; i < decimals; i++) {
			// Fits an int only for decimals up to 9.
			f *= 10;
		}
		return f;
	}

	/** A decimal number; ',' is taken as the decimal point too. */
	public static double parse(String s) {
		// Thousands separators are not handled: "1,000.5" becomes "1.000.5" and throws
		// NumberFormatException.
		return Double.parseDouble(s.trim().replace(',', '.'));
	}

	/** A decimal int, or dflt when s is null or not a number. */
	public static int parseInt(String s, int dflt) {
		if (s != null) {
			try {
				return Integer.parseInt(s.trim());
			} catch (NumberFormatException e) {
			}
		}
		return dflt;
	}

	/** Four ASCII hex digits at off (the ZEEP file count and record size); -1 if one is not a hex digit. */
	public static int parseInt(byte[] b, int off) {
		int v = 0;
		for (int i = off; i < off + 4; i++) {
			// A byte above 127 turns into a char that is not a hex digit, so it gives -1; e.g.
			// "01A0" gives 416. The caller keeps off + 4 within b.
			int d = Character.digit((char) b[i], 16);
			if (d < 0) {
				return -1;
			}
			v = (v << 4) | d;
		}
		return v;
	}

	/** Same as parseInt(byte[],int), as a long. */
	public static long parseLong(byte[] b, int off) {
		return parseInt(b, off);
	}

	/** The byte as 0..255. */
	public static int toUnsigned(byte b) {
		return b & 0xFF;
	}

	/** A 32-bit id assembled by shifting; Java ints are two's complement, so the bits are kept as they are. */
	public static int toSigned(int v) {
		return v;
	}

	/** Same as toSigned. */
	public static int normalizeId(int v) {
		return toSigned(v);
	}

	// ---- strings ----

	/** Splits s at every sep; trailing empty pieces are dropped, so "" gives an empty Vector. */
	public static Vector split(String s, char sep) {
		Vector v = new Vector();
		int start = 0;
		int end;
		// Inner empty pieces stay: "a,,b," gives "a", "", "b".
		while ((end = s.indexOf(sep, start)) >= 0) {
			v.addElement(s.substring(start, end));
			start = end + 1;
		}
		v.addElement(s.substring(start));
		while (!v.isEmpty() && ((String) v.lastElement()).length() == 0) {
			v.removeElementAt(v.size() - 1);
		}
		return v;
	}

	/** Same as split(String,char). */
	public static Vector splitString(String s, char sep) {
		return split(s, sep);
	}

	/**
	 * Splits a comma list; commas inside double quotes do not split. Each item is trimmed and loses
	 * its surrounding quotes. Blank text gives an empty Vector.
	 */
	public static Vector split(String s) {
		Vector v = new Vector();
		if (s == null || s.trim().length() == 0) {
			return v;
		}
		boolean quoted = false;
		int start = 0;
		// Running to s.length() emits the last item; unlike split(String,char), a trailing comma
		// gives a last empty item.
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || (s.charAt(i) == ',' && !quoted)) {
				String item = s.substring(start, i).trim();
				// Only quotes at both ends are removed; quotes inside stay and no escapes are
				// read.
				if (item.length() >= 2 && item.charAt(0) == '"' && item.charAt(item.length() - 1) == '"') {
					item = item.substring(1, item.length() - 1);
				}
				v.addElement(item);
				start = i + 1;
			} else if (s.charAt(i) == '"') {
				// An unmatched quote stops all later commas from splitting.
				quoted = !quoted;
			}
		}
		return v;
	}

	/** A comma list, as split(String). */
	public static Vector parseList(String s) {
		return split(s);
	}

	/** The parameters of an AT result line (after the colon), as split(String). */
	public static Vector splitParams(String s) {
		return split(s);
	}

	/** The line without leading and trailing white space and CR/LF. */
	public static String trimLine(String s) {
		// trim removes every char up to ' ', so CR and LF go too.
		return s == null ? "" : s.trim();
	}

	/**
	 * A '+' followed by 1 to 20 digits: a number in international form, as the network gives a
	 * sender. A bare number is an access code (users hold both), so no SMS or call goes to it.
	 */
	public static boolean isValidPhoneNumber(String s) {
		if (s == null || !s.startsWith("+")) {
			return false;
		}
		// n counts the digits after '+', so "+" alone fails and at most 21 chars pass.
		int n = s.length() - 1;
		if (n < 1 || n > 20) {
			return false;
		}
		for (int i = 1; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	/** True for a letter (including letters above 127) of an SMS command word; digits are not. */
	public static boolean isWordChar(char c) {
		// Any char above 127 counts, not only letters.
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c > 127;
	}
}
