/*
 * Folds one byte into a running checksum and returns the new value.
 */
package unnamed;

public interface CrcUpdater {

	public long update(long aCURR, byte aIN);

}
