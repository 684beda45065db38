package org.microemu.cldc.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for FATEK PLCs on COM0 (-Dcomm.COM0=FatekSlave), for the master CommandContext with
 * protocolType 10. Frames: STX, station and command as 2 hex digits, body, 2 hex digits of the
 * byte sum from STX, ETX; the reply adds an error digit after the command. It answers every
 * station: 0x44 read bits, 0x42 action 3/4 set/reset a bit, 0x46 read and 0x47 write registers;
 * error 5 for a bad checksum, 4 for an unknown command, A for an element not valid for it.
 * Values are kept in BusTable ("FatekSlave.txt"): keys "<station>.<element>", e.g. "1.X0005",
 * "1.R00010" (registers hold 16-bit words).
 */
public class FatekSlave implements Connection.Peer {
    private final BusTable table = new BusTable("FatekSlave");

    public void serve(InputStream fromProgram, OutputStream toProgram) throws IOException {
        StringBuilder frame = new StringBuilder();
        while (true) {
            int c = fromProgram.read();
            if (c < 0) {
                return;
            }
            if (c == 2) {
                frame.setLength(0);
            }
            frame.append((char) c);
            if (c != 3 || frame.charAt(0) != 2 || frame.length() < 8) {
                continue;
            }
            int sum = sum(frame, frame.length() - 3);
            int station = Integer.parseInt(frame.substring(1, 3), 16);
            if (!table.answers(station)) {
                continue;
            }
            String command = frame.substring(3, 5);
            String body = frame.substring(5, frame.length() - 3);
            StringBuilder data = new StringBuilder();
            char error = '0';
            try {
                if (sum != Integer.parseInt(frame.substring(frame.length() - 3, frame.length() - 1), 16)) {
                    error = '5';
                } else if (command.equals("44") || command.equals("46") || command.equals("47")) {
                    int count = Integer.parseInt(body.substring(0, 2), 16);
                    boolean registers = !command.equals("44");
                    int digits = registers ? 5 : 4;
                    char letter = body.charAt(2);
                    if ((registers ? "RD" : "XYMSTC").indexOf(letter) < 0) {
                        error = 'A';
                    } else {
                        int index = Integer.parseInt(body.substring(3, 3 + digits));
                        for (int i = 0; i < count; i++) {
                            String key = station + "." + letter + pad(index + i, digits);
                            if (command.equals("44")) {
                                data.append(table.get(key) != 0 ? '1' : '0');
                            } else if (command.equals("46")) {
                                data.append(String.format("%04X", table.get(key) & 0xFFFF));
                            } else {
                                int at = 3 + digits + 4 * i;
                                table.set(key, Integer.parseInt(body.substring(at, at + 4), 16));
                            }
                        }
                    }
                } else if (command.equals("42")) {
                    char action = body.charAt(0);
                    if ("XYMSTC".indexOf(body.charAt(1)) < 0) {
                        error = 'A';
                    } else if (action == '3' || action == '4') {
                        table.set(station + "." + body.substring(1, 6), action == '3' ? 1 : 0);
                    }
                } else {
                    error = '4';
                }
            } catch (RuntimeException e) {
                error = '4';
            }
            String reply = "\u0002" + frame.substring(1, 5) + error + (error == '0' ? data : "");
            reply += String.format("%02X", sum(reply, reply.length())) + "\u0003";
            toProgram.write(reply.getBytes("US-ASCII"));
            toProgram.flush();
        }
    }

    /** The low byte of the sum of the first end chars. */
    private static int sum(CharSequence text, int end) {
        int sum = 0;
        for (int i = 0; i < end; i++) {
            sum += text.charAt(i);
        }
        return sum & 0xFF;
    }

    private static String pad(int value, int digits) {
        String text = "0000" + value;
        return text.substring(text.length() - digits);
    }
}
