package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The FATEK master that CommandContext uses when protocolType is 10 (its default line settings,
 * 9600 7E1, are FATEK's). HexDataOutputStream frames a request: STX, station and command as 2 hex
 * digits each, the body, the low byte of the sum of every byte from STX on as 2 hex digits, ETX.
 * The reply repeats station and command, adds a one-digit error code ('0' = none) and its data,
 * framed the same way. The element name comes from HexDataOutputStream.writeElement (Y/X/M/S/T/C
 * with 4 digits for bit elements, R/D with 5 for registers). Commands: 0x44 read bits ('0'/'1'
 * each), 0x42 single bit action ('3' set, '4' reset), 0x46 read registers (4 hex digits each),
 * 0x47 write registers; a register element spans ElementAddress.getByteCount() registers, lowest
 * word first.
 */
public final class FatekPoller extends Poller {
    private final InputStream input;
    private final HexDataOutputStream output;
    /** Reply timeout in ms. */
    private int responseTimeout = 1000;
    private int logLevel;
    private final byte[] frame = new byte[256];

    public FatekPoller(InputStream input, OutputStream output) {
        this.input = input;
        this.output = new HexDataOutputStream(output);
    }

    public final void run() {
        receive(this.input);
    }

    private static boolean isBit(ElementAddress addr) {
        // Kinds 0 and 1 are bit elements; every other kind is treated as registers.
        return addr.kind == 1 || addr.kind == 0;
    }

    /** Starts a request: STX, station, command, then the count when it is above 0 and the element. */
    private void begin(ElementAddress addr, int command, int count, int action) throws IOException {
        // Drops input left over from earlier exchanges so that it is not taken as this reply.
        clearInput();
        this.output.writeCommand(addr.addr, command);
        if (count > 0) {
            this.output.writeHexByte(count);
        }
        if (action > 0) {
            // The action goes as one ASCII digit: 3 gives '3' (set), 4 gives '4' (reset).
            this.output.writeRawByte('0' + action);
        }
        this.output.writeElement(addr);
    }

    /**
     * Ends the request and reads the reply up to ETX. It checks the checksum, station, command and
     * error code, and returns the reply's data as a hex stream.
     */
    private HexDataInputStream end(ElementAddress addr, int command)
            throws IOException, InterruptedException, TimeoutException, WrongPollResponseException {
        this.output.writeTrailer();
        this.output.flush();
        // One deadline covers the whole reply, not each byte.
        long deadline = Clock.now() + this.responseTimeout;
        int length = 0;
        int c;
        do {
            c = nextByte(deadline);
            if (c < 0) {
                throw new TimeoutException(command, "command", addr.toString());
            }
            // Anything before STX is noise; a frame too long for the buffer starts over.
            if (c == 2 || length == this.frame.length) {
                length = 0;
            }
            this.frame[length++] = (byte) c;
        } while (c != 3);
        String packet = new String(this.frame, 0, length);
        if (this.logLevel >= 5) {
            Utils.log("@Comm", "fatek rx " + packet);
        }
        // The shortest valid reply is 9 bytes: STX, 2 station digits, 2 command digits, 1 error
        // digit, 2 checksum digits, ETX.
        if (this.frame[0] != 2 || length < 9) {
            throw new IOException("Framing error, pckt=" + packet);
        }
        int sum = 0;
        // Sums STX through the last data byte, leaving out the checksum digits and ETX.
        for (int i = 0; i < length - 3; i++) {
            sum += this.frame[i];
        }
        // The two checksum digits sit just before ETX, at length-3 and length-2.
        HexDataInputStream in = new HexDataInputStream(new ByteArrayInputStream(this.frame, length - 3, 2));
        if (in.readHexByte() != (sum & 0xFF)) {
            throw new IOException("Checksum error, pckt=" + packet);
        }
        in = new HexDataInputStream(new ByteArrayInputStream(this.frame, 1, length - 4));
        int station = in.readHexByte();
        int received = in.readHexByte();
        int error = in.readHexDigit();
        if (station != addr.addr || received != command || error != 0) {
            throw new WrongPollResponseException(command, "command", received, "error " + error, packet);
        }
        return in;
    }

    /** Reads one bit element (command 0x44). */
    public final void readBit(ElementAddress addr, ElementPacket pkt)
            throws IOException, InterruptedException, TimeoutException, WrongPollResponseException {
        begin(addr, 0x44, 1, 0);
        // The bit's state is returned in valid: a '1' digit sets it.
        pkt.valid = end(addr, 0x44).readHexDigit() == 1;
    }

    /** Sets or resets one bit element (command 0x42, action 3 or 4). */
    public final void writeBit(ElementAddress addr, boolean flag, ElementPacket pkt)
            throws IOException, InterruptedException, TimeoutException, WrongPollResponseException {
        begin(addr, 0x42, 0, flag ? 3 : 4);
        end(addr, 0x42);
    }

    /** Reads a bit element into data[0], or the registers of a register element into data[]. */
    public final void readValue(ElementAddress addr, ElementPacket pkt)
            throws IOException, InterruptedException, TimeoutException, WrongPollResponseException {
        // Cleared so that words the element does not use read as 0.
        pkt.data[0] = pkt.data[1] = pkt.data[2] = pkt.data[3] = 0;
        if (isBit(addr)) {
            readBit(addr, pkt);
            pkt.data[0] = pkt.valid ? 1 : 0;
            return;
        }
        int count = addr.getByteCount();
        begin(addr, 0x46, count, 0);
        HexDataInputStream in = end(addr, 0x46);
        for (int i = 0; i < count; i++) {
            pkt.data[i] = in.readHexShort();
        }
    }

    /** Writes a value: a set/reset for bit elements, else its registers (command 0x47). */
    public final void writeValue(ElementAddress addr, long value, ElementPacket pkt)
            throws IOException, InterruptedException, TimeoutException, WrongPollResponseException {
        if (isBit(addr)) {
            writeBit(addr, value != 0, pkt);
            return;
        }
        int count = addr.getByteCount();
        begin(addr, 0x47, count, 0);
        for (int i = 0; i < count; i++) {
            // Word i is value shifted right by 16*i. With count 2, 0x12345 is sent as 2345 then
            // 0001.
            this.output.writeHexShort((int) (value >> (16 * i)));
        }
        end(addr, 0x47);
    }

    /** Sets the reply timeout in ms. */
    public final void setResponseTimeout(int ms) {
        // A value of 0 or less restores the 1000 ms default.
        this.responseTimeout = ms > 0 ? ms : 1000;
    }

    /** Sets the log level. */
    public final void setLogLevel(int level) {
        this.logLevel = level;
    }
}
