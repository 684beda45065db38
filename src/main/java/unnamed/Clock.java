package unnamed;

/**
 * The device clock: wall-clock time in milliseconds and elapsed-time tests.
 */
public final class Clock {

	private Clock() {
	}

	/** Current time in ms (the module clock, set to local time from the network). */
	public static long now() {
		return System.currentTimeMillis();
	}

	/** True when at least ms milliseconds have passed since start; a start of 0 is always overdue. */
	public static boolean hasElapsed(long start, long ms) {
		// Uses the wall clock, so a network time update that moves it can end a wait early or
		// late.
		return now() - start >= ms;
	}

	/** Same test as hasElapsed. */
	public static boolean isElapsed(long start, long ms) {
		return hasElapsed(start, ms);
	}
}
