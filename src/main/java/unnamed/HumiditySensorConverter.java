/*
 * Converts a millivolt reading to a temperature. It derives a node voltage, solves the two divider
 * branches for a resistance, and interpolates that through the Pt1000Table. toSecondary computes a
 * millivolt value back from its input with a single closed formula.
 */
package unnamed;

/**
 * Conversion formulas for a specific sensor circuit.
 */
public final class HumiditySensorConverter extends Pt1000Table
{
    private static HumiditySensorConverter instance;
    public static HumiditySensorConverter getInstance()
    {
        if (instance == null)  instance = new HumiditySensorConverter();
        return instance;
    }

    final double toPrimary(double value)
    {
        final double    vRef = 1.2123339658444023;
        // The reading is converted from millivolts, halved, and added to the reference to give the
        // node voltage.
        final double    vLo = vRef + value / 1000.0 * 0.5;

        // resistance from the currents through both divider branches
        final double    rRht = vLo / ((3.3 - vLo) / 2200.0 + (1.1709677419354838 - vLo) / 10000.0);

        value = interpolateTemp(rRht);
        return value;
    }

    final double toSecondary(double value)
    {
        final double    vRef = 1.2123339658444023;
        value = (vRef * (-2.2E07 - value * 10000.0 - value * 2200.0) + value * 33000.0 + value * 2576.1290322580644)
                / (0.5 * (10000.0 * (value + 2200.0) + value * 2200.0));
        value *= 1000.0;
        return value;
    }
}
