/*
 * Reads each request, checks its CRC, then reads or updates the BusTable and replies with a CRC
 * appended low byte first.
 */
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.Checksum;

/**
 * Stand-in for Modbus RTU slave devices on COM0 (-Dcomm.COM0=ModbusSlave), for the master
 * CommandContext with protocolType 20. It answers every slave address: functions 1/2 (coils,
 * discrete inputs), 3/4 (holding, input registers), 5, 6 and 16, with exception 1 for other
 * functions and 3 for a quantity outside 1..125; a request with a bad CRC gets no answer. Values
 * are kept in BusTable ("ModbusSlave.txt"): keys "<slave>.coil.<n>", "<slave>.di.<n>",
 * "<slave>.hr.<n>", "<slave>.ir.<n>". The CRC is the program's own (unnamed.Checksum).
 */
public class ModbusSlave implements Connection.Peer {
    private final BusTable table = new BusTable("ModbusSlave");

    public void serve(InputStream fromProgram, OutputStream toProgram) throws IOException {
        DataInputStream in = new DataInputStream(fromProgram);
        byte[] req = new byte[260];
        while (true) {
            // Frames by byte count (7 bytes, then the rest by function), unlike Modbus RTU, which
            // delimits frames by a 3.5-character silence.
            in.readFully(req, 0, 7);
            int length = 8;
            int function = req[1] & 0xFF;
            if (function == 15 || function == 16) {
                length = 9 + (req[6] & 0xFF);
            }
            in.readFully(req, 7, length - 7);
            int crc = Checksum.crc16(req, length - 2);
            if ((req[length - 2] & 0xFF) != (crc & 0xFF) || (req[length - 1] & 0xFF) != (crc >> 8)) {
                System.out.println("[ModbusSlave] CRC error, no answer");
                continue;
            }
            int slave = req[0] & 0xFF;
            if (!table.answers(slave)) {
                continue;
            }
            int address = ((req[2] & 0xFF) << 8) | (req[3] & 0xFF);
            int value = ((req[4] & 0xFF) << 8) | (req[5] & 0xFF);
            String[] tables = { null, "coil", "di", "hr", "ir" };
            byte[] reply = new byte[260];
            int n = 2;
            // Functions 1 and 2 get the 125 limit here too; Modbus allows them up to 2000.
            if (function >= 1 && function <= 4 && (value < 1 || value > 125)) {
                reply[1] = (byte) (function | 0x80);
                reply[n++] = 3;
            } else if (function == 1 || function == 2) {
                reply[n++] = (byte) ((value + 7) / 8);
                for (int i = 0; i < value; i++) {
                    if (table.get(slave + "." + tables[function] + "." + (address + i)) != 0) {
                        reply[3 + i / 8] |= 1 << (i % 8);
                    }
                }
                n += (value + 7) / 8;
            } else if (function == 3 || function == 4) {
                reply[n++] = (byte) (2 * value);
                for (int i = 0; i < value; i++) {
                    long word = table.get(slave + "." + tables[function] + "." + (address + i));
                    reply[n++] = (byte) (word >> 8);
                    reply[n++] = (byte) word;
                }
            } else if (function == 5 || function == 6 || function == 16) {
                if (function == 16) {
                    for (int i = 0; i < value; i++) {
                        table.set(slave + ".hr." + (address + i), ((req[7 + 2 * i] & 0xFF) << 8) | (req[8 + 2 * i] & 0xFF));
                    }
                } else {
                    table.set(slave + (function == 5 ? ".coil." : ".hr.") + address, function == 5 ? (value != 0 ? 1 : 0) : value);
                }
                System.arraycopy(req, 2, reply, 2, 4);
                n = 6;
            } else {
                reply[1] = (byte) (function | 0x80);
                reply[n++] = 1;
            }
            reply[0] = (byte) slave;
            if (reply[1] == 0) {
                reply[1] = (byte) function;
            }
            crc = Checksum.crc16(reply, n);
            reply[n++] = (byte) crc;
            reply[n++] = (byte) (crc >> 8);
            toProgram.write(reply, 0, n);
            toProgram.flush();
        }
    }
}
