package com.dornelia.config;

import static org.junit.Assert.*;

import java.util.Timer;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.JsonValue;
import unnamed.Setup;
import unnamed.StringCursor;

/** Well controller (config.json "out"): pump Y2 by the level of A1 on a 4-20 mA curve. */
public class WellControllerTest {

    static WellController well;

    static boolean pumpAt(double milliAmps) throws Exception {
        ChannelManager.getInstance().setValue(ChannelManager.channel1, milliAmps);
        well.run();
        return AnalogOutputManager.getInstance().getElement(2).isOn();
    }

    @BeforeClass
    public static void setUp() throws Exception {
        Setup.driveA();
        DeviceConfig.init();
        DeviceConfig.deviceType = 8;
        Setup.t(1, 20, ChannelManager.channel1);
        Setup.y(2, AnalogOutputManager.ANALOG_2);
        DeviceConfig.jsonConfig = new JsonValue(new StringCursor("{\"out\":{\"1\":{\"low\":1,\"medium\":2.5,"
            + "\"high\":4,\"force_on\":1,\"min_auto_time\":0,\"max_level_change\":0.5}},"
            + "\"calibration\":{\"hysteresis\":0.1,\"table\":[[4,0],[20,5]]},"
            + "\"userphones\":{\"HS\":[\"+420777000111\"]}}"));
        Timer timer = new Timer(true);
        AnalogOutputManager.getInstance().setTimer(timer);
        ChannelManager.getInstance().schedule(timer);
        ElementManager.getInstance();
        well = new WellController();
        DeviceConfig.fireEvents();
        well.start();
    }

    @Test
    public void pumpRunsInTheLowZoneAndManualModeEndsOnLevelChange() throws Exception {
        assertTrue("0.5 m: low zone, force_on 1", pumpAt(5.6));
        assertEquals(0.5, ((unnamed.AnalogInput) ElementManager.getInstance().elementsByName.get("A1")).filteredValue, 1e-6);
        assertTrue("1.05 m: inside the hysteresis", pumpAt(7.36));
        assertFalse("3 m: medium-high", pumpAt(13.6));
        AnalogOutputManager.getInstance().calibrate(2);      // ON by hand: manual mode
        assertTrue(pumpAt(13.6));
        assertFalse("level rose by more than 0.5: manual ends", pumpAt(15.52));
        assertEquals("+420777000111", DeviceConfig.findUserByCode("+420777000111").phoneNumber);
        assertNotNull(DeviceConfig.findActionList(2049));
        well.stop();
    }
}
