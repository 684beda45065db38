/*
 * Maps a millivolt reading to a temperature. toPrimary recovers the node voltage, solves the
 * divider for a resistance, and looks that up in the Pt1000Table. toSecondary models the divider
 * and the drive stage to get millivolts back from a resistance.
 */
package unnamed;

/**
 * Converts a measured voltage to temperature, going through the resistance.
 */
public final class ThermistorConverter extends Pt1000Table
{
    private static ThermistorConverter instance;
    public static ThermistorConverter getInstance()
    {
        if (instance == null)  instance = new ThermistorConverter();
        return instance;
    }

    final double toPrimary(double value)
    {
        // Millivolts become volts, offset by 1.65 and halved, so 0 mV gives 0.825 V.
        value = (value / 1000.0 + 1.65) / 2.0;

        final double    rc1 = 1000.0;
        final double    r2 = 22.0;
        // r1 is the node voltage as a fraction of 3.3 V: 0.825 gives 0.25, and the resistance is
        // (22 − 0.25·1022)/(0.25 − 1) ≈ 311.3.
        final double    r1 = value / 3.3;

        value = (r2 - r1 * (rc1 + r2)) / (r1 - 1.0);

        value = interpolateTemp(value);
        return value;
    }

    final double toSecondary(double value)
    {
        // first calculate the divider voltage.
        final double resRht = 1000.0;
        final double resTemp = 22.0;
        final double vIn = 3.3;
        // The divider output is the resistance plus 22 over that sum plus 1000, scaled by 3.3 V.
        final double vOut = (value + resTemp) / (value + resTemp + resRht) * vIn;

        // then calculate the drive voltage.
        final double resDrv = 10e3;
        final double vDrv = resDrv * (vOut / 20e3 - (vIn - vOut) / 20e3) + vOut;
        value = vDrv;

        value *= 1000.0;
        return value;
    }
}
