package unnamed;

/**
 * Decodes the transport text of an "&1" command payload into bytes.
 * The payload is read as hexadecimal digits, two per byte.
 */
public final class PayloadDecoder {

	private PayloadDecoder() {
	}

	/**
	 * @param s the payload text after "&1"
	 * @return the bytes, or null if the text is not an even run of hex digits
	 */
	public static byte[] decode(String s) {
		if (s == null || (s.length() & 1) != 0) {
			return null;
		}
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			data[i] = (byte) ((hi << 4) | lo);
		}
		return data;
	}
}
