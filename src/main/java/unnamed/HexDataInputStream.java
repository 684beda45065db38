/*
 * Reads ASCII hex digits from the underlying stream and assembles them with the most significant
 * digit first. Two digits make a byte and four digits make a 16-bit value.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class HexDataInputStream extends DataInputStream {

	
	public HexDataInputStream(InputStream input) {
		super(input);
	}
	
	public final int readHexByte() throws IOException {
		// Java evaluates the left operand first, so the first digit read becomes the high nibble;
		// "4F" gives 0x4F.
		return ( (readHexDigit() & 15) << 4) | (readHexDigit() & 15);
	}
	
	public final int readHexShort() throws IOException {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value = (value << 4) | readHexDigit();
		}
		return value;
	}
	
	/**
	 * Accepts only '0' to '9' and uppercase 'A' to 'F'. Lowercase letters, any other byte and end
	 * of stream (-1) all throw IOException. For example, 'C' (67) gives 10 + 2 = 12.
	 */
	public final int readHexDigit() throws IOException {
		// 0 - 9   48 57
		// A - F   65 70
		int code = read();
		int digit;
		if (code >= 48 && code <= 57) {
			digit = 0 + (code - 48);
		} else if (code >= 65 && code <= 70) {
			digit = 10 + (code - 65);
		} else {
			throw new IOException("Expected HEX character 0-9A-F, but 0x" + HexFormat.format(code, 2) + " has been found.");
		}
		return digit & 15;
	}

}
