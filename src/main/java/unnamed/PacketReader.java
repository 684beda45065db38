/*
 * Turns a hex-text reply into bytes and checks its length, checksum and command echo. It then
 * copies the payload into a separate buffer for big-endian reads. available and position form the
 * read cursor, reset by each parseResponse; each read throws IOException when too few bytes
 * remain.
 */
package unnamed;

import java.io.IOException;

final class PacketReader {
    private final byte[] decoded;
    private final byte[] payload;
    private int available;
    private int position;

    public PacketReader() {
        this.decoded = new byte[256];
        this.payload = new byte[128];
        this.position = 0;
        this.available = 0;
    }

    /**
     * The decoded frame is [length][crc][cmd|0x80][payload...]. minPayload is the minimum payload size
     * the caller expects, so at least minPayload + 3 decoded bytes are required.
     */
    final void parseResponse(final RawResponse response, final int command, final int minPayload) throws IOException {
        // The first 3 response bytes are a prefix; Controller checks that prefix before handing
        // the response over.
        int i = 3;
        int count = 0;
        // decode the ASCII hex digits between the 3-byte header and the trailing terminator
        while (i < response.length - 1) {
            // At most 256 bytes can be decoded; a longer reply fails here, before any array write.
            if (count >= this.decoded.length) {
                throw new IOException("Incoming packet too long");
            }
            final byte highDigit = response.data[i++];
            final byte lowDigit = response.data[i++];
            int high;
            if (highDigit >= 48 && highDigit <= 57) {
                high = highDigit - 48;
            }
            else if (highDigit >= 65 && highDigit <= 70) {
                high = highDigit - 65 + 10;
            }
            else {
                // A character outside the two accepted ranges decodes as 0 rather than failing;
                // the checksum check below is what catches corruption.
                high = 0;
            }
            int low;
            if (lowDigit >= 48 && lowDigit <= 57) {
                low = lowDigit - 48;
            }
            else if (lowDigit >= 65 && lowDigit <= 70) {
                low = lowDigit - 65 + 10;
            }
            else {
                low = 0;
            }
            this.decoded[count++] = (byte)(high << 4 | low);
        }
        // This check comes before the header checks, so a short reply throws
        // ArrayIndexOutOfBoundsException instead of IOException.
        if (count < minPayload + 3) {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer().append("Incoming packet too short (needed ").append(minPayload + 3).append(" bytes)").toString());
        }
        final int length = this.decoded[0] & 0xFF;
        final int crc = this.decoded[1] & 0xFF;
        final int cmd = this.decoded[2] & 0xFF;
        // length counts the command byte plus the payload. Example: length 5 needs at least 7
        // decoded bytes and gives a 4-byte payload, at most 128 bytes.
        if (length < 1 || length + 2 > count || length - 1 > this.payload.length) {
            throw new IOException(new StringBuffer().append("Invalid packet length: ").append(length).toString());
        }
        // The checksum covers length bytes starting at the command byte, matching how
        // PacketWriter.finish computes it.
        final int expectedCrc = Checksum.compute(this.decoded, 2, length);
        if (expectedCrc != crc) {
            throw new IOException(new StringBuffer().append("CRC doesn't match: expected=0x").append(HexFormat.format(expectedCrc, 2)).append(" read=0x").append(HexFormat.format(crc, 2)).toString());
        }
        // The reply must echo the request code with bit 7 set. Example: command 16 expects 0x90.
        if (cmd != (command | 0x80)) {
            throw new IOException(new StringBuffer().append("CMD doesn't match: expected=0x").append(HexFormat.format(command, 2)).append(" read=0x").append(HexFormat.format(cmd, 2)).toString());
        }
        System.arraycopy(this.decoded, 3, this.payload, 0, length - 1);
        this.available = length - 1;
        this.position = 0;
    }

    final int readByte() throws IOException {
        if (this.available <= 0) {
            throw new IOException("Not enough bytes");
        }
        final byte b = this.payload[this.position++];
        --this.available;
        return b & 0xFF;
    }

    final int readShort() throws IOException {
        if (this.available < 2) {
            throw new IOException("Not enough bytes");
        }
        // Unsigned big-endian 16 bits. Example: 0x12, 0x34 gives 4660, and 0xFF, 0xFF gives 65535.
        final int n = 0 | (this.payload[this.position++] << 8 & 0xFF00 | (this.payload[this.position++] & 0xFF));
        this.available -= 2;
        return n;
    }

    final int readInt() throws IOException {
        if (this.available < 4) {
            throw new IOException("Not enough bytes");
        }
        // Big-endian and signed. Example: four 0xFF bytes give -1.
        final int n = 0 | ((this.payload[this.position++] & 0xFF) << 24 | (this.payload[this.position++] & 0xFF) << 16 | (this.payload[this.position++] & 0xFF) << 8 | (this.payload[this.position++] & 0xFF));
        this.available -= 4;
        return n;
    }
}
