/*
 * Builds a request packet [length][checksum][command][arguments...] in a 256-byte buffer. begin
 * reserves the two header bytes and writes the command; finish fills in the header, so it must
 * come after the last write. getBuffer returns the internal array itself, which the next begin
 * overwrites.
 */
package unnamed;

import java.io.IOException;

public final class PacketWriter {
    private byte[] buffer;
    private int length;

    public PacketWriter() {
        this.buffer = new byte[256];
        this.length = 0;
    }

    public final void begin(final int n) {
        this.length = 0;
        this.buffer[this.length++] = 0;
        this.buffer[this.length++] = 0;
        this.buffer[this.length++] = (byte)n;
    }

    public final void finish() {
        // The length counts bytes after the two header bytes. Example: begin(23), writeShort and
        // writeByte make 6 bytes, so byte 0 becomes 4.
        this.buffer[0] = (byte)(this.length - 2);
        this.buffer[1] = (byte)Checksum.compute(this.buffer, 2, this.length - 2);
    }

    public final byte[] getBuffer() {
        return this.buffer;
    }

    public final int getLength() {
        return this.length;
    }

    public final void writeByte(final int n) throws IOException {
        if (this.length >= this.buffer.length) {
            throw new IOException("Packet too long.");
        }
        this.buffer[this.length++] = (byte)n;
    }

    public final void writeShort(final int n) throws IOException {
        // Checks that both bytes fit before writing either one.
        if (this.length + 1 >= this.buffer.length) {
            throw new IOException("Packet too long.");
        }
        this.buffer[this.length++] = (byte)(n >> 8);
        this.buffer[this.length++] = (byte)n;
    }
}
