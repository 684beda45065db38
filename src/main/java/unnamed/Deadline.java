/*
 * Holds a start time and an interval length as a plain value pair.
 */
package unnamed;

public final class Deadline { private long startTime; private long interval;
  public Deadline(MultiplexOutput multiplexOutput, long start, long interval) {
    this.startTime = start;
    this.interval = interval;
  }
}
