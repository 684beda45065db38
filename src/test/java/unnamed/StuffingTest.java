package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StuffingTest {

	@Test
	public void encodedFrameDecodesBackWithEscapedBytes() {
		byte[] frame = { 1, (byte) 0xA2, 7, (byte) 0xA3, (byte) 0xA4, 0, (byte) 0xFF };
		StuffingEncoder encoder = new StuffingEncoder(new ByteEncoder(), 255L);
		encoder.setOutput(new byte[64]);
		encoder.startFrame();
		assertEquals(frame.length, encoder.write(frame, 0, frame.length));
		assertEquals(true, encoder.finish());

		byte[] out = new byte[frame.length];
		StuffingDecoder decoder = new StuffingDecoder(new ByteEncoder(), 255L);
		decoder.setInput(out);
		int result = 0;
		for (int i = 0; i < encoder.getPosition(); i++) {
			result = decoder.decodeByte(encoder.getOutput()[i]);
		}
		assertEquals(4, result);
		assertArrayEquals(frame, out);
	}
}
