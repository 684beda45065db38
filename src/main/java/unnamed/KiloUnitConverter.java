/*
 * Scales values by 1000 through one lazily created shared instance; toPrimary multiplies and
 * toSecondary divides, so each undoes the other.
 */
package unnamed;

/**
 * Converter - returns v*1000.
 */
public final class KiloUnitConverter extends UnitConverter {

	private static KiloUnitConverter instance = null;

	/**
	 * Get the singleton instance.
	 */
	public static KiloUnitConverter getInstance() {

		if(instance == null) {
			instance = new KiloUnitConverter();
		}
		return instance;
	}

	final double toPrimary(double value) {
		// Example: 2.5 becomes 2500.0.
		return value * 1000.0D;
	}

	final double toSecondary(double value){
		return value / 1000.0D;
	}
}
