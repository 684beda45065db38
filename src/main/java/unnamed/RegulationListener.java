package unnamed;

/**
 * The regulation listener is called after every
 * check for the output, in order to apply a small
 * regulation.
 */
public interface RegulationListener
{
    /**
     * allowTimer is true from updateInput() and false from writeOutput().
     */
    public boolean decide(OutputElement sender, boolean rawNewValue, int newValue, int currentValue, boolean timerOn, boolean allowTimer);
}
