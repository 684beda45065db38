package unnamed;

/**
 * A window of bytes (one decoded reply) with the read cursor that ByteReader moves through it.
 */
public final class Frame {
    byte[] data;
    int offset;
    int length;
    /** Index of the next byte to read, counted from offset. */
    int position;

    /**
     * A frame that owns buf as its storage; it is empty until load() fills it.
     */
    public Frame(byte[] buf) {
        // The frame starts empty, with length 0 until load().
        this.data = buf;
        this.offset = 0;
        this.length = 0;
        this.position = 0;
    }

    /**
     * A frame over len bytes of data starting at off; the bytes are not copied.
     */
    public Frame(byte[] data, int off, int len) {
        this.data = data;
        this.offset = off;
        this.length = len;
        this.position = 0;
    }

    /**
     * Copies len bytes of src into this frame's storage and rewinds the read cursor.
     */
    public final void load(byte[] src, int off, int len) {
        // Storage is replaced only when it is too short, so a frame reuses its buffer; bytes past
        // len keep their old contents.
        if (this.data == null || this.data.length < len) {
            this.data = new byte[len];
        }
        // Always copies to index 0, so offset becomes 0 even when the frame was a window.
        System.arraycopy(src, off, this.data, 0, len);
        this.offset = 0;
        this.length = len;
        this.position = 0;
    }

    /**
     * The whole frame as hex, whatever has been read.
     */
    public final String toString() {
        // Shows bytes offset..offset+length whatever position is.
        return HexFormat.format(this.data, this.offset, this.length);
    }
}
