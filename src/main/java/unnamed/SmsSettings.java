/*
 * Holds two public flags, requested and confirmed, which both start false.
 */
package unnamed;

public final class SmsSettings {
    public boolean requested;
    public boolean confirmed;

    public SmsSettings() {
        this.requested = false;
        this.confirmed = false;
    }
}
