/*
 * Drives a device through a text bridge over a pair of streams. Each command builds a binary
 * packet with PacketWriter and sends it hex-encoded to i2cAddress. It then sends the two-byte
 * commandBuffer to i2cBusAddress and hands that second reply to PacketReader, which checks the
 * command echo and minimum payload size. Results land in the public fields, which hold -1 until
 * read. sendAndReceive shares responseBuffer and hexBuffer, so calls must not overlap. readIo's
 * timeout adjustment reads minorVersion, so readVersion should run first.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Controller {
    public int majorVersion;
    public int minorVersion;
    public int batteryLevel;
    public int status;
    public int inputCount;
    public int outputCount;
    public int sampleRate;
    public int timeout;
    public int reserved1;
    public int reserved2;
    public int flags;
    public long uptime;
    private InputStream inputStream;
    private OutputStream outputStream;
    private final PacketWriter packetWriter;
    private final PacketReader packetReader;
    private byte[] responseBuffer;
    private byte[] commandBuffer;
    /**
     * Commands are sent to address 88 and replies fetched from 89, both set in the constructor.
     */
    private int i2cAddress;
    private int i2cBusAddress;
    private HexBuffer hexBuffer;

    public Controller(final InputStream inputStream, final OutputStream outputStream) {
        this.majorVersion = -1;
        this.minorVersion = -1;
        this.batteryLevel = -1;
        this.status = -1;
        this.inputCount = -1;
        this.outputCount = -1;
        this.sampleRate = -1;
        this.timeout = -1;
        this.reserved1 = -1;
        this.reserved2 = -1;
        this.flags = -1;
        this.uptime = -1L;
        this.inputStream = null;
        this.outputStream = null;
        this.packetWriter = new PacketWriter();
        this.packetReader = new PacketReader();
        this.responseBuffer = new byte[256];
        this.hexBuffer = new HexBuffer(256);
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.i2cAddress = 88;
        this.i2cBusAddress = 89;
        (this.commandBuffer = new byte[2])[0] = 0;
        this.commandBuffer[1] = 20;
    }

    public final void readVersion() throws IOException {
        this.packetWriter.begin(3);
        this.packetWriter.finish();
        final byte[] buffer = this.packetWriter.getBuffer();
        final int length = this.packetWriter.getLength();
        // The reply to this first exchange is only checked by sendAndReceive and then discarded.
        this.sendAndReceive(this.i2cAddress, buffer, 0, length);
        final byte[] commandBuffer = this.commandBuffer;
        final int length2 = this.commandBuffer.length;
        // The fetched reply must echo command 3 with bit 7 set and carry at least 10 payload
        // bytes: two ints and two bytes.
        this.packetReader.parseResponse(this.sendAndReceive(this.i2cBusAddress, commandBuffer, 0, length2), 3, 10);
        this.majorVersion = this.packetReader.readInt();
        this.minorVersion = this.packetReader.readInt();
        this.batteryLevel = this.packetReader.readByte();
        this.status = this.packetReader.readByte();
    }

    public final void readIo(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) throws IOException {
        this.packetWriter.begin(16);
        this.packetWriter.writeByte(n);
        this.packetWriter.writeByte(0);
        this.packetWriter.writeByte(n3);
        this.packetWriter.writeByte(n4);
        this.packetWriter.writeByte(n5);
        this.packetWriter.writeByte(n6);
        this.packetWriter.finish();
        final byte[] buffer = this.packetWriter.getBuffer();
        final int length = this.packetWriter.getLength();
        this.sendAndReceive(this.i2cAddress, buffer, 0, length);
        final byte[] commandBuffer = this.commandBuffer;
        final int length2 = this.commandBuffer.length;
        this.packetReader.parseResponse(this.sendAndReceive(this.i2cBusAddress, commandBuffer, 0, length2), 16, 16);
        this.inputCount = this.packetReader.readByte();
        this.outputCount = this.packetReader.readByte();
        this.sampleRate = this.packetReader.readShort();
        final int timeout = this.packetReader.readShort();
        // versions below 0x05040000 report the timeout 1500 lower
        if (this.minorVersion < 84148224) {
            this.timeout = timeout + 1500;
        }
        else {
            this.timeout = timeout;
        }
        this.reserved1 = this.packetReader.readShort();
        this.reserved2 = this.packetReader.readShort();
        this.flags = this.packetReader.readByte();
        this.uptime = this.packetReader.readInt();
    }

    public final void setTimer(final int n, final int n2) throws IOException {
        this.packetWriter.begin(23);
        this.packetWriter.writeShort(n);
        this.packetWriter.writeByte(n2);
        this.packetWriter.finish();
        final byte[] buffer = this.packetWriter.getBuffer();
        final int length = this.packetWriter.getLength();
        this.sendAndReceive(this.i2cAddress, buffer, 0, length);
        final byte[] commandBuffer = this.commandBuffer;
        final int length2 = this.commandBuffer.length;
        // The reply is only validated; nothing is read from its payload.
        this.packetReader.parseResponse(this.sendAndReceive(this.i2cBusAddress, commandBuffer, 0, length2), 23, 3);
    }

    public final void shutdown() throws IOException {
        this.packetWriter.begin(49);
        // Commands 49 here and in setSleepTimeout differ only by this first argument byte (1 or
        // 3).
        this.packetWriter.writeByte(1);
        this.packetWriter.writeShort(1);
        this.packetWriter.finish();
        final byte[] buffer = this.packetWriter.getBuffer();
        final int length = this.packetWriter.getLength();
        this.sendAndReceive(this.i2cAddress, buffer, 0, length);
        final byte[] commandBuffer = this.commandBuffer;
        final int length2 = this.commandBuffer.length;
        this.packetReader.parseResponse(this.sendAndReceive(this.i2cBusAddress, commandBuffer, 0, length2), 49, 3);
    }

    public final void setSleepTimeout(final long n) throws IOException {
        this.packetWriter.begin(49);
        this.packetWriter.writeByte(3);
        // Integer division truncates, so any value below one MSECS_PER_MIN sends 0. writeShort
        // then keeps only the low 16 bits of the result.
        this.packetWriter.writeShort((int)(n / TimeoutManager.MSECS_PER_MIN));
        this.packetWriter.finish();
        final byte[] buffer = this.packetWriter.getBuffer();
        final int length = this.packetWriter.getLength();
        this.sendAndReceive(this.i2cAddress, buffer, 0, length);
        final byte[] commandBuffer = this.commandBuffer;
        final int length2 = this.commandBuffer.length;
        this.packetReader.parseResponse(this.sendAndReceive(this.i2cBusAddress, commandBuffer, 0, length2), 49, 3);
    }

    private RawResponse sendAndReceive(final int n, final byte[] array, final int n2, final int n3) {
        try {
            final RawResponse response = new RawResponse();
            this.hexBuffer.reset();
            // The frame is "<a", the address as two digits, two digits per packet byte, then a
            // terminator.
            this.hexBuffer.appendString("<a").appendHexByte(n).appendHex(array, 0, n3).appendTerminator('>');
            this.hexBuffer.writeTo(this.outputStream);
            this.outputStream.flush();
            int n4 = 0;
            // read until the closing '}' of the response
            do {
                // Checked before reading: with a full buffer, read would be asked for 0 bytes and
                // could return 0, and the loop would spin forever.
                if (n4 == this.responseBuffer.length) {
                    throw new Exception(new StringBuffer().append("I2C response too long: ").append(HexFormat.toHex(this.responseBuffer, 0, n4)).toString());
                }
                final int read = this.inputStream.read(this.responseBuffer, n4, this.responseBuffer.length - n4);
                // read returns -1 at end of stream, before the closing '}' arrived.
                if (read < 0) {
                    throw new IOException("I2C end of stream");
                }
                n4 += read;
            } while (this.responseBuffer[n4 - 1] != 125);
            // A valid response has at least 4 bytes, with byte 2 equal to 43; PacketReader later
            // skips these first 3 bytes.
            if (n4 < 4 || this.responseBuffer[2] != 43) {
                throw new Exception(new StringBuffer().append("Invalid response to I2C transact(): ").append(HexFormat.toHex(this.responseBuffer, 0, n4)).toString());
            }
            // data points to the shared responseBuffer, so it is valid only until the next
            // sendAndReceive call.
            response.data = this.responseBuffer;
            response.length = n4;
            return response;
        }
        catch (Throwable t) {
            // Every failure, IOException included, is rethrown unchanged, so callers declaring
            // IOException still see I/O errors as such.
            throw sneakyThrow(t);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }
}
