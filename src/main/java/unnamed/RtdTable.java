package unnamed;

/**
 * Converts resistance to temperature using a table.
 */
public abstract class RtdTable extends UnitConverter
{
    /**
     * Ascending resistances, paired index by index with temperatures; both arrays must stay the
     * same length.
     */
    private static final double resistances[] =
    {
            80.31, 84.27, 88.22, 92.16, 96.09, 100.0, 103.9, 107.79,
            109.73, 111.67, 115.54, 119.4, 123.24, 127.07, 130.89,
            134.71, 138.51, 157.33, 175.86, 194.10, 212.05, 229.72
    };

    private static final double temperatures[] =
    {
            -50.0, -40.0, -30.0, -20.0, -10.0, 0.0, 10.0, 20.0, 25.0, 30.0,
            40.0, 50.0, 60.0, 70.0, 80.0, 90.0, 100.0, 150.0, 200.0, 250.0,
            300.0, 350.0
    };

    /**
     * Calculates a temperature from a resistance.
     *
     * The temperature = a + b * resistance.
     */
    protected double interpolateTemp(double r)
    {
        // Finds the first entry at or above r and interpolates on the segment ending there. Above
        // the table the last segment is extrapolated; below the first entry the first segment is
        // used. Example: 105.85 lies between 103.9 and 107.79 and gives 15.0.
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
