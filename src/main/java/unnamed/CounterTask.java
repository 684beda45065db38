package unnamed;

import java.util.TimerTask;

import com.dornelia.config.ChannelManager;
import com.dornelia.config.DeviceConfig;

/**
 * TimerTask that takes the pending count and publishes it.
 */
public final class CounterTask extends TimerTask {

	private int pendingCount = 0;
	private int lastCount = 0;

	public final synchronized void run() {

		// Each run takes the count accumulated since the previous run and starts over at zero;
		// both methods lock the task so no increment is lost.
		this.lastCount = this.pendingCount;
		this.pendingCount = 0;
		if(DeviceConfig.deviceType == 7){

			ChannelManager.getInstance().setValue(ChannelManager.channel5, this.lastCount);
		}
	}

	/**
	 * Increment the pending count.
	 */
	public final synchronized void increment() {
		pendingCount++;
	}

}
