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
		if (s == null) {
			return null;
		}
		try {
			// Lower-case digits are accepted; an empty text gives an empty array, not null.
			return HexFormat.fromHex(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
