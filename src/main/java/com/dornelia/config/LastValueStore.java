package com.dornelia.config;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import unnamed.Clock;
import unnamed.ConfigSection;
import unnamed.FileUtils;
import unnamed.HexFormat;
import unnamed.TimeoutManager;
import unnamed.Utils;

public final class LastValueStore extends TimerTask {
    /**
     * Maps each key to its last value: Integer for dout, Double for aout and double[]{offset,
     * last} for counters.
     */
    private static final Hashtable cache;
    /**
     * Clock.now() of the last file write for each counter key.
     */
    private static final Hashtable timestamps;
    /**
     * Counter pairs not yet written because their key was written less than an hour ago.
     */
    private static final Hashtable pendingWrites;
    private static long lastFlushTime;
    private static final Object lock;

    /**
     * A missing or empty file returns 0 and leaves the cache unchanged. A value that is read is
     * cached, so writing it back is skipped.
     */
    public static int readDigitalOut(final int n) {
        final Vector sections = Utils.readSections(new StringBuffer().append("file:///A:/last/dout").append(n).append(".ini").toString());
        if (sections == null) {
            return 0;
        }
        if (sections.size() <= 0) {
            return 0;
        }
        final int state = ((ConfigSection) sections.elementAt(0)).getInt("state", 0);
        LastValueStore.cache.put(new StringBuffer().append("dout").append(n).toString(), new Integer(state));
        return state;
    }

    public static void writeDigitalOut(final int n, final int state) {
        final String key = new StringBuffer().append("dout").append(n).toString();
        final Object value = LastValueStore.cache.get(key);
        if (value != null) {
            // An unchanged state returns before any file is touched; the cache is updated before
            // the write.
            if (state == (int)value) {
                return;
            }
        }
        final Vector<ConfigSection> vector = new Vector<ConfigSection>();
        final ConfigSection section;
        (section = new ConfigSection(key)).put("state", state);
        vector.addElement(section);
        LastValueStore.cache.put(key, new Integer(state));
        Utils.writeSections(new StringBuffer().append("file:///A:/last/").append(key).append(".ini").toString(), vector);
    }

    public static double readAnalogOut(final int n) {
        final Vector sections = Utils.readSections(new StringBuffer().append("file:///A:/last/aout").append(n).append(".ini").toString());
        if (sections == null) {
            return 0.0;
        }
        if (sections.size() <= 0) {
            return 0.0;
        }
        final double value = ((ConfigSection) sections.elementAt(0)).getDouble("value", 0.0);
        LastValueStore.cache.put(new StringBuffer().append("aout").append(n).toString(), new Double(value));
        return value;
    }

    public static void writeAnalogOut(final int n, final double d) {
        final String key = new StringBuffer().append("aout").append(n).toString();
        final Object value = LastValueStore.cache.get(key);
        if (value != null) {
            // Compared exactly, so any difference in the double causes a write.
            if (d == (double)value) {
                return;
            }
        }
        final Vector<ConfigSection> vector = new Vector<ConfigSection>();
        final ConfigSection section;
        (section = new ConfigSection(key)).put("value", d);
        vector.addElement(section);
        LastValueStore.cache.put(key, new Double(d));
        Utils.writeSections(new StringBuffer().append("file:///A:/last/").append(key).append(".ini").toString(), vector);
    }

    /**
     * Returns {offset, last}, or 0.0 for both when no file exists; the array put in the cache is
     * the same one returned.
     */
    public static double[] readOffsetAndLast(final int n, final int counterId) {
        synchronized (LastValueStore.lock) {
            final String counterKey = counterKey(counterId);
            final Vector sections = Utils.readSections(new StringBuffer().append("file:///A:/last/").append(counterKey).append(".ini").toString());
            if (sections == null) {
                return new double[] { 0.0, 0.0 };
            }
            if (sections.size() <= 0) {
                return new double[] { 0.0, 0.0 };
            }
            final ConfigSection configSection = (ConfigSection) sections.elementAt(0);
            final double[] value = { configSection.getDouble("offset", 0.0), configSection.getDouble("last", 0.0) };
            LastValueStore.cache.put(counterKey, value);
            return value;
        }
    }

    private static void persistPair(final String key, final double offset, final double last) {
        final Vector<ConfigSection> vector = new Vector<ConfigSection>();
        final ConfigSection section;
        (section = new ConfigSection(key)).put("offset", offset);
        section.put("last", last);
        vector.addElement(section);
        Utils.writeSections(new StringBuffer().append("file:///A:/last/").append(key).append(".ini").toString(), vector);
        // Writing restarts the one-hour window for this key and removes any pending pair it
        // replaces.
        LastValueStore.timestamps.put(key, new Long(Clock.now()));
        LastValueStore.pendingWrites.remove(key);
    }

    public static void writeOffsetAndLast(final int n, final int counterId, final double offset, final double last) {
        synchronized (LastValueStore.lock) {
            final String counterKey = counterKey(counterId);
            final Object value = LastValueStore.cache.get(counterKey);
            if (value != null) {
                final double[] array;
                if ((array = (double[])value)[0] == offset && array[1] == last) {
                    return;
                }
            }
            final double[] pair = { offset, last };
            LastValueStore.cache.put(counterKey, pair);
            final Object lastWrite = LastValueStore.timestamps.get(counterKey);
            // Each counter file is written at most once per hour; newer values wait in pendingWrites
            if (lastWrite != null && Clock.now() - (long)lastWrite < 3600000L) {
                // Example: a pair written at minute 0 and changed at minute 10 is held here, and a
                // flush after minute 60 writes it.
                LastValueStore.pendingWrites.put(counterKey, pair);
            }
            else {
                persistPair(counterKey, offset, last);
            }
        }
    }

    public static void flushPending(final boolean force) {
        synchronized (LastValueStore.lock) {
            // Without force, the scan runs at most once per TimeoutManager.MSECS_PER_MIN; force
            // writes every pending pair whatever its age.
            if (force || Clock.now() - LastValueStore.lastFlushTime > TimeoutManager.MSECS_PER_MIN) {
                LastValueStore.lastFlushTime = Clock.now();
                final Enumeration keys = LastValueStore.pendingWrites.keys();
                while (keys.hasMoreElements()) {
                    final String key = (String)keys.nextElement();
                    final Object value = LastValueStore.timestamps.get(key);
                    if (force || value == null || Clock.now() - (long)value >= 3600000L) {
                        final double[] array = (double[])LastValueStore.pendingWrites.get(key);
                        persistPair(key, array[0], array[1]);
                    }
                }
            }
        }
    }

    public static void clearAll() {
        FileConnection fileConnection = null;
        try {
            // Deletes every file directly in the directory; entries ending in "/" are
            // subdirectories and are kept.
            if (!(fileConnection = (FileConnection)Connector.open("file:///A:/last", Connector.READ_WRITE)).exists()) {
                return;
            }
            final Enumeration list = fileConnection.list();
            while (list.hasMoreElements()) {
                final String s;
                if (!(s = (String)list.nextElement()).endsWith("/")) {
                    FileUtils.deleteFile(new StringBuffer().append("file:///A:/last/").append(s).toString());
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (fileConnection != null) {
                try {
                    fileConnection.close();
                }
                catch (Exception ex) {}
            }
        }
    }

    private static String counterKey(final int n) {
        // Example: counterId 255 gives "cnt_" followed by 000000FF in HexFormat's 8-digit form.
        return new StringBuffer().append("cnt_").append(HexFormat.toHex(n, 8)).toString();
    }

    @Override
    public final void run() {
        // The periodic call never forces, so pending counters keep to the one-hour and one-minute
        // limits.
        flushPending(false);
    }

    static {
        cache = new Hashtable();
        timestamps = new Hashtable();
        pendingWrites = new Hashtable();
        LastValueStore.lastFlushTime = Clock.now();
        lock = new Object();
        FileUtils.createDirectory("file:///A:/last");
    }
}
