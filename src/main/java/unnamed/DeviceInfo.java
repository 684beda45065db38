package unnamed;

/**
 * Device identity read by the info command.
 */
public final class DeviceInfo {
    public long serial;
    public long time;
    public int kind;

    final boolean isFault() {
        boolean b;
        // The top byte of the serial is 254.
        if ((this.serial >> 24 & 0xFFL) == 254L) {
            b = true;
        }
        else {
            b = false;
        }
        return b;
    }
}
