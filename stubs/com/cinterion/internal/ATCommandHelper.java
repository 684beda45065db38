/*
 * Stand-in for the Cinterion module-internal class com.cinterion.internal.ATCommandHelper:
 * the natives behind the module's AT command channels (used here by unnamed.AtCommand,
 * ReaderThread, ResponseReader and the Transparent streams). Only the members the project
 * calls.
 *
 * For now this is a minimal simulated module: each opened channel echoes command lines while
 * echo is on (ATE1/ATE0), answers OK to every AT command line and ERROR to other lines, shows
 * the "> " prompt for AT+CMGS and answers +CMGS/OK to the PDU that follows it. It sends no
 * URCs, has no data mode and no V24 lines. The full simulated module is issue #6.
 */
package com.cinterion.internal;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class ATCommandHelper {

    /** Event of nativeWaitCom: response bytes are ready. */
    private static final int EV_RESPONSE = 1;
    /** Event of nativeWaitCom: wake-up after nativeNotifyCom. */
    private static final int EV_NOTIFY = 4;

    private static final Hashtable channels = new Hashtable();
    private static int nextHandle = 0;

    /** One simulated AT interpreter instance. */
    private static final class Channel {
        private final StringBuffer out = new StringBuffer();
        private final Vector events = new Vector();
        private final StringBuffer line = new StringBuffer();
        private boolean echo = true;
        private boolean prompt = false;
        private int messageRef = 0;
        private boolean closed = false;

        synchronized void post(int event) {
            events.addElement(new Integer(event));
            notifyAll();
        }

        synchronized int waitEvent() throws InterruptedException {
            while (events.isEmpty()) {
                if (closed) {
                    return EV_NOTIFY;
                }
                wait();
            }
            int event = ((Integer) events.elementAt(0)).intValue();
            events.removeElementAt(0);
            return event;
        }

        synchronized void reply(String text) {
            out.append(text);
            post(EV_RESPONSE);
        }

        synchronized int read(byte[] b, int off, int len) {
            int n = Math.min(len, out.length());
            for (int i = 0; i < n; i++) {
                b[off + i] = (byte) out.charAt(i);
            }
            out.delete(0, n);
            return n;
        }

        synchronized void receive(byte[] b, int off, int len) {
            for (int i = off; i < off + len; i++) {
                char c = (char) (b[i] & 0xFF);
                if (prompt) {
                    // SMS PDU input after the "> " prompt: Ctrl-Z sends, ESC cancels.
                    if (c == 0x1A) {
                        prompt = false;
                        line.setLength(0);
                        messageRef = (messageRef + 1) & 0xFF;
                        reply("\r\n+CMGS: " + messageRef + "\r\n\r\nOK\r\n");
                    } else if (c == 0x1B) {
                        prompt = false;
                        line.setLength(0);
                        reply("\r\nOK\r\n");
                    } else if (c != '\r' && c != '\n') {
                        line.append(c);
                    }
                } else if (c == '\r') {
                    String command = line.toString().trim();
                    line.setLength(0);
                    // An empty line (e.g. the "\r\r" of an abort) gets no reply.
                    if (command.length() > 0) {
                        execute(command);
                    }
                } else if (c != '\n' && c != 0x1B) {
                    line.append(c);
                }
            }
        }

        private void execute(String command) {
            String upper = command.toUpperCase();
            boolean echoed = echo;
            if (upper.equals("ATE0") || upper.equals("ATE")) {
                echo = false;
            } else if (upper.equals("ATE1")) {
                echo = true;
            }
            String reply;
            if (!upper.startsWith("AT")) {
                reply = "\r\nERROR\r\n";
            } else if (upper.startsWith("AT+CMGS=")) {
                prompt = true;
                reply = "\r\n> ";
            } else {
                reply = "\r\nOK\r\n";
            }
            reply(echoed ? command + "\r" + reply : reply);
        }
    }

    private ATCommandHelper() {
    }

    private static Channel channel(int handle) throws IOException {
        Channel ch = (Channel) channels.get(new Integer(handle));
        if (ch == null) {
            throw new IOException("invalid AT channel handle " + handle);
        }
        return ch;
    }

    /** Opens a new AT interpreter instance and returns its handle. */
    public static synchronized int nativeOpenATCommand(boolean csdSupport) {
        int handle = nextHandle++;
        channels.put(new Integer(handle), new Channel());
        return handle;
    }

    public static void nativeCloseATCommand(int handle) {
        Channel ch = (Channel) channels.remove(new Integer(handle));
        if (ch != null) {
            synchronized (ch) {
                ch.closed = true;
                ch.notifyAll();
            }
        }
    }

    /** Wakes the reader blocked in nativeWaitCom with event 4. */
    public static void nativeNotifyCom(int handle) {
        Channel ch = (Channel) channels.get(new Integer(handle));
        if (ch != null) {
            ch.post(EV_NOTIFY);
        }
    }

    public static void nativeSendBytes(int handle, byte[] b, int off, int len) throws IOException {
        channel(handle).receive(b, off, len);
    }

    /** Non-blocking: copies the waiting response bytes, returns their count (0 when none). */
    public static int nativeReadBytes(int handle, byte[] b, int off, int len) throws IOException {
        return channel(handle).read(b, off, len);
    }

    /** This stand-in sends no URCs. */
    public static int nativeReadUrc(int handle, byte[] b, int off, int len) throws IOException {
        channel(handle);
        return 0;
    }

    public static int nativeAvailableBytes(int handle) {
        Channel ch = (Channel) channels.get(new Integer(handle));
        if (ch == null) {
            return 0;
        }
        synchronized (ch) {
            return ch.out.length();
        }
    }

    /** Blocks until the next event of the channel and returns its type. */
    public static int nativeWaitCom(int handle) throws IOException {
        Channel ch = (Channel) channels.get(new Integer(handle));
        if (ch == null) {
            return EV_NOTIFY;
        }
        try {
            return ch.waitEvent();
        } catch (InterruptedException e) {
            throw new IOException("interrupted");
        }
    }

    /** V24 line states: this stand-in has no lines, so none is active. */
    public static int nativeReadV24(int handle) {
        return 0;
    }

    /** Option bits: this stand-in never enters data mode. */
    public static int nativeReadOpt(int handle) {
        return 0;
    }

    /** Leaves data mode; this stand-in has none. */
    public static void nativeBreakData(int handle) throws IOException {
    }
}
