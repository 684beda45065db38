package unnamed;

/**
 * Linear converter that scales a value by a fixed factor.
 */
public final class ScaleFactorConverter extends UnitConverter
{
    /**
     * One shared instance, created lazily on first use; the check is unsynchronized.
     */
    private static ScaleFactorConverter instance;
    public static ScaleFactorConverter getInstance()
    {
        if (instance == null)  instance = new ScaleFactorConverter();
        return instance;
    }

    /**
     * Multiplies by the fixed factor; toSecondary divides by it, so the two are inverses.
     */
    final double toPrimary(double value)
    { return value * 0.02278080697928026 + 0.0; }

    final double toSecondary(double value)
    { return value / 0.02278080697928026 + 0.0; }
}
