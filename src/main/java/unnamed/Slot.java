/*
 * Per-slot sender state that WindowController adjusts: a credit count and a position counter.
 * Subclasses report through isBusy and hasMore whether the slot is occupied or has more to send.
 */
package unnamed;

public abstract class Slot extends Node {

  private byte credits;
  private byte position;

  protected abstract boolean isBusy();

  protected abstract boolean hasMore();

  Link linkOf() {
    return super.linkOf();
  }

  byte setPosition(byte position) {
    return this.position = position;
  }

  byte getPosition() {
    return this.position;
  }

  byte resetCredits(byte _position) {
    return credits = 0x00;
  }

  /**
   * decrementCredits and incrementPosition return the value before the change; incrementCredits
   * returns the value after it.
   */
  byte decrementCredits() {
    return credits--;
  }

  byte incrementCredits() {
    return ++credits;
  }

  byte getCredits() {
    return credits;
  }

  byte incrementPosition() {
    return position++;
  }

}
