/*
 * A mutable SMS record holding a numeric type, an address and text, with a toString that lists all
 * three.
 */
package unnamed;

public final class SmsEvent {
    public int type;
    public String address;
    public String text;

    public SmsEvent(int type, String address, String text) {
        this.type = type;
        this.address = address;
        this.text = text;
    }

    public final String toString() {
        return new StringBuffer("type=").append(type).append(" address=").append(address).append(" text=").append(text).toString();
    }
}
