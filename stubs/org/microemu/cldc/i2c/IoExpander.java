/*
 * Stand-in (emulated board) for the IO expander at I2C address 0x6A that the program's
 * unnamed.IoExpander drives (device types 2-5, 7). Commands end in a CRC-8 check byte; replies
 * are 16 bytes. Its product number, key "expander" in <module dir>/board (default 0xC58E22),
 * picks the variant: 0xC58E20 relays + analogs a5, a6; 0xC58E21 2 inputs; 0xC58E22 5 inputs;
 * 0xC58E23 outputs. Inputs: key "xdin" (bit n = expander input n). Outputs kept in board-out:
 * relays (the slot bytes 3-7), xout (the output bits of 0xC58E23).
 */
package org.microemu.cldc.i2c;

import java.util.Properties;

import org.microemu.cldc.BoardFile;
import org.microemu.cldc.BoardFile.Reply;

public class IoExpander extends Connection.Board {

    boolean write(byte[] d) {
        if (d.length == 0 || BoardFile.crc8(0, d, 0, d.length) != 0) {
            return false;
        }
        Properties in = BoardFile.read();
        int product = BoardFile.getInt(in, "expander", 0xC58E22);
        int command = d[0] & 0xFF;
        if (command == 0x03) {
            reply = info(1, product, 0x0102);
            return true;
        }
        // each variant takes only its own IO command
        if (command != 0x11 + (product - 0xC58E20) || d.length < 7) {
            return false;
        }
        BoardFile.report("relays", (d[1] & 0xFF) + "," + (d[2] & 0xFF) + "," + (d[3] & 0xFF) + ","
                + (d[4] & 0xFF) + "," + (d[5] & 0xFF));
        Reply r = new Reply();
        r.put(command | 0x80, 1).put(BoardFile.uptime(), 4).put(BoardFile.uptime(), 2);
        if (command == 0x11) {
            r.put(BoardFile.getInt(in, "a5", 0), 2).put(BoardFile.getInt(in, "a6", 0), 2);
        } else if (command == 0x14) {
            BoardFile.report("xout", String.valueOf(d[6] & 0xFF));
        } else {
            r.put(BoardFile.getInt(in, "xdin", 0), 1);
        }
        reply = r.toByteArray();
        return true;
    }
}
