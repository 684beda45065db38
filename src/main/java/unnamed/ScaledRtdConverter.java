package unnamed;

/**
 * Table converter whose input is scaled down by a factor of 10
 * before the lookup.
 */
public abstract class ScaledRtdConverter extends RtdTable
{
    /**
     * Divides the input by 10 before the table lookup, so 1000.0 is looked up as 100.0 and gives
     * 0.0.
     */
    protected final double interpolateTemp(double r)
    { return super.interpolateTemp(r / 10.0); }
}
