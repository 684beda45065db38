package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.After;
import org.junit.Test;

/**
 * The rules of the two COM0 master protocols on their error paths: Modbus RTU (ModbusRtuPoller:
 * CRC-16, exception replies, no reply) and FATEK (FatekPoller: frame, checksum, error code).
 */
public class PollerTest {
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private PipedOutputStream line;
    private byte[] reply = new byte[0];
    private Poller poller;

    /** Starts a poller whose every request is answered with the current reply. */
    private Poller start(boolean fatek) throws IOException {
        line = new PipedOutputStream();
        PipedInputStream input = new PipedInputStream(line);
        ByteArrayOutputStream output = new ByteArrayOutputStream() {
            public void flush() throws IOException {
                sent.write(toByteArray());
                reset();
                line.write(reply);
                line.flush();
            }
        };
        poller = fatek ? (Poller) new FatekPoller(input, output) : new ModbusRtuPoller(input, output);
        poller.setResponseTimeout(300);
        poller.startPolling();
        return poller;
    }

    @After
    public void stop() throws IOException {
        poller.stopPolling();
        line.close();
    }

    private static byte[] modbus(int... bytes) {
        byte[] frame = new byte[bytes.length + 2];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        int crc = Checksum.crc16(frame, bytes.length);
        frame[bytes.length] = (byte) crc;
        frame[bytes.length + 1] = (byte) (crc >> 8);
        return frame;
    }

    private static ElementAddress element(int addr, int kind, int index) {
        ElementAddress a = new ElementAddress();
        a.set(addr, kind, index);
        return a;
    }

    @Test
    public void modbusFramesWithCrcAndRejectsBadCrcExceptionRepliesAndSilence() throws Exception {
        start(false);
        ElementPacket packet = new ElementPacket();
        // request: slave 1, function 3, register 0, 1 register, CRC C5 CD low byte first
        reply = modbus(1, 3, 2, 0x12, 0x34);
        poller.readValue(element(1, 2, 0), packet);
        assertArrayEquals(new byte[] { 1, 3, 0, 0, 0, 1, (byte) 0x84, 0x0A }, sent.toByteArray());
        assertEquals(0x1234, packet.data[0]);

        reply = modbus(1, 3, 2, 0x12, 0x34);
        reply[4] ^= 1;
        try {
            poller.readValue(element(1, 2, 0), packet);
            fail("bad CRC accepted");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("CRC error"));
        }

        reply = modbus(1, 0x85, 2);
        try {
            poller.writeBit(element(1, 0, 7), true, packet);
            fail("exception reply accepted");
        } catch (WrongPollResponseException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("exception 2") > 0);
        }

        reply = new byte[0];
        long begin = System.currentTimeMillis();
        try {
            poller.readBit(element(1, 1, 5), packet);
            fail("no reply accepted");
        } catch (TimeoutException e) {
            assertTrue(System.currentTimeMillis() - begin >= 300);
        }
    }

    @Test
    public void fatekFramesWithChecksumAndRejectsBadChecksumErrorCodesAndShortFrames() throws Exception {
        start(true);
        ElementPacket packet = new ElementPacket();
        // noise before STX is skipped; reply: station 01, command 46, error 0, register 002A
        reply = "x\u000201460002AD0\u0003".getBytes("US-ASCII");
        poller.readValue(element(1, 3, 10), packet);
        assertEquals("\u0002014601R0001071\u0003", sent.toString("US-ASCII"));
        assertEquals(0x2A, packet.data[0]);

        reply = "\u000201460002AD1\u0003".getBytes("US-ASCII");
        try {
            poller.readValue(element(1, 3, 10), packet);
            fail("bad checksum accepted");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Checksum error"));
        }

        reply = "\u00020146401\u0003".getBytes("US-ASCII");
        try {
            poller.readValue(element(1, 3, 10), packet);
            fail("error code accepted");
        } catch (WrongPollResponseException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("error 4") > 0);
        }

        reply = "\u00020146\u0003".getBytes("US-ASCII");
        try {
            poller.readValue(element(1, 3, 10), packet);
            fail("short frame accepted");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Framing error"));
        }
    }
}
