/*
 * Holds one lazily created, shared set of connection parameters with fixed defaults and getters
 * only: bearer type, access point, username, password and timeout. TcpNetwork reads these values
 * to build its socket URL.
 */
package unnamed;

public final class ConnectionSettings {
	private String bearerType = "gprs"; // use gprs as default bearer
	private String accessPoint = "internet"; // APN profile name
	private String username = "";
	private String password = "";
	
	private int timeout = 60;
	
	private static ConnectionSettings instance;
	
	/**
	 * Creates the single instance on the first call; every later call returns that same object.
	 */
	public static ConnectionSettings getInstance() {
		if (instance == null) {
			instance = new ConnectionSettings();
		}
		return instance;
	}
	
	public final String getBearerType() {
		return bearerType;
	}
	
	public final String getAccessPoint() {
		return accessPoint;
	}
	
	public final int getTimeout() {
		return timeout;
	}
	
	public final String getUsername() {
		return username;
	}
	
	public final String getPassword() {
		return password;
	}
}
