/*
 * Checks the I2C slave path for device type 3, where SlaveThread.create yields an I2cBoardRunner
 * that works against the emulated board file and the i2c.* system properties. The first test wires
 * an input, an analog point and an output, makes both bus devices absent until an info read has
 * failed, then waits for each value to cross the bus and for shutdown after markDone. The second
 * test feeds PowerDevice canned replies and expects a truncated or wrong-status reply to throw.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.Setup.await;
import static unnamed.Setup.board;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.junit.Test;
import org.microemu.cldc.BoardFile;

import com.dornelia.config.AnalogOutputManager;
import com.dornelia.config.ChannelManager;
import com.dornelia.config.DeviceConfig;
import com.dornelia.config.DigitalInputManager;

/** Device type 3: the power board and the 5-input expander on the emulated I2C bus. */
public class I2cBoardRunnerTest {

    @Test
    public void outputsInputsAndVoltageGoThroughTheBoard() throws Exception {
        Setup.driveA();
        // The board file and module.dir must be in place before the worker starts; vbatt=12500 is
        // what the 12.5 load below is checked against, and a1=345 is T1's expected raw value.
        board("vbatt=12500\nmode=2\na1=345\nexpander=0xC58E22\nxdin=0x05\n");
        DeviceConfig.init();
        // Set after init, and before SlaveThread.create, whose result is then checked to be an
        // I2cBoardRunner.
        DeviceConfig.deviceType = 3;
        Setup.x(5, DigitalInputManager.PORT_7);
        Setup.t(1, 0, ChannelManager.channel1);
        final DigitalInputManager inputs = DigitalInputManager.getInstance();
        // The points are added first so the config handlers know X5 and T1; ChannelManager's phase
        // B runs before phase C.
        inputs.onConfigChangedPhaseB();
        ChannelManager.getInstance().onConfigChangedPhaseB();
        ChannelManager.getInstance().onConfigChangedPhaseC();

        // the board and the expander do not answer their first info reads; they are read once they do
        System.setProperty("i2c.58", "Absent");
        System.setProperty("i2c.6A", "Absent");
        final ByteArrayOutputStream console = new ByteArrayOutputStream();
        // Teed before the worker starts so that its first failure message is captured.
        Setup.teeOut(console);
        final SlaveThread slave = SlaveThread.create();
        assertTrue(slave instanceof I2cBoardRunner);
        slave.startWorker();
        try {
            await("the board's info read failed", new Setup.Condition() {
                public boolean holds() {
                    synchronized (console) {
                        // Locks console as teeOut does, because the worker thread writes into it.
                        return console.toString().indexOf("Invalid response to I2C transact") >= 0;
                    }
                }
            });
            // The devices appear only after a failed read, so the runner must retry the info read.
            System.setProperty("i2c.58", "PowerDevice");
            System.setProperty("i2c.6A", "IoExpander");
            slave.handleToggle(AnalogOutputManager.ANALOG_2, true);
            await("Y2 on the board", new Setup.Condition() {
                public boolean holds() {
                    return "1".equals(BoardFile.output("Y"));
                }
            });
            await("expander input 2 on X5", new Setup.Condition() {
                public boolean holds() {
                    return inputs.getElement(5).isOn();
                }
            });
            await("A1 on T1", new Setup.Condition() {
                public boolean holds() throws Exception {
                    return ChannelManager.getInstance().getHandler(1).getRawValue() == 345;
                }
            });
            assertEquals(12.5f, slave.getLoad(), 0.001f);
            assertEquals("slave: 0.0.3.0/00C58A10 io: 1.2/C58E22", slave.getVersionInfo());

            // The finally block stops the worker even when an await fails.
            slave.markDone();
            await("shutdown sent", new Setup.Condition() {
                public boolean holds() {
                    return "1".equals(BoardFile.output("shutdown"));
                }
            });
        } finally {
            slave.stopWorker();
        }
    }

    /** The bus replies one transfer at a time: a write's "{a+}", then the read's reply. */
    private static InputStream replies(String read) {
        // The write's acknowledgement comes first, then the read's payload.
        return new SequenceInputStream(new ByteArrayInputStream("{a+}".getBytes()),
                new ByteArrayInputStream(read.getBytes()));
    }

    @Test
    public void badRepliesAreRejected() throws Exception {
        Setup.driveA();
        // a reply cut off by the end of the stream
        try {
            // The reply has no closing brace, so the stream ends inside it.
            new PowerDevice(replies("{a+83"), new ByteArrayOutputStream()).readInfo();
            fail("no error");
        } catch (Exception e) {
            assertTrue(e.toString(), e.getMessage().startsWith("Invalid response to CMD_INFO"));
        }
        // a full-length measurement reply (41 bytes, 230 V) whose status is not 0xD1
        PowerDevice meter = new PowerDevice(replies("{a+90075124436600000000000000000000000000000000000000"
                + "00000000000000000000000000000000}"), new ByteArrayOutputStream());
        try {
            meter.readMeasurements();
            fail("no error");
        } catch (Exception e) {
            assertTrue(e.toString(), e.getMessage().startsWith("Invalid response"));
        }
        // A rejected reply leaves voltage at 0.
        assertEquals(0f, meter.voltage, 0f);
    }
}
