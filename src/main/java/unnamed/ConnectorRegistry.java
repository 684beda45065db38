package unnamed;

import java.util.Hashtable;

/**
 * Named connection threads (e.g. the "mux0" serial multiplexer), so they can be found by name.
 */
public final class ConnectorRegistry {

	private static final Hashtable connectors = new Hashtable();

	private ConnectorRegistry() {
	}

	/** Registers the thread under name, replacing any earlier one. */
	public static void register(String name, ConnectionThread connector) {
		// Hashtable is synchronized, so threads may register at once; a null name or thread throws
		// NullPointerException.
		connectors.put(name, connector);
	}
}
