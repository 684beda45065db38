/*
 * Drives the output manager on an emulated A: drive. setUp builds outputs 2 to 4, an analog point
 * on channel1 and one B register. Each test then switches an output and checks both its live state
 * and what was persisted under A:/last. DeviceConfig.fireEvents is called mid-test to reload the
 * configuration, so the tests also show that a persisted state survives a reload.
 */
package com.dornelia.config;

import static org.junit.Assert.*;

import java.util.Timer;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AnalogPoint;
import unnamed.PulsePoint;
import unnamed.Setup;
import unnamed.SimplePoint;
import unnamed.Utils;

/** Outputs: on, off, pulse, regulation, the state kept in A:/last; B registers. */
public class AnalogOutputManagerTest {

    static AnalogOutputManager aom;

    /**
     * Reads the first section of A:/last/<name>.ini and returns the field, or -9 when it is
     * absent, so a missing write shows as -9 rather than 0.
     */
    static int stored(String name, String field) {
        Vector v = Utils.readSections("file:///A:/last/" + name + ".ini");
        return ((unnamed.ConfigSection) v.elementAt(0)).getInt(field, -9);
    }

    @BeforeClass
    public static void setUp() throws Exception {
        Setup.driveA();
        DeviceConfig.init();
        DeviceConfig.deviceType = 8;
        Timer timer = new Timer(true);
        Setup.y(2, AnalogOutputManager.ANALOG_2);
        PulsePoint y3 = Setup.y(3, AnalogOutputManager.ANALOG_3);
        // Output 3 carries the regulation parameters the hysteresis test relies on; changing
        // regTIndex, scaleLow or scaleHigh changes which levels switch it.
        y3.regTIndex = 1;
        y3.scaleLow = 20;
        y3.scaleHigh = 2;
        Setup.y(4, AnalogOutputManager.ANALOG_4).pulseLength = 3;
        AnalogPoint a1 = Setup.t(1, 20, ChannelManager.channel1);
        a1.lowLimit = -100;
        a1.midLimit = 100;
        a1.highLimit = 200;
        SimplePoint b1 = new SimplePoint();
        b1.pointId = 1;
        b1.show = 1;
        DeviceConfig.contactsB.addElement(b1);
        // The channel manager and the output manager share one daemon timer, so timed pulses and
        // channel updates run without keeping the JVM alive.
        ChannelManager.getInstance().schedule(timer);
        (aom = AnalogOutputManager.getInstance()).setTimer(timer);
        ValueRegistry.getInstance();
        DeviceConfig.fireEvents();
    }

    @Test
    public void onOffStoredInLastAndRestoredAtStart() throws Exception {
        aom.turnOn(2);
        assertTrue(aom.getElement(2).isOn());
        assertEquals(1, stored("dout2", "state"));
        // Reloading the configuration here must restore output 2 from the stored state rather than
        // reset it.
        DeviceConfig.fireEvents();
        assertTrue("restored on", aom.getElement(2).isOn());
        aom.turnOff(2);
        assertFalse(aom.getElement(2).isOn());
        assertEquals(0, stored("dout2", "state"));
        DeviceConfig.fireEvents();
        assertFalse("restored off", aom.getElement(2).isOn());
    }

    @Test
    public void pulseSwitchesBackAfterItsLength() throws Exception {
        aom.activate(4);
        assertTrue(aom.getElement(4).isOn());
        assertTrue(aom.getElement(4).isTimerPending());
        // Polls every 20 ms for up to 3 s; the output must drop on its own once its pulse length
        // has elapsed.
        long end = System.currentTimeMillis() + 3000;
        while (aom.getElement(4).isOn() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertFalse(aom.getElement(4).isOn());
    }

    @Test
    public void regulatedOutputFollowsItsChannelWithHysteresis() throws Exception {
        aom.setRegulated(3);
        // A regulated output is stored as state 2, distinct from 0 for off and 1 for on.
        assertEquals(2, stored("dout3", "state"));
        ChannelManager cm = ChannelManager.getInstance();
        double[] level = { 17, 19, 21, 19, 18 };
        boolean[] on = { true, true, false, false, true };
        // Traced: 17 switches on, 19 keeps it on, 21 switches off, 19 keeps it off and 18 switches
        // it on again, so 19 lies inside the dead band.
        for (int i = 0; i < level.length; i++) {
            cm.setValue(ChannelManager.channel1, level[i]);
            assertEquals("at " + level[i], on[i], aom.getElement(3).isOn());
        }
        // a manual switch ends the regulation
        aom.turnOff(3);
        cm.setValue(ChannelManager.channel1, 10);
        assertFalse(aom.getElement(3).isOn());
    }

    @Test
    public void bRegisterTakesItsValueAndKeepsIt() throws Exception {
        ValueRegistry.getInstance().setValue(1, 2.5f);
        assertEquals("2.5", ValueRegistry.getValueText(1));
        DeviceConfig.fireEvents();
        assertEquals("2.5", ValueRegistry.getValueText(1));
    }
}
