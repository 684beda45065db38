package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Assert;

import com.dornelia.config.DeviceConfig;

/** Test helper: the points, console, board file and waits that several tests set up alike. */
public final class Setup {

    private Setup() {
    }

    /** Makes file:///A:/ of the MicroEmulator file system (under user.home). */
    public static File driveA() {
        File a = new File(System.getProperty("user.home"), ".microemulator/filesystem/A:");
        a.mkdirs();
        return a;
    }

    /** Writes the emulated slave board's state file and points module.dir at it. */
    public static void board(String text) throws IOException {
        File dir = new File(System.getProperty("user.home"), "module-slave");
        dir.mkdirs();
        // module.dir is overwritten on each call, so the last caller's folder wins.
        System.setProperty("module.dir", dir.getPath());
        // Each call replaces the whole file: keys left out of a later call are gone.
        FileWriter w = new FileWriter(new File(dir, "board"));
        w.write(text);
        w.close();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until c holds, failing with what after about 5 s. */
    public static void await(String what, Condition c) throws Exception {
        await(what, 5000, c);
    }

    /** Waits until c holds, failing with what after ms. */
    public static void await(String what, long ms, Condition c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked first, so one that already holds returns at once; it is polled
        // every 50 ms.
        while (!c.holds()) {
            // This fails only after a check that came out false past the deadline.
            Assert.assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Adds input point X<id> on source to DeviceConfig.contactsX. */
    public static FilterPoint x(int id, CalibrationKey source) {
        FilterPoint x = new FilterPoint();
        x.pointId = id;
        x.source = source;
        DeviceConfig.contactsX.addElement(x);
        return x;
    }

    /** Adds analog point T<id> of the given type on source to DeviceConfig.contactsT. */
    public static AnalogPoint t(int id, int type, CalibrationKey source) {
        AnalogPoint t = new AnalogPoint();
        t.pointId = id;
        t.type = type;
        t.source = source;
        DeviceConfig.contactsT.addElement(t);
        return t;
    }

    /** Adds output point Y<id> on source to DeviceConfig.contactsY. */
    public static PulsePoint y(int id, CalibrationKey source) {
        PulsePoint y = new PulsePoint();
        y.pointId = id;
        y.source = source;
        DeviceConfig.contactsY.addElement(y);
        return y;
    }

    /** From now on System.out is also copied into console. */
    public static void teeOut(final ByteArrayOutputStream console) {
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                // The same lock the tests hold while reading console, so a reader never sees a
                // byte half-appended.
                synchronized (console) {
                    console.write(b);
                }
            }
        }, true));
    }

    /** The file's text once it holds text, or what it holds after about 7.5 s. */
    public static String waitFor(File file, String text) throws Exception {
        String content = "";
        // 150 polls of 50 ms, about 7.5 s; the caller asserts on what is returned.
        for (int i = 0; i < 150 && content.indexOf(text) < 0; i++) {
            Thread.sleep(50);
            // A missing file reads as "".
            content = file.exists() ? new String(Files.readAllBytes(file.toPath()), "US-ASCII") : "";
        }
        return content;
    }

    /** How many files whose path ends in name this process holds open (Linux: /proc/self/fd). */
    public static int openFiles(String name) {
        int n = 0;
        String[] fds = new File("/proc/self/fd").list();
        for (int i = 0; i < fds.length; i++) {
            try {
                // Each entry is a link to the open file's path.
                n += Files.readSymbolicLink(Paths.get("/proc/self/fd", fds[i])).toString().endsWith(name) ? 1 : 0;
            } catch (IOException e) {
                // closed meanwhile
            }
        }
        return n;
    }

    /** The value of owner's private field name. */
    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass is
        // not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Sets owner's private field name. */
    public static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }
}
