package unnamed;

/**
 * Told when a connection has been shut down.
 */
public interface CloseListener {

	/**
	 * Takes no arguments; the listener must know which connection it watches.
	 */
	void onClose();
}
