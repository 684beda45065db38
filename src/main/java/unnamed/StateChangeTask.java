package unnamed;

import java.util.TimerTask;

/**
 * TimerTask that applies a pending state change of an analog input and sends its event.
 */
public final class StateChangeTask extends TimerTask {

    private int state;
    private int fromState;
    private AnalogInput owner;

    public StateChangeTask(AnalogInput analog, int old, int aState) {

        this.owner = analog;
        this.state = aState;
        this.fromState = old;
    }

    public final void run() {

    	// Runs on the timer thread and writes the owner's fields with no locking; sendEvent uses
    	// fromState as it was captured when the change was scheduled.
    	this.owner.state = this.state;
    	this.owner.targetState = this.state;
    	this.owner.sendEvent(this.fromState, this.state);
    	this.owner.pendingTask = null;
    }
}
