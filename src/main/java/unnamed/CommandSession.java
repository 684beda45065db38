/*
 * Runs a request/reply command protocol over a serial CommConnection. The constructor wraps the
 * connection's input and output streams in a PacketMultiplexer and stacks a PacketPipe on it.
 * startSession starts the transport and this thread, whose run loop copies each incoming packet
 * into inBuf and notifies a waiter. The command methods lock outBuf, encode a request through
 * outWriter and call sendAndWait, which sends it and blocks until a reply with the same command
 * code arrives. On return, dataReader sits just after the reply's command byte, ready for the
 * caller to decode the payload. stopSession clears the loop flag, releases the pipe and has the
 * transport close the connection through ConnectionCloser.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.CommConnection;

public final class CommandSession extends Thread {
    private boolean running;
    /**
     * Milliseconds allowed for each single wait in sendAndWait; set to 1000 by the constructor.
     */
    private int timeout;
    /**
     * Bit 3 of iin from the last IO reply, sent back as flag 8 in the next IO request.
     */
    private boolean responded;
    private byte[] inBuf;
    /**
     * replyLength and replyReceived are guarded by the inBuf monitor: the reader thread sets them,
     * and sendAndWait clears and consumes them.
     */
    private int replyLength;
    private boolean replyReceived;
    /**
     * Request bytes are built here through outWriter; reply bytes go from inBuf into rawReader and
     * are decoded through dataReader.
     */
    ByteWriter outBuf;
    FrameWriter outWriter;
    private byte[] inRaw;
    private Frame rawReader;
    ByteReader dataReader;
    private final PacketMultiplexer transport;
    private PacketPipe framer;
    private CommConnection connection;
    private final PacketInput eventReader;
    private final PacketOutput eventWriter;

    public CommandSession(final CommConnection connection) {
        this.running = false;
        this.inBuf = new byte[256];
        this.outBuf = new ByteWriter(258);
        this.outWriter = new FrameWriter(this.outBuf, false);
        this.inRaw = new byte[258];
        this.rawReader = new Frame(this.inRaw);
        this.dataReader = new ByteReader(this.rawReader);
        try {
            // Both streams come from the same connection, each wrapped with its own ByteEncoder
            // and the value 255.
            this.transport = new PacketMultiplexer(new StuffingInputStream(connection.openInputStream(), new ByteEncoder(), 255L), new EscapingOutput(connection.openOutputStream(), new ByteEncoder(), 255L));
        }
        catch (IOException e) {
            // An IOException from opening either stream is rethrown unchecked, so the constructor
            // declares none.
            throw sneakyThrow(e);
        }
        (this.framer = new PacketPipe()).attach(this.transport, 0);
        this.eventReader = this.framer.getInput();
        this.eventWriter = this.framer.getOutput();
        this.connection = connection;
        this.timeout = 1000;
    }

    public final void startSession() {
        // running must be true before start(), or the new thread could see false on its first loop
        // check and exit at once.
        this.running = true;
        this.transport.start();
        this.start();
    }

    public final void stopSession() {
        // The reader thread checks running only between reads, so a read already blocked ends the
        // loop only when it returns or throws.
        this.running = false;
        this.framer.release();
        this.transport.shutdown(new ConnectionCloser(this));
    }

    public final void run() {
        // One Packet is reused for every incoming read.
        final Packet packet = new Packet(258);
        Utils.log("@Protocol", "thread started");
        while (this.running) {
            try {
                this.eventReader.read(packet);
                // The copy happens under the inBuf lock so sendAndWait never sees a half-copied
                // reply. A reply not yet consumed is overwritten by the next packet.
                synchronized (this.inBuf) {
                    this.replyReceived = true;
                    this.replyLength = packet.copyTo(this.inBuf);
                    this.inBuf.notify();
                }
            }
            catch (Exception ex) {
                // Any failure, including one from copyTo, stops the thread for good. Later
                // sendAndWait calls then end with ReplyTimeoutException once timeout ms pass.
                this.running = false;
            }
        }
        Utils.log("@Protocol", "thread finised");
    }

    /**
     * Synchronized on the session, so only one command is in flight at a time; n is the command
     * code the reply must carry.
     */
    synchronized void sendAndWait(final int n) throws IOException, InterruptedException {
        // Cleared before sending so a reply that came in earlier is not taken for this command.
        this.replyReceived = false;
        final Packet packet = new Packet();
        packet.setDataWithLength(this.outBuf.getBuffer(), this.outBuf.getCount());
        this.eventWriter.write(packet);
        boolean b = true;
        // skip replies to other commands until the matching one arrives
        while (b) {
            synchronized (this.inBuf) {
                // Each wait allows up to timeout ms, which is 1000 by default. Skipped replies
                // restart the wait, so the total time is unbounded while unrelated traffic keeps
                // arriving. A reply that came before the wait is taken without waiting.
                if (!this.replyReceived) this.inBuf.wait(this.timeout);
                if (!this.replyReceived) {
                    throw new ReplyTimeoutException("Timeout");
                }
                this.rawReader.load(this.inBuf, 0, this.replyLength);
                final int unsignedByte = this.dataReader.readUnsignedByte();
                // Bit 7 is masked off before comparing. For n = 16, a reply starting with 0x90
                // (144) gives 144 & ~0x80 = 16 and is accepted, while one starting with 3 is
                // skipped.
                if ((unsignedByte & ~0x80) != n) {
                    b = true;
                    // Clearing the flag makes the next pass wait for a fresh packet instead of
                    // rereading the skipped one.
                    this.replyReceived = false;
                }
                else {
                    b = false;
                }
            }
        }
    }

    /**
     * Gives a label for a command code for error messages; codes outside the four listed give "?".
     */
    protected static String commandName(final int n) {
        String s;
        switch (n) {
            case 48: {
                s = "CMD_SERVICE";
                break;
            }
            case 49: {
                s = "CMD_SHUTDOWN";
                break;
            }
            case 16: {
                s = "CMD_IO";
                break;
            }
            case 3: {
                s = "CMD_INFO";
                break;
            }
            default: {
                s = "?";
                break;
            }
        }
        return s;
    }

    /**
     * The reply's first payload byte is skipped before the product number, version and hw variant are read.
     */
    public final void readInfo(final DeviceInfo deviceInfo) throws IOException, InterruptedException {
        // Holding outBuf from reset through the last read keeps another command from overwriting
        // the request or moving dataReader before this reply is decoded.
        synchronized (this.outBuf) {
            this.outBuf.reset();
            this.outWriter.writeByte(3);
            this.outWriter.writeByte(0);
            this.outWriter.writeInt(12951595);
            this.outWriter.writeInt(51314688);
            this.outWriter.writeByte(0);
            this.sendAndWait(3);
            this.dataReader.readUnsignedByte();
            deviceInfo.productNumber = this.dataReader.readUnsignedInt();
            deviceInfo.productVersion = this.dataReader.readUnsignedInt();
            deviceInfo.hwVariant = this.dataReader.readUnsignedByte();
        }
    }

    public final void readIo(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9, final int n10, final int n11, final int n12, final int n13, final int n14, final int n15, final IoState ioState) throws IOException, InterruptedException {
        synchronized (this.outBuf) {
            this.outBuf.reset();
            this.outWriter.writeByte(16);
            // Example: if the previous reply's iin had bit 3 set and n15 is 0, this byte is 0x1 |
            // 8 = 9.
            this.outWriter.writeByte(0x1 | (this.responded ? 8 : 0) | n15);
            this.outWriter.writeByte(n);
            this.outWriter.writeByte(n2);
            this.outWriter.writeByte(n3);
            this.outWriter.writeByte(n4);
            this.outWriter.writeByte(n5);
            this.outWriter.writeByte(n6);
            this.outWriter.writeByte(n7);
            this.outWriter.writeByte(n8);
            this.outWriter.writeByte(n9);
            this.outWriter.writeByte(n10);
            this.outWriter.writeByte(n11);
            this.outWriter.writeByte(n12);
            this.outWriter.writeByte(n13);
            this.outWriter.writeByte(n14);
            // After the reply matches code 16, its fields are read in order. Fields of differing
            // width follow one another, so the order here must match the reply exactly.
            this.sendAndWait(16);
            ioState.iin = this.dataReader.readUnsignedByte();
            ioState.din = this.dataReader.readUnsignedByte();
            ioState.dout = this.dataReader.readUnsignedByte();
            ioState.analog1Type = this.dataReader.readUnsignedByte();
            ioState.analog1 = this.dataReader.readFloat();
            ioState.analog2Type = this.dataReader.readUnsignedByte();
            ioState.analog2 = this.dataReader.readFloat();
            ioState.batteryVoltage = this.dataReader.readFloat();
            ioState.inputVoltage = this.dataReader.readFloat();
            ioState.temperature = this.dataReader.readFloat();
            ioState.upTime = this.dataReader.readUnsignedInt();
            // The two counter values appear only in longer replies. Otherwise x1Count and x2Count
            // keep their previous values.
            if (this.dataReader.available() >= 4) {
                final int short1 = this.dataReader.readShort();
                ioState.x1Count = new CounterPosition();
                ioState.x1Count.phaseA = short1;
                ioState.x1Count.phaseB = short1;
                final int short2 = this.dataReader.readShort();
                ioState.x2Count = new CounterPosition();
                ioState.x2Count.phaseA = short2;
                ioState.x2Count.phaseB = short2;
            }
            // Stored for the next readIo call, which echoes it in its flag byte.
            this.responded = ((ioState.iin & 0x8) != 0x0);
        }
    }

    final void sendService() throws IOException, InterruptedException {
        synchronized (this.outBuf) {
            this.outBuf.reset();
            this.outWriter.writeByte(48);
            this.outWriter.writeByte(6);
            this.outWriter.writeShort(5539);
            // Nothing is read from the reply; sendAndWait only matches its command code.
            this.sendAndWait(48);
        }
    }

    final void i2cWrite(final int n, final byte[] array, final int n2, final int n3) throws IOException, InterruptedException, WrongResponseException {
        synchronized (this.outBuf) {
            this.outBuf.reset();
            this.outWriter.writeByte(54);
            this.outWriter.writeInt(n);
            // n3 bytes from index n2.
            for (int i = 0; i < n3 + 0; ++i) {
                this.outWriter.writeByte(array[n2 + i]);
            }
            // The reply must echo n as an unsigned int, followed by status byte 17. Example: n = 5
            // passes only with a reply of 5 then 17; anything else raises WrongResponseException
            // carrying the frame text.
            this.sendAndWait(54);
            final long unsignedInt = this.dataReader.readUnsignedInt();
            final int unsignedByte = this.dataReader.readUnsignedByte();
            if (unsignedInt != n || unsignedByte != 17) {
                throw new WrongResponseException(54, 54, this.rawReader.toString());
            }
        }
    }

    final void sendReset(final int n) throws IOException, InterruptedException, WrongResponseException {
        synchronized (this.outBuf) {
            this.outBuf.reset();
            this.outWriter.writeByte(56);
            this.outWriter.writeInt(n);
            this.sendAndWait(56);
            // The echoed int is read only to advance past it; only the status byte is checked.
            this.dataReader.readUnsignedInt();
            final int unsignedByte = this.dataReader.readUnsignedByte();
            if (unsignedByte != 17) {
                throw new WrongResponseException(56, 56, this.rawReader.toString());
            }
        }
    }

    /**
     * Lets ConnectionCloser reach the private connection field when the transport reports it is
     * closed.
     */
    static CommConnection getConnection(final CommandSession commandSession) {
        return commandSession.connection;
    }

    static CommConnection clearConnection(final CommandSession commandSession, final CommConnection connection) {
        // Called by ConnectionCloser after closing, so the session drops its reference to the
        // closed connection.
        commandSession.connection = null;
        return null;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        // The cast is unchecked, so at run time the original throwable propagates unchanged. The
        // return type lets callers write "throw sneakyThrow(e)" so the compiler treats the path as
        // ending.
        throw (T) t;
    }
}
