/*
 * Stand-in (emulated board) for the IO board behind the program's unnamed.CommandSession on COM1
 * (device types 19-21: -Dcomm.COM1=CommandSessionBoard). A wire frame is 0xA4, the bytes with
 * 0xA2/0xA3/0xA4 sent as 0xA2 and the byte+94, a CRC-8 byte (seed 0xFF) over the decoded bytes,
 * then 0xA3. The decoded bytes are the 2-byte multiplexer header [head, flags] and [cmd][payload];
 * this board leaves the multiplexer's handshake frames (flags 0xB0) unanswered, so the program's
 * multiplexer stays in its plain mode, and answers each data frame on slot 0 with
 * [00 00 cmd|0x80 reply]. Levels from <module dir>/board: iin (bit 0 = PORT_0), din (bits 0/1 =
 * PORT_1/2), a1, a2 (analog values, answered with the type asked), vbatt, vin (volts, floats),
 * temp, x1, x2 (counters), fault=1 (starts in the bootloader: product top byte 0xFE). Outputs kept
 * in board-out: D, E (the outputs), slots, firmware (bytes received); a finished firmware update
 * is written to <module dir>/slave-firmware.xbin.
 */
package org.microemu.cldc.comm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.microemu.cldc.BoardFile;
import org.microemu.cldc.BoardFile.Reply;

public class CommandSessionBoard implements Connection.Peer {

    private static Boolean bootloader;
    private static ByteArrayOutputStream firmware = new ByteArrayOutputStream();

    public void serve(InputStream in, OutputStream out) throws IOException {
        byte[] d;
        while ((d = readFrame(in)) != null) {
            byte[] reply = answer(d, 2, d.length - 3);
            if (reply != null) {
                out.write(encode(reply));
            }
        }
    }

    /**
     * The decoded bytes of the next data frame with a good CRC (header, command, data, CRC), or
     * null at the end of the stream; handshake frames and frames with a bad CRC are skipped. Also
     * the link of EspBridge.
     */
    static byte[] readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream frame = null;
        boolean escape = false;
        int b;
        while ((b = in.read()) >= 0) {
            if (b == 0xA4) {
                frame = new ByteArrayOutputStream();
                escape = false;
            } else if (frame == null) {
                continue;
            } else if (b == 0xA3) {
                byte[] d = frame.toByteArray();
                frame = null;
                // the last byte is the CRC over the others
                if (d.length >= 3 && BoardFile.crc8(0xFF, d, 0, d.length - 1) == (d[d.length - 1] & 0xFF)
                        && (d[1] & 0xF0) != 0xB0) {
                    return d;
                }
            } else if (escape) {
                escape = false;
                if (b > 2) {
                    frame = null;
                } else {
                    frame.write(0xA2 + b);
                }
            } else if (b == 0xA2) {
                escape = true;
            } else {
                frame.write(b);
            }
        }
        return null;
    }

    /** The wire frame of a reply: header [00 00], the reply, the CRC, escaped and marked. */
    static byte[] encode(byte[] reply) {
        byte[] d = new byte[reply.length + 3];
        System.arraycopy(reply, 0, d, 2, reply.length);
        d[d.length - 1] = (byte) BoardFile.crc8(0xFF, d, 0, d.length - 1);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        wire.write(0xA4);
        for (int i = 0; i < d.length; i++) {
            int v = d[i] & 0xFF;
            if (v >= 0xA2 && v <= 0xA4) {
                wire.write(0xA2);
                v -= 0xA2;
            }
            wire.write(v);
        }
        wire.write(0xA3);
        return wire.toByteArray();
    }

    static synchronized byte[] answer(byte[] d, int off, int len) throws IOException {
        Properties p = BoardFile.read();
        if (bootloader == null) {
            bootloader = Boolean.valueOf(BoardFile.getInt(p, "fault", 0) == 1);
        }
        int command = d[off] & 0xFF;
        Reply r = new Reply();
        r.write(command | 0x80);
        switch (command) {
            case 0x03:
                r.put(0, 1).put((bootloader.booleanValue() ? 0xFE000000L : 0) | 0xC5A018, 4).put(0x030F0000, 4).put(1, 1);
                break;
            case 0x10: {
                if (len < 16) {
                    return null;
                }
                int flags = d[off + 2];
                int dout = BoardFile.output("D", flags) | BoardFile.output("E", flags >> 2) << 2;
                StringBuffer slots = new StringBuffer();
                for (int i = 5; i < 16; i++) {
                    slots.append(i > 5 ? "," : "").append(d[off + i] & 0xFF);
                }
                BoardFile.report("slots", slots.toString());
                r.write(BoardFile.getInt(p, "iin", 1));
                r.write(BoardFile.getInt(p, "din", 0));
                r.write(dout);
                r.write(d[off + 3]);
                r.putFloat(BoardFile.getFloat(p, "a1", 0));
                r.write(d[off + 4]);
                r.putFloat(BoardFile.getFloat(p, "a2", 0)).putFloat(BoardFile.getFloat(p, "vbatt", 4.0f))
                        .putFloat(BoardFile.getFloat(p, "vin", 12.0f)).putFloat(BoardFile.getFloat(p, "temp", 25.0f))
                        .put(BoardFile.uptime(), 4).put(BoardFile.getInt(p, "x1", 0), 2).put(BoardFile.getInt(p, "x2", 0), 2);
                break;
            }
            case 0x30:
                bootloader = Boolean.TRUE;
                firmware.reset();
                break;
            case 0x36: {
                long offset = (d[off + 1] & 0xFFL) << 24 | (d[off + 2] & 0xFF) << 16 | (d[off + 3] & 0xFF) << 8
                        | d[off + 4] & 0xFF;
                if (offset == firmware.size()) {
                    firmware.write(d, off + 5, len - 5);
                }
                BoardFile.report("firmware", String.valueOf(firmware.size()));
                r.put(offset, 4);
                r.write(offset <= firmware.size() ? 17 : 0);
                break;
            }
            case 0x38: {
                long code = (d[off + 1] & 0xFFL) << 24 | (d[off + 2] & 0xFF) << 16 | (d[off + 3] & 0xFF) << 8
                        | d[off + 4] & 0xFF;
                if (code == 0xA4495E17L) {
                    BoardFile.dir().mkdirs();
                    FileOutputStream f = new FileOutputStream(new File(BoardFile.dir(), "slave-firmware.xbin"));
                    try {
                        firmware.writeTo(f);
                    } finally {
                        f.close();
                    }
                    bootloader = Boolean.FALSE;
                }
                r.put(code, 4);
                r.write(17);
                break;
            }
            default:
                return null;
        }
        return r.toByteArray();
    }
}
