package unnamed;

import java.io.EOFException;

/**
 * Cursor over a byte array, little-endian by default. Reads past the end throw EOFException
 * unchecked, through rethrow, so callers declare no checked exception.
 */
public final class ByteArrayReader {

    private byte[] data = null;
    private int position;
    private boolean littleEndian;

    /**
     * Initialize the array reader with the given data.
     */
    public ByteArrayReader(byte[] data) {
        // A null array throws NullPointerException here, before the private constructor runs.
        this(data, 0, data.length);
    }

    /**
     * Initialize the array reader with the given data. The offset and
     * length are ignored; reading always starts at the beginning.
     */
    private ByteArrayReader(byte[] data, int offset, int length) {
        this.data = data;
        position = 0;
        littleEndian = true;
    }

    /**
     * Returns true if and only if there are no more bytes to be read.
     */
    public final boolean isAtEnd() {
        return position >= data.length;
    }

    /**
     * The number of bytes remaining that can be read from the stream.
     */
    public final int remaining() {
        return data.length - position;
    }

    /**
     * The position of the next byte to be read, relative to the
     * beginning of the stream.
     */
    public final int getPosition() {
        return position;
    }

    /**
     * Reads on line of text from the array of bytes. New lines are
     * determined by \r, \n, \0 or EOF.
     */
    public final String readLine() {
        int start = position;
        int end = -1;

        // Stops just past the first \r, \n or \0, so "a\r\nb" yields "a", then "", then "b".
        while (true) {
            if (isAtEnd())
                break;
            byte b = data[position];
            // chars:
            //   13 = \r
            //   10 = \n
            //    0 = \0
            if ((b == 13) || (b == 10) || (b == 0)) {
                end = position;
                position++;
                break;
            }
            position++;
        }

        // No terminator found: the rest of the array up to EOF is the line. At the end already
        // this returns "".
        if (end < start)
            return new String(data, start, data.length - start);
        else
            return new String(data, start, end - start);
    }

    /**
     * Reads an unsigned 16-bit int from the input.
     */
    public final int readUnsignedShort() {
        try {
            if (remaining() < 2)
                throw new EOFException("Unexpected end of stream.");

            if (littleEndian)
                return (data[position++] & 0xff) |
                       ((data[position++] & 0xff) << 8);
            else
                return ((data[position++] & 0xff) << 8) |
						(data[position++] & 0xff);
        } catch (Throwable t) {
            // The EOFException leaves unchecked but is not wrapped, so catch clauses for
            // EOFException still see it.
            throw rethrow(t);
        }
    }

    /**
     * Reads a 32-bit int from the input.
     */
    public final int readInt() {
        try {
            if (remaining() < 4)
                throw new EOFException("Unexpected end of stream.");

            if (littleEndian)
                return (data[position++] & 0xff) |
                       ((data[position++] & 0xff) << 8)  |
                       ((data[position++] & 0xff) << 16) |
                       ((data[position++] & 0xff) << 24);
            else
                return ((data[position++] & 0xff) << 24) |
                       ((data[position++] & 0xff) << 16) |
                       ((data[position++] & 0xff) <<  8) |
                       (data[position++] & 0xff);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Reads a 64-bit long from the input.
     */
    public final long readLong() {
        try {
            if (remaining() < 8)
                throw new EOFException("Unexpected end of stream.");

            // The low three bytes may use an int mask, since shifts of 0, 8 and 16 stay below the
            // sign bit. From byte 4 on the mask must be 0xffL, or the << 24 would sign-extend and
            // << 32 and above would wrap around.
            if (littleEndian)
                return (data[position++] & 0xff) |
                       ((data[position++] & 0xff) << 8)  |
                       ((data[position++] & 0xff) << 16) |
                       ((data[position++] & 0xffL) << 24) |
                       ((data[position++] & 0xffL) << 32) |
                       ((data[position++] & 0xffL) << 40) |
                       ((data[position++] & 0xffL) << 48) |
                       ((data[position++] & 0xffL) << 56);
            else
                return ((data[position++] & 0xffL) << 56) |
                       ((data[position++] & 0xffL) << 48) |
                       ((data[position++] & 0xffL) << 40) |
                       ((data[position++] & 0xffL) << 32) |
                       ((data[position++] & 0xffL) << 24) |
                       ((data[position++] & 0xffL) << 16) |
                       ((data[position++] & 0xffL) << 8)  |
                       (data[position++] & 0xffL);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Reads a double from the input.
     */
    public final double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Reads an unsigned 8-bit int from the input.
     */
    public final int readUnsignedByte() {
        try {
            if (remaining() <= 0)
                throw new EOFException("Unexpected end of stream.");
            return data[position++] & 0xff;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Reads a signed 16-bit short from the input.
     */
    public final int readShort() {
        int sh = readUnsignedShort();
        // Two's complement: 0xFFFE becomes 0xFFFE - 0x10000 = -2.
        if (sh >= 0x8000) {
            sh -= 0x10000;
        }
        return sh;
    }

    /**
     * Read a substream of the given length.
     */
    public final ByteArrayReader readSlice(int length) {
        // No bounds check of its own: a length past the end makes System.arraycopy throw before
        // position moves.
        byte[] bytes = new byte[length];
        System.arraycopy(data, this.position, bytes, 0, length);
        this.position += length;
        return new ByteArrayReader(bytes);
    }

    /**
     * Seek to the given absolute position in the stream.
     */
    public final void seek(int position) {
        // Only the upper bound is checked, so seek to data.length fails and a negative position is
        // accepted.
        if (position >= data.length)
            throw new IndexOutOfBoundsException("Move after end of array" +
                    " (size=" + data.length + ", wanted=" + position);
        this.position = position;
    }

    /**
     * Skip ahead the given number of bytes in the stream.
     */
    public final void skip(int count) {
        // Unchecked: the position may pass the end, after which remaining() is negative and
        // isAtEnd() is true.
        this.position += count;
    }

    /**
     * Reads a length-prefixed UTF-8 string from the input and skips the
     * byte that follows it. Degree characters (0xB0) are converted to '.
     */
    public final String readString() {
        try {
            if (remaining() <= 0)
                throw new EOFException("Unexpected end of stream.");
            // Length is taken before the bounds test; the test needs room for the string plus the
            // trailing byte, hence >=.
            int length = readLength();
            if (position + length >= data.length)
                throw new EOFException("Unexpected end of stream.");

            String input = new String(data, position, length, "UTF-8");
            char[] string = new char[input.length()];
            for (int index = 0; index < input.length(); ++index) {
                char c = input.charAt(index);

                // Only the single char U+00B0 is mapped, after UTF-8 decoding.
                if (c == 0xb0)
                    c = '\'';
                string[index] = c;
            }
            // The +1 steps over the byte after the string text.
            position += length + 1;

            return new String(string);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Reads a length encoded string length from the input.
     */
    public final int readLength() {
        // 0xff is an escape meaning a 16-bit length follows, so lengths 0..254 take one byte.
        // Example: ff 2c 01 gives 300.
        int length = readUnsignedByte();

        if (length == 0xff)
            length = readUnsignedShort();

        return length;
    }

    /**
     * Reads a tagged length from the input.
     */
    public final TaggedValue readTagged() {
        TaggedValue tagged = new TaggedValue();
        int tag = readUnsignedByte();
        // An optional 0xfe prefix sets the flag, then the same 0xff escape as readLength applies.
        if (tag == 0xfe) {
            tagged.isGroup = true;
            tag = readUnsignedByte();
        }
        if (tag == 0xff) {
            tag = readUnsignedShort();
        }
        tagged.index = tag;

        return tagged;
    }

	/**
	 * Unchecked generic cast lets any Throwable, checked or not, leave a method that declares
	 * none.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T)t;
	}
}
