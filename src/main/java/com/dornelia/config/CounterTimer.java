/*
 * TimerTask that calls CounterManager.onTick for its owner on each run. It logs any Exception, so
 * a failing tick does not end the Timer's thread.
 */
package com.dornelia.config;

import java.util.TimerTask;

//Timer task that ticks the counter manager
final class CounterTimer extends TimerTask
{
    private final CounterManager owner;

    CounterTimer(CounterManager owner)
    { this.owner = owner; }

    public final void run()
    {
        try {
            CounterManager.onTick(owner);
        } catch (Exception ex) {
            CounterManager.log("CntManagerTimer [EXCEPTION] " +
                ex.getMessage());
        }
    }
}
