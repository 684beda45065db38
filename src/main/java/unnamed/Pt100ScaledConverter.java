/*
 * Takes ten times a resistance as input. The inherited interpolateTemp divides by 10 before the
 * RtdTable lookup, so 1000 maps to 100.0 ohms and 0 degrees; toSecondary returns its input
 * unchanged.
 */
package unnamed;

/**
 * Converts a scaled value to temperature, internally representation is resistance.
 */
public final class Pt100ScaledConverter extends ScaledRtdConverter
{
    private static Pt100ScaledConverter instance;

    public static Pt100ScaledConverter getInstance()
    {
        if (instance == null)  instance = new Pt100ScaledConverter();
        return instance;
    }

    final double toPrimary(double value)
    {
        value = interpolateTemp(value);
        return value;
    }

    final double toSecondary(double value)
    {
        return value;
    }
}
