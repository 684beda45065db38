package org.microemu.cldc.comm;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the esp32 Wi-Fi/MQTT bridge (product 0xC5A071) on COM0 (-Dcomm.COM0=EspBridge),
 * the peer of SlaveProtocolThread through EspClient (device types 17, 18, 20). Link: frames 0xA4,
 * content with 0xA2..0xA4 escaped as 0xA2 + (byte - 0xA2), a CRC-8 (reflected 0x31, seed 0xFF)
 * of the content, 0xA3; the content is the 2-byte mux header, then the command and its data
 * (EspClient lists them); a reply is [00 00][command | 0x80][data]. Frames whose header flags
 * are 0xB0 (link handshake) are not answered: the link of CommandSessionBoard, whose frame
 * reader and writer serve here too. It keeps the MQTT settings pushed to it ("param.<name>"), its two
 * outputs ("out1", "out2" in BusTable "EspBridge.txt": a person changes them to switch Y5/Y6 from
 * the bridge side), the published MQTT messages (printed), and takes firmware through its
 * bootloader (SERVICE, blocks, end code 0xA4495E17), saved to <module.dir>/comm/<peer>-firmware.bin.
 * The I/O exchange reports the link in outputState bits 0 and 2 and in the wifi state: up, or down
 * while "wifi.off=1" is in the table. ProxyMcu is the same MCU as a plain
 * field-bus protocol proxy.
 */
public class EspBridge implements Connection.Peer {
    protected final BusTable table;
    private final String name;
    private long product;
    private long version = 0x05070000L;
    private boolean bootloader;
    private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private int protocol;
    private boolean configured;
    private final byte[] mqttBuffer = new byte[2048];
    private int update;
    private final long started = System.currentTimeMillis();

    public EspBridge() {
        this("EspBridge", 0xC5A071L);
    }

    protected EspBridge(String name, long product) {
        this.name = name;
        this.product = product;
        this.table = new BusTable(name);
    }

    public void serve(InputStream fromProgram, OutputStream toProgram) throws IOException {
        byte[] frame;
        while ((frame = CommandSessionBoard.readFrame(fromProgram)) != null) {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(reply);
            out.writeByte(frame[2] | 0x80);
            answer(frame[2] & 0xFF, new DataInputStream(new java.io.ByteArrayInputStream(frame, 3, frame.length - 4)), out);
            toProgram.write(CommandSessionBoard.encode(reply.toByteArray()));
            toProgram.flush();
        }
    }

    private static String string(DataInputStream in) throws IOException {
        byte[] text = new byte[in.readUnsignedByte()];
        in.readFully(text);
        return new String(text, "US-ASCII");
    }

    private void log(String text) {
        System.out.println("[" + name + "] " + text);
    }

    /** Answers one command: in holds its data, out gets the reply data. */
    protected void answer(int command, DataInputStream in, DataOutputStream out) throws IOException {
        switch (command) {
        case 0x03: // INFO
            out.writeByte(0);
            out.writeInt((int) (bootloader ? 0xFE000000L | (product & 0xFFFFFF) : product));
            out.writeInt((int) version);
            out.writeByte(1);
            return;
        case 0x30: // SERVICE: enter the bootloader
            bootloader = true;
            firmware.reset();
            log("bootloader");
            return;
        case 0x36: { // firmware block
            int offset = in.readInt();
            byte[] block = new byte[in.available()];
            in.readFully(block);
            if (bootloader && offset == firmware.size()) {
                firmware.write(block);
            }
            out.writeInt(offset);
            out.writeByte(bootloader && offset + block.length == firmware.size() ? 17 : 0);
            return;
        }
        case 0x38: { // firmware end
            int code = in.readInt();
            out.writeInt(firmware.size());
            out.writeByte(bootloader ? 17 : 0);
            if (bootloader && code == 0xA4495E17) {
                version++;
                String dir = System.getProperty("module.dir");
                if (dir != null) {
                    new File(dir, "comm").mkdirs();
                    try (FileOutputStream file = new FileOutputStream(new File(dir, "comm/" + name + "-firmware.bin"))) {
                        firmware.writeTo(file);
                    }
                }
                log("firmware installed, " + firmware.size() + " bytes, version 0x" + Long.toHexString(version));
            } else {
                log("firmware update aborted");
            }
            bootloader = false;
            return;
        }
        }
        if (bootloader) {
            out.writeByte(0xFF);
            return;
        }
        if (command == 0x43 || command == 0x44) {
            element(command, in, out);
            return;
        }
        out.writeByte(0);
        switch (command) {
        case 0x40: // STATUS
            out.writeByte(1);
            out.writeByte(protocol);
            out.writeInt((int) ((System.currentTimeMillis() - started) / 1000));
            return;
        case 0x41: // CONFIG
            protocol = in.readUnsignedByte();
            log("configure protocol=" + protocol + " baud=" + in.readInt() + " bits=" + in.readUnsignedByte()
                    + " parity=" + in.readUnsignedByte());
            return;
        case 0x42: // STOP
        case 0x53: // REFRESH
            return;
        case 0x50: { // SETPARAM
            String key = string(in);
            String value = string(in);
            table.put("param." + key, value);
            return;
        }
        case 0x51: // APPLY
            configured = true;
            log("configuration applied");
            return;
        case 0x52: { // IO
            int iin = in.readUnsignedByte();
            int din = in.readUnsignedByte();
            int dout = in.readUnsignedByte();
            int reply = 0;
            for (int i = 0; i < 2; i++) {
                String key = "out" + (i + 1);
                boolean local = (dout & (1 << 2 * i)) != 0;
                if ((dout & (2 << 2 * i)) != 0 && (table.get(key) != 0) != local) {
                    table.set(key, local ? 1 : 0);
                }
                boolean mine = table.get(key) != 0;
                reply |= (mine ? 1 : 0) << 2 * i;
                if (mine != local) {
                    reply |= 2 << 2 * i;
                }
            }
            if (table.get("in.iin") != iin || table.get("in.din") != din) {
                table.set("in.iin", iin);
                table.set("in.din", din);
            }
            boolean wifi = table.get("wifi.off") == 0;
            out.writeByte(reply);
            out.writeByte((wifi ? 1 | 4 : 0) | (configured ? 2 : 0));
            out.writeInt((int) (System.currentTimeMillis() / 1000));
            out.writeInt((int) ((System.currentTimeMillis() - started) / 1000));
            out.writeByte(wifi ? 6 : 1);
            return;
        }
        case 0x54: // RESTART
            configured = false;
            update = 0;
            log("restart");
            return;
        case 0x55: // UPDATE start
        case 0x56: // UPDATE_STATE: 1 downloading, 2 writing, 3 done (flag 0x80: restart me)
            if (command == 0x55) {
                update = 1;
                log("update started");
            } else if (update > 0 && update < 3) {
                update++;
            }
            out.writeByte(update);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(update == 3 ? 0x80 : 0);
            return;
        case 0x57: { // MQBFR_WRITE
            int offset = in.readUnsignedShort();
            int length = in.readUnsignedByte();
            in.readFully(mqttBuffer, offset, length);
            return;
        }
        case 0x58: { // MQ_PUBLISH
            int offset = in.readUnsignedShort();
            int length = in.readUnsignedShort();
            log("mqtt publish " + string(in) + " " + new String(mqttBuffer, offset, length, "UTF-8"));
            return;
        }
        }
    }

    /** READ (0x43) and WRITE (0x44) of field-bus elements: the bridge has no field bus (result 0x7F). */
    protected void element(int command, DataInputStream in, DataOutputStream out) throws IOException {
        out.writeByte(0x7F);
    }
}
