/*
 * Base class for the single background worker: create picks one subclass by
 * DeviceConfig.deviceType and keeps it for all later calls. Callers push values through setValue
 * and setFlag into eleven DualValue slots. Each change notifies lock so that a worker waiting on
 * it can wake. Subclasses supply the frame, request, toggle and command handlers plus load and
 * version reporting.
 */
package unnamed;

import com.dornelia.config.DeviceConfig;

public abstract class SlaveThread extends Thread {

    private static SlaveThread instance;
    public int logLevel = 3;
    protected boolean running = false;
    protected final Object lock = new Object();
    protected DualValue[] slots;
    protected boolean stopRequested = false;

    public SlaveThread() {
        slots = new DualValue[11];
        for (int i = 0; i < slots.length; i++)
            slots[i] = new DualValue(2);
    }

    public static SlaveThread create() {
        // The instance is chosen once; later changes to deviceType do not replace it.
        if (instance == null) {
            switch (DeviceConfig.deviceType) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                    instance = new I2cBoardRunner();
                    break;

                case 10:
                case 11:
                case 14:
                case 17:
                case 18:
                case 22:
                    instance = new BoardControlThread();
                    break;

                case 15:
                case 16:
                    instance = new BoardControlThread();
                    break;

                case 19:
                case 20:
                    instance = new SlaveController();
                    break;

                case 21:
                    instance = new BoardOutputSync();
                    break;

                // Types without a case, such as 6, 8 or 9, get a BoardControlThread.
                default:
                    instance = new BoardControlThread();
                    break;
            }
        }
        return instance;
    }

    public final void startWorker() {
        running = true;
        start();
    }

    public final void stopWorker() {
        running = false;
        // interrupt also ends any wait or sleep the worker thread is blocked in.
        interrupt();
    }

    public final void log(String message, int level) {
        if (logLevel >= level)
            Utils.log("@Slave", message);
    }

    public final void setValue(int idx, int value) {
        // Indexes 11 and above are ignored; a negative index throws
        // ArrayIndexOutOfBoundsException.
        if (idx >= slots.length) {
            return;
        }
        // An unchanged value returns early and sends no notify.
        if (slots[idx].initial == value) {
            return;
        }

        slots[idx].initial = value;
        // While the slot is primed, the first new value is copied into current as well, and the
        // slot leaves the primed state.
        if (slots[idx].primed) {
            slots[idx].current = value;
            slots[idx].primed = false;
        }

        synchronized (lock) {
            lock.notify();
        }
    }

    public abstract void handleFrame(CalibrationKey key, int value);

    public final void setFlag(int idx, boolean useAlternate, int value) {
        if (idx >= slots.length) {
            return;
        }
        slots[idx].useAlternate = useAlternate;
        slots[idx].alternate = value;
        synchronized (lock) {
            lock.notify();
        }
    }

    public final int getSlotCount() {
        return slots.length;
    }

    public abstract float getLoad();

    public final void markDone() {
        // Only sets the flag; unlike stopWorker, it neither clears running nor interrupts.
        stopRequested = true;
    }

    public abstract String getVersionInfo();

    public abstract void init();

    public abstract void handleRequest(CalibrationKey key, int value);

    public abstract void handleToggle(CalibrationKey key, boolean enabled);

    public abstract void handleCommand(int cmd);
}
