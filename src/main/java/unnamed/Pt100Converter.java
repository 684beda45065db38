/*
 * Takes a resistance as input: toPrimary interpolates it to a temperature through the RtdTable,
 * and toSecondary returns its input unchanged. One shared instance is created on the first
 * getInstance call.
 */
package unnamed;

/**
 * Converts a value to temperature, internally representation is resistance.
 */
public final class Pt100Converter extends RtdTable
{
    private static Pt100Converter instance;

    public static Pt100Converter getInstance()
    {
        if (instance == null)  instance = new Pt100Converter();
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
