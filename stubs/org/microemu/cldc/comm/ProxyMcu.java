package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stand-in for the protocol MCU (product 0xC5A070) on COM0 (-Dcomm.COM0=ProxyMcu): the same link,
 * bootloader and commands as EspBridge, but it polls field-bus slaves for SlaveProtocolThread's
 * generic mode. The slaves behind it are emulated by its BusTable ("ProxyMcu.txt"): keys
 * "<slave>.<kind>.<index>" hold element values (registers lowest word first), and
 * "<slave>.silent=1" makes a slave stop answering (READ/WRITE result 1).
 */
public class ProxyMcu extends EspBridge {
    public ProxyMcu() {
        super("ProxyMcu", 0xC5A070L);
    }

    protected void element(int command, DataInputStream in, DataOutputStream out) throws IOException {
        int slave = in.readUnsignedByte();
        String key = slave + "." + in.readUnsignedByte() + "." + in.readUnsignedShort();
        if (!table.answers(slave)) {
            out.writeByte(1);
            return;
        }
        out.writeByte(0);
        if (command == 0x44) {
            table.set(key, in.readInt());
            return;
        }
        long value = table.get(key);
        out.writeByte(value != 0 ? 1 : 0);
        for (int i = 0; i < 4; i++) {
            out.writeShort((int) (value >> (16 * i)));
        }
    }
}
