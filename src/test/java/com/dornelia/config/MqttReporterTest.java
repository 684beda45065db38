/*
 * Tests the MQTT reporter end to end against a broker at MqttProbe.PORT. A fresh device code per
 * run keeps topics from earlier runs, retained ones included, out of the way. Output Y2 is
 * configured with dout2.ini deleted, and then the event loop and the reporter are started. A probe
 * on code/# checks the retained y2/string state, a full telemetry record and a later periodic one.
 * A publish of "1" on y2/string must then turn Y2 on, and a new subscriber must receive "1"
 * retained.
 */
package com.dornelia.config;

import static org.junit.Assert.*;

import java.util.Timer;

import org.junit.Test;

import unnamed.ModemController;
import unnamed.PulsePoint;
import unnamed.Setup;

/** The MQTT reporter against mosquitto: retained point topics and telemetry, Y switched by topic. */
public class MqttReporterTest {

    @Test
    public void publishesRetainedPointsAndTelemetryAndSwitchesYFromItsTopic() throws Exception {
        new java.io.File(Setup.driveA(), "last/dout2.ini").delete(); // Y2 starts off
        DeviceConfig.init();
        String code = "R" + System.currentTimeMillis();
        DeviceConfig.deviceCode = code;
        PulsePoint y2 = new PulsePoint();
        y2.pointId = 2;
        DeviceConfig.contactsY.addElement(y2);
        DeviceConfig.mqttConfig.host = "localhost";
        DeviceConfig.mqttConfig.port = MqttProbe.PORT;
        DeviceConfig.mqttConfig.flags = 3;
        // A 2 s interval lets a periodic record arrive within the 5 s wait below.
        DeviceConfig.mqttConfig.reportIntervalSec = 2;
        AnalogOutputManager.getInstance().setTimer(new Timer(true));
        DeviceConfig.fireEvents();
        ModemController.getInstance().registrationStatus = 1;
        MqttProbe probe = new MqttProbe(code + "/#");
        EventDispatcher.getInstance().startLoop();
        MqttReporter.getInstance().startWorker();

        assertNotNull(probe.await(0, code + "/y2/string", "0", 10000));
        String[] t = probe.await(0, code + "/telemetry", "\"GSM\":{\"OPER\":", 10000);
        assertNotNull(t);
        assertTrue(t[1], t[1].indexOf("\"Y2\":") >= 0 && t[1].indexOf("\"BATT\":") > 0);
        // The search starts after the first telemetry message. Vector.indexOf uses equals, which
        // for arrays is identity, so it finds that exact array.
        assertNotNull("periodic", probe.await(probe.seen.indexOf(t) + 1, code + "/telemetry", "\"BATT\"", 5000));

        probe.publish(code + "/y2/string", "1");
        long end = System.currentTimeMillis() + 5000;
        while (!AnalogOutputManager.getInstance().getElement(2).isOn() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(AnalogOutputManager.getInstance().getElement(2).isOn());
        // the reporter publishes the new state retained: a fresh subscriber gets "1"
        Thread.sleep(2500);
        MqttProbe late = new MqttProbe(code + "/y2/string");
        // Empty text matches any payload; if nothing arrives in 3 s, y is null and the next line
        // throws. y[2] is the retained flag as a string.
        String[] y = late.await(0, code + "/y2/string", "", 3000);
        assertEquals("1", y[1]);
        assertEquals("true", y[2]);
    }
}
