/*
 * Runs BoardControlThread against the SerialLinkBoard emulator on COM1 with device type 0.
 * Setup.board writes the board's input values, and the test polls BoardFile outputs and manager
 * state through Setup.await. The worker's stopWorker and join sit in finally, so a failed wait
 * still ends the thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Setup.await;
import static unnamed.Setup.board;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.BoardFile;

import com.dornelia.config.AnalogOutputManager;
import com.dornelia.config.ChannelManager;
import com.dornelia.config.DeviceConfig;
import com.dornelia.config.DigitalInputManager;

/** BoardControlThread over the emulated SerialLink board on COM1 (type 0). */
public class BoardControlThreadSerialTest {

    private final ChannelManager channels = ChannelManager.getInstance();

    @Before
    public void config() {
        Setup.driveA();
        DeviceConfig.init();
        Setup.t(1, 0, ChannelManager.channel0);
    }

    @Test
    public void serialLinkOnCom1() throws Exception {
        // Vin 4000 must appear as T1's raw value and keeps X1 off; vbatt 3700 becomes the 3.7 that
        // getLoad returns.
        board("vin=4000\nvbatt=3700\n");
        System.setProperty("comm.COM1", "SerialLinkBoard");
        DeviceConfig.deviceType = 0;
        Setup.x(1, DigitalInputManager.PORT_0);
        final DigitalInputManager inputs = DigitalInputManager.getInstance();
        // Both managers apply the phase B config themselves before the worker starts, so X1 and T1
        // exist when the board first reports.
        inputs.onConfigChangedPhaseB();
        channels.onConfigChangedPhaseB();
        final BoardControlThread slave = new BoardControlThread();
        slave.startWorker();
        try {
            // Switched off and then on: the board must end with output Y at "1".
            slave.handleToggle(AnalogOutputManager.ANALOG_2, false);
            slave.handleToggle(AnalogOutputManager.ANALOG_2, true);
            await("Y2 on the board, Vin on T1 and X1 off below 5 V", new Setup.Condition() {
                public boolean holds() throws Exception {
                    return "1".equals(BoardFile.output("Y")) && channels.getHandler(1).getRawValue() == 4000
                            && inputs.getElement(1).getState() == 0;
                }
            });
            // Raising vin to 12000 crosses the 5 V point, and X1 has to turn on.
            board("vin=12000\nvbatt=3700\n");
            await("X1 on from 5 V", new Setup.Condition() {
                public boolean holds() {
                    return inputs.getElement(1).isOn();
                }
            });
            assertEquals(3.7f, slave.getLoad(), 0.001f);
            // Once marked done, the worker sends a shutdown to the board.
            slave.markDone();
            await("shutdown sent", new Setup.Condition() {
                public boolean holds() {
                    return BoardFile.output("shutdown") != null;
                }
            });
        } finally {
            slave.stopWorker();
            slave.join(3000);
        }
    }
}
