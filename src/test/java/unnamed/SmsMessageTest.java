/*
 * Encodes texts to SMS-SUBMIT PDUs and decodes each part back, checking the address, each part's
 * text and the TPDU length. A few hex positions are checked against the PDU layout. GSM-7 and UCS2
 * are each covered with a single and a split message. Encoding twice must give identical bytes. A
 * fixed SMS-DELIVER PDU is decoded for its sender, text and service-centre time under two
 * time-zone signs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.Date;

import org.junit.Test;

/** The PDU rules: SMS-SUBMIT encoding (GSM-7, UCS2, concatenated parts) and SMS-DELIVER decoding. */
public class SmsMessageTest {

	/** Encodes the text and decodes each part back; returns the PDUs as hex. */
	private static String[] roundTrip(String text, String expectedParts[]) {
		SmsMessage sms = new SmsMessage("+420777111222", text, 0, null);
		byte[][] pdus = sms.encodePdus();
		assertEquals(expectedParts.length, pdus.length);
		String[] hex = new String[pdus.length];
		for (int i = 0; i < pdus.length; i++) {
			SmsMessage back = new SmsMessage();
			// The decoder is fed hex, the same form the encoder's output is turned into here.
			back.pdu = hex[i] = HexFormat.toHex(pdus[i]);
			assertTrue(back.decodePdu());
			assertEquals("+420777111222", back.address);
			assertEquals(expectedParts[i], back.text);
			// With the one-byte "00" SMSC prefix, the TPDU is the whole PDU minus that byte.
			assertEquals(pdus[i].length - 1, SmsMessage.getTpduLength(pdus[i]));
		}
		// Encoding must leave the message's own text untouched.
		assertEquals(text, sms.text);
		return hex;
	}

	private static String repeat(String s, int n) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) {
			sb.append(s);
		}
		return sb.toString();
	}

	@Test
	public void gsm7SingleAndMultipart() {
		// 18 characters, but [, ] and the euro sign each take an escape septet, giving 21 septets
		// = 0x15.
		String text = "Temp @ 5$ [ok] \u20ac_x";
		String[] hex = roundTrip(text, new String[] { text });
		// SMSC 00, SUBMIT 11, MR 00, 12 digits, PID 00, DCS 00 (GSM-7), VP AA, UDL in septets (ESC counts)
		assertTrue(hex[0].startsWith("0011000C91247077112122" + "0000AA" + "15"));
		String longText = repeat("0123456789", 20);
		// 200 characters split as 153 + 47, since each concatenated GSM-7 part carries at most 153
		// characters.
		hex = roundTrip(longText, new String[] { longText.substring(0, 153), longText.substring(153) });
		// UDHI set, concatenation header 05 00 03 <ref> 02 01 before the text
		assertTrue(hex[0].startsWith("0051"));
		// Offsets are hex characters, so 30..35 are PDU bytes 15..17.
		assertEquals("050003", hex[0].substring(30, 36));
		assertEquals("0201", hex[0].substring(38, 42));
		assertEquals("0202", hex[1].substring(38, 42));
	}

	@Test
	public void ucs2SingleAndMultipart() {
		String text = "P\u0159\u00edli\u0161 \u017elu\u0165ou\u010dk\u00fd k\u016f\u0148";
		String[] hex = roundTrip(text, new String[] { text });
		// 20 characters at 2 bytes each give UDL 40 = 0x28, with DCS 08 for UCS2.
		assertTrue(hex[0].startsWith("0011000C91247077112122" + "0008AA" + "28"));
		String longText = repeat("\u010d", 100);
		// 100 characters split as 67 + 33 for concatenated UCS2 parts.
		roundTrip(longText, new String[] { longText.substring(0, 67), longText.substring(67) });
	}

	@Test
	public void retryEncodesTheOriginalTextAgain() {
		SmsMessage sms = new SmsMessage("+420777111222", "a@b$c{", 0, null);
		byte[][] first = sms.encodePdus();
		// The text holds characters that need GSM-7 mapping or an escape ('{'), so any state the
		// first encoding left behind would change the second.
		assertArrayEquals(first[0], sms.encodePdus()[0]);
	}

	@Test
	public void deliverWithSmscAndTimestamp() throws Exception {
		SmsMessage sms = new SmsMessage();
		sms.pdu = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";
		assertTrue(sms.decodePdu());
		assertEquals("+31641600986", sms.address);
		assertEquals("How are you?", sms.text);
		// 02-08-26 19:37:41 at GMT+2 and at GMT-5 (a sign bit with tens digit 2 is hex A)
		assertEquals(Instant.parse("2002-08-26T17:37:41Z"), serviceTime(sms.pdu.replace("731408", "731480")));
		assertEquals(Instant.parse("2002-08-27T00:37:41Z"), serviceTime(sms.pdu.replace("731408", "73140A")));
	}

	private static Instant serviceTime(String pdu) throws Exception {
		SmsMessage sms = new SmsMessage();
		sms.pdu = pdu;
		assertTrue(sms.decodePdu());
		// serviceTime is read through Setup.field; a null date comes back as null.
		Date d = (Date) Setup.field(sms, "serviceTime");
		return d == null ? null : d.toInstant();
	}
}
