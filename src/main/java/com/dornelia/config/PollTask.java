/*
 * On each run, calls restartSeaConfiguratorTcp on the MachineController when
 * DeviceConfig.gprs.configConnect is set.
 */
package com.dornelia.config;

import java.util.TimerTask;

public final class PollTask extends TimerTask
{
    public final void run()
    {
        //Poll sea configurator
        if (DeviceConfig.gprs.configConnect) {
            MachineController.getInstance().
                restartSeaConfiguratorTcp();
        }
    }
}
