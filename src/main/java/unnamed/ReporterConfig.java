package unnamed;

import com.dornelia.config.DeviceConfig;

/**
 * Target of the HTTP reporter: type "none", "gs", "gg" or "cml", the server and the key sent as
 * the device id.
 */
public final class ReporterConfig {

	/**
	 * The defaults turn reporting off: type none, empty host, url and key, and port 80.
	 */
	public String type = "none";
	public String host = "";
	public int port = 80;
	public String url = "";
	public String key = "";

	/** Called after SET changed a value: stores it in the brick; readers use the fields directly. */
	public void apply() {
		DeviceConfig.applySettings();
	}

	public String toString() {
		// url follows the port with no separator, e.g. "gs example:80/in" for url "/in".
		return type + " " + host + ":" + port + url;
	}
}
