package unnamed;

/**
 * One breakpoint of an analog input's piecewise-linear curve: the converted reading
 * (time, the x axis) maps to the output value (value, the y axis).
 */
public final class CurvePoint
{
	/** The converted reading (x). */
	public double time;
	/** The output value for that reading (y). */
	public double value;
	/** The two extra words of the breakpoint record, kept as given (0 from every caller). */
	public int extraA;
	public int extraB;

	/**
	 * Stores the values as given; nothing here sorts or checks the breakpoints.
	 */
	public CurvePoint(double time, double value, int extraA, int extraB)
	{
		this.time = time;
		this.value = value;
		this.extraA = extraA;
		this.extraB = extraB;
	}
}
