/*
 * Checks the byte-stuffing codec. An encoded frame containing the values the firmware test calls
 * framing bytes must decode back unchanged. The stream wrappers, built with the same seed, must
 * read and write exactly what the block encoder produces.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class StuffingTest {

	@Test
	public void encodedFrameDecodesBackWithEscapedBytes() {
		byte[] frame = { 1, (byte) 0xA2, 7, (byte) 0xA3, (byte) 0xA4, 0, (byte) 0xFF };
		StuffingEncoder encoder = new StuffingEncoder(new ByteEncoder(), 255L);
		encoder.setOutput(new byte[64]);
		encoder.startFrame();
		// write reports every byte accepted, and finish reports that the frame fit the 64-byte
		// buffer.
		assertEquals(frame.length, encoder.write(frame, 0, frame.length));
		assertEquals(true, encoder.finish());

		byte[] out = new byte[frame.length];
		StuffingDecoder decoder = new StuffingDecoder(new ByteEncoder(), 255L);
		decoder.setInput(out);
		int result = 0;
		// Only the bytes up to getPosition are real output; the rest of the 64-byte buffer is
		// unused.
		for (int i = 0; i < encoder.getPosition(); i++) {
			result = decoder.decodeByte(encoder.getOutput()[i]);
		}
		assertEquals(4, result);
		assertArrayEquals(frame, out);
	}

	@Test
	public void streamsUseTheChecksumSeedTheyAreGiven() throws IOException {
		byte[] frame = { 1, 2, 3 };
		StuffingEncoder encoder = new StuffingEncoder(new ByteEncoder(), 0L);
		encoder.setOutput(new byte[64]);
		encoder.startFrame();
		encoder.write(frame, 0, frame.length);
		encoder.finish();
		ByteArrayInputStream wire = new ByteArrayInputStream(encoder.getOutput(), 0, encoder.getPosition());
		byte[] in = new byte[8];
		// read returns the 3 decoded bytes although the buffer has room for 8.
		assertEquals(3, new StuffingInputStream(wire, new ByteEncoder(), 0L).read(in, 0, in.length));
		assertArrayEquals(frame, Arrays.copyOf(in, 3));

		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		new EscapingOutput(sent, new ByteEncoder(), 0L).write(frame, 0, frame.length);
		// With the same seed of 0, EscapingOutput must produce byte for byte what the block
		// encoder wrote.
		assertArrayEquals(Arrays.copyOf(encoder.getOutput(), encoder.getPosition()), sent.toByteArray());
	}
}
