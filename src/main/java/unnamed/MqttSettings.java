package unnamed;

/**
 * The MQTT reporter's broker: flags (bit 0 enabled, bit 1 periodic), address, TLS mode (1 = ssl),
 * client credentials and topic prefix.
 */
public final class MqttSettings {

	public int flags;
	public String host = "";
	public int port = 1883;
	public int tlsMode;
	public int reportIntervalSec = 60;
	public String clientId = "";
	public String username = "";
	public String password = "";
	public String topicPrefix = "";

	public boolean isEnabled() {
		return (flags & 1) != 0;
	}

	public boolean isPeriodic() {
		// An interval of 0 or less keeps it non-periodic even with bit 1 set.
		return (flags & 2) != 0 && reportIntervalSec > 0;
	}

	public String toString() {
		// The password is left out of this text.
		return (isEnabled() ? "ENABLED " : "disabled ") + (tlsMode == 1 ? "ssl://" : "tcp://") + host + ":" + port
				+ " interval=" + reportIntervalSec + " client='" + clientId + "' user='" + username + "' prefix='" + topicPrefix + "'";
	}
}
