// Stand-in for the Cinterion module API com.cinterion.io.StartStopPulseCounter (the module's
// hardware pulse counter in start-stop mode, like AT^SSCNT). Called members only. The pulses seen
// on the input are the number in the file <module dir>/pulses (see InPort); the count since
// start() is that number minus its value at start(), kept in 0..2^31-1 and wrapping to 0.
package com.cinterion.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.cldc.BoardFile;

public class StartStopPulseCounter {

    private long base;
    private boolean running;

    public StartStopPulseCounter() {
    }

    /** Resets the count to 0 and starts counting. */
    public void start() {
        base = readPulses();
        running = true;
    }

    /** Pulses since start() (0 before start()), wrapping at 2^31 to 0. */
    public int getValue() {
        if (!running) {
            return 0;
        }
        return (int) ((readPulses() - base) & 0x7FFFFFFFL);
    }

    /** Stops counting and frees the counter. */
    public void release() {
        running = false;
    }

    private static long readPulses() {
        File f = new File(BoardFile.dir(), "pulses");
        if (!f.isFile()) {
            return 0;
        }
        try {
            InputStream in = new FileInputStream(f);
            try {
                StringBuffer sb = new StringBuffer();
                int c;
                while ((c = in.read()) >= 0) {
                    if (c >= '0' && c <= '9') {
                        sb.append((char) c);
                    } else if (sb.length() > 0) {
                        break;
                    }
                }
                return sb.length() == 0 ? 0 : Long.parseLong(sb.toString());
            } catch (NumberFormatException e) {
                return 0;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
