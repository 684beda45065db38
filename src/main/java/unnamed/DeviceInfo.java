package unnamed;

/**
 * Device identity read by the info command.
 */
public final class DeviceInfo {
    public long productNumber;
    public long productVersion;
    public int hwVariant;

    final boolean isFault() {
        boolean b;
        // The top byte of the product number is 254.
        if ((this.productNumber >> 24 & 0xFFL) == 254L) {
            b = true;
        }
        else {
            b = false;
        }
        return b;
    }
}
