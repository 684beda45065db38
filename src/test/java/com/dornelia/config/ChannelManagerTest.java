/*
 * Exercises ChannelManager through the channel of point A3, plus one device-channel point. setUp
 * registers A3 on channel3 and starts the manager on a daemon timer. Each test sets the device
 * type, point type or limits, calls DeviceConfig.fireEvents to rebuild the channels, and feeds raw
 * values with setValue. It then reads the result from the AnalogInput held in channelsByIndex. The
 * state is static and shared, so a test sees the type and limits the previous test left. Limit
 * events are read with DigitalInputManagerTest.events.
 */
package com.dornelia.config;

import static org.junit.Assert.*;
import static com.dornelia.config.DigitalInputManagerTest.events;

import java.io.File;
import java.io.FileWriter;
import java.util.Timer;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AnalogInput;
import unnamed.AnalogPoint;
import unnamed.PulseCounterTask;
import unnamed.Setup;

/** Analog channels: conversion per converter type, calibration, limits and their events. */
public class ChannelManagerTest {

    static AnalogPoint a3 = new AnalogPoint();
    static ChannelManager cm;

    /**
     * Fetched on every use rather than held, so it always reads the entry that is current after
     * the latest fireEvents.
     */
    static AnalogInput a3() {
        return (AnalogInput) cm.channelsByIndex.get(new Integer(3));
    }

    @BeforeClass
    public static void setUp() throws Exception {
        Setup.driveA();
        DeviceConfig.init();
        a3.pointId = 3;
        a3.source = ChannelManager.channel3;
        DeviceConfig.contactsT.addElement(a3);
        (cm = ChannelManager.getInstance()).schedule(new Timer(true));
    }

    @Test
    public void valueIsConvertedByItsConverterType() throws Exception {
        // device type, point type, raw reading, converted value
        double[][] cases = {
            { 1, 0, 2766.0158835208476, 25 },   // thermistor divider
            { 8, 0, 390.57971014492756, 25 },   // "air density" divider
            { 9, 0, 642.2397435058562, 25 },    // "humidity" divider
            { 11, 0, 2000, 25 },                // Pt1000 table
            { 11, 30, 107.79, 20 },             // Pt100
            { 11, 31, 1077.9, 20 },             // Pt100 / 10
            { 8, 30, 107.79, 107.79 },          // Pt100 only on extended devices
            { 10, 10, 1000, 22.78080697928026 },
            { 9, 10, 1000, 20 },
            { 8, 10, 2, 2000 },
            { 8, 20, 1234, 1234 },
            { 8, 256, 2000, 2 },
        };
        // For each row, the device type and point type are set and the configuration is reloaded
        // so the converter is chosen again. The raw reading is then fed in and the filtered value
        // compared within 1e-6; for example, row 6 shows device 8 passing a Pt100 reading through
        // unchanged.
        for (int i = 0; i < cases.length; i++) {
            DeviceConfig.deviceType = (int) cases[i][0];
            a3.type = (int) cases[i][1];
            DeviceConfig.fireEvents();
            cm.setValue(ChannelManager.channel3, cases[i][2], 0);
            assertEquals("case " + i, cases[i][3], a3().filteredValue, 1e-6);
        }
    }

    @Test
    public void calibrationCommandCalibratesTheRawValue() throws Exception {
        DeviceConfig.deviceType = 8;
        a3.type = 20;
        DeviceConfig.fireEvents();
        cm.handleCalibrationCommand("3,cal,x,10,100,30,300");
        assertTrue(new File(System.getProperty("user.home"),
            ".microemulator/filesystem/A:/factory_calibration/m3_s0_k2_3_sen20.ini").isFile());
        DeviceConfig.fireEvents();   // the cache is dropped: read back from the file
        // With the calibration read back from the file, raw 200 must read 20, while 90000 must
        // come out clamped at 5000.
        cm.setValue(ChannelManager.channel3, 200, 0);
        assertEquals(20, a3().filteredValue, 1e-9);
        cm.setValue(ChannelManager.channel3, 90000, 0);
        assertEquals("clamped", 5000, a3().filteredValue, 1e-9);
        File a30 = new File(System.getProperty("user.home"),
            ".microemulator/filesystem/A:/factory_calibration/m3_s0_k2_30_sen20.ini");
        new FileWriter(a30).close();    // another key's calibration, index 30
        // Index 3 alone erases A3's calibration. The file for index 30 must still exist
        // afterwards, which delete both checks and cleans up, and raw 200 then reads 200 again.
        cm.handleCalibrationCommand("3");
        assertTrue("only A3's file is erased", a30.delete());
        DeviceConfig.fireEvents();
        cm.setValue(ChannelManager.channel3, 200, 0);
        assertEquals(200, a3().filteredValue, 1e-9);
        // an index with no point: an error line, nothing written
        cm.handleCalibrationCommand("9,cal,x,10,100,30,300");
        // Both the calibrate form and the erase form for index 9 must leave A3's reading
        // unchanged.
        cm.handleCalibrationCommand("9");
        assertEquals(200, a3().filteredValue, 1e-9);
    }

    @Test
    public void limitsWithHysteresisAndDelaysPostTheirEvents() throws Exception {
        DeviceConfig.deviceType = 8;
        a3.type = 20;
        a3.flags = 0x30;                    // hold mode (state B), no value-moved events
        a3.lowLimit = 10;
        a3.midLimit = 20;
        a3.highLimit = 30;
        a3.midHysteresis = 2;
        a3.highHysteresis = 3;
        a3.midTime = 3;                     // L->M after 300 ms
        a3.midLowTime = 3;                  // M->L after 300 ms ("ML")
        a3.lowMidTime = 0;                  // L->B at once ("LB")
        DeviceConfig.fireEvents();
        events(0, 0);
        double[] walk = { 15, 21, 23, 21 };  // 21 < 20 + 2 stays L; 23 back to 21 cancels
        for (int i = 0; i < walk.length; i++) cm.setValue(ChannelManager.channel3, walk[i]);
        assertEquals(0, events(1, 500).size());
        assertEquals(1, a3().getState());
        // Rising to 23 clears the 20 + 2 band, so the L->M change posts once midTime (300 ms) has
        // passed; the event is awaited for up to 2 s.
        cm.setValue(ChannelManager.channel3, 23);
        assertEquals(new Integer(1027), events(1, 2000).elementAt(0));
        cm.setValue(ChannelManager.channel3, 31);
        assertEquals(new Integer(2051), events(1, 2000).elementAt(0));
        cm.setValue(ChannelManager.channel3, 28);       // above 30 - 3: stays H
        assertEquals(0, events(1, 200).size());
        // 26 is below 30 - 3, so the point leaves H.
        cm.setValue(ChannelManager.channel3, 26);
        assertEquals(new Integer(2563), events(1, 2000).elementAt(0));
        cm.setValue(ChannelManager.channel3, 19);
        // The fall to 19 waits for midLowTime: nothing may arrive within 150 ms, then the event
        // must arrive within 2 s.
        assertEquals(0, events(1, 150).size());
        assertEquals(new Integer(1539), events(1, 2000).elementAt(0));
        cm.setValue(ChannelManager.channel3, 9);
        // 9 is below lowLimit 10; with lowMidTime 0 its event must appear within 200 ms.
        assertEquals(new Integer(11779), events(1, 200).elementAt(0));
        // out of range: leaves ANALOG after firstTime (0)
        cm.setValue(ChannelManager.channel3, 9, 129);
        assertEquals(new Integer(5123), events(1, 200).elementAt(0));
        assertFalse(a3().isAnalogActive());
    }

    @Test
    public void pvkCounterAddsModulePulsesToDeviceChannel0() throws Exception {
        // Pulse counts come from a file named pulses in the directory given by the module.dir
        // property, written before the task runs.
        File module = new File(System.getProperty("user.home"), "module-pvk");
        module.mkdirs();
        System.setProperty("module.dir", module.getPath());
        writePulses(module, "100");
        DeviceConfig.deviceType = 1;
        DeviceConfig.fireEvents();
        AnalogPoint p = Setup.t(7, 20, ChannelManager.deviceChannel0);
        DeviceConfig.fireEvents();
        PulseCounterTask task = new PulseCounterTask(1, ChannelManager.deviceChannel0);
        task.run();
        AnalogInput a7 = (AnalogInput) cm.channelsByIndex.get(new Integer(7));
        double start = a7.filteredValue;
        writePulses(module, "105");
        task.run();
        // Raising the file count from 100 to 105 must add exactly 5 to A7's value between the two
        // runs.
        assertEquals(start + 5, a7.filteredValue, 1e-9);
        // A7 is removed from the shared contactsT so that later reloads run without it.
        DeviceConfig.contactsT.removeElement(p);
    }

    /**
     * Overwrites the pulses file with the given count as text.
     */
    static void writePulses(File module, String n) throws Exception {
        FileWriter w = new FileWriter(new File(module, "pulses"));
        w.write(n);
        w.close();
    }
}
