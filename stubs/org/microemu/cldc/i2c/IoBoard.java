/*
 * Stand-in (emulated board) for the IO board at I2C address 0x58 that the program's
 * unnamed.IoBoard drives (device types 15, 16; -Di2c.58=IoBoard). Commands end in a CRC-8 check
 * byte. Levels from <module dir>/board: vin (Vpwr mV, PORT_0 from 4200), ibatt, btn. Outputs
 * kept in board-out: Y (the handshake output), slots, shutdown.
 */
package org.microemu.cldc.i2c;

import java.util.Properties;

import org.microemu.cldc.BoardFile;
import org.microemu.cldc.BoardFile.Reply;

public class IoBoard extends Connection.Board {

    private int shutdowns;

    boolean write(byte[] d) {
        if (d.length == 0 || BoardFile.crc8(0, d, 0, d.length) != 0) {
            return false;
        }
        Properties in = BoardFile.read();
        switch (d[0]) {
            case 0x03:
                reply = info(1, BoardFile.getLong(in, "product", 0xC58B10), BoardFile.getInt(in, "version", 0x0100));
                break;
            case 0x10:
                BoardFile.report("slots", String.valueOf(d[5] & 0xFF));
                reply = new Reply().put(0x90, 1).put(BoardFile.output("Y", d[1]), 1).put(BoardFile.getInt(in, "vin", 12000), 2)
                        .put(BoardFile.getInt(in, "ibatt", 0), 2).put(BoardFile.getInt(in, "btn", 0), 1)
                        .put(BoardFile.uptime(), 4).toByteArray();
                break;
            case 0x31:
                BoardFile.report("shutdown", String.valueOf(++shutdowns));
                reply = new Reply().put(0xB1, 1).toByteArray();
                break;
            default:
                return false;
        }
        return true;
    }
}
