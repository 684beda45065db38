/*
 * Checks how the board link framing handles bad input. Frames run from 0xA4 to 0xA3 and carry a
 * check byte; bad frames are dropped, which a waiting caller sees as "Timeout". The tests cover
 * the framing classes one by one: SerialLink reads hex frames, CommandSession works over a fake
 * CommConnection, EscapingOutput and StuffingDecoder round trips, and PacketPipe and
 * FramedRingBuffer handle offsets and splits. Further tests cover PacketMultiplexer slots,
 * PacketReader I2C replies and IoExpander with no board answering. Link stands in for the far end:
 * writing 0xA3 pushes its canned answer into a pipe that the code under test reads.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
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
import java.util.Arrays;

import javax.microedition.io.CommConnection;

import org.junit.Test;

/** The framing rules of the board links on their error paths. */
public class FramingTest {

    /** A link whose far end answers each frame (ended by 0xA3) with the given bytes. */
    static final class Link extends OutputStream {
        /**
         * Replies go through this 4096-byte pipe; a write that does not fit blocks until the
         * reader takes bytes.
         */
        final PipedInputStream in = new PipedInputStream(4096);
        final PipedOutputStream reply;
        /**
         * Not final, so a test can swap the reply after the first frame.
         */
        byte[] answer;
        /**
         * Counts the frames sent, one per 0xA3 byte written.
         */
        int frames;

        Link(byte[] answer) throws IOException {
            this.answer = answer;
            reply = new PipedOutputStream(in);
        }

        public void write(int b) throws IOException {
            // All other bytes are dropped; only the end of a frame triggers the reply.
            if ((b & 0xFF) == 0xA3) {
                frames++;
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
        // Changes only the last hex digit of the check byte ('0' to '1', anything else to '0'), so
        // the check no longer matches.
        String bad = hex.substring(0, hex.length() - 1) + (hex.endsWith("0") ? "1" : "0");
        Link link = new Link(hexFrame(bad));
        SerialLink serial = new SerialLink(link.in, link);
        serial.startListening();
        long start = System.currentTimeMillis();
        try {
            // The bad frame is dropped, and readStatus fails only once its wait runs out.
            serial.readStatus();
            fail("no timeout");
        } catch (ReplyTimeoutException e) {
            assertEquals("Timeout", e.getMessage());
        }
        // At least 900 ms passed, so the timeout came from waiting and not from an early failure.
        assertTrue(System.currentTimeMillis() - start >= 900);
        // No frame was accepted, so deviceType keeps -1.
        assertEquals(-1, serial.deviceType);
        // With the correct check byte the same reply is read, and its fields fill deviceType,
        // firmwareVersion and serialNumber.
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
        // The reply frame's CRC does not match, so readInfo has to time out rather than take it.
        CommandSession session = new CommandSession(connection(new Link(frame)));
        session.startSession();
        try {
            session.readInfo(new DeviceInfo());
            fail("no timeout");
        } catch (ReplyTimeoutException e) {
            assertEquals("Timeout", e.getMessage());
        }
    }

    /**
     * A CommConnection over Link: both stream kinds share Link's pipe and Link itself, the baud
     * rate is fixed at 115200, and close does nothing.
     */
    static CommConnection connection(final Link link) {
        return new CommConnection() {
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
        };
    }

    @Test
    public void commandSessionTakesAReplyThatCameBeforeItsWait() throws Exception {
        // the board answers INFO with its reply [00 00 83 ...] and then sends an IO packet
        byte[] info = { 0, 0, (byte) 0x83, 0, 0, (byte) 0xC5, (byte) 0xA0, 0x18, 3, 15, 0, 0, 1 };
        // After the INFO reply comes an IO packet, which the session's own reader must take later.
        byte[] io = { 0, 0, (byte) 0x90 };
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // Both packets are encoded into wire just as the board would send them, using the same
        // encoder and seed 255 as the decoder.
        EscapingOutput board = new EscapingOutput(wire, new ByteEncoder(), 255L);
        board.write(info, 0, info.length);
        board.write(io, 0, io.length);
        // Starts with an empty answer, so the handshake frame gets no reply.
        final Link link = new Link(new byte[0]);
        final CommandSession session = new CommandSession(connection(link));
        ((PacketMultiplexer) Setup.field(session, "transport")).start();
        // The multiplexer pulled from the session's "transport" field is started on its own and
        // sends the handshake; once one frame has gone out, answer takes the board bytes for the
        // next frame.
        Setup.await("handshake sent", new Setup.Condition() {
            public boolean holds() {
                return link.frames == 1;
            }
        });
        link.answer = wire.toByteArray();
        final DeviceInfo device = new DeviceInfo();
        final Thread caller = new Thread() {
            public void run() {
                try {
                    session.readInfo(device);
                } catch (Exception e) {
                    // leaves device empty
                }
            }
        };
        // Holding inBuf's monitor keeps the caller from starting its wait while the reply is
        // stored and replyReceived is set. The notify then wakes no one, so the caller can only
        // find the reply through the flag.
        Object inBuf = Setup.field(session, "inBuf");
        synchronized (inBuf) {
            caller.start();
            // the reply is taken in as run() does, while the caller has not reached its wait
            Packet reply = new Packet(258);
            ((PacketInput) Setup.field(session, "eventReader")).read(reply);
            // copyTo returns the number of bytes it copied into inBuf, and that becomes
            // replyLength.
            Setup.set(session, "replyLength", new Integer(reply.copyTo((byte[]) inBuf)));
            Setup.set(session, "replyReceived", Boolean.TRUE);
            inBuf.notify();
        }
        // Passes once the caller is in its timed wait or has already returned.
        Setup.await("caller waits or is done", new Setup.Condition() {
            public boolean holds() {
                return caller.getState() == Thread.State.TIMED_WAITING || !caller.isAlive();
            }
        });
        // the session's own reader takes the IO packet (sendAndWait holds the session's lock, so
        // it runs on a thread of its own)
        Setup.set(session, "running", Boolean.TRUE);
        // The session runs on its own thread with running set, so its reader drains the IO packet.
        new Thread(session).start();
        caller.join(3000);
        // 0xC5A018 comes from info bytes 5 to 7 (C5, A0, 18).
        assertEquals(0xC5A018L, device.productNumber);
    }

    @Test
    public void stuffingDropsABadEscapeAndABadCrc() {
        byte[] out = new byte[8];
        // Decoded bytes land in out, and the check uses ByteEncoder with seed 255.
        StuffingDecoder decoder = new StuffingDecoder(new ByteEncoder(), 255L);
        decoder.setInput(out);
        // The check byte for the one-byte frame {7}, computed from the same seed.
        int crc = (int) new ByteEncoder().update(255, (byte) 7);
        // 0xA2 followed by 5 is an escape the decoder does not accept, so the whole frame is
        // dropped.
        int[] badEscape = { 0xA4, 7, 0xA2, 5, crc, 0xA3 };
        int[] badCrc = { 0xA4, 7, crc ^ 1, 0xA3 };
        int[] good = { 0xA4, 7, crc, 0xA3 };
        assertEquals(0, decodeAll(decoder, badEscape));
        assertEquals(0, decodeAll(decoder, badCrc));
        // The end byte returns 4 for an accepted frame and 0 for a dropped one, and a dropped
        // frame does not stop the next good one.
        assertEquals(4, decodeAll(decoder, good));
        assertEquals(7, out[0]);
    }

    static int decodeAll(StuffingDecoder decoder, int[] bytes) {
        // Keeps only the last byte's result, which is the result for the frame end.
        int result = 0;
        for (int i = 0; i < bytes.length; i++) {
            result = decoder.decodeByte((byte) bytes[i]);
        }
        return result;
    }

    @Test
    public void slicesWithAnOffsetAreTakenFromAndPutAtThatOffset() throws IOException {
        byte[] slice = { 9, 9, 1, 2, 3 };
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // Only slice[2..4] is encoded; the 9s before offset 2 must not leak into the frame.
        new EscapingOutput(wire, new ByteEncoder(), 255L).write(slice, 2, 3);
        byte[] sent = new byte[8];
        StuffingDecoder decoder = new StuffingDecoder(new ByteEncoder(), 255L);
        decoder.setInput(sent);
        for (int i = 0; i < wire.size(); i++) {
            decoder.decodeByte(wire.toByteArray()[i]);
        }
        assertEquals(3, decoder.available());
        assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOf(sent, 3));

        PacketPipe pipe = new PacketPipe();
        // A WindowController attached with id 0 lets the pipe pass packets through.
        assertTrue(new WindowController().attach(pipe, (byte) 0));
        pipe.getOutput().write(slice, 2, 3);
        Packet taken = new Packet(258);
        assertTrue(pipe.tryProcess(taken));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOf(taken.getData(), taken.getLength()));
        // process hands the packet to the pipe's input; the read with offset 2 leaves into's first
        // two 9s alone, so into ends up equal to slice.
        pipe.process(taken);
        byte[] into = { 9, 9, 9, 9, 9 };
        assertEquals(3, pipe.getInput().read(into, 2, 3));
        assertArrayEquals(slice, into);
    }

    @Test
    public void aFrameSpreadOverPacketsKeepsItsTail() {
        FramedRingBuffer fifo = new FramedRingBuffer(1, 64);
        // One 15-byte frame is read into two 10-byte packets; it must split 10 + 5 rather than
        // drop its tail.
        assertEquals(15, fifo.writeFrame(new byte[15], 0, 15));
        Packet head = new Packet();
        Packet tail = new Packet();
        head.setData(new byte[10]);
        tail.setData(new byte[10]);
        assertEquals(15, fifo.readFrameVectored(new Packet[] { head, tail }));
        assertEquals(10, head.getLength());
        assertEquals(5, tail.getLength());
    }

    @Test
    public void pipesTakeTheirOwnSlotsAndAPeerMayReleaseAReservedSlot() {
        // Null streams are enough because only slot logic runs here.
        PacketMultiplexer mux = new PacketMultiplexer(null, null);
        PacketPipe first = new PacketPipe();
        PacketPipe second = new PacketPipe();
        assertTrue(first.attach(mux, 0));
        assertTrue(second.attach(mux, 1));
        // The second pipe keeps slot 1 as it asked, even though it attached after slot 0 was
        // taken.
        assertEquals(1, second.getSlotIndex());

        // after the handshake the peer reserves slot 0 (type 6) and releases it (type 4)
        PacketHeader header = new PacketHeader();
        // The flags' upper nibble gives the type: 0xB0 is the handshake on head 2, 0x60 (type 6)
        // reserves slot 0 and 0x40 (type 4) releases it. The test passes as long as none of these
        // receives throws.
        header.head = 2;
        header.flags = (byte) 0xB0;
        mux.lock.receive(header, new Packet());
        header.head = 0;
        header.flags = 0x60;
        mux.lock.receive(header, new Packet());
        header.flags = 0x40;
        mux.lock.receive(header, new Packet());
    }

    @Test
    public void controllerRepliesNeedTheirCrcAndCommand() throws IOException {
        PacketReader reader = new PacketReader();
        // Payload 0x97 00 60 0A with its CRC. The frame is the length 04, the CRC, then the
        // payload. Expected command 0x17 matches 0x97 once its top bit is taken away (0x97 = 0x80
        // | 0x17), and readShort then gives 0x0060 = 96.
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
            // The same valid frame read with 0x10 as the expected command must fail the command
            // check.
            reader.parseResponse(i2c("04" + crc + "97" + "00600A"), 0x10, 3);
            fail("CMD");
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("CMD doesn't match"));
        }
    }

    static RawResponse i2c(String hex) {
        RawResponse r = new RawResponse();
        // I2C replies arrive as hex text inside "{a+" and "}".
        r.data = ("{a+" + hex + "}").getBytes();
        r.length = r.data.length;
        return r;
    }

    @Test
    public void anI2cBoardThatDoesNotAnswerIsAnInvalidResponse() throws Exception {
        // An empty setting leaves address 6A with no board to answer.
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
            // The values cycle through 0xA2, 0xA3 and 0xA4, and each is escaped into two bytes, so
            // 200 data bytes take 400 on the wire.
            data[i] = (byte) (0xA2 + i % 3);
        }
        out.write(data, 0, data.length);
        byte[] encoded = wire.toByteArray();
        // One start byte, the 400 escaped data bytes, one check byte and the end byte: 403 in all,
        // with the frame sent once.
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
        // 199 % 3 is 1, so the last byte is 0xA3 and has to come back unescaped.
        assertEquals(data[199], back[199]);
    }
}
