package unnamed;

import java.util.TimerTask;

public final class MemoryMonitorTask extends TimerTask {

    /**
     * Runs the garbage collector and logs the free memory.
     *
     * @see java.lang.Runnable#run()
     */
    public final void run() {
        // The collection comes first so the logged free memory reflects reclaimable objects being
        // gone, as far as System.gc actually collects.
        System.gc();
        long freeMem = Runtime.getRuntime().freeMemory();
        Utils.log("***", "Free memory = " + freeMem);
    }
}
