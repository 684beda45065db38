package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

import com.dornelia.config.AnalogOutputManager;
import com.dornelia.config.ChannelManager;
import com.dornelia.config.DeviceConfig;
import com.dornelia.config.DigitalInputManager;
import com.dornelia.config.EventDispatcher;
import com.dornelia.config.ValueRegistry;

/**
 * The COM0 master job: reads inputs and analogs of a configured slave, writes its outputs and B
 * values, over Modbus RTU (20) and FATEK (10), with the emulated slaves of the comm stand-in.
 */
public class CommandContextTest {

    /**
     * Writes the emulated slave's table at module.dir/comm/<peer>.txt. Rewriting it changes what
     * the slave answers mid-test.
     */
    private static File table(String peer, String text) throws IOException {
        File file = new File(System.getProperty("module.dir"), "comm/" + peer + ".txt");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("US-ASCII"));
        }
        return file;
    }

    /** True once event id is posted (other events, e.g. of the inputs, are skipped). */
    static boolean awaitEvent(int id, long ms) throws Exception {
        // Checks the size before take() so take never blocks past the deadline. Events taken here
        // are consumed, including ones with other ids.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (EventDispatcher.getInstance().eventQueue.size() == 0) {
                Thread.sleep(20);
            } else if (((Integer) EventDispatcher.getInstance().eventQueue.take()).intValue() == id) {
                return true;
            }
        }
        return false;
    }

    /** stopPolling closes the port on the calling thread while run() closes it on its way out. */
    private static void stop(CommandContext master) throws InterruptedException {
        master.stopPolling();
        master.join(5000);
    }

    static void configure() {
        Setup.driveA();
        DeviceConfig.init();
        // a type whose input reload does not read the module's GPIO port (not opened here)
        DeviceConfig.deviceType = 12;
        // A 0.3 s timeout and 0.1 s rounds keep loss and recovery well within the 5 s awaits.
        DeviceConfig.general.timeoutSeconds = 0.3;
        DeviceConfig.general.roundSeconds = 0.1;
        DeviceConfig.serials = new Vector();
        // Serial owners for addresses 0 and 1. Slave 1 is the one the table answers for.
        for (int i = 0; i < 2; i++) {
            ConnectionOwner owner = new ConnectionOwner();
            owner.address = i;
            owner.timeout = 5;
            DeviceConfig.serials.addElement(owner);
        }
        // These keys match the table lines below: slave 1 with discrete input 5, input register
        // 10, coil 7 and holding register 20.
        Setup.x(1, new CalibrationKey(4, 1, 1, 5));
        Setup.t(1, 51, new CalibrationKey(4, 1, 3, 10));
        Setup.y(1, new CalibrationKey(4, 1, 0, 7));
        // Y5, the local output the esp32 bridge switches
        Setup.y(5, new CalibrationKey(3, 0, 1, 5));
        SimplePoint b = new SimplePoint();
        b.pointId = 1;
        b.source = new CalibrationKey(4, 1, 2, 20);
        DeviceConfig.contactsB = new Vector();
        DeviceConfig.contactsB.addElement(b);
        // The managers are created before fireEvents so they take part in the reload.
        DigitalInputManager.getInstance();
        AnalogOutputManager.getInstance();
        ChannelManager.getInstance();
        ValueRegistry.getInstance();
        DeviceConfig.fireEvents();
        // Set to 13 only after the reload, so the managers were built under type 12 and the master
        // runs under 13.
        DeviceConfig.deviceType = 13;
    }

    @Test
    public void masterExchangesWithModbusAndFatekSlavesAndReportsLossAndRecovery() throws Exception {
        // A fresh directory per test, so one test's tables never feed the next.
        File dir = Files.createTempDirectory("bus").toFile();
        System.setProperty("module.dir", dir.getPath());
        configure();
        DelayedBinaryOutput x = (DelayedBinaryOutput) DigitalInputManager.getInstance().elementsByIndex.get(new Integer(1));
        AnalogInput t = (AnalogInput) ChannelManager.getInstance().channelsByIndex.get(new Integer(1));
        ((ChannelEntry) ValueRegistry.getInstance().values.elements().nextElement()).setValue(1234);

        // Modbus RTU: discrete input 5 and input register 10 in, coil 7 and holding 20 out
        File modbus = table("ModbusSlave", "1.di.5=1\n1.ir.10=65535\n1.coil.7=1\n");
        System.setProperty("comm.COM0", "ModbusSlave");
        DeviceConfig.localConfig.serialConfig = "baudrate=9600;bitsperchar=8;parity=none;";
        DeviceConfig.localConfig.slaveProtocol = 20;
        CommandContext master = new CommandContext();
        master.startPolling();
        // Returns the table text once the holding write appears. Coil 7 reads 0 because local Y1
        // is off, although the table set it to 1.
        String written = Setup.waitFor(modbus, "1.hr.20=1234");
        assertTrue(written, written.indexOf("1.coil.7=0") >= 0 && written.indexOf("1.hr.20=1234") >= 0);
        assertTrue(x.isOn());
        // 65535 in the input register is read as the signed 16-bit -1.
        assertEquals(-1.0, t.filteredValue, 0.0);

        // the slave stops answering, then answers again: events 10752 + 1 and 11008 + 1
        table("ModbusSlave", "1.silent=1\n");
        // Loss has to be awaited before recovery, because awaitEvent consumes every event it
        // passes.
        assertTrue(awaitEvent(10753, 5000));
        table("ModbusSlave", "1.di.5=0\n1.ir.10=7\n");
        assertTrue(awaitEvent(11009, 5000));
        // Stopped before COM0 is switched, so the next master opens the FATEK slave.
        stop(master);

        // FATEK: Y0005 and R00010 in, Y0007 and R00020 out
        File fatek = table("FatekSlave", "1.Y0005=1\n1.R00010=42\n1.Y0007=1\n");
        System.setProperty("comm.COM0", "FatekSlave");
        DeviceConfig.localConfig.serialConfig = "";
        DeviceConfig.localConfig.slaveProtocol = 10;
        master = new CommandContext();
        master.startPolling();
        written = Setup.waitFor(fatek, "1.R00020=1234");
        stop(master);
        assertTrue(written, written.indexOf("1.Y0007=0") >= 0 && written.indexOf("1.R00020=1234") >= 0);
        assertTrue(x.isOn());
        // 42 from R00010 arrives on T1 as is.
        assertEquals(42.0, t.filteredValue, 0.0);
    }

    @Test
    public void aConfigChangeThatAddsASerialTracksTheNewSlave() throws Exception {
        File dir = Files.createTempDirectory("bus").toFile();
        System.setProperty("module.dir", dir.getPath());
        configure();
        File modbus = table("ModbusSlave", "1.di.5=1\n2.di.5=1\n");
        System.setProperty("comm.COM0", "ModbusSlave");
        DeviceConfig.localConfig.serialConfig = "baudrate=9600;bitsperchar=8;parity=none;";
        DeviceConfig.localConfig.slaveProtocol = 20;
        // the instance that the config listener restarts
        CommandContext master = CommandContext.getInstance();
        master.startPolling();
        Setup.waitFor(modbus, "1.coil.7=0");

        // slave 2 and its input X2 are added: once it answered, its silence is event 10752 + 2
        ConnectionOwner owner = new ConnectionOwner();
        owner.address = 2;
        owner.timeout = 5;
        DeviceConfig.serials.addElement(owner);
        Setup.x(2, new CalibrationKey(4, 2, 1, 5));
        // The same type switch as in configure: reload under 12, run under 13.
        DeviceConfig.deviceType = 12;
        DeviceConfig.fireEvents();
        DeviceConfig.deviceType = 13;
        final DelayedBinaryOutput x2 = (DelayedBinaryOutput) DigitalInputManager.getInstance().elementsByIndex.get(new Integer(2));
        Setup.await("X2 read", new Setup.Condition() {
            public boolean holds() {
                return x2.isOn();
            }
        });
        // Lets slave 2 answer for several rounds, since its silence is only reported once it has
        // answered.
        Thread.sleep(300);
        table("ModbusSlave", "1.di.5=1\n2.silent=1\n");
        boolean lost = awaitEvent(10754, 5000);
        // Stopped before asserting, so a failed assert does not leave the master polling.
        stop(master);
        assertTrue(lost);
    }
}
