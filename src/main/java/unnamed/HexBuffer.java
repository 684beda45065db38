/*
 * Builds one outgoing text frame in a fixed 256-byte buffer, turning each byte into two digit
 * bytes from HEX_DIGITS, high nibble first. The append methods return this so they can be chained.
 * Call reset before building each frame; writeTo then sends bytes 0 through pos. Writing past 256
 * bytes throws ArrayIndexOutOfBoundsException.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

final class HexBuffer {
    private static final byte[] HEX_DIGITS;
    private byte[] buf;
    private int pos;

    HexBuffer(final int n) {
        this.buf = new byte[256];
        this.pos = 0;
    }

    public final String toString() {
        return new String(this.buf, 0, this.pos);
    }

    public final void reset() {
        this.pos = 0;
    }

    public final HexBuffer appendString(final String s) {
        final byte[] bytes = s.getBytes();
        for (int i = 0; i < bytes.length; ++i) {
            this.buf[this.pos++] = bytes[i];
        }
        return this;
    }

    public final HexBuffer appendHex(final byte[] array, final int n, final int n2) {
        for (int i = n; i < n + n2; ++i) {
            final byte b = array[i];
            // Sign extension from b >> 4 is removed by & 0xF. Example: b = -1 gives index 15 for
            // both digits.
            this.buf[this.pos++] = HexBuffer.HEX_DIGITS[b >> 4 & 0xF];
            this.buf[this.pos++] = HexBuffer.HEX_DIGITS[b & 0xF];
        }
        return this;
    }

    public final HexBuffer appendHexByte(final int n) {
        this.buf[this.pos++] = HexBuffer.HEX_DIGITS[n >> 4 & 0xF];
        this.buf[this.pos++] = HexBuffer.HEX_DIGITS[n & 0xF];
        return this;
    }

    public final HexBuffer appendTerminator(final char c) {
        this.buf[this.pos++] = 62;
        return this;
    }

    final void writeTo(final OutputStream outputStream) throws IOException {
        outputStream.write(this.buf, 0, this.pos);
    }

    static {
        HEX_DIGITS = new byte[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70 };
    }
}
