/*
 * Stand-in (emulated board) for the controller board at I2C address 0x58/0x59 that the
 * program's unnamed.Controller drives (device types 10, 11, 14, 17, 18, 22; -Di2c.58=Controller).
 * A command is [length][crc][cmd][payload] with length = 1 + payload and the CRC-8 over cmd and
 * payload; the reply has the same form with cmd|0x80. Levels from <module dir>/board: din, vgsm
 * (mV, the status voltage), vin (mV, PORT_0 from 5000), vbus, temp, btn. Outputs kept in
 * board-out: Y (the handshake output), slots, uart (the UART setting pushed), sleep (minutes),
 * shutdown.
 */
package org.microemu.cldc.i2c;

import java.util.Properties;

import org.microemu.cldc.BoardFile;
import org.microemu.cldc.BoardFile.Reply;

public class Controller extends Connection.Board {

    private int shutdowns;

    boolean write(byte[] d) {
        int length = d.length > 2 ? d[0] & 0xFF : 0;
        if (length < 1 || length + 2 != d.length || BoardFile.crc8(0, d, 2, length) != (d[1] & 0xFF)) {
            return false;
        }
        Properties in = BoardFile.read();
        int command = d[2] & 0xFF;
        Reply r = new Reply();
        switch (command) {
            case 0x03:
                r.put(BoardFile.getLong(in, "product", 0xC5A030), 4).put(BoardFile.getLong(in, "version", 0x05040000), 4)
                        .put(1, 1).put(0, 1);
                break;
            case 0x10:
                BoardFile.report("slots", (d[6] & 0xFF) + "," + (d[5] & 0xFF) + "," + (d[7] & 0xFF) + ",pulse="
                        + (d[8] & 0xFF));
                r.put(BoardFile.output("Y", d[3]), 1).put(BoardFile.getInt(in, "din", 0), 1)
                        .put(BoardFile.getInt(in, "vgsm", 4000), 2).put(BoardFile.getInt(in, "vin", 12000), 2)
                        .put(BoardFile.getInt(in, "vbus", 0), 2).put(BoardFile.getInt(in, "temp", 25), 2)
                        .put(BoardFile.getInt(in, "btn", 0), 1).put(BoardFile.uptime(), 4).put(0, 1);
                break;
            case 0x17:
                BoardFile.report("uart", ((d[3] & 0xFF) << 8 | d[4] & 0xFF) * 10 + ",bits=" + (d[5] & 0xFF));
                r.write(d, 3, 3);
                break;
            case 0x31:
                if (d[3] == 3) {
                    BoardFile.report("sleep", String.valueOf((d[4] & 0xFF) << 8 | d[5] & 0xFF));
                } else {
                    BoardFile.report("shutdown", String.valueOf(++shutdowns));
                }
                r.write(d, 3, 3);
                break;
            default:
                return false;
        }
        byte[] payload = r.toByteArray();
        Reply frame = new Reply();
        frame.put(payload.length + 1, 1);
        int crc = BoardFile.crc8(BoardFile.crc8(0, command | 0x80), payload, 0, payload.length);
        frame.put(crc, 1).put(command | 0x80, 1).write(payload, 0, payload.length);
        reply = frame.toByteArray();
        return true;
    }
}
