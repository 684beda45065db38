/*
 * Stand-in (emulated board) for the board behind the program's unnamed.SerialLink on COM1
 * (device types 0, 6, 8, 9, 12, 13 and 23 up: -Dcomm.COM1=SerialLinkBoard). A frame is 0xA4, the
 * upper-case hex of [cmd, payload..., check byte], 0xA3; the CRC-8 over the decoded bytes,
 * check byte included, comes to 0. Levels from <module dir>/board: vin (mV, status channel and
 * PORT_0 from 5000), vbatt (mV, the status voltage), vchg. Outputs kept in board-out: Y (the
 * handshake output), slots, shutdown.
 */
package org.microemu.cldc.comm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import org.microemu.cldc.BoardFile;
import org.microemu.cldc.BoardFile.Reply;

import unnamed.HexFormat;

public class SerialLinkBoard implements Connection.Peer {

    private static int shutdowns;

    public void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream hex = null;
        int b;
        while ((b = in.read()) >= 0) {
            if (b == 0xA4) {
                hex = new ByteArrayOutputStream();
            } else if (b == 0xA3 && hex != null) {
                byte[] reply = answer(decode(hex.toByteArray()));
                hex = null;
                if (reply != null) {
                    out.write(encode(reply));
                }
            } else if (hex != null) {
                hex.write(b);
            }
        }
    }

    /** The decoded bytes, or null for bad hex. */
    static byte[] decode(byte[] hex) {
        try {
            return HexFormat.fromHex(new String(hex, StandardCharsets.ISO_8859_1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The frame of a reply [cmd, payload...]: the check byte appended, hex, markers. */
    static byte[] encode(byte[] reply) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xA4);
        byte[] d = Arrays.copyOf(reply, reply.length + 1);
        d[reply.length] = (byte) BoardFile.crc8(0, reply, 0, reply.length);
        frame.write(HexFormat.toHex(d).getBytes(), 0, 2 * d.length);
        frame.write(0xA3);
        return frame.toByteArray();
    }

    /** The reply to one decoded frame; none for a bad check byte or an unknown command. */
    static byte[] answer(byte[] d) {
        if (d == null || d.length < 2 || BoardFile.crc8(0, d, 0, d.length) != 0) {
            return null;
        }
        Properties p = BoardFile.read();
        Reply r = new Reply();
        switch (d[0]) {
            case 0x03:
                r.put(0x83, 1).put(BoardFile.getInt(p, "protocol", 1), 1).put(BoardFile.getInt(p, "version", 0x050400), 3)
                        .put(BoardFile.getInt(p, "product", 0xA018), 2).put(BoardFile.uptime(), 4);
                break;
            case 0x10:
                if (d.length < 7) {
                    return null;
                }
                int level = BoardFile.output("Y", d[1]);
                BoardFile.report("slots", (d[3] & 0xFF) + "," + "?," + (d[2] & 0xFF));
                r.put(0x90, 1).put(0, 2).put(level, 1).put(BoardFile.getInt(p, "vin", 12000), 2)
                        .put(BoardFile.getInt(p, "vbatt", 4000), 2).put(BoardFile.getInt(p, "vchg", 0), 2).put(0, 1)
                        .put(BoardFile.uptime(), 4);
                break;
            case 0x31:
                synchronized (SerialLinkBoard.class) {
                    BoardFile.report("shutdown", String.valueOf(++shutdowns));
                }
                r.put(0xB1, 1);
                break;
            default:
                return null;
        }
        return r.toByteArray();
    }
}
