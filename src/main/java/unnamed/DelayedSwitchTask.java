package unnamed;

import java.util.TimerTask;

/**
 * Provide input debounce/delay
 */
public final class DelayedSwitchTask extends TimerTask
{
    private final DelayedBinaryOutput owner;
    private final boolean newValue;

    /**
     * Create new task.
     * @param owner The input to update.
     * @param param The new value for the input after the delay.
     */
    public DelayedSwitchTask(DelayedBinaryOutput owner, boolean param)
    {
        this.owner = owner;
        newValue = param;
    }

    /**
     * Delayed value application
     */
    public void run()
    {
        // Runs on the timer's thread. A task cancelled by update() or setStart() before it fires
        // never reaches this call.
        owner.applyValue(newValue);
    }
}
