/*
 * Reads two byte-array slices as one continuous stream. Positions below length1 come from buffer1,
 * the next length2 positions come from buffer2, and after that read returns -1.
 */
package unnamed;

import java.io.InputStream;

public final class TwoBufferInputStream extends InputStream {
	private int offset1;
	private int length1;
	private byte[] buffer1;

	private int offset2;
	private int length2;
	private byte[] buffer2;
	
	private int pos = 0;
	
	public TwoBufferInputStream(byte[] buffer1, int offset1, int length1, byte[] buffer2, int offset2, int length2) {
		this.buffer1 = buffer1;
		this.buffer2 = buffer2;
		this.offset1 = offset1;
		this.offset2 = offset2;
		this.length1 = length1;
		this.length2 = length2;
	}
	
	public final int read() {
		int result;
		
		if (pos < length1) {
			result = buffer1[offset1 + pos];
		} else if (pos < (length1 + length2)) {
			// pos - length1 rebases the position into the second slice; for example, with length1
			// 3 and pos 4 it reads buffer2[offset2 + 1].
			result = buffer2[offset2 + pos - length1];
		} else {
			return -1;
		}
		// Java bytes are signed, so -1 becomes 255; this keeps results in 0 to 255, as InputStream
		// requires, and separate from the -1 end marker.
		if (result < 0) {
			result += 256;
		}
		pos++;
		return result;
	}

}
