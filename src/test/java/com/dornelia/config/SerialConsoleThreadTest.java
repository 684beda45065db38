/*
 * Configures a single input X1 as a FilterPoint on key (3,0,0,4) and maps COM0 to a free localhost
 * TCP port. It then starts SerialConsoleThread and connects as the person at the console. The test
 * reads the 'a' sent when the port opens and writes '.'. It checks that the input is on within 1
 * s, still on 1.5 s later and off after another second. Last, it calls sendPing and reads 'd'.
 */
package com.dornelia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;

import unnamed.CalibrationKey;
import unnamed.DelayedBinaryOutput;
import unnamed.FilterPoint;
import unnamed.Setup;

/**
 * The Dai console (device type 6) on COM0, a localhost TCP port here: 'a' when the port opens,
 * a received '.' presses PORT_4 for 2 s, and sendPing sends 'd'.
 */
public class SerialConsoleThreadTest {

    @Test
    public void dotPressesPort4ForTwoSecondsAndPingSendsD() throws Exception {
        Setup.driveA();
        DeviceConfig.init();
        FilterPoint button = new FilterPoint();
        button.pointId = 1;
        button.source = new CalibrationKey(3, 0, 0, 4);
        // Replacing the list leaves the button as the only input, at index 1.
        DeviceConfig.contactsX = new Vector();
        DeviceConfig.contactsX.addElement(button);
        // a type whose input reload does not read the module's GPIO port (not opened here)
        DeviceConfig.deviceType = 12;
        DigitalInputManager.getInstance();
        DeviceConfig.fireEvents();
        // Switched to 6 only after the reload, so the console thread sees device type 6.
        DeviceConfig.deviceType = 6;
        DelayedBinaryOutput port4 = (DelayedBinaryOutput) DigitalInputManager.getInstance().elementsByIndex.get(new Integer(1));

        // A free port is found and released so that the console can listen on it.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        System.setProperty("comm.COM0", "tcp:" + port);
        SerialConsoleThread console = SerialConsoleThread.getInstance();
        console.startThread();
        Socket person = null;
        // Retries the connection up to 100 times, 50 ms apart, about 5 s, while the console thread
        // opens its listening socket.
        for (int i = 0; i < 100 && person == null; i++) {
            try {
                person = new Socket("127.0.0.1", port);
            } catch (java.io.IOException e) {
                Thread.sleep(50);
            }
        }
        // A 2 s read timeout makes a byte that never arrives fail the test instead of hanging it.
        person.setSoTimeout(2000);
        InputStream in = person.getInputStream();
        assertEquals('a', in.read());

        person.getOutputStream().write('.');
        long pressed = System.currentTimeMillis();
        while (!port4.isOn() && System.currentTimeMillis() - pressed < 1000) {
            Thread.sleep(20);
        }
        assertTrue(port4.isOn());
        // Still on 1.5 s after it turned on and off about 2.5 s after, which brackets the 2 s
        // press.
        Thread.sleep(1500);
        assertTrue(port4.isOn());
        Thread.sleep(1000);
        assertFalse(port4.isOn());

        console.sendPing();
        assertEquals('d', in.read());
        console.stopThread();
        person.close();
    }
}
