/*
 * Stand-in helper for the emulated slave boards (the I2C boards of org.microemu.cldc.i2c and the
 * COM1 boards of org.microemu.cldc.comm): the wires of a real board. Input and analog levels come
 * from the file <module dir>/board ("key=value" lines, read again on every command; missing keys
 * give the defaults), and the outputs the program writes to a board are kept in
 * <module dir>/board-out (rewritten on each change) and printed. The module dir is the system
 * property "module.dir", by default ${user.home}/module (the module dir of the other stand-ins
 * too). Also the boards' 8-bit CRC (from any seed; the program's unnamed.Checksum does the work),
 * their output handshake and their reply builder.
 */
package org.microemu.cldc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeMap;

public final class BoardFile {

    private static final TreeMap outputs = new TreeMap();
    private static final long started = System.currentTimeMillis();

    private BoardFile() {
    }

    public static File dir() {
        String dir = System.getProperty("module.dir");
        return new File(dir != null ? dir : System.getProperty("user.home") + File.separator + "module");
    }

    /** The current levels of <module dir>/board. */
    public static Properties read() {
        return read(new File(dir(), "board"));
    }

    /** The "key=value" lines of a file; a missing or unreadable file gives none. */
    public static Properties read(File f) {
        Properties p = new Properties();
        if (f.exists()) {
            try {
                InputStream in = new FileInputStream(f);
                try {
                    p.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // an unreadable file counts as empty
            }
        }
        return p;
    }

    /** A number, decimal or 0x-hex. */
    public static long getLong(Properties p, String key, long def) {
        String v = p.getProperty(key);
        if (v == null || v.trim().length() == 0) {
            return def;
        }
        v = v.trim();
        return v.startsWith("0x") ? Long.parseLong(v.substring(2), 16) : (long) Double.parseDouble(v);
    }

    public static int getInt(Properties p, String key, int def) {
        return (int) getLong(p, key, def);
    }

    public static float getFloat(Properties p, String key, float def) {
        String v = p.getProperty(key);
        return v == null || v.trim().length() == 0 ? def : Float.parseFloat(v.trim());
    }

    /** Records an output written to a board; a change is printed and <module dir>/board-out rewritten. */
    public static synchronized void report(String key, String value) {
        if (value.equals(outputs.put(key, value))) {
            return;
        }
        System.out.println("[board] " + key + "=" + value);
        StringBuffer text = new StringBuffer();
        for (java.util.Iterator i = outputs.keySet().iterator(); i.hasNext();) {
            Object k = i.next();
            text.append(k).append('=').append(outputs.get(k)).append('\n');
        }
        try {
            dir().mkdirs();
            FileOutputStream out = new FileOutputStream(new File(dir(), "board-out"));
            try {
                out.write(text.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // the outputs stay printed
        }
    }

    /** The last value reported under key, or null. */
    public static synchronized String output(String key) {
        return (String) outputs.get(key);
    }

    /**
     * The output under the program's handshake byte (bit 0 the level, bit 1 a change request):
     * a request sets the board's output; returns the output level the board now drives.
     */
    public static int output(String key, int request) {
        if ((request & 2) != 0) {
            report(key, String.valueOf(request & 1));
        }
        return "1".equals(output(key)) ? 1 : 0;
    }

    /** Seconds since the boards were powered (the JVM start). */
    public static long uptime() {
        return (System.currentTimeMillis() - started) / 1000;
    }

    /** One byte into the boards' CRC-8 (polynomial x^8+x^5+x^4+1, reflected, no final XOR). */
    public static int crc8(int crc, int b) {
        return unnamed.Checksum.update(crc, (byte) b);
    }

    public static int crc8(int crc, byte[] data, int off, int len) {
        for (int i = off; i < off + len; i++) {
            crc = crc8(crc, data[i]);
        }
        return crc;
    }

    /** Builds a board's reply, numbers most significant byte first. */
    public static final class Reply extends ByteArrayOutputStream {
        public Reply put(long value, int bytes) {
            for (int i = bytes - 1; i >= 0; i--) {
                write((int) (value >> (8 * i)));
            }
            return this;
        }

        public Reply putFloat(float value) {
            return put(Float.floatToIntBits(value), 4);
        }
    }
}
