package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.microedition.io.CommConnection;

import org.junit.Test;

/** The framing rules of the board links on their error paths. */
public class FramingTest {

    /** A link whose far end answers each frame (ended by 0xA3) with the given bytes. */
    static final class Link extends OutputStream {
        final PipedInputStream in = new PipedInputStream(4096);
        final PipedOutputStream reply;
        byte[] answer;

        Link(byte[] answer) throws IOException {
            this.answer = answer;
            reply = new PipedOutputStream(in);
        }

        public void write(int b) throws IOException {
            if ((b & 0xFF) == 0xA3) {
                reply.write(answer);
                reply.flush();
            }
        }
    }

    static byte[] hexFrame(String hex) {
        return ("\u00A4" + hex + "\u00A3").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Test
    public void serialLinkDropsAFrameWithABadCheckByteAndTimesOut() throws Exception {
        // INFO reply 83 01 050400 A018 00000007 and its CRC-8 check byte
        byte[] reply = { (byte) 0x83, 1, 5, 4, 0, (byte) 0xA0, 0x18, 0, 0, 0, 7 };
        String hex = HexFormat.toHexString(reply, 0, reply.length) + HexFormat.format(Checksum.compute(reply, 0, reply.length), 2);
        String bad = hex.substring(0, hex.length() - 1) + (hex.endsWith("0") ? "1" : "0");
        Link link = new Link(hexFrame(bad));
        SerialLink serial = new SerialLink(link.in, link);
        serial.startListening();
        long start = System.currentTimeMillis();
        try {
            serial.readStatus();
            fail("no timeout");
        } catch (ProtocolException2 e) {
            assertEquals("Timeout", e.getMessage());
        }
        assertTrue(System.currentTimeMillis() - start >= 900);
        assertEquals(-1, serial.deviceType);
        link.answer = hexFrame(hex);
        serial.readStatus();
        assertEquals(1, serial.deviceType);
        assertEquals(0x050400, serial.firmwareVersion);
        assertEquals(0xA018, serial.serialNumber);
        serial.stopListening();
    }

    @Test
    public void commandSessionTimesOutWhenTheReplyCrcIsWrong() throws Exception {
        // [00 00 83 ...] stuffed and with a CRC that does not match
        byte[] frame = { (byte) 0xA4, 0, 0, (byte) 0x83, 0, 0, (byte) 0xC5, (byte) 0xA2, 0, 0x18, 0x55, (byte) 0xA3 };
        final Link link = new Link(frame);
        CommandSession session = new CommandSession(new CommConnection() {
            public int getBaudRate() {
                return 115200;
            }

            public int setBaudRate(int baudrate) {
                return 115200;
            }

            public InputStream openInputStream() {
                return link.in;
            }

            public DataInputStream openDataInputStream() {
                return new DataInputStream(link.in);
            }

            public OutputStream openOutputStream() {
                return link;
            }

            public DataOutputStream openDataOutputStream() {
                return new DataOutputStream(link);
            }

            public void close() {
            }
        });
        session.start2();
        try {
            session.readInfo(new DeviceInfo());
            fail("no timeout");
        } catch (ProtocolException2 e) {
            assertEquals("Timeout", e.getMessage());
        }
    }

    @Test
    public void stuffingDropsABadEscapeAndABadCrc() {
        byte[] out = new byte[8];
        StuffingDecoder decoder = new StuffingDecoder(new ByteEncoder(), 255L);
        decoder.setInput(out);
        int crc = (int) new ByteEncoder().update(255, (byte) 7);
        int[] badEscape = { 0xA4, 7, 0xA2, 5, crc, 0xA3 };
        int[] badCrc = { 0xA4, 7, crc ^ 1, 0xA3 };
        int[] good = { 0xA4, 7, crc, 0xA3 };
        assertEquals(0, decodeAll(decoder, badEscape));
        assertEquals(0, decodeAll(decoder, badCrc));
        assertEquals(4, decodeAll(decoder, good));
        assertEquals(7, out[0]);
    }

    static int decodeAll(StuffingDecoder decoder, int[] bytes) {
        int result = 0;
        for (int i = 0; i < bytes.length; i++) {
            result = decoder.decodeByte((byte) bytes[i]);
        }
        return result;
    }

    @Test
    public void controllerRepliesNeedTheirCrcAndCommand() throws IOException {
        PacketReader reader = new PacketReader();
        byte[] payload = { (byte) 0x97, 0, 96, 10 };
        String crc = HexFormat.format(Checksum.compute(payload, 0, 4), 2);
        reader.parseResponse(i2c("04" + crc + "97" + "00600A"), 0x17, 3);
        assertEquals(96, reader.readShort());
        try {
            reader.parseResponse(i2c("04" + "00" + "97" + "00600A"), 0x17, 3);
            fail("CRC");
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("CRC doesn't match"));
        }
        try {
            reader.parseResponse(i2c("04" + crc + "97" + "00600A"), 0x10, 3);
            fail("CMD");
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("CMD doesn't match"));
        }
    }

    static Response2 i2c(String hex) {
        Response2 r = new Response2();
        r.data = ("{a+" + hex + "}").getBytes();
        r.length = r.data.length;
        return r;
    }

    @Test
    public void anI2cBoardThatDoesNotAnswerIsAnInvalidResponse() throws Exception {
        System.setProperty("i2c.6A", "");
        javax.microedition.io.StreamConnection bus =
                (javax.microedition.io.StreamConnection) javax.microedition.io.Connector.open("i2c:0;baudrate=100");
        IoExpander expander = new IoExpander(bus.openInputStream(), bus.openOutputStream());
        try {
            expander.readInfo();
            fail("no board");
        } catch (Exception e) {
            assertEquals("Invalid response to I2C transact(): 7B612D7D", e.getMessage());
        }
        bus.close();
    }

    @Test
    public void muxThreadReleasesWhatIsOpenAndNothingElse() {
        // the "mux0" thread's run only releases; before its link is open there is nothing to close
        new ConnectionThread("mux0", "comm:COM1;baudrate=115200").run();
    }

    @Test
    public void escapedFrameLongerThanTheEncoderBufferIsSentOnce() throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        EscapingOutput out = new EscapingOutput(wire, new ByteEncoder(), 255L);
        byte[] data = new byte[200];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (0xA2 + i % 3);
        }
        out.write(data, 0, data.length);
        byte[] encoded = wire.toByteArray();
        assertEquals(1 + 2 * data.length + 1 + 1, encoded.length);
        byte[] back = new byte[258];
        StuffingDecoder decoder = new StuffingDecoder(new ByteEncoder(), 255L);
        decoder.setInput(back);
        int result = 0;
        for (int i = 0; i < encoded.length; i++) {
            result = decoder.decodeByte(encoded[i]);
        }
        assertEquals(4, result);
        assertEquals(data.length, decoder.available());
        assertEquals(data[199], back[199]);
    }
}
