/*
 * Scales values by one thousandth through one lazily created shared instance; toPrimary divides
 * and toSecondary multiplies, so each undoes the other.
 */
package unnamed;

/**
 * Converter - returns v/1000.
 */
public final class MilliUnitConverter extends UnitConverter {

	private static MilliUnitConverter instance = null;

	/**
	 * Get the singleton instance.
	 */
	public static MilliUnitConverter getInstance() {

		if(instance == null) {
			instance = new MilliUnitConverter();
		}
		return instance;
	}

	final double toPrimary(double value) {
		// Example: 2500 becomes 2.5.
		return value / 1000.0;
	}

	final double toSecondary(double value){
		return value * 1000.0;
	}
}
