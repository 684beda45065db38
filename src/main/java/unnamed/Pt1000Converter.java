/*
 * Takes a resistance as input: toPrimary interpolates it to a temperature through the Pt1000Table,
 * and toSecondary returns its input unchanged. One shared instance is created on the first
 * getInstance call.
 */
package unnamed;

/**
 * Converts resistance to temperature, internally representation is resistance.
 */
public final class Pt1000Converter extends Pt1000Table
{
    private static Pt1000Converter instance;
    public static Pt1000Converter getInstance()
    {
        if (instance == null)  instance = new Pt1000Converter();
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
