package com.dornelia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.AfterClass;
import org.junit.Test;

import unnamed.ModemController;
import unnamed.Setup;
import unnamed.Watchdog;

/**
 * The start through MachineController with the default configuration against the simulated module:
 * banner, threads started, a dead core thread resets the device (at+cfun=1,1 ends the run, the log
 * flushed first), and the stop that Main.destroyApp asks for stores the waiting last values.
 */
public class MachineControllerTest {

    /**
     * Collects everything Setup.teeOut copies from the console. Every wait re-reads the whole
     * run's output, so markers printed before a wait starts still count.
     */
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Written by checkExit on whichever thread tries to exit, and read by the test thread, hence
     * volatile. It stays -1 until an exit is tried.
     */
    private static volatile int exitStatus = -1;

    /**
     * Polls every 100 ms, so seconds * 10 passes. It returns the console even when the text never
     * came, so a missing marker fails the assert that follows, not the wait.
     */
    private static String waitConsole(String text, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && console.toString().indexOf(text) < 0; i++) {
            Thread.sleep(100);
        }
        return console.toString();
    }

    @AfterClass
    public static void allowExit() {
        // Lets the JVM exit normally once the class is done, since checkExit below refuses every
        // exit.
        System.setSecurityManager(null);
    }

    @Test
    public void bootsSupervisesResetsAndStopsStoringLastValues() throws Exception {
        File home = new File(System.getProperty("user.home"));
        File a = new File(home, ".microemulator/filesystem/A:");
        // The stored configuration, the counter's last-value file and all log files go first. The
        // run then starts from defaults, and listFiles()[0] further down can only find this run's
        // log.
        new File(a, "cfg/config.bin").delete();
        new File(a, "last/cnt_00000007.ini").delete();
        File[] logs = new File(a, "logger").listFiles();
        for (int i = 0; logs != null && i < logs.length; i++) {
            logs[i].delete();
        }
        a.mkdirs();
        File module = new File(home, "module-start");
        new File(module, "sms-in").mkdirs();
        int port;
        // Port 0 takes a free port, which is released again at once and handed to USB0 as its TCP
        // endpoint.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("module.dir", module.getPath());
        System.setProperty("microedition.commports", "USB0,COM0,COM1");
        System.setProperty("comm.USB0", "tcp:" + port);
        // the module restart (System.exit in the simulated module) must not end the test JVM
        System.setSecurityManager(new SecurityManager() {
            // Empty, so every other permission is granted. Only exits are intercepted.
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("module restart");
            }
        });
        Setup.teeOut(console);

        MachineController controller = MachineController.getInstance();
        controller.launch();
        String out = waitConsole("Credit:", 20);
        assertTrue(out.indexOf("Version:       3.271") > 0);
        assertTrue(out.indexOf("Stacking event: 1 SYSTEM CORE Start up.") > 0);
        assertTrue(ModemController.getInstance().isAlive());
        assertTrue(EventDispatcher.getInstance().isAlive());
        assertTrue(StatusDispatcher.getInstance().isAlive());
        assertTrue(HttpReporter.getInstance().isAlive());
        assertTrue(MqttService.getInstance().isAlive());
        assertTrue(MqttReporter.getInstance().isAlive());
        Watchdog watchdog = Watchdog.getInstance();
        assertTrue(watchdog.isAlive());

        // a counter written again within the hour waits for the stop
        LastValueStore.writeOffsetAndLast(1, 7, 1.0, 2.0);
        // Written again within the hour, so only this second value (offset 5.0) reaches the file,
        // and only at the stop.
        LastValueStore.writeOffsetAndLast(1, 7, 5.0, 6.0);

        // supervision: the watchdog thread dies, the next pass resets the device with code 3
        FileLogger.getInstance().addRecord(7, "TEST", "before reset");
        watchdog.stopWatchdog();
        watchdog.join(5000);
        // Interrupted so the supervision pass that sees the dead watchdog falls inside the 10 s
        // wait below.
        controller.interrupt();
        out = waitConsole("the module restarts", 10);
        assertTrue(out.indexOf("deviceReset(3)") > 0);
        assertTrue(out.indexOf("Going to RESET!") > out.indexOf("deviceReset(3)"));
        // The refused exit recorded status 0. The run continues only because checkExit threw.
        assertEquals(0, exitStatus);
        String log = new String(Files.readAllBytes(new File(a, "logger").listFiles()[0].toPath()), "UTF-8");
        assertTrue(log.indexOf("before reset") > 0);

        // the stop of Main.destroyApp
        MachineController.requestStop();
        controller.join(15000);
        assertFalse(controller.isAlive());
        out = console.toString();
        assertTrue(out.indexOf("Stop completed.") > 0);
        assertFalse(ModemController.getInstance().isAlive());
        String last = new String(Files.readAllBytes(new File(a, "last/cnt_00000007.ini").toPath()), "US-ASCII");
        assertTrue(last, last.indexOf("offset=5.0") >= 0);

        // a stop asked for before state 10 has created the parts still completes
        java.lang.reflect.Field single = MachineController.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null);
        MachineController early = MachineController.getInstance();
        early.launch();
        MachineController.requestStop();
        early.join(15000);
        assertFalse(early.isAlive());
    }
}
