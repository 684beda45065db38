package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.microemu.cldc.BoardFile;

import com.dornelia.config.AnalogOutputManager;
import com.dornelia.config.ChannelManager;
import com.dornelia.config.DeviceConfig;
import com.dornelia.config.DigitalInputManager;

/** Device type 3: the power board and the 5-input expander on the emulated I2C bus. */
public class I2cBoardRunnerTest {

    static void board(String text) throws IOException {
        File dir = new File(System.getProperty("user.home"), "module-slave");
        dir.mkdirs();
        System.setProperty("module.dir", dir.getPath());
        FileWriter w = new FileWriter(new File(dir, "board"));
        w.write(text);
        w.close();
    }

    static void await(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!c.holds()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    @Test
    public void outputsInputsAndVoltageGoThroughTheBoard() throws Exception {
        new File(System.getProperty("user.home"), ".microemulator/filesystem/A:").mkdirs();
        board("vbatt=12500\nmode=2\na1=345\nexpander=0xC58E22\nxdin=0x05\n");
        DeviceConfig.init();
        DeviceConfig.deviceType = 3;
        Setup.x(5, DigitalInputManager.PORT_7);
        Setup.t(1, 0, ChannelManager.channel1);
        final DigitalInputManager inputs = DigitalInputManager.getInstance();
        inputs.onConfigChangedPhaseB();
        ChannelManager.getInstance().onConfigChangedPhaseB();
        ChannelManager.getInstance().onConfigChangedPhaseC();

        final SlaveThread slave = SlaveThread.create();
        assertTrue(slave instanceof I2cBoardRunner);
        slave.startWorker();
        try {
            slave.handleToggle(AnalogOutputManager.ANALOG_2, true);
            await("Y2 on the board", new Condition() {
                public boolean holds() {
                    return "1".equals(BoardFile.output("Y"));
                }
            });
            await("expander input 2 on X5", new Condition() {
                public boolean holds() {
                    return inputs.getElement(5).isOn();
                }
            });
            await("A1 on T1", new Condition() {
                public boolean holds() throws Exception {
                    return ChannelManager.getInstance().getHandler(1).getRawValue() == 345;
                }
            });
            assertEquals(12.5f, slave.getLoad(), 0.001f);

            slave.markDone();
            await("shutdown sent", new Condition() {
                public boolean holds() {
                    return "1".equals(BoardFile.output("shutdown"));
                }
            });
        } finally {
            slave.stopWorker();
        }
    }
}
