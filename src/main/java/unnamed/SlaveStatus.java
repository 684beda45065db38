package unnamed;

/**
 * Status reported by the protocol MCU behind EspClient.
 */
public final class SlaveStatus {
    /** Bit 0 set: the MCU's link to the field bus works. */
    public int comm;
    /** The protocol the MCU is running, compared with the configured one. */
    public int protocol;
    /** MCU uptime. */
    public long uptime;
}
