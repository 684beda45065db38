package unnamed;

import java.util.TimerTask;

// PULSE OUTPUT HANDLER CLASS
//***************************
/** 
 * Helper class, based on TimerTask implementation, for output switch delay.
 * One instance is created for each scheduled switch.
 */
final class RegulationTimeoutTask extends TimerTask
{
	private final OutputElement owner;

    /**
     * Constructor.
     * @param owner The output to notify.
     */
    public RegulationTimeoutTask(OutputElement owner)
    {
        this.owner = owner;
    }
    
    /**
     * Execute the pending action (if any).
     */
    public void run()
    {
    	// Runs on the timer's thread. onTimeout() takes the output's lock, so it waits for any
    	// locked call in progress.
    	owner.onTimeout();
    }
} //pulse output handler
