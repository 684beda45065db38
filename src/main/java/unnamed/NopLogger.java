package unnamed;

/**
 * TraceLogger whose methods all do nothing; each one is final, so a subclass cannot add output.
 */
public class NopLogger implements TraceLogger {
	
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
