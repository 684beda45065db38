package unnamed;

/**
 * A base ring buffer of bytes.
 */
public class RingBuffer {

    /** A buffer used for backing. */
    protected final byte[] data;

    /** The start of readable data. */
    protected int readPos = 0;

    /** The start of writable space. */
    protected int writePos = 0;

    /**
     * Creates an instance with the specified capacity. Outwardly, the usable
     * capacity of this ring buffer is equal to the specified capacity.
     *
     * @param capacity The capacity of the buffer.
     */
    protected RingBuffer(int capacity) {
        // The reader and writer track no fill level here. Subclasses must keep their own count,
        // because readPos == writePos is ambiguous.
        data = new byte[capacity];
    }

    /**
     * Removes some data from the head into the specified input array. It is
     * expected that the caller has already checked the buffer content size.
     *
     * @param data An input array.
     * @param offset A start offset in the input array.
     * @param length A length of the data to be read.
     */
    protected final void read(byte[] data, final int offset, final int length) {
        int available = this.data.length - readPos;
        // The copy takes one arraycopy when the data fits before the end, and two when it wraps.
        if (length <= available) {
            /* Common case */
            System.arraycopy(this.data, readPos, data, offset, length);
            // Wrapping readPos to 0 at the exact end keeps it always below data.length.
            if (length == available) {
                /* Cycle to the start */
                readPos = 0;
            } else {
                /* Keep the pointer at the current position */
                readPos += length;
            }
        } else {
            /* Case: There is a cycle */
            System.arraycopy(this.data, readPos, data, offset, available);
            final int rest = length - available;
            System.arraycopy(this.data, 0, data, offset + available, rest);
            /* Update the read position */
            readPos = rest;
        }
    }

    /**
     * Inserts some data at the current write position. It is expected that the
     * caller has already checked the buffer free space size.
     *
     * @param data An array containing the data to be written.
     * @param offset A start offset in the input array.
     * @param length A length of the data to be written.
     */
    protected final void write(byte[] data, final int offset, final int length) {
        /* Store capacity */
        int available = this.data.length - writePos;
        // Mirrors read. writePos stays in 0..data.length-1.
        if (length <= available) {
            /* Common case */
            System.arraycopy(data, offset, this.data, writePos, length);
            if (length == available) {
                writePos = 0;
            } else {
                writePos += length;
            }
        } else {
            System.arraycopy(data, offset, this.data, writePos, available);
            final int rest = length - available;
            System.arraycopy(data, offset + available, this.data, 0, rest);
            writePos = rest;
        }
    }

    /**
     * Acknowledges a successful reading of a 4-byte header from the buffer.
     *
     * @param length Ignored; always 4 bytes are skipped.
     */
    protected final void skip(final int length) {
        final int available = data.length - readPos;
        // Always advances by 4 and ignores length, with wrap-around. With a capacity of 10 and
        // readPos 8, readPos becomes 2.
        readPos = (4 < available) ? readPos + 4 : 4 - available;
    }
}
