package unnamed;

import java.io.IOException;

/**
 * Reads numbers from a Frame, most significant byte first (the order PacketReader uses for the
 * same boards). All reads are unsigned except readShort.
 */
public final class ByteReader {
    private final Frame frame;

    public ByteReader(Frame frame) {
        this.frame = frame;
    }

    /**
     * Bytes left between the cursor and the end of the frame.
     */
    public final int available() {
        // position counts from offset, so it is compared with length, not with data.length.
        return this.frame.length - this.frame.position;
    }

    /**
     * Reads at offset + position and advances the cursor. The & 0xFF turns the signed byte into
     * 0..255.
     */
    private int next() throws IOException {
        if (this.frame.position >= this.frame.length) {
            throw new IOException("Not enough bytes in frame: " + this.frame.toString());
        }
        return this.frame.data[this.frame.offset + this.frame.position++] & 0xFF;
    }

    private long readBytes(int count) throws IOException {
        // Checked before any byte is read, so a short frame throws without moving the cursor.
        if (available() < count) {
            throw new IOException("Not enough bytes in frame: " + this.frame.toString());
        }
        long value = 0;
        for (int i = 0; i < count; i++) {
            // Most significant byte first: 0x12 then 0x34 give 0x1234.
            value = (value << 8) | next();
        }
        return value;
    }

    /** One byte, 0..255. */
    public final int readByte() throws IOException {
        return next();
    }

    /**
     * Same as readByte.
     */
    public final int readUnsignedByte() throws IOException {
        return next();
    }

    /** Two bytes, 0..65535. */
    public final int readWord() throws IOException {
        return (int) readBytes(2);
    }

    /** Two bytes as a signed 16-bit value. */
    public final int readShort() throws IOException {
        // The cast keeps the low 16 bits as a signed value: 0xFF 0xFE gives -2.
        return (short) readBytes(2);
    }

    /** The 3-byte upper part of a board id (its product number). */
    public final int readUpper() throws IOException {
        // Three bytes, 0..0xFFFFFF.
        return (int) readBytes(3);
    }

    /** The 2-byte lower part of a board id (its product version). */
    public final int readLower() throws IOException {
        return (int) readBytes(2);
    }

    /** Four bytes, unsigned. */
    public final long readUInt() throws IOException {
        return readBytes(4);
    }

    /**
     * Same as readUInt.
     */
    public final long readUnsignedInt() throws IOException {
        return readBytes(4);
    }

    /** The boards' 32-bit "long" (uptime, id), unsigned. */
    public final long readLong() throws IOException {
        // Returns 0..4294967295 in a long, never a negative 32-bit value.
        return readBytes(4);
    }

    /** Four bytes holding an IEEE 754 single. */
    public final float readFloat() throws IOException {
        // The four bytes, read big-endian, are the bit pattern. For example, 0x3F800000 gives 1.0.
        return Float.intBitsToFloat((int) readBytes(4));
    }
}
