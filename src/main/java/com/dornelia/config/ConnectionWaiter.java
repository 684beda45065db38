/*
 * Starts its own timer when constructed; unless release() cancels it within 15 seconds, the timer
 * logs a connect timeout and interrupts the thread passed as the second argument.
 */
package com.dornelia.config;

import java.util.Timer;
import java.util.TimerTask;

final class ConnectionWaiter extends TimerTask {

    private Thread thread;
    private Timer timer;

    public ConnectionWaiter(MqttService paramConnConnectThread, Thread paramConnectTimeout, int dInfo) {
        this.thread = paramConnectTimeout;
        this.timer = new Timer();
        this.timer.schedule(this, 15000);
    }

    public final void release() {
        timer.cancel();
    }

    public final void run() {
        MqttService.logInfo("Connect timeout!!!");
        thread.interrupt();
    }
};
