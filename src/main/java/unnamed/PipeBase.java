/*
 * Attaches an endpoint to a multiplexer's WindowController under a slot number below 16, and
 * releases it under the same lock. release re-checks the controller inside the lock, so a
 * concurrent detach makes it return false.
 */
package unnamed;

public abstract class PipeBase
  extends DataEndpoint
{
  public final boolean attach(PacketMultiplexer mux, int slot) {
    return tryAttach(mux.lock, slot);
  }

  private boolean tryAttach(WindowController controller, int slot) {
    if (slot >= 16) return false;

    synchronized (controller) {
      return controller.attach(this, (byte)slot);
    }
  }

  public final boolean release() {
    WindowController lock;
    if ((lock = getController()) == null) return false;

    synchronized (lock) {
      if (lock != getController()) return false;
      return super.release();
    }
  }

  protected final boolean isIdle() {
    synchronized (getController()) {
      return enqueue();
    }
  }
}
