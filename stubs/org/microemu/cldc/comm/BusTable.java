package org.microemu.cldc.comm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.microemu.cldc.BoardFile;

/**
 * Stand-in helper (no module API): the element values of the emulated bus slaves behind COM0
 * (ModbusSlave, FatekSlave, EspBridge). They live in the file <module.dir>/comm/<peer>.txt, lines
 * "<key>=<value>" (keys are named by each peer), reloaded at every request, so a person can set
 * inputs there and see what the master wrote; "<slave address>.silent=1" makes that slave stop
 * answering. Without module.dir the values are kept in memory only.
 */
final class BusTable {
    private final File file;
    private final Properties values = new Properties();

    BusTable(String peer) {
        String dir = System.getProperty("module.dir");
        file = dir == null ? null : new File(dir, "comm/" + peer + ".txt");
    }

    private synchronized void load() {
        if (file != null && file.exists()) {
            values.clear();
            values.putAll(BoardFile.read(file));
        }
    }

    synchronized long get(String key) {
        load();
        return Long.decode(values.getProperty(key, "0").trim());
    }

    synchronized void set(String key, long value) {
        put(key, Long.toString(value));
    }

    /** Keeps a text value (e.g. a setting pushed to the bridge) under key. */
    synchronized void put(String key, String value) {
        load();
        values.setProperty(key, value);
        if (file != null) {
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                values.store(out, "bus slave elements: <slave>.<element>=<value>");
            } catch (IOException e) {
                // the value stays in memory
            }
        }
        System.out.println("[bus] " + (file == null ? "" : file.getName() + " ") + key + "=" + value);
    }

    /** False when "<slave>.silent" is set: the slave does not answer. */
    boolean answers(int slave) {
        return get(slave + ".silent") == 0;
    }
}
