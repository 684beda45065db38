/*
 * Stand-in for the module's I2C bus (Connector.open("i2c:0;baudrate=100") returns a
 * com.cinterion.io.I2cBusConnection). It speaks the module's ASCII transfer format: the program
 * writes "<a" + 2 hex digits of the address + the data in hex + ">", the bus answers one
 * "{a+" + hex + "}" per transfer ("{a-}" when no board answers). A write transfer goes to an even
 * address and is answered "{a+}"; a read transfer goes to address|1, carries the length as 4 hex
 * digits, and is answered with that many bytes of the board's last reply. The board at an
 * address is the class org.microemu.cldc.i2c.<Name> named by the system property
 * "i2c.<address as 2 hex digits>" (default 58=PowerDevice, 6A=IoExpander); the boards live as
 * long as the JVM, so reopening the bus keeps their outputs.
 */
package org.microemu.cldc.i2c;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;

import org.microemu.cldc.BoardFile;
import org.microemu.cldc.ClosedConnection;

import com.cinterion.io.I2cBusConnection;

import unnamed.HexFormat;

public class Connection implements ClosedConnection, I2cBusConnection {

    private static final Hashtable boards = new Hashtable();

    private final StringBuffer transfer = new StringBuffer();
    private final StringBuffer replies = new StringBuffer();
    private boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException {
        // Under MicroEmulator the program sees com.cinterion.io.I2cBusConnection through its MIDlet
        // class loader, a copy of the interface this class implements: hand it a proxy of that copy.
        Class[] stack = new SecurityManager() {
            Class[] callers() {
                return getClassContext();
            }
        }.callers();
        for (int i = 0; i < stack.length; i++) {
            ClassLoader loader = stack[i].getClassLoader();
            if (loader == null || loader == Connection.class.getClassLoader()) {
                continue;
            }
            try {
                Class seen = Class.forName(I2cBusConnection.class.getName(), false, loader);
                if (seen != I2cBusConnection.class) {
                    return (javax.microedition.io.Connection) Proxy.newProxyInstance(loader, new Class[] { seen },
                            new InvocationHandler() {
                                public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                                    try {
                                        return Connection.class.getMethod(m.getName(), m.getParameterTypes())
                                                .invoke(Connection.this, args);
                                    } catch (InvocationTargetException e) {
                                        throw e.getCause();
                                    }
                                }
                            });
                }
            } catch (ClassNotFoundException e) {
                // a loader that does not see the module API
            }
            break;
        }
        return this;
    }

    /** The board at a 7-bit address (write and read address share it), or null. */
    static Board board(int address) {
        String key = HexFormat.toHexByte(address & 0xFE);
        synchronized (boards) {
            Board board = (Board) boards.get(key);
            if (board == null) {
                String name = System.getProperty("i2c." + key,
                        key.equals("58") ? "PowerDevice" : key.equals("6A") ? "IoExpander" : "");
                if (name.length() == 0) {
                    return null;
                }
                try {
                    board = (Board) Class.forName("org.microemu.cldc.i2c." + name).newInstance();
                } catch (Exception e) {
                    return null;
                }
                boards.put(key, board);
            }
            return board;
        }
    }

    /** Answers one transfer "<a" + address + data + ">". */
    static String answer(String t) {
        if (t.length() < 5 || t.charAt(1) != 'a' || (t.length() & 1) == 0) {
            return "{a!}";
        }
        byte[] data;
        int address;
        try {
            address = HexFormat.fromHex(t.substring(2, 4))[0] & 0xFF;
            data = HexFormat.fromHex(t.substring(4, t.length() - 1));
        } catch (IllegalArgumentException e) {
            return "{a!}";
        }
        Board board = board(address);
        if (board == null) {
            return "{a-}";
        }
        synchronized (board) {
            if ((address & 1) == 0) {
                return board.write(data) ? "{a+}" : "{a-}";
            }
            if (data.length != 2) {
                return "{a!}";
            }
            byte[] reply = Arrays.copyOf(board.read(), (data[0] & 0xFF) << 8 | data[1] & 0xFF);
            return "{a+" + HexFormat.toHex(reply) + "}";
        }
    }

    private final InputStream in = new InputStream() {
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (Connection.this) {
                while (replies.length() == 0 && !closed) {
                    try {
                        Connection.this.wait();
                    } catch (InterruptedException e) {
                        throw new IOException("interrupted");
                    }
                }
                if (replies.length() == 0) {
                    return -1;
                }
                int n = Math.min(len, replies.length());
                for (int i = 0; i < n; i++) {
                    b[off + i] = (byte) replies.charAt(i);
                }
                replies.delete(0, n);
                return n;
            }
        }
    };

    private final OutputStream out = new OutputStream() {
        public void write(int b) throws IOException {
            synchronized (Connection.this) {
                if (closed) {
                    throw new IOException("closed");
                }
                if (b == '<') {
                    transfer.setLength(0);
                }
                transfer.append((char) b);
                if (b == '>') {
                    replies.append(answer(transfer.toString()));
                    transfer.setLength(0);
                    Connection.this.notifyAll();
                }
            }
        }
    };

    public InputStream openInputStream() {
        return in;
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(in);
    }

    public OutputStream openOutputStream() {
        return out;
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(out);
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    /** An emulated board on the bus. */
    public abstract static class Board {
        /** The reply that the next read transfer returns. */
        protected byte[] reply = new byte[0];

        /** A write transfer: a command; false when the board does not take it (bad check byte). */
        abstract boolean write(byte[] data);

        byte[] read() {
            return reply;
        }

        /** The INFO reply of the I2cClient boards: 0x83, protocol version, product, version, uptime. */
        static byte[] info(int protocol, long product, int version) {
            return new BoardFile.Reply().put(0x83, 1).put(protocol, 1).put(product, 3).put(version, 2)
                    .put(BoardFile.uptime(), 4).toByteArray();
        }
    }
}
