/*
 * Drives an I2C board at bus address 0x58 through two exchanges per call. First a checksummed
 * command frame is written to address; then bytes 0 and 24 are sent to readAddress and the reply
 * is parsed with Frame and ByteReader. setIo (command 16) expects reply code 0x90 and stores the
 * parsed status, mode, inputs and upTime in public fields. shutdown (command 49) expects 0xB1 and
 * stores nothing. Both methods share writeBuffer and rethrow any failure unchecked.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public final class IoBoard extends I2cClient {

    private static final int ADDRESS = 0x58;
    /**
     * Each of these four fields holds -1 until a setIo reply is parsed.
     */
    public int ioStatus;
    public int ioMode;
    public int ioInput1;
    public int ioInput2;

    
    public IoBoard(InputStream inputStream, OutputStream outputStream) {
        super(inputStream, outputStream);
        ioStatus = -1;
        ioMode = -1;
        ioInput1 = -1;
        ioInput2 = -1;

        setAddress(ADDRESS);
    }

    public final void setIo(int arg1, int arg2, int arg3, int arg4, int arg5) {
        try {
            writeBuffer[0] = (byte) 16;
            writeBuffer[1] = (byte) arg1;
            writeBuffer[2] = (byte) 2;
            writeBuffer[3] = (byte) 2;
            writeBuffer[4] = (byte) 2;
            writeBuffer[5] = (byte) arg5;
            // The checksum byte covers the six bytes before it, making a seven-byte frame.
            writeBuffer[6] = (byte) Checksum.compute(writeBuffer, 0, 6);
            transact(address, writeBuffer, 0, 7);
            writeBuffer[0] = (byte) 0;
            writeBuffer[1] = (byte) 24;
            Response response = transact(readAddress, writeBuffer, 0, 2);
            Frame frame = new Frame(response.data, 0, response.length);
            ByteReader reader = new ByteReader(frame);
            int result = reader.readByte();
            // The reply code is the command with its top bit set, so 16 gives 0x90; anything else
            // throws with the whole reply in hex.
            if (result != 0x90) {
                throw new Exception("Invalid response to CMD_IO: "
                        + HexFormat.format(response.data, 0, response.length));
            }
            ioStatus = reader.readByte();
            ioMode = reader.readWord();
            ioInput1 = reader.readWord();
            ioInput2 = reader.readByte();
            upTime = reader.readLong();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final void shutdown() {
        try {
            writeBuffer[0] = (byte) 49;
            writeBuffer[1] = (byte) 255;
            writeBuffer[2] = (byte) Checksum.compute(writeBuffer, 0, 2);
            transact(address, writeBuffer, 0, 3);
            writeBuffer[0] = (byte) 0;
            writeBuffer[1] = (byte) 24;
            Response response = transact(readAddress, writeBuffer, 0, 2);
            Frame frame = new Frame(response.data, 0, response.length);
            ByteReader reader = new ByteReader(frame);
            int result = reader.readByte();
            if (result != 0xB1) {
                throw new Exception("Invalid response to CMD_SHUTDOWN: "
                        + HexFormat.format(response.data, 0, response.length));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
