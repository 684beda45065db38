/*
 * Writes framed ASCII-hex packets while keeping a running checksum of the bytes written.
 * writeCommand resets the checksum, writes STX and then the station and command as hex bytes. The
 * caller then writes the body with the hex, raw or writeElement methods. writeTrailer appends the
 * low byte of the sum as two hex digits, followed by ETX. writeElement converts a numbered element
 * into a letter prefix followed by decimal digits.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class HexDataOutputStream extends DataOutputStream {
	
	/**
	 * Sum of every byte counted since writeCommand. It is never masked, so writeTrailer sends only
	 * its low eight bits.
	 */
	private int checksum;
	/**
	 * Scratch space for splitDigits: six decimal digits, of which writeElement sends the low four
	 * or five.
	 */
	private int[] buffer = new int[6];

	public HexDataOutputStream(OutputStream output) {
		super(output);
	}
	
	private void addChecksum(int value) {
		checksum += value;
	}
	
	public final void writeCommand(int station, int command) throws IOException {
		checksum = 0;
		write(2 /* STX */);
		addChecksum(2 /* STX */);
		writeHexByte(station);
		writeHexByte(command);
	}
	
	/**
	 * ETX goes through plain write and is not counted, so the sum covers STX through the body; for
	 * example, a sum of 0x1A3 is sent as "A3".
	 */
	public final void writeTrailer() throws IOException {
		writeHexByte(checksum);
		write(3 /* ETX */);
	}
	
	public final void writeHexByte(int value) throws IOException {
		writeHexDigit(value >> 4);
		writeHexDigit(value);
	}
	
	public final void writeHexShort(int value) throws IOException {
		writeHexDigit(value >> 12);
		writeHexDigit(value >> 8);
		writeHexDigit(value >> 4);
		writeHexDigit(value);
	}
	
	public final void writeHexInt(int value) throws IOException {
		writeHexDigit(value >> 28);
		writeHexDigit(value >> 24);
		writeHexDigit(value >> 20);
		writeHexDigit(value >> 16);
		writeHexDigit(value >> 12);
		writeHexDigit(value >> 8);
		writeHexDigit(value >> 4);
		writeHexDigit(value);
	}
	
	private void writeHexDigit(int value) throws IOException {
		value &= 0x0F;
		// Values 0 to 9 map to '0' to '9' (48 to 57). Values 10 to 15 add 7 to skip the characters
		// between '9' and 'A'; for example, 11 gives 48 + 11 + 7 = 66, which is 'B'.
		int code = 48 + value + ((value < 10) ? 0 : 7);
		write(code);
		addChecksum(code);
	}
	
	public final void writeRawByte(int b) throws IOException {
		write(b);
		addChecksum(b);
	}
	
	final void writeElement(ElementAddress element) throws IOException {
		// Compares the unmasked kind: 0 and 1 take this branch with four digits, and any other
		// kind takes the register branch with five.
		if (element.kind == 1 || element.kind == 0) {
			// B
			int base, offset;
			if (element.index >= 0 && element.index <= 255) {
				base = 'Y';
				offset = 0;
			} else if (element.index >= 1000 && element.index <= 1255) {
				base = 'X';
				offset = -1000;
			} else if (element.index >= 2000 && element.index <= 4001) {
				base = 'M';
				offset = -2000;
			} else if (element.index >= 6000 && element.index <= 6999) {
				base = 'S';
				offset = -6000;
			} else if (element.index >= 9000 && element.index <= 9255) {
				base = 'T';
				offset = -9000;
			} else if (element.index >= 9500 && element.index <= 9755) {
				base = 'C';
				offset = -9500;
			} else {
				throw new IOException("Invalid conversion from MODBUS element to FATEK element - " + element.toString());
			}
			// splitDigits stores the least significant digit first, so the loop sends buffer[3]
			// down to buffer[0] to put the most significant digit first.
			splitDigits(element.index + offset, this.buffer);
			this.writeRawByte(base);
			for (int i = 3; i >= 0; i--) {
				this.writeHexDigit(this.buffer[i]);
			}
		} else {
			// R
			int base, offset;
			
			// Both the 0 to 4167 range and the 5000 to 5998 range use 'R' with no offset, so the
			// index itself is sent; 6123 becomes 'D' followed by "00123".
			if (element.index >= 0 && element.index <= 4167) {
				base = 0x52;
				offset = 0;
			} else if (element.index >= 5000 && element.index <= 5998) {
				base = 0x52;
				offset = 0;
			} else if (element.index >= 6000 && element.index <= 6998) {
				base = 0x44;
				offset = -6000;
			} else {
				throw new IOException("Invalid conversion from MODBUS element to FATEK element - " + element.toString());
			}
		
			splitDigits(element.index + offset, this.buffer);
			this.writeRawByte(base);
			for (int i = 4; i >= 0; i--) {
				this.writeHexDigit(this.buffer[i]);
			}
		}
	}

	/**
	 * Fills every slot of the buffer, writing zeros once the value runs out. Any digits beyond the
	 * buffer length are dropped.
	 */
	private static void splitDigits(int value, int[] buffer) {
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = value % 10;
			value /= 10;
		}
	}
}
