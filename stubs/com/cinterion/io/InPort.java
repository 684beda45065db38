// Stand-in for the Cinterion module API com.cinterion.io.InPort (a group of GPIO lines read as one
// input port). Called members only. The level of each line comes from the file
// <module dir>/gpio/<name> ("0" or "1"; missing = 0); the module dir is BoardFile.dir(). A poll
// thread notifies the listeners on a change.
package com.cinterion.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.microemu.cldc.BoardFile;

public class InPort {

    private final String[] pins;
    private final Vector listeners = new Vector();
    private int value;
    private Thread poller;
    private volatile boolean released;

    /** Opens the port over the named lines ("GPIO8", ...); bit n is the n-th name. */
    public InPort(Vector pinNames) {
        pins = new String[pinNames.size()];
        for (int i = 0; i < pins.length; i++) {
            pins[i] = (String) pinNames.elementAt(i);
        }
        value = readPins();
    }

    /** The current value of the port, one bit per line. */
    public int getValue() throws IOException {
        if (released) {
            throw new IOException("port released");
        }
        return readPins();
    }

    public void addListener(InPortListener listener) {
        synchronized (listeners) {
            listeners.addElement(listener);
            if (poller == null) {
                poller = new Thread(new Runnable() {
                    public void run() {
                        poll();
                    }
                }, "InPort");
                poller.setDaemon(true);
                poller.start();
            }
        }
    }

    /** Releases the port: the listeners are dropped and the poll thread ends. */
    public void release() throws IOException {
        released = true;
        synchronized (listeners) {
            listeners.removeAllElements();
        }
    }

    private void poll() {
        while (!released) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            int now = readPins();
            if (now != value) {
                value = now;
                Object[] copy;
                synchronized (listeners) {
                    copy = new Object[listeners.size()];
                    listeners.copyInto(copy);
                }
                for (int i = 0; i < copy.length; i++) {
                    ((InPortListener) copy[i]).portValueChanged(now);
                }
            }
        }
    }

    private int readPins() {
        int v = 0;
        for (int i = 0; i < pins.length; i++) {
            if (readLevel(pins[i])) {
                v |= 1 << i;
            }
        }
        return v;
    }

    private static boolean readLevel(String pin) {
        File f = new File(BoardFile.dir(), "gpio" + File.separator + pin);
        if (!f.isFile()) {
            return false;
        }
        try {
            InputStream in = new FileInputStream(f);
            try {
                int c;
                while ((c = in.read()) == ' ' || c == '\t') {
                }
                return c == '1';
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }
}
