/*
 * One window item in flight: the slot it belongs to, a state byte and a done flag.
 */
package unnamed;

public final class Entry {

  Slot    slot;

  byte    state;
  boolean done;

  protected Entry() {}

}
