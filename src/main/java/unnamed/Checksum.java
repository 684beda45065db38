package unnamed;

/**
 * 8-bit CRC of the slave-board protocols and of the firmware upload (CRC-8, Dallas/Maxim
 * polynomial x^8+x^5+x^4+1, bit-reflected, no final XOR). With no final XOR, the CRC over a frame
 * followed by its own CRC byte is 0. Also the CRC-16 of Modbus RTU.
 */
public final class Checksum {

	private Checksum() {
	}

	/** Adds one byte to a running CRC (0..255) and returns the new CRC. */
	public static int update(int crc, byte b) {
		// The mask drops the sign extension of negative bytes and keeps the CRC in 0..255.
		crc = (crc ^ b) & 0xFF;
		for (int i = 0; i < 8; i++) {
			if ((crc & 1) != 0) {
				// 0x8C is the polynomial 0x31 bit-reflected, matching the LSB-first shifting.
				crc = (crc >>> 1) ^ 0x8C;
			} else {
				crc >>>= 1;
			}
		}
		return crc;
	}

	/** CRC of len bytes from off, starting from 0. */
	public static int compute(byte[] data, int off, int len) {
		int crc = 0;
		for (int i = off; i < off + len; i++) {
			crc = update(crc, data[i]);
		}
		return crc;
	}

	/** CRC-16 of Modbus RTU (polynomial 0xA001, seed 0xFFFF) over len bytes from 0. */
	public static int crc16(byte[] data, int len) {
		// With len 0 the result is the seed, 0xFFFF.
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		return crc;
	}
}
