/*
 * Tracks up to 16 slots as bits in short masks, where each method sets, clears or tests the bit 1
 * << index. A slot is in use while it is active, blocked or reserved. promote, enqueue and
 * flushPending feed two work masks, ready and queued, which takeReady and takeQueued drain one
 * slot per call. Both take methods share one round-robin cursor, so successive picks rotate
 * through the slots rather than favouring low numbers.
 */
package unnamed;

public class SlotSet
{
  private short active = 0; private short pending = 0;
  private short blocked = 0; private short reserved = 0;
  protected short flags = 0;
  private short ready = 0; private short queued = 0;
  private byte cursor = 0;

  public final boolean release(byte index) {
    short i = (short)(1 << index);
    // True only if the slot was active or reserved and not blocked. For example, index 3 with
    // active 0x0008 and blocked 0 gives a mask of 8 and returns true. The active and reserved bits
    // are cleared either way, and the blocked bit is kept.
    short mask = (short)((this.active | this.reserved) & (this.blocked ^ 0xFFFFFFFF) & i);
    this.active = (short)(this.active & (i ^ 0xFFFFFFFF));
    this.reserved = (short)(this.reserved & (i ^ 0xFFFFFFFF));
    if (mask != 0) return true;
    return false;
  }

  public final boolean releaseBlocked(byte index) {
    short i = (short)(1 << index);
    // The mirror of release: true only if the slot was blocked and neither active nor reserved.
    // Only the blocked bit is cleared.
    short mask = (short)(this.blocked & ((this.active | this.reserved) ^ 0xFFFFFFFF) & i);
    this.blocked = (short)(this.blocked & (i ^ 0xFFFFFFFF));
    if (mask != 0) return true;
    return false;
  }

  public final void activate(byte index) {
    this.active = (short)(this.active | 1 << index);
  }

  public final void flushPending(byte index) {
    short i = (short)(1 << index);
    // Moves the slot's pending bit into queued only if it was set; a slot that was not pending
    // stays out of queued.
    this.queued = (short)(this.queued | this.pending & i);
    this.pending = (short)(this.pending & (i ^ 0xFFFFFFFF));
  }

  public final void setPending(byte index) {
    this.pending = (short)(this.pending | 1 << index);
  }

  public final void block(byte index) {
    this.blocked = (short)(this.blocked | 1 << index);
  }

  public final void reserve(byte index) {
    this.reserved = (short)(this.reserved | 1 << index);
  }

  public final void promote(byte index) {
    // Only a reserved slot can become ready; for any other slot this does nothing.
    this.ready = (short)(this.ready | this.reserved & 1 << index);
  }

  public final void enqueue(byte index) {
    this.queued = (short)(this.queued | 1 << index);
  }

  public final boolean isPending(byte index) {
    if ((this.pending & (short)(1 << index)) != 0) return true;
    return false;
  }

  public final boolean isFree(byte index) {
    // Free means none of active, blocked or reserved is set; pending, ready and queued do not
    // count.
    if (((this.active | this.blocked | this.reserved) & (short)(1 << index)) == 0) return true;
    return false;
  }

  public final boolean isBlocked(byte index) {
    if ((this.blocked & (short)(1 << index)) != 0) return true;
    return false;
  }

  public final boolean hasWork() {
    if (this.ready != 0 || this.queued != 0) return true;
    return false;
  }

  public final byte takeReady() {
    if (this.ready != 0) {
      byte slot = nextSetBit(this.ready);
      // Clears the chosen bit, so each promoted slot is handed out once.
      this.ready = (short)(this.ready & ((short)(1 << slot) ^ 0xFFFFFFFF));
      return slot;
    }
    return -1;
  }

  public final byte takeQueued() {
    if (this.queued != 0) {
      byte slot = nextSetBit(this.queued);
      this.queued = (short)(this.queued & ((short)(1 << slot) ^ 0xFFFFFFFF));
      return slot;
    }
    return -1;
  }

  // Round-robin search for a set bit, starting at the cursor and wrapping around.
  private byte nextSetBit(short mask) {
    byte b, start;
    // Scans from the cursor up to bit 15, then from bit 0 to just before the start. For example,
    // with cursor 14 and mask 0x0005, bits 14 and 15 are clear, the wrap finds bit 0, returns 0
    // and moves the cursor to 1.
    short bit = (short)(1 << (b = start = this.cursor));
    while (b < 16) {
      if ((mask & bit) != 0) {
        this.cursor = (byte)((b + 1) % 16);
        return b;
      }
      b++;
      bit = (short)(bit << 1);
    }

    bit = (short)(1 << (b = 0));
    while (b < start) {
      if ((mask & bit) != 0) {
        this.cursor = (byte)((b + 1) % 16);
        return b;
      }
      b++;
      bit = (short)(bit << 1);
    }
    // Only an empty mask gets here; both take methods test for zero first, so they never do.
    return -1;
  }
}
