/*
 * Turns an address URI into a NetworkConnection. The scheme prefix chooses plain TCP (TcpNetwork,
 * default port 1883) or a secure link (SslNetwork, default port 8883), and the host and port are
 * cut from the rest of the string. The static block resolves a class name for log messages and
 * takes a logger from LoggerFactory before any method runs.
 */
package unnamed;

public class NetworkFactory {
	
	private static String logName;
	private static TraceLogger logger;
	private static Class classRef;
	
	static {
		Class cls;
		// If class "m" cannot be found, initialization of this class fails; otherwise its name
		// becomes the class label in every log call.
		if (((cls = classRef) != null) || (cls = classRef = classForName("m")) != null) {
			logName = cls.getName();
		}
		logger = LoggerFactory.createLogger();
	}
	
	/**
	 * Maps an address URI to a connection by its scheme prefix; an unknown scheme, or the local one
	 * (which has no transport), throws IllegalArgumentException with the address as the message.
	 */
	public final NetworkConnection createNetworkModule(String address) {
		logger.logDebug(logName, "createNetworkModule", "115", new Object[] { address });
		
		// 0 = plain TCP, 1 = SSL/TLS, 2 = local
		int type = -1;
		if (address.startsWith("tcp://")) {
			type = 0;
		}
		if (address.startsWith("ssl://")) {
			type = 1;
		}
		if (address.startsWith("tls://")) {
			type = 1;
		}
		if (address.startsWith("tcps://")) {
			type = 1;
		}
		if (address.startsWith("local://")) {
			type = 2;
		}
		if (type == -1) {
			throw new IllegalArgumentException(address);
		}
		
		NetworkConnection module;
		
		switch (type) {
						
			case 0:
				String ipAdd = address.substring(6);
				String host = parseHost(ipAdd);
				int port = parsePort(ipAdd, 1883);
				
				module = new TcpNetwork(host, port);
				break;
				
			case 1:
				String sslIpAdd;
				
				if (address.startsWith("tcps://")) {
					sslIpAdd = address.substring(7);
				} else {
					sslIpAdd = address.substring(6);
				}
				String sslHost = parseHost(sslIpAdd);
				int sslPort = parsePort(sslIpAdd, 8883);
				
				module = new SslNetwork(sslHost, sslPort);
				break;
				
			default:
				// no transport for the local scheme
				throw new IllegalArgumentException(address);
		}
		
		return module;
		
	}
	
	private static int parsePort(String addr, int defaultPort) {
		// Uses the last colon, so "host" alone gets the default port. The text after the colon
		// must be a decimal integer, or Integer.valueOf throws NumberFormatException; "host:" also
		// throws.
		int colonIdx = addr.lastIndexOf(':');
		int port;
		if (colonIdx == -1) {
			port = defaultPort;
		} else {
			port = Integer.valueOf(addr.substring(colonIdx + 1));
		}
		
		return port;
	}
	
	
	private static String parseHost(String addr) {
		// The host is the text after the last slash and before the last colon; for example,
		// "a/b:80" gives "b", and "b" alone gives "b".
		int slashIdx = addr.lastIndexOf('/');
		int colonIdx = addr.lastIndexOf(':');
		int lastIdx;
		if (colonIdx == -1) {
			lastIdx = addr.length();
		} else {
			lastIdx = colonIdx;
		}
		
		return addr.substring(slashIdx + 1, lastIdx);
	}

	/**
	 * Returns a fixed string that says nothing about the factory's state.
	 */
	public String toString() {
		String myString  = "[MqttMicroNetworkFactory.java]: .toString() not yet implemented.";
		
		return myString;
	}
	
	private static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
}
