/*
 * toPrimary divides by 50 and toSecondary multiplies by 50; the /1000 and *1000 steps cancel, so
 * 500 becomes 10 and back. One shared instance is created on the first getInstance call.
 */
package unnamed;

/**
 * Converter that divides a value by a factor of 50.
 */
public final class TimeScaleConverter extends UnitConverter
{
    private static TimeScaleConverter instance;
    public static TimeScaleConverter getInstance()
    {
        if (instance == null)  instance = new TimeScaleConverter();
        return instance;
    }

    final double toPrimary(double value)
    {
        value /= 1000.0;
        value /= 50.0;
        value *= 1000.0;
        return value;
    }

    final double toSecondary(double value)
    {
        value /= 1000.0;
        value *= 50.0;
        value *= 1000.0;
        return value;
    }
}
