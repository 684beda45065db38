package unnamed;

/**
 * Position counters of two phases, compared under a mask.
 */
public final class CounterPosition
{
    public int phaseA = 0;
    public int phaseB = 0;
    /**
     * Phase differences are masked by this value, so with 0xFFFF the counters wrap at 16 bits.
     */
    public int mask = 0xFFFF;

    public final String toString()
    {
        return "lh " + phaseA + ", hl " + phaseB;
    }
}
