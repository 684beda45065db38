package unnamed;

/**
 * Writes command frames into a ByteWriter. In framed mode (SerialLink) a frame is 0xA4, the
 * upper-case hex of cmd, payload and a check byte, then 0xA3; the check byte makes
 * Checksum.compute over the decoded bytes come to 0. In raw mode (CommandSession, where
 * EscapingOutput does the framing) the bytes go out as they are.
 */
public final class FrameWriter {
    private final ByteWriter out;
    private final boolean framed;
    /** The decoded bytes of the current frame, kept for the check byte. */
    private final byte[] frame = new byte[256];
    private int length;

    public FrameWriter(ByteWriter out) {
        this(out, true);
    }

    public FrameWriter(ByteWriter out, boolean framed) {
        this.out = out;
        this.framed = framed;
    }

    /**
     * Starts a frame with its command byte.
     */
    public final void begin(int cmd) {
        // Resetting the length makes the check byte cover only this frame's cmd and payload.
        this.length = 0;
        if (this.framed) {
            this.out.write(0xA4);
        }
        writeByte(cmd);
    }

    public final void writeByte(int value) {
        if (this.framed) {
            // The buffer holds 256 decoded bytes, so cmd, payload and check byte together fit only
            // up to 256.
            this.frame[this.length++] = (byte) value;
            // Each byte goes out as two upper-case hex digits, e.g. 0x3C gives '3' then 'C'.
            this.out.write(hexDigit(value >> 4));
            this.out.write(hexDigit(value));
        } else {
            this.out.write(value & 0xFF);
        }
    }

    /** Two bytes, most significant first. */
    public final void writeShort(int value) {
        writeByte(value >> 8);
        writeByte(value);
    }

    /** Four bytes, most significant first. */
    public final void writeInt(int value) {
        writeByte(value >> 24);
        writeByte(value >> 16);
        writeByte(value >> 8);
        writeByte(value);
    }

    /**
     * Appends the check byte and the end marker.
     */
    public final void end() {
        if (this.framed) {
            // The check byte is computed before it is added, then goes through writeByte, so it is
            // hex-coded like the rest.
            writeByte(Checksum.compute(this.frame, 0, this.length));
            this.out.write(0xA3);
        }
    }

    private static int hexDigit(int value) {
        value &= 0x0F;
        return value < 10 ? '0' + value : 'A' + value - 10;
    }
}
