/*
 * Runs MqttService against a broker at MqttProbe.PORT. The setup has device SN10, output Y1, one
 * user with endpoint cloud-user-7, and action list 0x1005 holding a type-12 action aimed at that
 * user with "pump alarm". config.json gets a name so getCfg and setCfg have something to read and
 * replace. start() waits for the first telemetry, and the shared probe collects everything under
 * v1/devices/me/. NAME_ASCENDING order matters: servesRpcRequests leaves Y1 off, and
 * stopsServingRpcWhenDisabled checks that first before it disables the link.
 */
package com.dornelia.config;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Timer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ActionEntry;
import unnamed.ActionList;
import unnamed.ModemController;
import unnamed.PulsePoint;
import unnamed.TaggedValue;
import unnamed.UserEntry;
import unnamed.Setup;

/** The CML link (MqttService) against mosquitto: telemetry, event records and the RPC server, which a disabled link leaves. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MqttServiceTest {

    static MqttProbe probe;
    /**
     * The request id is appended to these topics, and a response is matched to its request by that
     * same id under RSP.
     */
    static final String REQ = "v1/devices/me/rpc/request/";
    static final String RSP = "v1/devices/me/rpc/response/";

    @BeforeClass
    public static void start() throws Exception {
        File a = Setup.driveA();
        new File(a, "last/dout1.ini").delete(); // Y1 starts off
        DeviceConfig.init();
        DeviceConfig.deviceCode = "SN10";
        PulsePoint y1 = new PulsePoint();
        y1.pointId = 1;
        DeviceConfig.contactsY.addElement(y1);
        UserEntry user = new UserEntry(0);
        user.phoneNumber = "+48600100200";
        user.endpoint = "cloud-user-7";
        DeviceConfig.users.addElement(user);
        ActionList list = new ActionList();
        list.id = 0x1005;
        ActionEntry push = new ActionEntry(12);
        // The test expects this target to come out as the endpoint of the user added above.
        push.targets = new TaggedValue[] {new TaggedValue(0)};
        push.text = "pump alarm";
        list.actions.addElement(push);
        DeviceConfig.actionLists.addElement(list);
        DeviceConfig.cmlConfig.host = "localhost";
        DeviceConfig.cmlConfig.port = MqttProbe.PORT;
        DeviceConfig.cmlConfig.flags = 3;
        // A 3 s interval lets a periodic record arrive within the 6 s wait in the first test.
        DeviceConfig.cmlConfig.interval = 3;
        AnalogOutputManager.getInstance().setTimer(new Timer(true));
        DeviceConfig.fireEvents();
        FileWriter w = new FileWriter(new File(a, "cfg/config.json"));
        w.write("{\"name\":\"well 3\"}");
        w.close();
        ModemController.getInstance().registrationStatus = 1;
        probe = new MqttProbe("v1/devices/me/#");
        // as MachineController starts them
        EventDispatcher.getInstance().startLoop();
        MqttService.getInstance().startWorker();
        // A 15 s wait for the first telemetry record.
        assertNotNull("no telemetry after connecting", probe.await(0, "v1/devices/me/telemetry", "\"GSMSIG\"", 15000));
    }

    @Test
    public void publishesTelemetryPeriodicallyAndOnValueEvents() throws Exception {
        // Each test takes the count before acting, so only messages that arrive afterwards are
        // searched.
        int from = probe.seen.size();
        assertNotNull("periodic", probe.await(from, "v1/devices/me/telemetry", "\"GSMSIG\"", 6000));
        from = probe.seen.size();
        AnalogOutputManager.getInstance().getElement(1).turnOn();
        // The event first yields a partial record that starts with the Y1 key; a full record
        // containing BATT must follow it.
        String[] y = probe.await(from, "v1/devices/me/telemetry", "{\"Y1\":", 5000);
        assertNotNull("partial record of the Y event", y);
        assertNotNull("full record after the event", probe.await(from, "v1/devices/me/telemetry", "\"BATT\"", 5000));
    }

    @Test
    public void pushesEventRecordsOfActionType12() throws Exception {
        int from = probe.seen.size();
        EventDispatcher.getInstance().postEvent(0x1005);
        String[] m = probe.await(from, REQ, "\"multi\"", 5000);
        assertNotNull(m);
        assertTrue(m[1], m[1].indexOf("\"text\":\"pump alarm\"") > 0);
        assertTrue(m[1], m[1].indexOf("[\"cloud-user-7\"]") > 0);
        // the request id in the topic is the one in the record
        assertTrue(m[1], m[1].indexOf("\"id\":" + m[0].substring(REQ.length())) > 0);
    }

    /**
     * Publishes on REQ+id and waits 5 s for any payload on RSP+id; null means no reply came. The
     * probe also sees its own request, but the RSP prefix filters it out.
     */
    static String call(String id, String request) throws Exception {
        int from = probe.seen.size();
        probe.publish(REQ + id, request);
        String[] m = probe.await(from, RSP + id, "", 5000);
        return m == null ? null : m[1];
    }

    @Test
    public void servesRpcRequests() throws Exception {
        assertEquals("{\"result\":\"OK\"}", call("1", "{\"method\":\"setY1\",\"params\":\"1\"}"));
        assertTrue(AnalogOutputManager.getInstance().getElement(1).isOn());
        assertEquals("{\"result\":\"OK\"}", call("2", "{\"method\":\"state\",\"params\":\"Y1 OFF\"}"));
        assertFalse(AnalogOutputManager.getInstance().getElement(1).isOn());
        // The stored JSON comes back as an escaped string inside result.
        assertEquals("{\"result\":\"{\\\"name\\\":\\\"well 3\\\"}\"}", call("4", "{\"method\":\"getCfg\"}"));
        String info = call("5", "{\"method\":\"info\"}");
        assertTrue(info, info.indexOf("\"appVersion\":\"3.271\",\"serialNumber\":\"SN10\"") > 0);
        // The marker file is deleted first, so the exists check proves the firmware command
        // created it.
        new File(Setup.driveA(), "update_notify.ini").delete();
        assertEquals("{\"result\":\"STARTED\"}", call("6", "{\"method\":\"firmware\"}"));
        assertTrue(new File(Setup.driveA(), "update_notify.ini").exists());
        // break reconnects and restart resets the module: neither replies
        assertNull(call("7", "{\"method\":\"break\"}"));
        assertNull(call("8", "{\"method\":\"restart\"}"));
        // new general settings are stored and the configuration reloaded; the 15 s pause that follows drops the reply
        assertNull(call("9", "{\"method\":\"setCfg\",\"params\":{\"name\":\"well 4\"}}"));
        // The reply is lost, but the reloaded configuration proves the new name was stored.
        assertEquals("well 4", DeviceConfig.jsonConfig.getString("name", null));
    }

    @Test
    public void stopsServingRpcWhenDisabled() throws Exception {
        assertFalse(AnalogOutputManager.getInstance().getElement(1).isOn());
        DeviceConfig.cmlConfig.flags = 0;
        DeviceConfig.fireEvents();
        // The sleeps give the service time to act on the new flags, before and after the publish;
        // the test can only show that Y1 is unchanged 2.5 s later.
        Thread.sleep(2500);
        probe.publish(REQ + "10", "{\"method\":\"setY1\",\"params\":\"1\"}");
        Thread.sleep(2500);
        assertFalse("served while disabled", AnalogOutputManager.getInstance().getElement(1).isOn());
    }
}
