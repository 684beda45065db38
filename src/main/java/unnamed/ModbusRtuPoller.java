package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Modbus RTU master that CommandContext uses when protocolType is 20. A frame is the slave
 * address, the function code, its data and a CRC-16 (polynomial 0xA001, seed 0xFFFF, low byte
 * first). The element kind picks the table (bit 7 ignored): kind 0 coils, 1 discrete inputs, other
 * even kinds holding registers, odd kinds input registers; index is the 0-based address, and a
 * register element spans ElementAddress.getByteCount() 16-bit registers, lowest word first.
 * Functions: 1/2 read bits, 3/4 read registers, 5 write a coil, 6 write one register, 16 write
 * registers. A reply with bit 7 of the function set is an exception reply.
 */
public final class ModbusRtuPoller extends Poller {
    private final InputStream input;
    private final OutputStream output;
    /** Reply timeout in ms. */
    private int responseTimeout = 1000;
    private int logLevel;
    private final byte[] frame = new byte[256];

    public ModbusRtuPoller(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    public final void run() {
        receive(this.input);
    }

    private static boolean isBit(ElementAddress addr) {
        // Bit 7 is masked off, so kinds 0 and 1 select the bit tables whatever that bit holds.
        return (addr.kind & 0x7f) <= 1;
    }

    /**
     * Sends [slave, function, a, b] (+ extra bytes) with its CRC and returns the reply, checked for
     * length, CRC, slave and function; the reply data starts at frame[2].
     */
    private byte[] exchange(ElementAddress addr, int function, int a, int b, byte[] extra, int extraLength)
            throws IOException, InterruptedException, TimeoutException, WrongPollResponseException {
        // Six header bytes, the extra bytes and two CRC bytes; a plain read request is 8 bytes.
        byte[] request = new byte[6 + extraLength + 2];
        request[0] = (byte) addr.addr;
        request[1] = (byte) function;
        request[2] = (byte) (a >> 8);
        request[3] = (byte) a;
        request[4] = (byte) (b >> 8);
        request[5] = (byte) b;
        System.arraycopy(extra, 0, request, 6, extraLength);
        int crc = Checksum.crc16(request, request.length - 2);
        // The CRC goes low byte first.
        request[request.length - 2] = (byte) crc;
        request[request.length - 1] = (byte) (crc >> 8);
        clearInput();
        this.output.write(request);
        this.output.flush();

        // The reply length follows from its function: exception 5, reads 5 + byte count, writes 8.
        long deadline = Clock.now() + this.responseTimeout;
        int length = 0;
        int expected = 5;
        while (length < expected) {
            int c = nextByte(deadline);
            if (c < 0) {
                if (this.logLevel >= 5) {
                    Utils.log("@Comm", "modbus tx " + HexFormat.toHex(request, 0, request.length) + " rx " + HexFormat.toHex(this.frame, 0, length) + " timeout");
                }
                throw new TimeoutException(function, "function", HexFormat.toHex(request, 0, request.length));
            }
            this.frame[length++] = (byte) c;
            // The third byte decides the length: a read's byte count c gives 5 + c, e.g. 2
            // registers give count 4 and 9 bytes; a write echo is 8. An exception reply stays at
            // 5: address, function with bit 7, code and CRC.
            if (length == 3 && (this.frame[1] & 0x80) == 0) {
                expected = function <= 4 ? 5 + c : 8;
            }
        }
        String packet = HexFormat.toHex(this.frame, 0, length);
        if (this.logLevel >= 5) {
            Utils.log("@Comm", "modbus tx " + HexFormat.toHex(request, 0, request.length) + " rx " + packet);
        }
        crc = Checksum.crc16(this.frame, length - 2);
        // The CRC is checked before address and function, so a damaged exception reply raises
        // IOException.
        if ((this.frame[length - 2] & 0xFF) != (crc & 0xFF) || (this.frame[length - 1] & 0xFF) != (crc >> 8)) {
            throw new IOException("CRC error, pckt=" + packet);
        }
        int received = this.frame[1] & 0xFF;
        // An exception reply has bit 7 set, so it never equals function and its code in frame[2]
        // goes into the message.
        if ((this.frame[0] & 0xFF) != addr.addr || received != function) {
            String name = (received & 0x80) != 0 ? "exception " + (this.frame[2] & 0xFF) : "function";
            throw new WrongPollResponseException(function, "function", received, name, packet);
        }
        // The shared frame buffer is returned; the next exchange overwrites it.
        return this.frame;
    }

    /** Reads a bit: a coil (kind 0) or a discrete input (kind 1). */
    public final void readBit(ElementAddress addr, ElementPacket pkt)
            throws IOException, InterruptedException, TimeoutException, WrongPollResponseException {
        // Quantity 1; reply[2] is the byte count, and bit 0 of reply[3] is the addressed bit.
        byte[] reply = exchange(addr, (addr.kind & 1) != 0 ? 2 : 1, addr.index, 1, this.frame, 0);
        pkt.valid = (reply[3] & 1) != 0;
    }

    /** Writes a coil (function 5, 0xFF00 on, 0x0000 off). */
    public final void writeBit(ElementAddress addr, boolean flag, ElementPacket pkt)
            throws IOException, InterruptedException, TimeoutException, WrongPollResponseException {
        exchange(addr, 5, addr.index, flag ? 0xFF00 : 0, this.frame, 0);
    }

    /** Reads a bit element into data[0], or the registers of a register element into data[]. */
    public final void readValue(ElementAddress addr, ElementPacket pkt)
            throws IOException, InterruptedException, TimeoutException, WrongPollResponseException {
        // Clears four words; data must hold at least getByteCount() entries for register reads.
        pkt.data[0] = pkt.data[1] = pkt.data[2] = pkt.data[3] = 0;
        if (isBit(addr)) {
            readBit(addr, pkt);
            pkt.data[0] = pkt.valid ? 1 : 0;
            return;
        }
        int count = addr.getByteCount();
        byte[] reply = exchange(addr, (addr.kind & 1) != 0 ? 4 : 3, addr.index, count, this.frame, 0);
        for (int i = 0; i < count; i++) {
            // Each register is big-endian; data[0] gets the lowest word.
            pkt.data[i] = ((reply[3 + 2 * i] & 0xFF) << 8) | (reply[4 + 2 * i] & 0xFF);
        }
    }

    /** Writes a value: a coil for bit elements, else its registers (function 6 or 16). */
    public final void writeValue(ElementAddress addr, long value, ElementPacket pkt)
            throws IOException, InterruptedException, TimeoutException, WrongPollResponseException {
        if (isBit(addr)) {
            writeBit(addr, value != 0, pkt);
            return;
        }
        int count = addr.getByteCount();
        if (count == 1) {
            // A single register uses function 6 and sends the low 16 bits of value.
            exchange(addr, 6, addr.index, (int) value, this.frame, 0);
            return;
        }
        byte[] words = new byte[1 + 2 * count];
        // E.g. count 2 and value 0x12345678 give 04 56 78 12 34: byte count, then lowest word
        // first.
        words[0] = (byte) (2 * count);
        for (int i = 0; i < count; i++) {
            int word = (int) (value >> (16 * i));
            words[1 + 2 * i] = (byte) (word >> 8);
            words[2 + 2 * i] = (byte) word;
        }
        exchange(addr, 16, addr.index, count, words, words.length);
    }

    /** Sets the reply timeout in ms. */
    public final void setResponseTimeout(int ms) {
        // 0 or a negative value restores 1000 ms.
        this.responseTimeout = ms > 0 ? ms : 1000;
    }

    /** Sets the log level. */
    public final void setLogLevel(int level) {
        this.logLevel = level;
    }
}
