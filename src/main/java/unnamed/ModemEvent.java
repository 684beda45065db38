package unnamed;

/**
 * Something that happened on the modem, passed to the ModemEventListeners by ModemController.
 * Types: 0 incoming call, 1 incoming SMS, 10 outgoing call, 11 outgoing SMS, 12 invalid call
 * address, 13 SIM/PIN problem.
 */
public final class ModemEvent {
    public final int type;
    /** Phone number of the other side, "" when there is none. */
    public final String address;
    /** SMS text, call text or problem description. */
    public final String text;

    public ModemEvent(int type, String address, String text) {
        this.type = type;
        this.address = address;
        this.text = text;
    }

    /**
     * Address and text go in as they are, quotes unescaped; a null field appears as "null".
     */
    public String toString() {
        return new StringBuffer("ModemEvent[type=").append(type).append(", address='").append(address)
                .append("', text='").append(text).append("']").toString();
    }
}
