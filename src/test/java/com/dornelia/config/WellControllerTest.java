/*
 * Drives a WellController that switches pump output Y2 from the level read on A1. The tests run in
 * name order because they share the static controller and config. setUp writes a binary config
 * with BrickWriter and loads it back, then sets the JSON config: levels low 1, medium 2.5 and high
 * 4, a calibration line from 4 mA = 0 to 20 mA = 5, and the user phones. Both output and channel
 * timing run on one daemon Timer. pumpAt sets the channel 1 current, runs one control step on the
 * calling thread and reads Y2.
 */
package com.dornelia.config;

import static org.junit.Assert.*;

import java.util.Timer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.JsonValue;
import unnamed.Setup;
import unnamed.StringCursor;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/** Well controller (config.json "out"): pump Y2 by the level of A1 on a 4-20 mA curve; MQTT setCfg restarts it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WellControllerTest {

    static WellController well;

    static boolean pumpAt(double milliAmps) throws Exception {
        ChannelManager.getInstance().setValue(ChannelManager.channel1, milliAmps);
        // run is called directly, so each check sees the result of exactly one step.
        well.run();
        return AnalogOutputManager.getInstance().getElement(2).isOn();
    }

    @BeforeClass
    public static void setUp() throws Exception {
        Setup.driveA();
        DeviceConfig.init();
        // type 8, T1 (type 20) on channel 1, Y2 on ANALOG_2
        BrickWriter w = BrickWriter.start(8, "well", "SN8").len(0).len(0).len(0).len(0).len(0).len(0);
        w.len(1).point(1, 0, "level", 3, 0, 2, 1).u8(20).u8(0).u8(0).u8(0).u8(0);
        for (int i = 0; i < 13; i++) w.i32(0);
        w.str("").str("").str("").str("").len(0);
        w.len(1).point(2, 0, "pump", 3, 0, 1, 2).i32(30).i32(0).i32(0).u16(0xFFFF).u8(0).u8(1);
        w.u16(0).u16(0).u16(0).u16(0).str("OFF").str("ON").str("PULSE").str("RESET").len(0).len(0);
        // The built bytes are saved and then read back through loadDeviceInfo, so the points come
        // from the stored config.
        DeviceConfig.saveConfig(w.end("internet").toBytes());
        DeviceConfig.loadDeviceInfo();
        DeviceConfig.jsonConfig = new JsonValue(new StringCursor("{\"out\":{\"1\":{\"low\":1,\"medium\":2.5,"
            + "\"high\":4,\"force_on\":1,\"min_auto_time\":0,\"max_level_change\":0.5}},"
            + "\"calibration\":{\"hysteresis\":0.1,\"table\":[[4,0],[20,5]]},"
            + "\"userphones\":{\"HS\":[\"+420777000111\"]}}"));
        Timer timer = new Timer(true);
        AnalogOutputManager.getInstance().setTimer(timer);
        ChannelManager.getInstance().schedule(timer);
        ElementManager.getInstance();
        well = new WellController();
        // well is built before fireEvents and started after it.
        DeviceConfig.fireEvents();
        well.start();
    }

    @Test
    public void pumpRunsInTheLowZoneAndManualModeEndsOnLevelChange() throws Exception {
        // On the 4-20 mA to 0-5 line, level = (mA - 4) / 16 * 5. So 5.6 gives 0.5, 7.36 gives
        // 1.05, 13.6 gives 3.0 and 15.52 gives 3.6.
        assertTrue("0.5 m: low zone, force_on 1", pumpAt(5.6));
        assertEquals(0.5, ((unnamed.AnalogInput) ElementManager.getInstance().elementsByName.get("A1")).filteredValue, 1e-6);
        // 1.05 is above low (1) but within hysteresis 0.1 of it, so the pump stays on.
        assertTrue("1.05 m: inside the hysteresis", pumpAt(7.36));
        assertFalse("3 m: medium-high", pumpAt(13.6));
        AnalogOutputManager.getInstance().turnOn(2);      // ON by hand: manual mode
        assertTrue(pumpAt(13.6));
        // From 3.0 to 3.6 the level rises by 0.6, more than max_level_change 0.5, so the hand-set
        // ON gives way to automatic control.
        assertFalse("level rose by more than 0.5: manual ends", pumpAt(15.52));
        assertEquals("+420777000111", DeviceConfig.findUserByCode("+420777000111").phoneNumber);
        assertNotNull(DeviceConfig.findActionList(2049));
        well.stop();
    }

    @Test
    public void setCfgRebuildsTheLevelEventListsOnce() throws Exception {
        // The same setCfg arrives twice under different request ids, and the list for event 2049
        // must still hold a single entry.
        for (int i = 0; i < 2; i++) {
            MqttService.getInstance().messageArrived("v1/devices/me/rpc/request/" + i, new MqttMessage(
                "{\"method\":\"setCfg\",\"params\":{\"userphones\":{\"HS\":[\"+420777000222\"]}}}".getBytes()));
        }
        DeviceConfig.stopWellController();
        assertEquals("one SMS entry for High start", 1, DeviceConfig.findActionList(2049).actions.size());
    }

    @Test
    public void withoutUserphonesTheLevelInputStillTakesTheLimits() throws Exception {
        // This JSON has no "userphones", and the low limit must still reach A1.
        DeviceConfig.jsonConfig = new JsonValue(new StringCursor("{\"out\":{\"1\":{\"low\":1.5}}}"));
        WellController w = new WellController();
        w.onConfigChangedPhaseC();
        // Keeps later config events from reaching this extra controller.
        DeviceConfig.unregisterListener(w);
        assertEquals(1.5, ((unnamed.AnalogInput) ElementManager.getInstance().elementsByName.get("A1")).config.lowLimit, 1e-6);
    }
}
