/*
 * Creates two Deadline objects tied to a MultiplexOutput, both starting from one current-time
 * reading with intervals of 10 and 100, with the timers initially inactive.
 */
package unnamed;

public final class AckTimers
{
  private final MultiplexOutput owner;
  private boolean active;
  private Deadline shortTimer;
  private Deadline longTimer;

  public AckTimers(MultiplexOutput output) {
    this.owner = output;
    this.active = false;
    long now = System.currentTimeMillis();
    this.shortTimer = new Deadline(output, now, 10L);
    this.longTimer = new Deadline(output, now, 100L);
  }
}
