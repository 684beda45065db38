package unnamed;

/**
 * Progress of a firmware update on the ESP32 bridge, as read back from the bridge.
 */
public final class UpdateState {

	/** Update state code reported by the bridge. */
	public int state;
	public int detail1;
	public int detail2;
	/** Bit 0x80: the bridge must be restarted. */
	public int flags;

	public UpdateState() {
	}

	/**
	 * Returns the public field state unchanged.
	 */
	public int getState() {
		return state;
	}
}
