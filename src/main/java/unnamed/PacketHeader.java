package unnamed;

/**
 * Two-byte header; flags hold a 4-bit route id, a 3-bit slot and a last flag.
 */
public final class PacketHeader {
  public byte head;
  public byte flags;

  public final byte getRouteId() {
    return (byte)(this.head & 0xF);
  }

  public final byte getPriority() {
    return (byte)(this.flags & 0xF);
  }

  public final byte getSlot() {
    return (byte)(this.flags >>> 4 & 0x7);
  }

  public final boolean isLast() {
    if (this.flags >>> 7 != 0) return true;
    return false;
  }

  public final void set(byte routeId, byte slot) {
    // Writes the head byte; slot bits above 4 are not masked here.
    this.head = (byte)(routeId & 0xF | slot << 4);
  }

  public final void set(byte routeId, byte slot, boolean islast) {
    // Route 5, slot 2, last gives 0x80 | 0x20 | 0x05 = 0xA5.
    this.flags = (byte)((islast ? 128 : 0) | slot << 4 & 0x70 | routeId & 0xF);
  }
}
