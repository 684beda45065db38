/*
 * Stand-in (emulated board) for the power board at I2C address 0x58 that the program's
 * unnamed.PowerDevice drives (device types 1-5, 7). Commands end in a CRC-8 check byte. Levels
 * from <module dir>/board: mode (bit 1 = supply present, PORT_0), a1, vbatt, ibatt, temp (the
 * IO words), the meter readings u, i, p, energy, pf, s, f, and the fence bytes fenceA..fenceE
 * (fenceE, the sync counter, counts up by itself when not given). Outputs kept in board-out:
 * Y (the handshake output), slots (the LED slot bytes), shutdown.
 */
package org.microemu.cldc.i2c;

import java.util.Properties;

import org.microemu.cldc.BoardFile;
import org.microemu.cldc.BoardFile.Reply;

public class PowerDevice extends Connection.Board {

    private int sequence;
    private int shutdowns;

    boolean write(byte[] d) {
        if (d.length == 0 || BoardFile.crc8(0, d, 0, d.length) != 0) {
            return false;
        }
        Properties in = BoardFile.read();
        sequence++;
        switch (d[0]) {
            case 0x03:
                reply = info(BoardFile.getInt(in, "protocol", 2), BoardFile.getLong(in, "product", 0xC58A10),
                        BoardFile.getInt(in, "version", 0x0300));
                break;
            case 0x10:
                BoardFile.report("slots", (d[4] & 0xFF) + "," + (d[3] & 0xFF) + "," + (d[2] & 0xFF));
                reply = new Reply().put(0x90, 1).put(BoardFile.output("Y", d[1]), 1).put(BoardFile.getInt(in, "mode", 2), 1)
                        .put(0, 1).put(BoardFile.getInt(in, "a1", 0), 2).put(BoardFile.getInt(in, "vbatt", 12500), 2)
                        .put(BoardFile.getInt(in, "ibatt", 0), 2).put(BoardFile.getInt(in, "temp", 25), 2).put(0, 1)
                        .put(BoardFile.uptime(), 4).toByteArray();
                break;
            case 0x51:
                reply = new Reply().put(0xD1, 1).put(sequence, 1).put(0x51, 1).put(36, 1)
                        .putFloat(BoardFile.getFloat(in, "u", 230)).putFloat(BoardFile.getFloat(in, "i", 0))
                        .putFloat(BoardFile.getFloat(in, "p", 0)).put(BoardFile.getLong(in, "energy", 0), 4)
                        .putFloat(BoardFile.getFloat(in, "pf", 1)).putFloat(BoardFile.getFloat(in, "s", 0))
                        .putFloat(BoardFile.getFloat(in, "f", 50)).toByteArray();
                break;
            case 0x12:
                reply = new Reply().put(0x92, 1).put(BoardFile.getInt(in, "fenceA", 0), 1)
                        .put(BoardFile.getInt(in, "fenceB", 0), 1).put(BoardFile.getInt(in, "fenceC", 0), 1)
                        .put(BoardFile.getInt(in, "fenceD", 0), 1).put(BoardFile.getInt(in, "fenceE", sequence), 1)
                        .toByteArray();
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
