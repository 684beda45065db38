/*
 * Base for endpoints bound to one WindowController at one slot index. release and enqueue hand the
 * endpoint to that controller. The controller then pulls outgoing data through tryProcess and
 * passes received payloads to process.
 */
package unnamed;

public abstract class DataEndpoint extends Node {

  private WindowController controller;
  private byte             slotIndex;

  protected boolean release() {

    WindowController controller = this.controller;

    // The field is copied once, so the null check and the call see the same controller. An
    // unattached endpoint gets false.
    return (controller != null) ? controller.detach(this) : false;
  }

  protected final boolean enqueue() {
    // Unlike release, this has no null check, so calling it before attach throws
    // NullPointerException.
    return controller.send(this);
  }

  protected void onDetached() {}

  protected abstract boolean tryProcess(Packet packet);

  protected abstract void process(Packet packet);

  protected final WindowController getController() {
    return this.controller;
  }

  Link linkOf() {
    return super.linkOf();
  }

  WindowController setController(WindowController controller) {
    return (this.controller = controller);
  }

  byte setSlotIndex(byte slotIndex) {
    return this.slotIndex = slotIndex;
  }

  byte getSlotIndex() {
    return this.slotIndex;
  }

}
