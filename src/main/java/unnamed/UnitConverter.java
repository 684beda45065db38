package unnamed;

/**
 * Abstract base class for unit scaling.
 */
public abstract class UnitConverter {

	/**
	 * toPrimary maps calibrated readings to the value the limits use; toSecondary is its inverse
	 * and is applied to calibration points.
	 */
	abstract double toPrimary(double value);

	abstract double toSecondary(double value);

}
