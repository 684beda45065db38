package unnamed;

/**
 * Converts a measured voltage to a resistance and then to a temperature
 * using the table.
 */
public final class AirDensityConverter extends Pt1000Table
{
    private static AirDensityConverter instance;
    public static AirDensityConverter getInstance()
    {
        if (instance == null)  instance = new AirDensityConverter();
        return instance;
    }

    /**
     * The input is divided by 1000 first, so it is scaled by 1000 relative to the formula.
     */
    final double toPrimary(double value)
    {
        value /= 1000.0;

        final double    iR0 = 4700.0;
        final double    iR1 = 200.0;

        final double    density = 1.225;
        final double    vtest = density - value;
        // too low a reading counts as zero
        if (value < 0.05)  return 0.0;

        final double    rx = (iR0 * value - iR1 * vtest) / vtest;
        value = interpolateTemp(rx);
        return value;
    }

    /**
     * Computes the divider output for a resistance, then scales it up by 1000 to match toPrimary.
     */
    final double toSecondary(double value)
    {
        final double    iR0 = 4700;
        final double    iR1 = 200.0;

        value = 1.225 * (value + iR1) / (value + iR1 + iR0);

        value *= 1000.0;
        return value;
    }
}
