package unnamed;

import java.io.IOException;

import javax.microedition.io.CommConnection;

/**
 * Client of the protocol MCU (or the esp32 bridge) on COM0, used by SlaveProtocolThread. It runs
 * on the same framed link as CommandSession, whose INFO, SERVICE and firmware commands it uses.
 * The MCU's own exchanges (status, configuration, elements, analog, esp32 bridge) are not defined
 * yet: the queries among them throw SlaveException, and the settings are only kept.
 */
public final class EspClient {
    /** Log level, set by SlaveProtocolThread.setLogLevel. */
    public static int logLevel = 4;

    private final CommandSession session;
    private boolean closed;

    // Last configuration asked for by configure().
    private int protocol;
    private int baudRate;
    private int bitsPerChar;
    private int parity;
    private int stopBits;
    private int timeoutA;
    private int timeoutB;
    private int paramA;
    private int paramB;

    public EspClient(CommConnection connection) {
        this.session = new CommandSession(connection);
    }

    /** Starts the link's reader. */
    public final void start() {
        this.session.start2();
    }

    /** Asks the MCU to stop its field-bus activity until the next configure(). */
    public final void stop() {
    }

    /** Stops the link and closes the connection. */
    public final void close() {
        this.closed = true;
        this.session.stopSession();
    }

    private void checkOpen() throws ConnectionException {
        if (this.closed) {
            throw new ConnectionException("connection closed");
        }
    }

    private SlaveException notDefined(String command) {
        return new SlaveException(command + " is not supported by this client");
    }

    public final void readInfo(DeviceInfo info) throws IOException, InterruptedException {
        checkOpen();
        this.session.readInfo(info);
    }

    public final void readStatus(SlaveStatus status) throws IOException, SlaveException {
        checkOpen();
        throw notDefined("CMD_STATUS");
    }

    public final void configure(int protocol, int baudRate, int bitsPerChar, int parity, int stopBits,
            int timeoutA, int timeoutB, int paramA, int paramB) throws IOException {
        checkOpen();
        this.protocol = protocol;
        this.baudRate = baudRate;
        this.bitsPerChar = bitsPerChar;
        this.parity = parity;
        this.stopBits = stopBits;
        this.timeoutA = timeoutA;
        this.timeoutB = timeoutB;
        this.paramA = paramA;
        this.paramB = paramB;
    }

    public final void readElement(ElementAddress address, ElementPacket packet) throws IOException, SlaveException {
        checkOpen();
        throw notDefined("CMD_READ " + address);
    }

    public final void writeElement(ElementAddress address, boolean value, ElementPacket packet) throws IOException, SlaveException {
        checkOpen();
        throw notDefined("CMD_WRITE " + address);
    }

    public final void writeElement(ElementAddress address, long value, ElementPacket packet) throws IOException, SlaveException {
        checkOpen();
        throw notDefined("CMD_WRITE " + address);
    }

    /** Sends the SERVICE command that makes the MCU enter its bootloader. */
    public final void requestBootloader() throws IOException, InterruptedException {
        checkOpen();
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

    public final void readAnalog(int typeA, int typeB, AnalogReadings readings) throws IOException, SlaveException {
        checkOpen();
        throw notDefined("CMD_ANALOG");
    }

    public final void setParam(String name, boolean value) throws IOException, SlaveException {
        setParam(name, value ? "1" : "0");
    }

    public final void setParam(String name, int value) throws IOException, SlaveException {
        setParam(name, Integer.toString(value));
    }

    public final void setParam(String name, String value) throws IOException, SlaveException {
        checkOpen();
        throw notDefined("CMD_SETPARAM " + name);
    }

    public final void applyConfig() throws IOException, SlaveException {
        checkOpen();
        throw notDefined("CMD_APPLY");
    }

    public final void exchangeIo(int iin, int din, int dout, float a3, float a4, float battery, int counter,
            IoState state, int rssi) throws IOException, SlaveException {
        checkOpen();
        throw notDefined("CMD_IO");
    }

    public final void refreshInputs() throws IOException, SlaveException {
        checkOpen();
        throw notDefined("CMD_REFRESH");
    }

    public final void restart() throws IOException, SlaveException {
        checkOpen();
        throw notDefined("CMD_RESTART");
    }

    public final void readUpdate(UpdateState state) throws IOException, SlaveException {
        checkOpen();
        throw notDefined("CMD_UPDATE");
    }

    public final void pollUpdate(UpdateState state) throws IOException, SlaveException {
        checkOpen();
        throw notDefined("CMD_UPDATE_STATE");
    }

    public final void writeBuffer(int bufferOffset, byte[] data, int off, int len) throws IOException, SlaveException {
        checkOpen();
        throw notDefined("CMD_MQBFR_WRITE");
    }

    public final void publishMqtt(int bufferOffset, int len, String topic) throws IOException, SlaveException {
        checkOpen();
        throw notDefined("CMD_MQ_PUBLISH");
    }
}
