/*
 * An immutable wrapper for one long value; the constructor's second argument is not stored.
 */
package unnamed;

public final class LongValue {
	private long value;

	public LongValue(long value, int freeMemory) {
		this.value = value;
	}
	
	public final long getValue() {
		return this.value;
	}	
}
