package unnamed;

/**
 * The 1-byte frame checksum of the stuffed COM1 link (seed 255), fed one byte at a time by
 * StuffingEncoder and StuffingDecoder.
 */
public final class ByteEncoder implements CrcUpdater {

    public final long update(long crc, byte b) {
        // Masked to 0..255 so crc always holds a single byte. For example, 0x1A3 is kept as 0xA3.
        return Checksum.update((int) crc, b) & 0xFF;
    }
}
