package unnamed;

/**
 * Resets the whole device (modem). The reset command is sent at most once during run of the software.
 *
 */

public final class DeviceResetTask implements Runnable {

	private ModemPort modem;
	/**
	 * Static and unsynchronized: shared by all instances for the process lifetime.
	 */
	private static boolean resetSent = false;
	
	/**
	 * @param modem - active port
	 */
	public DeviceResetTask(ModemPort modem) {
		this.modem = modem;
	}

	public final void run() { if(!resetSent) {
		Utils.log("@WatchdogDeviceReset", "Going to RESET!");
		resetSent = true;
		try {
			// If sending fails, resetSent stays true, so no later task retries.
			modem.sendCommand("at+cfun=1,1\r");
		}
		catch(ATException e) {
			SlaveThread.create().markDone();
			e.printStackTrace();
		}
	}}
}
