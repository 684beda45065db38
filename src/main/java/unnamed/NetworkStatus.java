package unnamed;

/**
 * Text of the GSM network registration state, taken from ModemController.
 */
public final class NetworkStatus {

	private static NetworkStatus instance;

	private NetworkStatus() {
	}

	/**
	 * @return the single instance
	 */
	public static synchronized NetworkStatus getInstance() {
		if (instance == null) {
			instance = new NetworkStatus();
		}
		return instance;
	}

	/**
	 * Describes the registration state (+CREG).
	 * @param detailed true to add the +CREG code and the operator name
	 * @return REGISTERED, ROAMING or NOT REGISTERED
	 */
	public String describe(boolean detailed) {
		ModemController modem = ModemController.getInstance();
		int status = modem.registrationStatus;
		String text;
		if (status == 1) {
			text = "REGISTERED";
		} else if (status == 5) {
			text = "ROAMING";
		} else {
			text = "NOT REGISTERED";
		}
		if (detailed) {
			text += " (+CREG=" + status + ") " + modem.operatorName;
		}
		return text;
	}
}
