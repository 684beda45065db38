/*
 * Sets up device type 8 with a serial slave at address 247 and entrance input X3. It adds band
 * inputs X30 to X35, analog channels 1 and 4 through FuelMonitorTest.channel, and output Y2, all
 * on one daemon timer. SensorBinding is created before fireEvents. The first test calls
 * PassageTracker for one caller with different entrance and channel-1 values and checks whether Y2
 * gives a timed pulse. The second sets channel 4 to three levels and checks that exactly the
 * expected band input is on.
 */
package com.dornelia.config;

import static org.junit.Assert.*;
import static com.dornelia.config.FuelMonitorTest.channel;

import java.util.Timer;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.CalibrationKey;
import unnamed.ConnectionOwner;
import unnamed.ModemEvent;
import unnamed.OutputElement;
import unnamed.Setup;

/** Passage tracker (firmware 19017) and sensor binding (firmware 19031). */
public class PassageAndBindingTest {

    static final CalibrationKey ENTRANCE = new CalibrationKey(4, 1, 0, 3);

    static OutputElement y2() throws Exception {
        return AnalogOutputManager.getInstance().getElement(2);
    }

    /**
     * Sets X3 and channel 1's raw value, and turns Y2 off so that an earlier pulse does not count.
     * It then sends a user event for caller. The result is true only when Y2 is on with a pending
     * timer, that is, a timed pulse.
     */
    static boolean callPulses(String caller, boolean entrance, double leavingRaw) throws Exception {
        DigitalInputManager.getInstance().setState(ENTRANCE, entrance);
        ChannelManager.getInstance().setValue(ChannelManager.channel1, leavingRaw);
        AnalogOutputManager.getInstance().turnOff(2);
        PassageTracker.onUserEvent(new ModemEvent(0, caller, ""));
        return y2().isOn() && y2().isTimerPending();
    }

    @BeforeClass
    public static void setUp() throws Exception {
        Setup.driveA();
        DeviceConfig.init();
        DeviceConfig.deviceType = 8;
        ConnectionOwner slave = new ConnectionOwner();
        slave.address = 247;
        DeviceConfig.serials.addElement(slave);
        Setup.x(3, ENTRANCE);
        // The inputs X30 to X35 take keys 1000 to 1005.
        for (int i = 0; i < 6; i++) Setup.x(30 + i, new CalibrationKey(4, 1, 1, 1000 + i));
        channel(1, ChannelManager.channel1, 0);
        channel(4, ChannelManager.channel4, 0);
        Setup.y(2, AnalogOutputManager.ANALOG_2);
        Timer timer = new Timer(true);
        DigitalInputManager.getInstance().setTimer(timer);
        DigitalInputManager.getInstance().openInPort();
        AnalogOutputManager.getInstance().setTimer(timer);
        ChannelManager.getInstance().schedule(timer);
        SensorBinding.getInstance();
        DeviceConfig.fireEvents();
    }

    @Test
    public void callPulsesY2OnEntryAndOnLeavingInTime() throws Exception {
        // The four calls depend on their order, since each builds on the passage state left by the
        // one before.
        assertFalse("leaving, never entered", callPulses("+420600000001", false, 100));
        assertTrue("entering", callPulses("+420600000001", true, 1000));
        assertTrue("leaving within VIP0's 30 minutes", callPulses("+420600000001", false, 100));
        assertFalse("no loop active", callPulses("+420600000001", false, 1000));
    }

    @Test
    public void channel4SetsTheBandInputs() throws Exception {
        // Levels pair with on[i]: 8 gives X32, 3 gives X30 and 20 gives X35, and all six inputs
        // are checked at each level.
        double[] level = { 8, 3, 20 };
        int[] on = { 32, 30, 35 };
        for (int i = 0; i < level.length; i++) {
            ChannelManager.getInstance().setValue(ChannelManager.channel4, level[i]);
            for (int x = 30; x < 36; x++) {
                assertEquals(level[i] + " X" + x, x == on[i] ? 1 : 0,
                    DigitalInputManager.getInstance().getElement(x).getState());
            }
        }
    }
}
