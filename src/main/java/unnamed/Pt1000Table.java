package unnamed;

/**
 * Converts resistance to temperature.
 *
 * We have a lookup table and linearly interpolate between values.
 */
public abstract class Pt1000Table extends UnitConverter
{
    /**
     * Ascending resistances paired one to one with temperatures; both arrays must keep the same
     * length.
     */
    private static final double resistances[] =
    {
            980.0, 1030.0, 1135.0, 1247.0, 1367.0, 1495.0, 1630.0,
            1772.0, 1922.0, 2000.0, 2080.0, 2245.0, 2417.0, 2597.0,
            2785.0, 2980.0, 3182.0, 3392.0, 3607.0, 3817.0, 3915.0,
            4008.0, 4166.0, 4280.0
    };

    private static final double temperatures[] =
    {
            -55.0, -50.0, -40.0, -30.0, -20.0, -10.0, 0.0, 10.0,
            20.0, 25.0, 30.0, 40.0, 50.0, 60.0, 70.0, 80.0, 90.0,
            100.0, 110.0, 120.0, 125.0, 130.0, 140.0, 150.0
    };

    /**
     * Calculates a temperature from a resistance.
     *
     * The temperature = a + b * resistance.
     */
    protected static double interpolateTemp(double r)
    {
        // Interpolates on the first segment whose upper end is at or above r, and extrapolates
        // outside the table. Example: 1030.0 gives -50.0; 1082.5 lies halfway to 1135.0 and gives
        // -45.0.
        final int       c = resistances.length;
        int     i = c - 1;
        int     x;

        // dumb linear search, guaranteed to work.
        for (x = 1; x < c; x += 1)  if (r <= resistances[x])  {i = x; break;}
        final double    r0 = resistances[i - 1];
        final double    r1 = resistances[i];
        final double    t0 = temperatures[i - 1];
        final double    t1 = temperatures[i];
        final double    t = t0 + (r - r0) * (t1 - t0) / (r1 - r0);

        return t;
    }
}
