/*
 * Logging contract for the network classes. Each call names the calling class and method and a
 * message id, with an optional argument array and, for errors, a throwable.
 */
package unnamed;

public interface TraceLogger {
	
	public abstract void logInfo(String className, String methodName, String messageId, Object[] message);
	public abstract void logTrace(String className, String methodName, String messageId);

	public abstract void logDebug(String className, String methodName, String messageId, Object[] message);

	public abstract void logError(String className, String methodName, String messageId, Object[] message, Throwable t);

	public abstract void logWarn(String className, String methodName, String messageId);
	
}
