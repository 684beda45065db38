/*
 * Hands out loggers; createLogger always returns a new NullLogger. The static block resolves two
 * classes by name when the class loads, and a name that cannot be found makes class initialization
 * fail with NoClassDefFoundError.
 */
package unnamed;

public class LoggerFactory {
	
	private static String loggerName;
	private static Class loggerClass;
	private static Class nopLoggerClass;

	static {
		Class cls;
		if (((cls = loggerClass) != null) || (cls = loggerClass = classForName("kt")) != null) {
			cls.getName();
		}
		loggerName = null;
		if (((cls = nopLoggerClass) != null) || (cls = nopLoggerClass = classForName("kr")) != null) {
			cls.getName();
		}
	}

	public static TraceLogger createLogger() {
		return new NullLogger();
	}

	/**
	 * Turns the checked ClassNotFoundException into an Error, so static initializers can call it
	 * without a try block.
	 */
	private static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
}
