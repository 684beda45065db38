/*
 * A TraceLogger that discards every call. Each of its five methods has an empty body, so logging
 * through it costs only what the caller spends preparing the arguments, such as building the
 * message arrays.
 */
package unnamed;

public final class NullLogger implements TraceLogger {
		
	private boolean enabled;
	
	public NullLogger() {
		this.enabled = false;
	}

	public final void logInfo(String className, String methodName, String messageId, Object[] message) {
	}

	public final void logTrace(String className, String methodName, String messageId) {
	}

	public final void logDebug(String className, String methodName, String messageId, Object[] message) {
	}

	public final void logError(String className, String methodName, String messageId, Object[] message, Throwable t) {
	}

	public final void logWarn(String className, String methodName, String messageId) {
	}

}
