package unnamed;

import java.io.IOException;

import javax.microedition.io.CommConnection;

/**
 * Client of the protocol MCU (or the esp32 bridge) on COM0, used by SlaveProtocolThread. It runs
 * on the same framed link as CommandSession (stuffed frames, mux header, reply = command | 0x80
 * within 1 s), whose INFO (0x03), SERVICE (0x30), firmware block (0x36) and end (0x38) commands
 * it uses. The MCU's own commands carry their arguments most significant byte first, strings as
 * a length byte and ASCII, floats as IEEE 754 singles; each reply starts with a result byte, 0 for
 * success (else SlaveException), then its data:
 * 0x40 STATUS -> comm, protocol, u32 uptime;
 * 0x41 CONFIG protocol, u32 baud, bits, parity, stop, u16 timeoutA ms, u16 timeoutB ms,
 *      u32 paramA, u32 paramB;
 * 0x42 STOP;
 * 0x43 READ slave, kind, u16 index -> valid, 4 x u16 data (element read on the field bus; a slave
 *      that does not answer gives a non-zero result);
 * 0x44 WRITE slave, kind, u16 index, u32 value;
 * 0x45 ANALOG typeA, typeB -> type1, flags1, f32 value1, type2, flags2, f32 value2;
 * esp32 bridge: 0x50 SETPARAM name, value; 0x51 APPLY; 0x52 IO iin, din, dout, f32 a3, f32 a4,
 *      f32 battery, u32 counter, rssi -> dout, outputState, u32 rtc, u32 uptime, btState;
 * 0x53 REFRESH; 0x54 RESTART; 0x55 UPDATE (start) and 0x56 UPDATE_STATE -> state, detail1,
 *      detail2, flags; 0x57 MQBFR_WRITE u16 offset, len, bytes; 0x58 MQ_PUBLISH u16 offset,
 *      u16 len, topic.
 */
public final class EspClient {
    /** Log level, set by SlaveProtocolThread.setLogLevel. */
    public static int logLevel = 4;

    private final CommandSession session;
    private boolean closed;

    public EspClient(CommConnection connection) {
        // One session per client; every command shares its output buffer, writer and reply reader.
        this.session = new CommandSession(connection);
    }

    /** Starts the link's reader. */
    public final void start() {
        this.session.startSession();
    }

    /** Stops the link and closes the connection. */
    public final void close() {
        // Set before stopping, so any later request fails in checkOpen with ConnectionException.
        this.closed = true;
        this.session.stopSession();
    }

    private void checkOpen() throws ConnectionException {
        if (this.closed) {
            throw new ConnectionException("connection closed");
        }
    }

    /** Starts a request to the MCU; the caller holds session.outBuf until the reply is read. */
    private FrameWriter begin(int command) throws ConnectionException {
        checkOpen();
        // Clears any previous request; this is correct only while the caller holds the outBuf
        // lock.
        this.session.outBuf.reset();
        this.session.outWriter.writeByte(command);
        return this.session.outWriter;
    }

    /** Sends the request and checks the reply's result byte; returns the reply's data. */
    private ByteReader call(int command, String name) throws IOException, InterruptedException, SlaveException {
        this.session.sendAndWait(command);
        // The first reply byte is the result; the data after it is left for the caller to read.
        int result = this.session.dataReader.readUnsignedByte();
        if (result != 0) {
            throw new SlaveException(name + " failed, result=" + result);
        }
        return this.session.dataReader;
    }

    private static void writeString(FrameWriter out, String text) {
        // The length goes in one byte, so a text must be at most 255 bytes. getBytes uses the
        // default encoding, which gives one byte per ASCII character.
        byte[] bytes = text.getBytes();
        out.writeByte(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            out.writeByte(bytes[i]);
        }
    }

    private void simple(int command, String name) throws IOException, InterruptedException, SlaveException {
        // Locking outBuf keeps one request and its reply together; other threads wait until the
        // reply has been read.
        synchronized (this.session.outBuf) {
            begin(command);
            call(command, name);
        }
    }

    public final void readInfo(DeviceInfo info) throws IOException, InterruptedException {
        checkOpen();
        // Uses the session's own INFO command, without the outBuf lock.
        this.session.readInfo(info);
    }

    public final void readStatus(SlaveStatus status) throws IOException, InterruptedException, SlaveException {
        synchronized (this.session.outBuf) {
            begin(0x40);
            ByteReader in = call(0x40, "CMD_STATUS");
            status.comm = in.readUnsignedByte();
            status.protocol = in.readUnsignedByte();
            // The reply is read inside the lock, before another request can reuse the reader.
            status.uptime = in.readUnsignedInt();
        }
    }

    public final void configure(int protocol, int baudRate, int bitsPerChar, int parity, int stopBits,
            int timeoutA, int timeoutB, int paramA, int paramB) throws IOException, InterruptedException, SlaveException {
        synchronized (this.session.outBuf) {
            FrameWriter out = begin(0x41);
            out.writeByte(protocol);
            // Baud rate as u32, most significant byte first: 9600 goes out as 00 00 25 80.
            out.writeInt(baudRate);
            out.writeByte(bitsPerChar);
            out.writeByte(parity);
            out.writeByte(stopBits);
            // Both timeouts are u16 in ms, so each is at most 65535.
            out.writeShort(timeoutA);
            out.writeShort(timeoutB);
            out.writeInt(paramA);
            out.writeInt(paramB);
            call(0x41, "CMD_CONFIG");
        }
    }

    /** Asks the MCU to stop its field-bus activity until the next configure(). */
    public final void stop() throws IOException, InterruptedException, SlaveException {
        simple(0x42, "CMD_STOP");
    }

    public final void readElement(ElementAddress address, ElementPacket packet) throws IOException, InterruptedException, SlaveException {
        synchronized (this.session.outBuf) {
            FrameWriter out = begin(0x43);
            out.writeByte(address.addr);
            out.writeByte(address.kind);
            out.writeShort(address.index);
            ByteReader in = call(0x43, "CMD_READ " + address);
            packet.valid = in.readUnsignedByte() != 0;
            // Reads as many words as packet.data holds; the reply carries four.
            for (int i = 0; i < packet.data.length; i++) {
                packet.data[i] = in.readWord();
            }
        }
    }

    public final void writeElement(ElementAddress address, boolean value, ElementPacket packet) throws IOException, InterruptedException, SlaveException {
        // true is sent as 1 and false as 0.
        writeElement(address, value ? 1L : 0L, packet);
    }

    public final void writeElement(ElementAddress address, long value, ElementPacket packet) throws IOException, InterruptedException, SlaveException {
        synchronized (this.session.outBuf) {
            FrameWriter out = begin(0x44);
            out.writeByte(address.addr);
            out.writeByte(address.kind);
            out.writeShort(address.index);
            // Only the low 32 bits go out: 0x100000005 is sent as 5.
            out.writeInt((int) value);
            call(0x44, "CMD_WRITE " + address);
        }
    }

    /** Sends the SERVICE command that makes the MCU enter its bootloader. */
    public final void requestBootloader() throws IOException, InterruptedException {
        checkOpen();
        // Not under the outBuf lock, like readInfo.
        this.session.sendService();
    }

    /** Writes one firmware block at offset. */
    public final void writeFirmware(int offset, byte[] data, int off, int len)
            throws IOException, InterruptedException, ProtocolException {
        checkOpen();
        this.session.i2cWrite(offset, data, off, len);
    }

    /** Ends the firmware update; code is 0xA4495E17 when every block was written, else 0. */
    public final void endFirmware(int code) throws IOException, InterruptedException, ProtocolException {
        checkOpen();
        this.session.sendReset(code);
    }

    public final void readAnalog(int typeA, int typeB, AnalogReadings readings) throws IOException, InterruptedException, SlaveException {
        synchronized (this.session.outBuf) {
            FrameWriter out = begin(0x45);
            out.writeByte(typeA);
            out.writeByte(typeB);
            ByteReader in = call(0x45, "CMD_ANALOG");
            readings.ain1Type = in.readUnsignedByte();
            readings.ain1Flags = in.readUnsignedByte();
            // Floats arrive as IEEE 754 singles, most significant byte first.
            readings.ain1Value = in.readFloat();
            readings.ain2Type = in.readUnsignedByte();
            readings.ain2Flags = in.readUnsignedByte();
            readings.ain2Value = in.readFloat();
        }
    }

    public final void setParam(String name, boolean value) throws IOException, InterruptedException, SlaveException {
        // A boolean goes as the text "1" or "0".
        setParam(name, value ? "1" : "0");
    }

    public final void setParam(String name, int value) throws IOException, InterruptedException, SlaveException {
        setParam(name, Integer.toString(value));
    }

    public final void setParam(String name, String value) throws IOException, InterruptedException, SlaveException {
        synchronized (this.session.outBuf) {
            FrameWriter out = begin(0x50);
            writeString(out, name);
            writeString(out, value);
            call(0x50, "CMD_SETPARAM " + name);
        }
    }

    public final void applyConfig() throws IOException, InterruptedException, SlaveException {
        simple(0x51, "CMD_APPLY");
    }

    public final void exchangeIo(int iin, int din, int dout, float a3, float a4, float battery, int counter,
            IoState state, int rssi) throws IOException, InterruptedException, SlaveException {
        synchronized (this.session.outBuf) {
            FrameWriter out = begin(0x52);
            out.writeByte(iin);
            out.writeByte(din);
            out.writeByte(dout);
            // Floats are sent as their raw IEEE 754 bits, not converted to integers.
            out.writeInt(Float.floatToIntBits(a3));
            out.writeInt(Float.floatToIntBits(a4));
            out.writeInt(Float.floatToIntBits(battery));
            out.writeInt(counter);
            out.writeByte(rssi);
            ByteReader in = call(0x52, "CMD_IO");
            state.dout = in.readUnsignedByte();
            state.outputState = in.readUnsignedByte();
            state.rtc = in.readUnsignedInt();
            state.upTime = in.readUnsignedInt();
            state.btState = in.readUnsignedByte();
        }
    }

    public final void refreshInputs() throws IOException, InterruptedException, SlaveException {
        simple(0x53, "CMD_REFRESH");
    }

    public final void restart() throws IOException, InterruptedException, SlaveException {
        simple(0x54, "CMD_RESTART");
    }

    /**
     * UPDATE and UPDATE_STATE share this reply layout.
     */
    private void update(int command, String name, UpdateState state) throws IOException, InterruptedException, SlaveException {
        synchronized (this.session.outBuf) {
            begin(command);
            ByteReader in = call(command, name);
            state.state = in.readUnsignedByte();
            state.detail1 = in.readUnsignedByte();
            state.detail2 = in.readUnsignedByte();
            state.flags = in.readUnsignedByte();
        }
    }

    public final void readUpdate(UpdateState state) throws IOException, InterruptedException, SlaveException {
        update(0x55, "CMD_UPDATE", state);
    }

    public final void pollUpdate(UpdateState state) throws IOException, InterruptedException, SlaveException {
        update(0x56, "CMD_UPDATE_STATE", state);
    }

    public final void writeBuffer(int bufferOffset, byte[] data, int off, int len) throws IOException, InterruptedException, SlaveException {
        synchronized (this.session.outBuf) {
            FrameWriter out = begin(0x57);
            out.writeShort(bufferOffset);
            // The length is one byte, so one call carries at most 255 bytes; a larger payload
            // takes several calls at rising offsets.
            out.writeByte(len);
            for (int i = off; i < off + len; i++) {
                out.writeByte(data[i]);
            }
            call(0x57, "CMD_MQBFR_WRITE");
        }
    }

    public final void publishMqtt(int bufferOffset, int len, String topic) throws IOException, InterruptedException, SlaveException {
        synchronized (this.session.outBuf) {
            FrameWriter out = begin(0x58);
            out.writeShort(bufferOffset);
            // Unlike writeBuffer, the length here is u16.
            out.writeShort(len);
            writeString(out, topic);
            call(0x58, "CMD_MQ_PUBLISH");
        }
    }
}
