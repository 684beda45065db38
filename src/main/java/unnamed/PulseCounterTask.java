/*
 * A periodic timer task that adds hardware pulse counts to a running total for one channel, stores
 * that total and publishes it to the ChannelManager. The constructor restores the total from
 * LastValueStore. Each run reads the counter, adds the change since the last reading and writes
 * the new total. stop resets the stored total to zero, and release frees the counter and
 * unregisters from DeviceConfig.
 */
package unnamed;

import com.cinterion.io.StartStopPulseCounter;
import com.dornelia.config.ChannelManager;
import com.dornelia.config.DeviceConfig;
import com.dornelia.config.LastValueStore;
import com.dornelia.config.Stoppable;

import java.util.TimerTask;

public final class PulseCounterTask extends TimerTask implements Stoppable {
    private StartStopPulseCounter counter;
    private long total;
    private long lastValue;
    private int channel;
    private CalibrationKey channelKey;

    public PulseCounterTask(int channel, CalibrationKey channelKey) {
        this.counter = null;
        this.total = 0L;
        this.lastValue = 0L;
        // Resumes from the first stored value for this channel, so the total carries over from the
        // store.
        this.total = (long) LastValueStore.readOffsetAndLast(channel, 0)[0];
        this.lastValue = 0L;
        this.channel = channel;
        this.channelKey = channelKey;
        DeviceConfig.registerListener(this);
    }

    public final synchronized void release() {
        try {
            if (this.counter != null) {
                this.counter.release();
                this.counter = null;
            }

            DeviceConfig.unregisterListener(this);
        } catch (Exception ex) {
            Utils.log("GpioCounter.release", new StringBuffer("[EXCEPTION] ").append(ex.getMessage()).toString());
            ex.printStackTrace();
        }

    }

    private synchronized long readCount() {
        long currentValue = 0L;
        // The first call only creates and starts the counter and treats the reading as zero, so no
        // change is added.
        if (this.counter == null) {
            this.counter = new StartStopPulseCounter();
            this.counter.start();
            this.lastValue = 0L;
        } else {
            currentValue = this.counter.getValue();
        }

        if (currentValue != this.lastValue) {
            // A smaller reading means the counter wrapped at 2^31. For example, last 2147483640
            // and current 5 adds 2147483648 - 2147483640 + 5 = 13.
            if (currentValue < this.lastValue) {
                this.total += 2147483648L - this.lastValue + currentValue;
            } else {
                this.total += currentValue - this.lastValue;
            }

            this.lastValue = currentValue;
            Utils.log("GpioCounter.Count", String.valueOf(this.total));
            // The store is written only when the reading changed, so an idle counter causes no
            // writes.
            LastValueStore.writeOffsetAndLast(this.channel, 0, this.total, 0.0D);
        }

        return this.total;
    }

    public final synchronized void stop() {
        this.total = 0L;
        LastValueStore.writeOffsetAndLast(this.channel, 0, this.total, 0.0D);
        Utils.log("GpioCounter.SetFactory", String.valueOf(this.lastValue));
    }

    public final void run() {
        try {
            long count = this.readCount();
            ChannelManager.getInstance().setValue(this.channelKey, count);
        } catch (Exception ex) {
            Utils.log("PVK COUNT", new StringBuffer("[EXEPION] GpioCounter error '").append(ex.getMessage()).append("'").toString());
            ex.printStackTrace();
        }
    }
}
