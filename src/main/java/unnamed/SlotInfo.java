/*
 * A mutable slot record that starts with index -1 and an empty address.
 */
package unnamed;

final class SlotInfo {
    int index;
    String address;

    private SlotInfo(ModemController controller) {
        this.index = -1;
        this.address = "";
    }

    SlotInfo(ModemController controller, byte marker) {
        this(controller);
    }
}
