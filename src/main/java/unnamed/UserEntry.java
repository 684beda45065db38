package unnamed;

/**
 * One user of the device, an element of DeviceConfig.users: a phone number (or access code) with
 * its permissions and flags. Events, SMS replies and calls look users up by this number.
 */
public final class UserEntry {

	/** Position in DeviceConfig.users; TaggedValue.index refers to it. */
	public int index;
	/** Phone number, or an access code, that identifies the user. */
	public String phoneNumber = "";
	public String name = "";
	/** Text put before event SMS sent to this user. */
	public String messagePrefix = "";
	/** Cloud id of the user for MQTT event records. */
	public String endpoint = "";
	/** Greater than 0: the user may raise call events. */
	public int permissions;
	/** 0x1 no SMS or call, 0x8 no user event on a call, 0x80 incoming call is answered. */
	public int flags;
	/** 1-based output switched by the user's 0x12xx event when it has no actions; 0 = none. */
	public int outputNumber;
	/** Cleared by USER DIS / DEL and CODE DEL. */
	public boolean enabled = true;

	/**
	 * index must equal the entry's position in DeviceConfig.users.
	 */
	public UserEntry(int index) {
		this.index = index;
	}

	/** True when the slot holds no number. */
	public boolean isEmpty() {
		// phoneNumber must not be null, or this method and matches throw NullPointerException.
		return phoneNumber.length() == 0;
	}

	/** True for a user with a number that has not been disabled. */
	public boolean isEnabled() {
		// A disabled user keeps its number.
		return enabled && !isEmpty();
	}

	/** True when the given phone number is this user's. */
	public boolean matches(String phone) {
		// A disabled user still matches, so callers must also check isEnabled. Only the argument
		// is trimmed, so a stored number with leading or trailing spaces never matches. An empty
		// slot never matches, and a null phone throws.
		return !isEmpty() && phoneNumber.equals(phone.trim());
	}

	public String toString() {
		return index + ": '" + phoneNumber + "' name='" + name + "' perm=" + permissions + " flags=0x"
				+ Integer.toHexString(flags) + " out=" + outputNumber + (enabled ? "" : " disabled");
	}
}
