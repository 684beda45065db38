/*
 * Runs SMS command texts through the parsing and dispatch code and checks both the reply text and
 * its effect on the device. setUp calls DeviceConfig.init and then builds the config again before
 * each test: access code "1234", pulse output Y1 named "Pump" and register B7. It then fires
 * config events so ElementManager holds a "Y1" element. Most tests call the sms helper, which
 * parses the text synchronously and returns the reply or null. One test instead feeds
 * ModemController's input queue and polls its private output queue while the StatusDispatcher
 * worker runs. All of this shared static config and singleton state carries over from one test to
 * the next.
 */
package com.dornelia.config;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;

import org.junit.Before;
import org.junit.Test;

import unnamed.BaseParser;
import unnamed.ChaCha20;
import unnamed.MessageQueue;
import unnamed.ModemController;
import unnamed.OutputElement;
import unnamed.PulsePoint;
import unnamed.SimplePoint;
import unnamed.SmsMessage;
import unnamed.UserEntry;
import unnamed.Utils;

/** SMS commands as StatusDispatcher runs them: Utils.createParser, isValid, getText. */
public class StatusDispatcherTest {

	/**
	 * The Y1 element that ElementManager built from the PulsePoint below; the tests read isOn and
	 * isDisabled on it to see what a command did.
	 */
	private OutputElement y1;
	/** Kept open, so the started configurator waits on it instead of reconnecting. */
	private static Socket configurator;

	@Before
	public void setUp() {
		// Gives the emulated A: drive its cfg directory under user.home before DeviceConfig.init
		// runs; mkdirs only returns false when the directory already exists, so repeated runs go
		// on.
		new File(System.getProperty("user.home"), ".microemulator/filesystem/A:/cfg").mkdirs();
		DeviceConfig.init();
		// created here as the program does at start, before a configurator thread can race for it
		ModemController.getInstance();
		// "SN77" appears in machine replies ("&0SN77;;...") and in REGISTERRESP, and "Unit" opens
		// the info reply.
		DeviceConfig.deviceCode = "SN77";
		DeviceConfig.deviceName = "Unit";
		DeviceConfig.general.flags |= 0x40;
		// User 0 carries "1234" as its number, and every command below opens with that code; texts
		// with another code or no code get no reply.
		UserEntry code = new UserEntry(0);
		code.phoneNumber = "1234";
		DeviceConfig.users.addElement(code);
		// Output 1 becomes Y1. The name "Pump" lets "pump on" reach it, and "stav" lists it as
		// "Pump=". Its pulse ends within the 600 ms that outputCommands waits.
		PulsePoint y = new PulsePoint();
		y.pointId = 1;
		y.pulseLength = 3;
		y.flags = 6;
		y.name = "Pump";
		DeviceConfig.contactsY.addElement(y);
		// Register B7 takes "B7 12.5" writes and shows up as "B7=" in machine replies; "B8" has no
		// point, so writing it gives ERROR.
		SimplePoint b = new SimplePoint();
		b.pointId = 7;
		DeviceConfig.contactsB.addElement(b);
		// A daemon Timer, so output timing threads never keep the test JVM alive; it is set before
		// fireEvents builds the outputs.
		AnalogOutputManager.getInstance().setTimer(new Timer(true));
		ValueRegistry.getInstance();
		// Element lookup by name only works after this call, so y1 is read on the next line.
		DeviceConfig.fireEvents();
		y1 = (OutputElement) ElementManager.getInstance().elementsByName.get("Y1");
	}

	/** The reply text, or null when the parser refuses the message. */
	private static String sms(String text, String sender) {
		// Parsing runs the command as well, so the device state changes here even when the reply
		// is dropped; null stands for a message the parser refuses.
		BaseParser p = Utils.createParser(text, sender);
		return p.isValid() ? p.getText() : null;
	}

	/**
	 * The dispatcher sends through ModemController's private outputQueue; reflection reaches the
	 * same queue on the singleton so a test can see the SMS that went out.
	 */
	private static MessageQueue outbox() throws Exception {
		java.lang.reflect.Field f = ModemController.class.getDeclaredField("outputQueue");
		f.setAccessible(true);
		return (MessageQueue) f.get(ModemController.getInstance());
	}

	private static SmsMessage nextSent(MessageQueue q) throws Exception {
		// Polls up to 50 times at 100 ms, about 5 s, so a slow worker still gets seen.
		for (int i = 0; i < 50 && q.size() == 0; i++) {
			Thread.sleep(100);
		}
		// take runs only once size is above zero, so a quiet queue returns null after the wait and
		// never blocks.
		return q.size() > 0 ? (SmsMessage) q.take() : null;
	}

	@Test
	public void dispatcherRepliesToSenderAndSubscribersAndMakesMaster() throws Exception {
		// A second user with a phone number is expected to get a copy of each reply.
		UserEntry sub = new UserEntry(1);
		sub.phoneNumber = "+420999";
		DeviceConfig.users.addElement(sub);
		MessageQueue out = outbox();
		StatusDispatcher.getInstance().startWorker();
		// The wrong code 5555 comes first and must send nothing, so the first message sent out has
		// to be the reply to the second text.
		ModemController.getInstance().inputQueue.put(new SmsMessage("+420111", "5555 Y1 on"));
		ModemController.getInstance().inputQueue.put(new SmsMessage("+420111", "1234 Y1 on"));
		SmsMessage reply = nextSent(out);
		assertEquals("+420111", reply.address);
		assertEquals(0, reply.messageType);
		assertTrue(reply.text, reply.text.startsWith("Y1 on OK"));
		assertTrue(y1.isOn());
		boolean copied = false;
		// Reads further sent messages until one is a type 0 copy of the reply addressed to
		// +420999, or until nextSent gives up after about 5 s.
		for (SmsMessage m; (m = nextSent(out)) != null && !copied; ) {
			copied = m.address.equals("+420999") && m.text.equals(reply.text) && m.messageType == 0;
		}
		assertTrue(copied);
		// The command had no "nomaster", so its sender must now count as an allowed user.
		assertTrue(DeviceConfig.isUserAllowed("+420111"));
		// The worker would otherwise keep taking from the shared input queue during later tests.
		StatusDispatcher.getInstance().stopWorker();
	}

	@Test
	public void wrongCodeGetsNoActionAndNoReply() {
		// Three refusals: a wrong code, no code at all, and the machine form "&0<code>;" with a
		// wrong code. None of them may switch Y1.
		assertNull(sms("9999 Y1 on", "+420111"));
		assertNull(sms("Y1 on", "+420111"));
		assertNull(sms("&09999;Y1 ON", "+420111"));
		assertFalse(y1.isOn());
	}

	@Test
	public void outputCommands() throws Exception {
		// Lower-case "y1" is accepted and answered as "Y1"; only the first 8 characters are
		// compared because the reply goes on after "Y1 on OK".
		assertEquals("Y1 on OK", sms("1234 y1 on nomaster", "+420111").substring(0, 8));
		assertTrue(y1.isOn());
		assertTrue(sms("1234 Y1 off", "+420111").startsWith("Y1 off OK"));
		assertFalse(y1.isOn());
		assertTrue(sms("1234 Y1 pulse", "+420111").startsWith("Y1 pulse OK"));
		assertTrue(y1.isOn());
		// The pulse started by the previous command has to be over within 600 ms.
		Thread.sleep(600);
		assertFalse(y1.isOn());
		// One text holds several commands, and their replies are joined with no separator. "reset"
		// takes 5 as its argument, "reg" takes 21.5, which lands in highValue, and the trailing
		// "on" adds an error part.
		assertEquals("Y1 reset OKY1 reg OKY2 on ERROR", sms("1234 Y1 reset 5 Y1 reg 21.5 on", "+420111"));
		assertEquals(21.5, y1.config.highValue, 0.0);
		// An unknown output still gives a valid reply, "Y9 on ERROR", rather than null.
		assertEquals("Y9 on ERROR", sms("1234 Y9 on", "+420111"));
		assertEquals("PUMP1 on OK", sms("1234 pump on", "+420111"));
		assertTrue(y1.isOn());
	}

	@Test
	public void enableDisableAndRegisterWrite() {
		// "dis" disables Y1 and "enable" undoes it.
		assertTrue(sms("1234 Y1 dis", "+420111").startsWith("Y1 dis OK"));
		assertTrue(y1.isDisabled());
		// One text both enables Y1 and writes two registers: B7 exists (" OK") and B8 does not ("
		// ERROR").
		assertTrue(sms("1234 Y1 enable B7 12.5 B8 1", "+420111").startsWith("Y1 enable OK OK ERROR"));
		assertFalse(y1.isDisabled());
		assertEquals(12.5, LastValueStore.readAnalogOut(7), 0.0);
	}

	@Test
	public void stateInfoHelpRefidReplies() {
		// "stav" lists the outputs line by line, starting with "\nPump=" and ending with a
		// "sig=ERROR" line.
		String state = sms("1234 stav", "+420111");
		assertTrue(state, state.startsWith("\nPump=") && state.endsWith("\nsig=ERROR\n"));
		String info = sms("1234 info", "+420111");
		// The info reply is ';'-separated: device name first, device code in fourth place, ending
		// in ";#".
		assertTrue(info, info.startsWith("Unit;00C58E15;3.271;SN77;MODEM;") && info.endsWith(";#"));
		assertTrue(sms("1234 help", "+420111").startsWith("Help: ON OFF"));
		// Only the first 11 characters, "refid=ab12\n", are checked, so what the reply holds for
		// the word after the id is left open.
		assertEquals("refid=ab12\n", sms("1234 refid ab12 nezname", "+420111").substring(0, 11));
	}

	@Test
	public void setAndGetKeys() throws Exception {
		// A set and a get in one text; the get already returns the value the set just stored.
		assertEquals("set apn internet.t-mobile.cz OKget apn internet.t-mobile.cz OK",
				sms("1234 set apn internet.t-mobile.cz get apn", "+420111"));
		// ';' splits commands just as spaces do, and the port is stored as the int 5000.
		assertEquals("set cfgport 5000 OKget cfgport 5000 OK", sms("1234;set cfgport 5000;get cfgport", "+420111"));
		assertEquals(5000, DeviceConfig.gprs.configPort);
		assertTrue(sms("1234 set reporter gg get reporter", "+420111").endsWith("get reporter gg OK"));
		// substring(20) skips "set repkey secret OK", which is exactly 20 characters; the get
		// reply shows "<hidden>" in place of the value.
		assertEquals("get repkey <hidden> OK", sms("1234 set repkey secret get repkey", "+420111").substring(20));
		// "on" is stored as 1, which is what the get reports.
		assertTrue(sms("1234 set cml on get cml", "+420111").endsWith("get cml 1 OK"));
		// Known get keys end with " OK" and an unknown one gives "SYNTAX ERROR"; only the joined
		// tail is checked.
		assertTrue(sms("1234 get ports get config get nothing", "+420111").endsWith(" OKget nothing SYNTAX ERROR"));
		// An unknown set key gives "FAILED" and does not reject the whole message.
		assertTrue(sms("1234 set bogus 1", "+420111").endsWith("bogus 1 FAILED"));
		// a value that is no number fails that key only: earlier commands ran and a reply goes out
		assertEquals("Y1 on OKset cfgport abc FAILED", sms("1234 Y1 on set cfgport abc", "+420111"));
		// Y1 on still ran, even though "set cfgport abc" in the same text failed.
		assertTrue(y1.isOn());
		// The failed set left the earlier 5000 in place.
		assertEquals(5000, DeviceConfig.gprs.configPort);
	}

	@Test
	public void vipKeysOnlyOnFirmware19017() {
		// With the default firmware version, "vip2" is refused.
		assertTrue(sms("1234 set vip2 30", "+420111").endsWith("FAILED"));
		DeviceConfig.firmwareVersion = 19017;
		// Once firmwareVersion is 19017, vip2 can be set and read back.
		assertEquals("set vip2 30 OKget vip2 30 OK", sms("1234 set vip2 30 get vip2", "+420111"));
		// Bare "vip" and "vipx" stay syntax errors even on that firmware.
		assertEquals("get vip SYNTAX ERRORget vipx SYNTAX ERROR", sms("1234 get vip get vipx", "+420111"));
		// Set back to 0 because DeviceConfig is static and the other tests expect the default.
		DeviceConfig.firmwareVersion = 0;
	}

	@Test
	public void codeAndUserManagement() {
		// A new access code works at once.
		assertEquals("code add 4321 OK", sms("1234 code add 4321", "+420111"));
		assertNotNull(sms("4321 help", "+420111"));
		// "change" renames 4321 to 8765, so the old code stops being accepted.
		assertEquals("code change 4321->8765 OK", sms("1234 code change 4321 8765", "+420111"));
		assertNull(sms("4321 help", "+420111"));
		assertEquals("code del 8765 OK", sms("1234 code del 8765", "+420111"));
		assertNull(sms("8765 help", "+420111"));
		// A user added by phone number can send commands with no code at all.
		assertEquals("user add +420222 OK", sms("1234 user add +420222", "+420111"));
		assertNotNull(sms("help", "+420222"));
		// After change, the user is addressed by the name "Karel" ("dis Karel") or still by number
		// ("en +420222").
		assertEquals("user change +420222->Karel OK", sms("1234 user change +420222 Karel", "+420111"));
		assertEquals("user dis Karel OK", sms("1234 user dis Karel", "+420111"));
		// A disabled user gets no reply, and after "del" neither does the number.
		assertNull(sms("help", "+420222"));
		assertEquals("user en +420222 OK", sms("1234 user en +420222", "+420111"));
		assertEquals("user del +420222 OK", sms("1234 user del +420222", "+420111"));
		assertNull(sms("help", "+420222"));
		// Adding to an unknown group fails with "user addg FAILED".
		assertEquals("user addg FAILED", sms("1234 user addg Karel nogroup", "+420111"));
	}

	@Test
	public void registerSendsSmsToConfigPhone() throws Exception {
		MessageQueue out = outbox();
		// Empties the singleton's output queue first, so nextSent sees the REGISTER message and
		// not leftovers from earlier tests.
		while (out.size() > 0) {
			out.take();
		}
		DeviceConfig.gprs.configuratorNumber = "+420333";
		// The reply starts with a space; the SMS itself goes to the configurator number, not to
		// the sender.
		assertEquals(" REGISTER OK", sms("1234 register 42", "+420111"));
		SmsMessage m = nextSent(out);
		assertEquals("+420333", m.address);
		// REGISTERRESP carries the device code, the number given with the command and the sender's
		// number.
		assertEquals("REGISTERRESP SN77 42 +420111", m.text);
		// REGISTER as the last word: a syntax error, no exception
		assertEquals("register SYNTAX ERROR", sms("1234 register", "+420111"));
	}

	@Test
	public void reportUpdateFactoryCml() throws Exception {
		// "update" also writes update_notify.ini on the emulated A: drive, which the next lines
		// check.
		assertEquals("report OK", sms("1234 report", "+420111"));
		assertEquals("update UPDATE STARTED", sms("1234 update", "+420111"));
		assertTrue(new File(System.getProperty("user.home"), ".microemulator/filesystem/A:/update_notify.ini").exists());
		assertEquals("cml OK", sms("1234 cml", "+420111"));
		assertTrue(DeviceConfig.cmlConfig.isEnabled());
		// "factory" is checked on a kept parser so its isNoMaster flag can be read as well as its
		// reply.
		BaseParser p = Utils.createParser("1234 factory", "+420111");
		assertTrue(p.isValid());
		assertTrue(p.isNoMaster());
		assertEquals("factory OK", p.getText());
	}

	@Test
	public void connectStartsTcpConfigurator() throws Exception {
		// Port 0 lets the OS pick a free port. The 5 s SoTimeout makes accept throw if the
		// configurator never connects, which fails the test instead of hanging it.
		ServerSocket server = new ServerSocket(0);
		server.setSoTimeout(5000);
		DeviceConfig.gprs.configHost = "localhost";
		DeviceConfig.gprs.configPort = server.getLocalPort();
		assertEquals("connect OK", sms("1234 connect", "+420111"));
		// The accepted socket goes into the static field, so it stays open after the test; only
		// the listening socket is closed.
		configurator = server.accept();
		server.close();
	}

	@Test
	public void noBackNoMasterAndMacros() {
		// "noback" and "nomaster" are flags only, and each can be read from the kept parser.
		BaseParser p = Utils.createParser("1234 noback nomaster", "+420111");
		assertTrue(p.isValid());
		assertTrue(p.isNoBack());
		assertTrue(p.isNoMaster());
		// A macro key is upper-case, and the lower-case "otevri" still expands to "Y1 on". With
		// the "!" prefix the word is reported as UNKNOWN.
		DeviceConfig.general.macros.put("OTEVRI", "Y1 on");
		assertTrue(sms("1234 otevri", "+420111").startsWith("Y1 on OK"));
		assertTrue(sms("1234 !otevri", "+420111").startsWith("!OTEVRI UNKNOWN"));
		assertTrue(y1.isOn());
	}

	@Test
	public void machineCommandAndReply() {
		// The machine form "&0<code>;" answers as "&0SN77;;" followed by "name=value;" fields,
		// with B7 given in digits and S as "?".
		assertTrue(sms("&01234;Y1 ON", "+420111").matches("&0SN77;;Y1=1;B7=[0-9]+;S=\\?;"));
		assertTrue(y1.isOn());
		// OFF and then PULSE 5 run in order, so Y1 is on again when the reply comes.
		assertTrue(sms("&01234;Y1 OFF;Y1 PULSE 5", "+420111").startsWith("&0SN77;;"));
		assertTrue(y1.isOn());
	}

	@Test
	public void encryptedCommand() {
		// Builds an "&1" message: 8 nonce bytes, then "1234;Y1 ON" XORed with keystream block 0
		// for that nonce. The 10 plain bytes fit in a single block.
		byte[] nonce = { 1, 2, 3, 4, 5, 6, 7, 9 };
		byte[] plain = "1234;Y1 ON".getBytes();
		byte[] ks = new ChaCha20().keystreamBlock(nonce, 0);
		StringBuffer hex = new StringBuffer("&1");
		for (int i = 0; i < 8 + plain.length; i++) {
			int b = i < 8 ? nonce[i] : plain[i - 8] ^ ks[i - 8];
			// 0x100 | b forces three hex digits and substring(1) keeps the low two, so 0x0a
			// becomes "10a" and then "0a". The & 0xff keeps negative bytes from sign-extending.
			hex.append(Integer.toHexString(0x100 | (b & 0xff)).substring(1));
		}
		assertTrue(sms(hex.toString(), "+420111").startsWith("&1SN77;;Y1=1;B7="));
		assertTrue(y1.isOn());
		// "1234;Y1 OFF" under nonce 80..87, its bytes read unsigned as in standard ChaCha
		assertTrue(sms("&180818283848586876958cc354a5c25ab0ca182", "+420111").startsWith("&1SN77;;Y1=0;"));
		// The second encrypted message switched Y1 off.
		assertFalse(y1.isOn());
		// Text that is not hex is refused.
		assertNull(sms("&1zz", "+420111"));
		// Index 20 falls past "&1" (2 characters) and the 16 nonce digits, so it is the first
		// digit of the second cipher byte. Swapping '0' and '1' always changes it, and the changed
		// message must be refused.
		hex.setCharAt(20, hex.charAt(20) == '0' ? '1' : '0');
		assertNull(sms(hex.toString(), "+420111"));
	}
}
