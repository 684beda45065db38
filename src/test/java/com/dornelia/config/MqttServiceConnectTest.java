/*
 * Acts as a broker that never answers. A loopback ServerSocket accepts the CML link's connection
 * and parses its CONNECT packet by hand: protocol name, clean-session and user-name flags with no
 * password, keep-alive equal to cmlConfig.interval, client id equal to the device code and user
 * name equal to the access token. No CONNACK is ever sent, and the test measures how long the
 * client takes to close the socket.
 */
package com.dornelia.config;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import unnamed.ModemController;
import unnamed.Setup;

/** The CML link's connect: client id, token and keep-alive sent, a broker that never answers is cut. */
public class MqttServiceConnectTest {

    /**
     * Reads an MQTT string: a two-byte big-endian length, then that many bytes, so 00 04 'M' 'Q'
     * 'T' 'T' gives "MQTT".
     */
    static String str(DataInputStream in) throws Exception {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return new String(b, "UTF-8");
    }

    @Test
    public void connectCarriesTokenAndKeepAliveAndHangingConnectIsCutAfter15s() throws Exception {
        Setup.driveA();
        DeviceConfig.init();
        // The 20 s accept timeout makes a link that never connects fail the test with a
        // SocketTimeoutException.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        silent.setSoTimeout(20000);
        DeviceConfig.deviceCode = "SN12";
        DeviceConfig.accessToken = "tok-A1";
        DeviceConfig.cmlConfig.host = "127.0.0.1";
        DeviceConfig.cmlConfig.port = silent.getLocalPort();
        DeviceConfig.cmlConfig.flags = 1;
        DeviceConfig.cmlConfig.interval = 45;
        ModemController.getInstance().registrationStatus = 1;
        MqttService.getInstance().startWorker();

        Socket s = silent.accept();
        long connected = System.currentTimeMillis();
        // The 25 s read timeout is above the 20 s upper bound, so a client that never cuts the
        // link fails on the timeout.
        s.setSoTimeout(25000);
        DataInputStream in = new DataInputStream(s.getInputStream());
        assertEquals(0x10, in.readUnsignedByte()); // CONNECT
        int len = 0;
        // Decodes the remaining length: 7 bits per byte, low bits first, with a set high bit
        // meaning more bytes follow. b starts at 0x80 so the loop runs once. For example, 0x90
        // 0x01 gives 16 + 128 = 144.
        for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
            len |= ((b = in.readUnsignedByte()) & 0x7f) << shift;
        }
        assertEquals("MQTT", str(in));
        in.readUnsignedByte(); // protocol level
        // In MQTT 3.1.1, bit 1 is clean session, bit 7 is user name and bit 6 is password.
        int flags = in.readUnsignedByte();
        assertTrue("clean session", (flags & 0x02) != 0);
        assertTrue("user name", (flags & 0x80) != 0);
        assertFalse("no password", (flags & 0x40) != 0);
        assertEquals(45, in.readUnsignedShort());
        assertEquals("SN12", str(in));
        assertEquals("tok-A1", str(in));
        // no CONNACK: the connection waiter interrupts the connect after 15 s and the socket is dropped
        assertEquals(-1, in.read());
        long cut = System.currentTimeMillis() - connected;
        // The window of 14 to 20 s brackets the 15 s cut with room for scheduling.
        assertTrue("cut after " + cut + " ms", cut > 14000 && cut < 20000);
        s.close();
        silent.close();
    }
}
