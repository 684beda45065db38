package unnamed;

/**
 * The two analog inputs read from the ESP bridge (EspClient.readAnalog): value, status flags
 * (passed on as the forced mode) and the input type the bridge reports for each.
 */
public final class AnalogReadings
{
	/**
	 * This is a plain holder with no checks; every field starts at zero until it is filled.
	 */
	public double ain1Value;
	public int ain1Flags;
	public int ain1Type;
	public double ain2Value;
	public int ain2Flags;
	public int ain2Type;
}
