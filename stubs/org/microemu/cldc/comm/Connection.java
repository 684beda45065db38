package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.io.CommConnection;

import org.microemu.cldc.ClosedConnection;

/*
 * Stand-in for the module's serial ports (comm:USB0, comm:COM0, comm:COM1), which MicroEmulator
 * lacks. What sits on a port is chosen by the system property "comm.<port>" (the start script
 * passes it):
 * - "tcp:<n>": a person or PC tool; the port is a listening TCP port n on localhost. Like a
 *   serial line it never ends: open returns at once, the first read or write waits for a client
 *   (closing the port ends the wait), and when the client goes the port waits for the next one;
 *   bytes written while nobody is connected are lost;
 * - "<Name>": an emulated peer, the class org.microemu.cldc.comm.<Name> implementing Peer,
 *   which gets the bytes the program writes and sends back its replies.
 * A port with no such property has nothing attached and cannot be opened.
 */
public class Connection implements ClosedConnection, CommConnection {

    /** An emulated device on a serial port: runs on its own thread until the port closes. */
    public interface Peer {
        void serve(InputStream fromProgram, OutputStream toProgram) throws IOException;
    }

    private String port;
    private int baudRate = 115200;
    private ServerSocket server;
    private volatile Socket socket;
    private InputStream in;
    private OutputStream out;

    public javax.microedition.io.Connection open(String name) throws IOException {
        int start = name.indexOf(':') + 1;
        int end = name.indexOf(';');
        port = name.substring(start, end < 0 ? name.length() : end);
        int baud = name.indexOf("baudrate=");
        if (baud >= 0) {
            int stop = name.indexOf(';', baud);
            baudRate = Integer.parseInt(name.substring(baud + 9, stop < 0 ? name.length() : stop));
        }
        String attached = System.getProperty("comm." + port);
        if (attached == null || attached.length() == 0) {
            throw new IOException("Nothing attached to " + port);
        }
        if (attached.startsWith("tcp:")) {
            server = new ServerSocket(Integer.parseInt(attached.substring(4)), 1,
                    InetAddress.getLoopbackAddress());
            in = new InputStream() {
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
                }

                public int read(byte[] b, int off, int len) throws IOException {
                    int n;
                    while ((n = socket().getInputStream().read(b, off, len)) < 0) {
                        socket.close();
                        socket = server.accept();
                    }
                    return n;
                }

                public int available() throws IOException {
                    return socket == null ? 0 : socket.getInputStream().available();
                }
            };
            out = new OutputStream() {
                public void write(int b) throws IOException {
                    write(new byte[] { (byte) b }, 0, 1);
                }

                public void write(byte[] b, int off, int len) {
                    try {
                        socket().getOutputStream().write(b, off, len);
                    } catch (IOException e) {
                        // nobody listening
                    }
                }
            };
            return this;
        }
        final Peer peer;
        try {
            peer = (Peer) Class.forName("org.microemu.cldc.comm." + attached).newInstance();
        } catch (Exception e) {
            throw new IOException("No emulated peer " + attached + ": " + e);
        }
        final Pipe toPeer = new Pipe();
        final Pipe toProgram = new Pipe();
        in = toProgram.input;
        out = toPeer.output;
        Thread thread = new Thread(port + "-" + attached) {
            public void run() {
                try {
                    peer.serve(toPeer.input, toProgram.output);
                } catch (IOException e) {
                    // the port was closed
                } finally {
                    toProgram.close();
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** The client's socket; waits for the first client. */
    private synchronized Socket socket() throws IOException {
        if (socket == null) {
            socket = server.accept();
        }
        return socket;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int setBaudRate(int baudrate) {
        int old = baudRate;
        baudRate = baudrate;
        return old;
    }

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

    /**
     * Closing the port here also ends its streams at once: the pipes for a peer, or the socket for
     * a TCP client. Under the Generic Connection Framework, a stream that is still open keeps the
     * connection open until that stream is itself closed.
     */
    public void close() throws IOException {
        if (server != null) {
            server.close();
            if (socket != null) {
                socket.close();
            }
        } else if (out != null) {
            out.close();
            in.close();
        }
    }

    /** A byte pipe between the program's thread and a peer's thread; closing either end ends it. */
    static final class Pipe {
        private final byte[] buffer = new byte[8192];
        private int head;
        private int count;
        private boolean closed;

        final InputStream input = new InputStream() {
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (Pipe.this) {
                    while (count == 0 && !closed) {
                        try {
                            Pipe.this.wait();
                        } catch (InterruptedException e) {
                            throw new IOException("interrupted");
                        }
                    }
                    if (count == 0) {
                        return -1;
                    }
                    int n = Math.min(len, Math.min(count, buffer.length - head));
                    System.arraycopy(buffer, head, b, off, n);
                    head = (head + n) % buffer.length;
                    count -= n;
                    Pipe.this.notifyAll();
                    return n;
                }
            }

            public int available() {
                synchronized (Pipe.this) {
                    return count;
                }
            }

            public void close() {
                Pipe.this.close();
            }
        };

        final OutputStream output = new OutputStream() {
            public void write(int b) throws IOException {
                synchronized (Pipe.this) {
                    while (count == buffer.length && !closed) {
                        try {
                            Pipe.this.wait();
                        } catch (InterruptedException e) {
                            throw new IOException("interrupted");
                        }
                    }
                    if (closed) {
                        throw new IOException("port closed");
                    }
                    buffer[(head + count) % buffer.length] = (byte) b;
                    count++;
                    Pipe.this.notifyAll();
                }
            }

            public void close() {
                Pipe.this.close();
            }
        };

        synchronized void close() {
            closed = true;
            notifyAll();
        }
    }
}
