/*
 * Drives a SlaveThread for device type 19 against the emulated board and checks the whole exchange
 * end to end. The board's text file sets the inputs, and the test first registers input X2,
 * channel A3 and counter C1, which counts X2's board counter. It then reloads the managers and
 * starts the worker. Each effect arrives asynchronously, so every check polls through await: the
 * output reaching the board, values read from it, a count delta, and a 300-byte firmware transfer
 * followed by closing the source file.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Setup.await;
import static unnamed.Setup.board;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.microemu.cldc.BoardFile;

import com.dornelia.config.AnalogOutputManager;
import com.dornelia.config.ChannelManager;
import com.dornelia.config.CounterManager;
import com.dornelia.config.DeviceConfig;
import com.dornelia.config.DigitalInputManager;
import com.dornelia.config.LastValueStore;

/** SlaveController (type 19) over the emulated CommandSession board on COM1: outputs, inputs, counts, firmware. */
public class SlaveControllerTest {

    @Test
    public void ioExchangeAndFirmwareUpdate() throws Exception {
        // The firmware directory must exist before the image is written into it further down.
        File a = Setup.driveA();
        new File(a, "firmware").mkdirs();
        board("din=1\na1=7.25\nvbatt=3.8\nvin=12.5\nx1=5\n");
        System.setProperty("comm.COM1", "CommandSessionBoard");
        DeviceConfig.init();
        LastValueStore.clearAll();
        // Set after DeviceConfig.init, so type 19 is what the managers and the slave thread see.
        DeviceConfig.deviceType = 19;
        Setup.x(2, DigitalInputManager.PORT_1);
        Setup.t(3, 0, ChannelManager.channel3);
        ModePoint c1 = new ModePoint();                         // C1 counts X2's board counter
        c1.pointId = 1;
        c1.mode = 1;
        c1.sourcePointId = 2;
        DeviceConfig.contactsC.addElement(c1);
        final DigitalInputManager inputs = DigitalInputManager.getInstance();
        // The phase reloads run only after X2, A3 and C1 are registered; counters need phase B and
        // then phase C.
        inputs.onConfigChangedPhaseB();
        final CounterManager counters = CounterManager.getInstance();
        counters.onConfigChangedPhaseB();
        counters.onConfigChangedPhaseC();
        final ChannelManager channels = ChannelManager.getInstance();
        channels.onConfigChangedPhaseB();

        final SlaveThread slave = SlaveThread.create();
        slave.startWorker();
        try {
            // Switching ANALOG_5 on is expected to show up as board output D = "1".
            slave.handleToggle(AnalogOutputManager.ANALOG_5, true);
            await("D output on the board, X2 and A3 from the board", new Setup.Condition() {
                public boolean holds() throws Exception {
                    return "1".equals(BoardFile.output("D")) && inputs.getElement(2).isOn()
                            && channels.getHandler(3).getRawValue() == 7.25;
                }
            });
            // getLoad is expected to report the board's vbatt value, 3.8, within 0.001.
            assertEquals(3.8f, slave.getLoad(), 0.001f);
            board("din=1\nx1=12\n");
            await("the board's count 5 -> 12 added to C1", new Setup.Condition() {
                public boolean holds() {
                    // 12 - 5 = 7: the board count went from 5 to 12, so C1 must hold exactly that
                    // delta.
                    return counters.getCounter(1).getTotal() == 7;
                }
            });

            // 300 bytes, all of them framing bytes, so an escaped block overflows the 256-byte encoder buffer
            final byte[] firmware = new byte[300];
            for (int i = 0; i < firmware.length; i++) {
                firmware[i] = (byte) (0xA2 + i % 3);
            }
            FileOutputStream f = new FileOutputStream(new File(a, "firmware/firmware-slavedin.xbin"));
            f.write(firmware);
            f.close();
            final File received = new File(System.getProperty("module.dir"), "slave-firmware.xbin");
            // The file is deleted first so that an earlier run's copy cannot satisfy the length
            // check below.
            received.delete();
            slave.init();
            await("firmware on the board", new Setup.Condition() {
                public boolean holds() {
                    // Only the length is polled here; the byte-for-byte comparison follows once
                    // the file is complete.
                    return received.length() == firmware.length;
                }
            });
            byte[] got = new byte[firmware.length];
            FileInputStream in = new FileInputStream(received);
            in.read(got);
            in.close();
            assertArrayEquals(firmware, got);
            await("the firmware file closed after the update", new Setup.Condition() {
                public boolean holds() {
                    // Zero open handles on the image means the update closed its source file.
                    return Setup.openFiles("firmware-slavedin.xbin") == 0;
                }
            });
        } finally {
            // The worker is stopped and joined for up to 3 s even when an assertion fails, so it
            // cannot outlive the test.
            slave.stopWorker();
            slave.join(3000);
        }
    }
}
