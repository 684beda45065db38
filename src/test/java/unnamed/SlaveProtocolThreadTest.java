package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

import com.dornelia.config.AnalogOutputManager;
import com.dornelia.config.DeviceConfig;
import com.dornelia.config.DigitalInputManager;

/**
 * The protocol proxy job on COM0 through EspClient: polls elements through the protocol MCU and
 * updates its firmware from A:/firmware-slavems.xbin (ProxyMcu), then pushes the MQTT settings to
 * the esp32 bridge and exchanges I/O with it (EspBridge).
 */
public class SlaveProtocolThreadTest {

    @Test
    public void proxyPollsUpdatesMcuFirmwareAndDrivesTheEsp32Bridge() throws Exception {
        // A fresh folder, so the comm files hold only what this test writes.
        File dir = Files.createTempDirectory("proxy").toFile();
        System.setProperty("module.dir", dir.getPath());
        new File(dir, "comm").mkdirs();
        CommandContextTest.configure();
        // a local input whose key index (2) lies beyond the two serials is not polled through the proxy
        Setup.x(2, new CalibrationKey(3, 2, 0, 3));
        DeviceConfig.deviceType = 12;                           // whose input reload reads no GPIO port
        DigitalInputManager.getInstance().onConfigChangedPhaseB();
        // Type 17 with the proxy protocol is set only after the input reload done under type 12.
        DeviceConfig.deviceType = 17;
        DeviceConfig.localConfig.slaveProtocol = 20;
        DeviceConfig.cmlConfig.host = "broker.example";
        byte[] firmware = new byte[300];
        for (int i = 0; i < firmware.length; i++) {
            // The (byte) cast wraps i * 7 modulo 256, so the bytes vary and a shifted or lost
            // block would show.
            firmware[i] = (byte) (i * 7);
        }
        try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("user.home"),
                ".microemulator/filesystem/A:/firmware-slavems.xbin"))) {
            out.write(firmware);
        }

        // generic MCU: slave 1's elements by "<slave>.<kind>.<index>"
        File mcu = new File(dir, "comm/ProxyMcu.txt");
        Files.write(mcu.toPath(), "1.1.5=1\n".getBytes("US-ASCII"));
        System.setProperty("comm.COM0", "ProxyMcu");
        SlaveProtocolThread proxy = new SlaveProtocolThread();
        proxy.startRunning();
        // The poller has written 1.2.20 by the time this returns; the whole file is checked next.
        String written = Setup.waitFor(mcu, "1.2.20=");
        assertTrue(written, written.indexOf("1.0.7=0") >= 0);
        DelayedBinaryOutput x = (DelayedBinaryOutput) DigitalInputManager.getInstance().elementsByIndex.get(new Integer(1));
        assertTrue(x.isOn());
        // After the reset the MCU is sent the firmware from A:/firmware-slavems.xbin.
        proxy.requestReset();
        File installed = new File(dir, "comm/ProxyMcu-firmware.bin");
        // Up to 100 polls of 50 ms; the content is asserted only after the thread has stopped.
        for (int i = 0; i < 100 && installed.length() < firmware.length; i++) {
            Thread.sleep(50);
        }
        Setup.await("the firmware file closed after the update", new Setup.Condition() {
            public boolean holds() {
                return Setup.openFiles("firmware-slavems.xbin") == 0;
            }
        });
        proxy.stopRunning();
        // The thread is joined so the installed file is complete before it is compared.
        proxy.join(5000);
        assertArrayEquals(firmware, Files.readAllBytes(installed.toPath()));

        // esp32 bridge: settings pushed, then its output 1 switches Y5
        File bridge = new File(dir, "comm/EspBridge.txt");
        Files.write(bridge.toPath(), "out1=1\n".getBytes("US-ASCII"));
        // A new thread on COM0 picks up the bridge instead of the MCU.
        System.setProperty("comm.COM0", "EspBridge");
        proxy = new SlaveProtocolThread();
        proxy.startRunning();
        String settings = Setup.waitFor(bridge, "param.lwm");
        OutputElement out = (OutputElement) AnalogOutputManager.getInstance().elementsByIndex.get(new Integer(5));
        // Up to 5 s for the bridge's out1 to reach Y5; asserted after the thread is stopped.
        for (int i = 0; i < 100 && !out.isOn(); i++) {
            Thread.sleep(50);
        }
        proxy.stopRunning();
        assertTrue(settings, settings.indexOf("param.host=broker.example") >= 0);
        assertTrue(out.isOn());
    }
}
