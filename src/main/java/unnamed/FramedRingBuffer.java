package unnamed;

/**
 * Frames are stored as a 4-byte little-endian length header followed by the payload. The header
 * may wrap around the end of the backing array.
 */
public final class FramedRingBuffer extends RingBuffer {

    /** The amount of bytes currently used in the data buffer. */
    private int usedBytes = 0;

    /** The number of currently stored frames. */
    private int frameCount = 0;

    /**
     * Creates an new instance. The internal buffer holds a single frame of
     * the specified maximum size together with its 4-byte length header.
     *
     * @param framesPerDevice The number of frames; not used.
     * @param frameSize The maximum size of storable frame.
     */
    public FramedRingBuffer(int framesPerDevice, int frameSize) {
        // The capacity fits exactly one maximum-size frame. With frameSize 100, the array is 104
        // bytes. Two 40-byte frames (88 bytes) also fit.
        super(1 * (frameSize + 4));
    }

    /**
     * Returns the number of currently stored frames.
     *
     * @return The frame count.
     */
    public final int getFrameCount() {
        return frameCount;
    }

    /**
     * Dequeues a frame from the buffer, if it fits into the supplied input
     * array.
     *
     * @param data An input buffer.
     * @param offset A start offset in the input buffer.
     * @param length A maximum number of bytes to read.
     * @return Returns number of read bytes, or 0 if there is no data available,
     * or a negative number whose absolute value indicates the required capacity
     * for reading the first data frame from buffer.
     */
    public final int readFrame(byte[] data, int offset, int length) {
        /* Case: Empty */
        if (frameCount <= 0)
            return 0;
        /* Case: Not empty */
        int contentSize = readLength(0);
        // A zero or negative header means the header bytes are not a valid frame length, so the
        // read is refused rather than dequeuing nothing.
        if (0 >= contentSize) {
            throw new NegativeArraySizeException("contentSize <= 0");
        }
        // The caller's capacity is too small. The frame stays queued, and the negative size tells
        // the caller how much room to retry with.
        if (length < contentSize) {
            return -contentSize;
        }
        // Only readPos is saved. skip and read move nothing else, so restoring it leaves the frame
        // queued if the copy fails.
        int backupReadPos = readPos;
        try {
            super.skip(4);
            super.read(data, offset, contentSize);
        } catch (Exception e) {
            /* Restore read position */
            readPos = backupReadPos;
            // Only IndexOutOfBoundsException and NullPointerException are expected here. Any other
            // exception type ends in a ClassCastException from the cast below.
            if (e instanceof IndexOutOfBoundsException)
                throw (IndexOutOfBoundsException) e;
            throw (NullPointerException) e;
        }
        // usedBytes and frameCount change only after a successful copy, so a failed read leaves
        // the counters matching the buffer.
        usedBytes -= 4 + contentSize;
        frameCount--;
        return contentSize;
    }

    /**
     * Dequeues a frame from the buffer, spreading it over the supplied
     * packets, if their total capacity is sufficient.
     *
     * @param buffers The packets to be filled; null entries are skipped.
     * @return Returns number of read bytes, or 0 if there is no data available,
     * or a negative number whose absolute value indicates the required capacity
     * for reading the first data frame from buffer.
     */
    public final int readFrameVectored(Packet[] buffers) {
        /* Case: Empty */
        if (frameCount <= 0)
            return 0;
        /* Total data length */
        int dataLength = 0;
        // A null array throws NullPointerException here. Null entries are skipped in both passes
        // below.
        final int bufferCount = buffers.length;
        for (int i = 0; i < bufferCount; i++) {
            Packet buffer;
            if (null == (buffer = buffers[i]))
                continue;
            int capacity = buffer.getCapacity();
            // Guards the running sum against int overflow and negative capacities before it is
            // compared with the frame size.
            if (capacity < 0 || capacity > Integer.MAX_VALUE - dataLength) {
                throw new IndexOutOfBoundsException();
            }
            dataLength += capacity;
        }
        /* Case: Not empty */
        int contentSize = readLength(0);
        // Same header check as readFrame, applied after the capacity sum so that bad packets are
        // reported first.
        if (0 >= contentSize) {
            throw new NegativeArraySizeException("contentSize <= 0");
        }
        if (dataLength < contentSize) {
            return -contentSize;
        }
        int backupReadPos = readPos;
        try {
            super.skip(4);
            int leftToRead = contentSize;
            int i;
            for (i = 0; i < bufferCount; i++) {
                Packet buffer;
                if (null == (buffer = buffers[i]))
                    continue;
                int capacity;
                // Each packet is filled up to its capacity, and the last one only up to what is
                // left. With capacities 10 and 10 and a frame of 15, the packets get 10 and 5.
                if ((capacity = buffer.getCapacity()) > leftToRead) {
                    capacity = leftToRead;
                }
                super.read(buffer.getData(), 0, capacity);
                buffer.setLength(capacity);
                leftToRead -= capacity;
                if (leftToRead <= 0) {
                    i++;
                    break;
                }
            }
            /* Reset the packets after the last filled one */
            for (; i < bufferCount; i++) {
                Packet buffer1;
                if (null == (buffer1 = buffers[i]))
                    continue;
                buffer1.setLength(0);
            }
        } catch (Exception e) {
            /* Restore read position */
            readPos = backupReadPos;
            if (e instanceof IndexOutOfBoundsException)
                throw (IndexOutOfBoundsException) e;
            throw (NullPointerException) e;
        }
        usedBytes -= 4 + contentSize;
        frameCount--;
        return contentSize;
    }

    /**
     * Enqueues a frame into the buffer, if it fits into the buffer. Note that
     * it is required that this method specifies length of input data explicitly
     * as an argument.
     *
     * @param data An array containing data frame to be enqueued.
     * @param offset A start offset.
     * @param length A frame length.
     * @return Returns a number of written bytes, or 0 if there is not enough
     * space, or a negative number whose absolute value is the frame length if
     * the frame can never fit into the buffer.
     * @throws IndexOutOfBoundsException
     */
    public final int writeFrame(byte[] data, int offset, int length) {
        /* Case: Not paranoiac */
        if (0 >= length)
            throw new IndexOutOfBoundsException();
        /* Case: In-case paranoiac */
        if (length + 4 > super.data.length - usedBytes) {
            // Returns 0 when the frame would fit once the buffer drains, and -length when it
            // exceeds the total capacity. With 104 bytes, length 101 returns -101.
            return (length + 4 <= super.data.length) ? 0 : -length;
        }
        /* Case: All good */
        int backupWritePos = writePos;
        // writeLength runs before the payload because the header must come first. On failure,
        // writePos is restored so that neither part counts as written.
        try {
            writeLength(length);
            super.write(data, offset, length);
        } catch (Exception e) {
            /* Restore write position */
            writePos = backupWritePos;
            if (e instanceof IndexOutOfBoundsException)
                throw (IndexOutOfBoundsException) e;
            throw (NullPointerException) e;
        }
        usedBytes += 4 + length;
        frameCount++;
        return length;
    }

    /**
     * Enqueues the contents of the given packets as a single frame, if it fits
     * into the buffer.
     *
     * @param buffers The packets whose data form the frame; null entries are
     * skipped.
     * @return Returns a number of written bytes, or 0 if there is not enough
     * space, or a negative number whose absolute value is the frame length if
     * the frame can never fit into the buffer.
     * @throws IndexOutOfBoundsException
     */
    public final int writeFrameVectored(Packet[] buffers) {
        /* Total data length */
        int dataLength = 0;
        final int bufferCount = buffers.length;
        for (int i = 0; i < bufferCount; i++) {
            Packet buffer;
            if (null == (buffer = buffers[i]))
                continue;
            int length;
            // The packets' getLength values are summed, not their capacities, and only these bytes
            // form the frame.
            if ((length = buffer.getLength()) < 0
                    || length > Integer.MAX_VALUE - dataLength) {
                throw new IndexOutOfBoundsException();
            }
            dataLength += length;
        }
        /* Case: Not paranoiac */
        if (0 >= dataLength)
            throw new IndexOutOfBoundsException();
        /* Case: In-case paranoiac */
        if (dataLength + 4 > super.data.length - usedBytes) {
            return (dataLength + 4 <= super.data.length) ? 0 : -dataLength;
        }
        /* Case: All good */
        int backupWritePos = writePos;
        try {
            writeLength(dataLength);
            for (int i = 0; i < bufferCount; i++) {
                Packet buffer;
                if (null == (buffer = buffers[i]))
                    continue;
                // Packets are concatenated in array order behind a single header carrying the
                // total length.
                super.write(buffer.getData(), 0, buffer.getLength());
            }
        } catch (Exception e) {
            /* Restore write position */
            writePos = backupWritePos;
            if (e instanceof IndexOutOfBoundsException)
                throw (IndexOutOfBoundsException) e;
            throw (NullPointerException) e;
        }
        usedBytes += 4 + dataLength;
        frameCount++;
        return dataLength;
    }

    /**
     * Reads a length value from the specified position. The posotion is
     * specified relatively to the current read position.
     *
     * @param position A position of the 4-byte length value.
     * @return A decoded length value.
     */
    private int readLength(final int position) {
        // The position is taken modulo the array length only once, so position must be smaller
        // than the capacity. Callers pass 0.
        int pos = readPos;
        /* Unfortunately, a loop is required */
        int startPos = pos + position;
        final int limit = data.length;
        int avail = limit - startPos;
        // Handles a start exactly at the array end, where the header begins at index 0.
        if (0 >= avail)
            avail += limit;
        int length = 0;
        if (4 <= avail) {
            /* Case: We have it continuous and a simple shift is possible */
            length = data[startPos++] & 0xff
                    | (data[startPos++] & 0xff) << 8
                    | (data[startPos++] & 0xff) << 16
                    | (data[startPos] & 0xff) << 24;
        } else {
            /* Case: We have it separated */
            pos = startPos;
            // Builds the value from the top byte down. Each >>> 8 shifts the earlier bytes toward
            // the low end, so after four bytes the first one is lowest (little-endian). Sign
            // extension of data[pos] << 24 only affects bits that are later shifted out or
            // overwritten.
            length = data[pos++] << 24;
            while (pos < limit) {
                length = length >>> 8 | data[pos++] << 24;
            }
            // Remaining header bytes are taken from the start of the array. With avail 1, bytes 0
            // to 2 are read.
            final int loopCount = 4 - avail;
            for (pos = 0; pos < loopCount; pos++) {
                length = length >>> 8 | data[pos] << 24;
            }
        }
        return length;
    }

    /**
     * Writes a length value at the current write position.
     *
     * @param length A length value.
     */
    private void writeLength(int length) {
        int pos = writePos;
        /* Unfortunately, a loop is required */
        final int limit = data.length;
        int avail = limit - pos;
        // The low byte always goes first, so the ordering matches readLength.
        data[pos++] = (byte) (length);
        if (4 <= avail) {
            /* Case: We have it continuous and a simple shift is possible */
            data[pos++] = (byte) (length >>>= 8);
            data[pos++] = (byte) (length >>>= 8);
            data[pos] = (byte) (length >>> 8);
            // Exactly 4 bytes to the end means the next write starts at index 0.
            if (4 == avail) {
                pos = 0;
            } else {
                pos = writePos + 4;
            }
        } else {
            /* Case: We have it separated; write the left piece */
            while (pos < limit) {
                data[pos++] = (byte) (length >>>= 8);
            }
            // Finishes the header from the start of the array, and writePos ends just after it.
            // With avail 3, one byte goes at index 0 and writePos becomes 1.
            final int loopCount = 4 - avail;
            for (pos = 0; pos < loopCount; pos++) {
                data[pos] = (byte) (length >>>= 8);
            }
            pos = loopCount;
        }
        writePos = pos;
    }
}
