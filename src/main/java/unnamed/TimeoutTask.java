package unnamed;

import java.util.TimerTask;

/**
 * When run, it only sets the owner's update flag to true.
 */
final class TimeoutTask extends TimerTask {
    private final ModemController owner;

    TimeoutTask(ModemController owner) {
        this.owner = owner;
    }

    public final void run() {
        ModemController.requestUpdate(this.owner, true);
    }
}
