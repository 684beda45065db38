/*
 * Drives the fuel monitor of device type 21 through the real managers. setUp builds input X1 and
 * inputs X21 to X24, analog channels 11 to 13 and outputs Y3 and Y4, puts them all on one daemon
 * Timer and fires the configuration events. The tests then feed values to fm.onValue, send edges
 * on X1 and call fm.run. All state is static and shared between the tests, so each test first
 * turns Y3 off and sends 7174 and 7686 to start from a known state.
 */
package com.dornelia.config;

import static org.junit.Assert.*;

import java.util.Timer;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AnalogInput;
import unnamed.AnalogPoint;
import unnamed.CalibrationKey;
import unnamed.ModePoint;
import unnamed.OutputElement;
import unnamed.Setup;

/** Fuel monitor (device type 21): consumption channels, alarms latched on X21-X23, Y3/Y4 modes. */
public class FuelMonitorTest {

    /**
     * Key of X1, the pulse input that pulses() toggles; the same key is registered as X1 in setUp.
     */
    static final CalibrationKey PULSES = new CalibrationKey(4, 1, 0, 1);
    static FuelMonitor fm;

    /**
     * Creates analog point id through Setup.t with type 20. The low and mid limits sit far below
     * anything the tests produce, so highLimit is the bound they exercise: channel 11 gets 5,
     * which the first test passes with 6 pulses, while 1e12 keeps channels 12 and 13 out of reach.
     * PassageAndBindingTest imports this helper statically.
     */
    static void channel(int id, CalibrationKey key, double high) {
        AnalogPoint a = Setup.t(id, 20, key);
        a.lowLimit = -2e9;
        a.midLimit = -1e9;
        a.highLimit = high;
    }

    /**
     * An id that is not in the map gives null, and the caller's field access then throws.
     */
    static AnalogInput a(int id) {
        return (AnalogInput) ChannelManager.getInstance().channelsByIndex.get(new Integer(id));
    }

    static OutputElement y(int id) throws Exception {
        return AnalogOutputManager.getInstance().getElement(id);
    }

    /**
     * Each pass makes one rising and one falling edge, so pulses(4) is four counts; the first test
     * expects consumption 4.0 after it.
     */
    static void pulses(int n) {
        for (int i = 0; i < n; i++) {
            DigitalInputManager.getInstance().setState(PULSES, true);
            DigitalInputManager.getInstance().setState(PULSES, false);
        }
    }

    @BeforeClass
    public static void setUp() throws Exception {
        Setup.driveA();
        DeviceConfig.init();
        // Consumption is asserted as exactly 4.0 after four pulses, so no stored value may seed
        // the counters.
        LastValueStore.clearAll();
        DeviceConfig.deviceType = 21;
        Setup.x(1, PULSES);
        for (int i = 21; i <= 24; i++) Setup.x(i, new CalibrationKey(4, 1, 0, i));
        channel(11, ChannelManager.channel11, 5);
        channel(12, ChannelManager.channel12, 1e12);
        channel(13, ChannelManager.channel13, 1e12);
        for (int i = 3; i <= 4; i++) Setup.y(i, new CalibrationKey(3, 0, 1, i));
        // Links contact C1 to source point 1, which is X1, in mode 1.
        ModePoint c1 = new ModePoint();
        c1.pointId = 1;
        c1.mode = 1;
        c1.sourcePointId = 1;
        DeviceConfig.contactsC.addElement(c1);
        // A daemon timer, shared by inputs, outputs and channel scheduling, does not keep the JVM
        // alive after the tests end.
        Timer timer = new Timer(true);
        DigitalInputManager.getInstance().setTimer(timer);
        DigitalInputManager.getInstance().openInPort();
        AnalogOutputManager.getInstance().setTimer(timer);
        ChannelManager.getInstance().schedule(timer);
        CounterManager.getInstance();
        fm = FuelMonitor.getInstance();
        DeviceConfig.fireEvents();
        // X1 is left low so that the first pulses() call starts with a rising edge.
        DigitalInputManager.getInstance().setState(PULSES, false);
    }

    @Test
    public void consumptionOverTheLimitLatchesAlarmAndSwitchesBlockAndTest() throws Exception {
        // The other test can leave Y3 on, so it is cleared before the reset.
        AnalogOutputManager.getInstance().turnOff(3);
        fm.onValue(7174);                       // reset: outputs off, counters restart
        fm.onValue(7686);
        assertFalse(y(4).isOn());
        pulses(4);
        Thread.sleep(20);                       // the flow rate needs the clock to move on
        fm.run();
        assertEquals("consumption", 4.0, a(11).filteredValue, 1e-9);
        assertTrue("litres per hour at the first rise", a(12).filteredValue > 0);
        pulses(2);
        Thread.sleep(50);
        fm.run();
        assertEquals(6.0, a(11).filteredValue, 1e-9);
        assertTrue("litres per hour", a(12).filteredValue > 0);
        // Waits up to 2 s for channel 11 to reach state 3, the state this test ties to consumption
        // 6 passing the high limit 5. If the wait times out, the code falls through to the
        // asserts, and they then fail.
        long end = System.currentTimeMillis() + 2000;
        while (a(11).getState() != 3 && System.currentTimeMillis() < end) Thread.sleep(20);
        fm.run();
        // Only the first alarm input latches; X22 stays at 0.
        assertEquals(1, DigitalInputManager.getInstance().getElement(21).getState());
        assertEquals(0, DigitalInputManager.getInstance().getElement(22).getState());
        assertTrue(y(3).isOn());
        assertTrue(y(4).isOn());
    }

    @Test
    public void blockThenResetEntersTestMode() throws Exception {
        AnalogOutputManager.getInstance().turnOff(3);   // a set block output refuses the reset
        fm.onValue(7174);
        fm.onValue(7686);
        fm.onValue(7173);                       // block
        assertTrue(y(3).isOn());
        assertFalse(y(4).isOn());
        fm.onValue(7174);                       // reset while blocked: test pulses
        // On with a pending timer means a timed pulse rather than a steady on.
        assertTrue(y(3).isOn() && y(3).isTimerPending());
        assertTrue(y(4).isOn() && y(4).isTimerPending());
        fm.onValue(7685);
        fm.onValue(7686);
    }
}
