/*
 * Runs BoardControlThread against the emulated I2C "Controller" at address 58 with device type 10,
 * checking outputs, the sleep request, Vin on T1, the load figure and the shutdown. Setup.board
 * and BoardFile stand for the board's side. A second test feeds Controller.readVersion a reply
 * that stops mid-frame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Setup.await;
import static unnamed.Setup.board;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.BoardFile;

import com.dornelia.config.AnalogOutputManager;
import com.dornelia.config.ChannelManager;
import com.dornelia.config.DeviceConfig;

/** BoardControlThread over the emulated I2C controller board (type 10). */
public class BoardControlThreadTest {

    private final ChannelManager channels = ChannelManager.getInstance();

    @Before
    public void config() {
        Setup.driveA();
        DeviceConfig.init();
        Setup.t(1, 0, ChannelManager.channel0);
    }

    @Test
    public void controllerOverI2c() throws Exception {
        // Vin 13000 is expected as T1's raw value, and vgsm 3900 as the 3.9 load.
        board("vin=13000\nvgsm=3900\n");
        System.setProperty("i2c.58", "Controller");
        DeviceConfig.deviceType = 10;
        channels.onConfigChangedPhaseB();
        final BoardControlThread slave = new BoardControlThread();
        slave.startWorker();
        try {
            // Waits for the first poll (the board's "slots" output) before the toggle and command
            // are queued.
            await("first poll", new Setup.Condition() {
                public boolean holds() {
                    return BoardFile.output("slots") != null;
                }
            });
            slave.handleToggle(AnalogOutputManager.ANALOG_2, true);
            // Command 0 is expected to appear on the board as sleep "5".
            slave.handleCommand(0);
            await("Y2 and the sleep request on the board", new Setup.Condition() {
                public boolean holds() {
                    return "1".equals(BoardFile.output("Y")) && "5".equals(BoardFile.output("sleep"));
                }
            });
            await("Vin on T1", new Setup.Condition() {
                public boolean holds() throws Exception {
                    return channels.getHandler(1).getRawValue() == 13000;
                }
            });
            assertEquals(3.9f, slave.getLoad(), 0.001f);
            slave.markDone();
            await("shutdown sent", new Setup.Condition() {
                public boolean holds() {
                    return "1".equals(BoardFile.output("shutdown"));
                }
            });
        } finally {
            // In finally, so the worker thread stops even when an await fails.
            slave.stopWorker();
            slave.join(3000);
        }
    }

    /** The controller's reply ends (end of stream) before its closing brace. */
    @Test(expected = IOException.class)
    public void replyCutOffByEndOfStream() throws Exception {
        // The stream joins a whole "{a+}" frame with "{a+0A", which ends without '}'; running out
        // of input there must throw IOException rather than return a part reply.
        new Controller(new SequenceInputStream(new ByteArrayInputStream("{a+}".getBytes()),
                new ByteArrayInputStream("{a+0A".getBytes())), new ByteArrayOutputStream()).readVersion();
    }
}
