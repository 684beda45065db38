/*
 * Drives an I2C expander at bus address 0x6A with four commands, 17 to 20, that share one pattern.
 * Each fills writeBuffer with the command byte, argument bytes and a trailing checksum, writes it
 * to address, then sends bytes 0 and 16 to readAddress and parses the reply. Each reply must start
 * with the command plus 0x80 and then carries upTime followed by state words or bytes. Each method
 * refreshes a different subset of stateA to stateD and leaves the rest at their previous values;
 * every failure is rethrown unchecked.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public final class IoExpander extends I2cClient {

    private static final int ADDRESS = 0x6A;
    public int stateA;
    public int stateB;
    public int stateC;
    public int stateD;

    public IoExpander(InputStream inputStream, OutputStream outputStream) {
        super(inputStream, outputStream);
        // Integer.MIN_VALUE marks a state that no reply has filled yet; stateD is only set by
        // setIo2In and setIo5In, stateB and stateC only by setRelays.
        stateA = Integer.MIN_VALUE;
        stateB = Integer.MIN_VALUE;
        stateC = Integer.MIN_VALUE;
        stateD = Integer.MIN_VALUE;
        setAddress(ADDRESS);
    }

    public final void setRelays(int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {
        try {
            writeBuffer[0] = (byte) 17;
            writeBuffer[1] = (byte) arg1;
            writeBuffer[2] = (byte) arg2;
            writeBuffer[3] = (byte) arg3;
            writeBuffer[4] = (byte) arg4;
            writeBuffer[5] = (byte) arg5;
            // Two fixed zero bytes pad the relay frame so the checksum lands at index 8, giving a
            // nine-byte write.
            writeBuffer[6] = (byte) 0;
            writeBuffer[7] = (byte) 0;
            writeBuffer[8] = (byte) Checksum.compute(writeBuffer, 0, 8);
            transact(address, writeBuffer, 0, 9);
            writeBuffer[0] = (byte) 0;
            writeBuffer[1] = (byte) 16;
            // The reply goes to a fresh Response; writeBuffer is overwritten with bytes 0 and 16
            // only after the command frame has already been sent.
            Response response = transact(readAddress, writeBuffer, 0, 2);
            Frame frame = new Frame(response.data, 0, response.length);
            ByteReader reader = new ByteReader(frame);
            int result = reader.readByte();
            // 17 is 0x11, so the expected code is 0x91; the other commands follow the same rule,
            // 18 to 0x92, 19 to 0x93 and 20 to 0x94.
            if (result != 0x91) {
                throw new Exception("Invalid response to CMD_IO2A: "
                        + HexFormat.format(response.data, 0, response.length));
            }
            // In these replies the up time comes first, before the state fields, unlike the 0x58
            // boards.
            upTime = reader.readLong();
            // The reader advances through the frame, so reordering these reads would shift every
            // value.
            stateA = (int) reader.readWord();
            stateB = (int) reader.readWord();
            stateC = (int) reader.readWord();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final void setIo2In(int arg1, int arg2, int arg3, int arg4, int arg5) {
        try {
            writeBuffer[0] = (byte) 18;
            writeBuffer[1] = (byte) arg1;
            writeBuffer[2] = (byte) arg2;
            writeBuffer[3] = (byte) arg3;
            writeBuffer[4] = (byte) arg4;
            writeBuffer[5] = (byte) arg5;
            // Five argument bytes plus the command put the checksum at index 6, seven bytes in
            // all.
            writeBuffer[6] = (byte) Checksum.compute(writeBuffer, 0, 6);
            transact(address, writeBuffer, 0, 7);
            writeBuffer[0] = (byte) 0;
            writeBuffer[1] = (byte) 16;
            Response response = transact(readAddress, writeBuffer, 0, 2);
            Frame frame = new Frame(response.data, 0, response.length);
            ByteReader reader = new ByteReader(frame);
            int result = reader.readByte();
            if (result != 0x92) {
                throw new Exception("Invalid response to CMD_IO2IN: "
                        + HexFormat.format(response.data, 0, response.length));
            }
            upTime = reader.readLong();
            stateA = (int) reader.readWord();
            // setIo2In and setIo5In parse the same reply shape: a word into stateA and one byte
            // into stateD.
            stateD = (int) reader.readByte();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final void setIo5In(int arg1, int arg2, int arg3, int arg4, int arg5) {
        try {
            writeBuffer[0] = (byte) 19;
            writeBuffer[1] = (byte) arg1;
            writeBuffer[2] = (byte) arg2;
            writeBuffer[3] = (byte) arg3;
            writeBuffer[4] = (byte) arg4;
            writeBuffer[5] = (byte) arg5;
            writeBuffer[6] = (byte) Checksum.compute(writeBuffer, 0, 6);
            transact(address, writeBuffer, 0, 7);
            writeBuffer[0] = (byte) 0;
            writeBuffer[1] = (byte) 16;
            Response response = transact(readAddress, writeBuffer, 0, 2);
            Frame frame = new Frame(response.data, 0, response.length);
            ByteReader reader = new ByteReader(frame);
            int result = reader.readByte();
            if (result != 0x93) {
                throw new Exception("Invalid response to CMD_IO5IN: "
                        + HexFormat.format(response.data, 0, response.length));
            }
            upTime = reader.readLong();
            stateA = (int) reader.readWord();
            stateD = (int) reader.readByte();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final void setIo3Out(int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {
        try {
            writeBuffer[0] = (byte) 20;
            writeBuffer[1] = (byte) arg1;
            writeBuffer[2] = (byte) arg2;
            writeBuffer[3] = (byte) arg3;
            writeBuffer[4] = (byte) arg4;
            writeBuffer[5] = (byte) arg5;
            writeBuffer[6] = (byte) arg6;
            // Six argument bytes move the checksum to index 7, an eight-byte write.
            writeBuffer[7] = (byte) Checksum.compute(writeBuffer, 0, 7);
            transact(address, writeBuffer, 0, 8);
            writeBuffer[0] = (byte) 0;
            writeBuffer[1] = (byte) 16;
            Response response = transact(readAddress, writeBuffer, 0, 2);
            Frame frame = new Frame(response.data, 0, response.length);
            ByteReader reader = new ByteReader(frame);
            int result = reader.readByte();
            if (result != 0x94) {
                throw new Exception("Invalid response to CMD_IO3OUT: "
                        + HexFormat.format(response.data, 0, response.length));
            }
            upTime = reader.readLong();
            // Only stateA is refreshed by this reply; stateB to stateD keep their earlier values.
            stateA = (int) reader.readWord();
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
