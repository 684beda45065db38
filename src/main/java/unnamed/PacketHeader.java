package unnamed;

/**
 * Two-byte header: head holds a 4-bit route id and a sequence, flags a 4-bit slot, a 3-bit type
 * and a last flag.
 */
public final class PacketHeader {
  public byte head;
  public byte flags;

  public final byte getRouteId() {
    return (byte)(this.head & 0xF);
  }

  public final byte getSlot() {
    return (byte)(this.flags & 0xF);
  }

  public final byte getType() {
    return (byte)(this.flags >>> 4 & 0x7);
  }

  public final boolean isLast() {
    if (this.flags >>> 7 != 0) return true;
    return false;
  }

  public final void set(byte routeId, byte sequence) {
    // Writes the head byte; sequence bits above 4 are not masked here.
    this.head = (byte)(routeId & 0xF | sequence << 4);
  }

  public final void set(byte slot, byte type, boolean islast) {
    // Slot 5, type 2, last gives 0x80 | 0x20 | 0x05 = 0xA5.
    this.flags = (byte)((islast ? 128 : 0) | type << 4 & 0x70 | slot & 0xF);
  }
}
