package com.dornelia.config;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Checksum;
import unnamed.CommandContext;
import unnamed.ModemController;
import unnamed.ModemPort;
import unnamed.Setup;
import unnamed.SlaveProtocolThread;

/** The configurator protocol, each job through a ConfiguratorThread on the USB0 (or TCP) stand-in port. */
public class ConfiguratorThreadTest {

	private static final File A = new File(System.getProperty("user.home"), ".microemulator/filesystem/A:");
	private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
	private static ModemPort atChannel;
	private ConfiguratorThread ct;
	private Socket socket;
	private InputStream in;

	@BeforeClass
	public static void host() throws Exception {
		new File(A, "cfg").mkdirs();
		new File(A, "logger").mkdirs();
		System.setProperty("microedition.commports", "USB0,COM0,COM1");
		Setup.teeOut(console);
		DeviceConfig.init();
		atChannel = new ModemPort(false, "test");
		ModemController.getInstance().setPort(atChannel);
	}

	@AfterClass
	public static void cleanUp() {
		new File(A, "cfg/config.bin").delete();
		new File(A, "t.jad").delete();
		new File(A, "t.jar").delete();
	}

	@Before
	public void connect() throws Exception {
		int port = freePort();
		System.setProperty("comm.USB0", "tcp:" + port);
		ct = start(0);
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket(InetAddress.getLoopbackAddress(), port);
			} catch (java.io.IOException e) {
				assertTrue("USB0 port not listening", i < 100);
				Thread.sleep(100);
			}
		}
		attach(socket);
		while (in.read() != '\n') {
			// the control line
		}
	}

	@After
	public void close() throws Exception {
		ct.shutdown();
		socket.close();
	}

	private static ConfiguratorThread start(int mode) {
		ConfiguratorThread t = new ConfiguratorThread(mode);
		Vector lines = new Vector();
		lines.addElement("Unit under test");
		t.setControlLines(lines);
		t.setModem(atChannel);
		t.begin();
		return t;
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	private void attach(Socket s) throws Exception {
		socket = s;
		socket.setSoTimeout(10000);
		in = socket.getInputStream();
	}

	private void send(String cmd, byte[] body) throws Exception {
		OutputStream out = socket.getOutputStream();
		out.write((body == null ? cmd + "\r\r" : cmd + " " + body.length + "\r\r").getBytes("ISO-8859-1"));
		if (body != null) {
			out.write(body);
		}
		out.flush();
	}

	/** The next frame "CMD len ix\r\r" + body, as "CMD|body". */
	private String frame() throws Exception {
		StringBuffer head = new StringBuffer();
		for (int c = in.read(); c != '\r'; c = in.read()) {
			assertTrue("connection closed", c >= 0);
			if (c != 6) {
				head.append((char) c);
			}
		}
		assertEquals('\r', in.read());
		String h = head.toString();
		byte[] body = new byte[Integer.parseInt(h.substring(h.indexOf(' ') + 1, h.lastIndexOf(' ')))];
		for (int n = 0; n < body.length;) {
			n += in.read(body, n, body.length - n);
		}
		return h.substring(0, h.indexOf(' ')) + "|" + new String(body, "ISO-8859-1");
	}

	private String ask(String cmd, String body) throws Exception {
		send(cmd, body == null ? null : body.getBytes("ISO-8859-1"));
		return frame();
	}

	/** Waits until the console output holds text. */
	private static void expectConsole(String text) throws Exception {
		for (int i = 0; i < 100; i++) {
			synchronized (console) {
				if (console.toString("ISO-8859-1").indexOf(text) >= 0) {
					return;
				}
			}
			Thread.sleep(50);
		}
		fail("console lacks '" + text + "'");
	}

	private static File write(String path, String text) throws Exception {
		File f = new File(A, path);
		FileOutputStream o = new FileOutputStream(f);
		o.write(text.getBytes("ISO-8859-1"));
		o.close();
		return f;
	}

	private static BrickWriter brick(String name, int serials) {
		BrickWriter w = BrickWriter.start(1, name, "SN7").len(serials).serial("Me", 0, 0);
		if (serials > 1) {
			w.serial("Pump", 5, 0xFE);
		}
		w.len(0).len(0).len(0).len(0).len(0).len(0).len(0).len(0).len(0);
		return w.end("internet");
	}

	@Test
	public void helloListsTheDevice() throws Exception {
		DeviceConfig.deviceCode = "SN7";
		String r = ask("HELLO", null);
		assertTrue(r, r.startsWith("SERIALS|BEGIN\r"));
		assertTrue(r, r.indexOf("\r0=\"SN7\",") > 0);
		assertTrue(r, r.endsWith("CFG_VER=1;2;2;3;2;2;1;3;1;2;1;0;1;2;1;1;1\rEND\r"));
	}

	@Test
	public void aFullBufferOfHeaderIsDroppedAndABigBrickIsTaken() throws Exception {
		byte[] junk = new byte[16384];
		java.util.Arrays.fill(junk, (byte) 'A');
		socket.getOutputStream().write(junk);
		assertTrue(ask("HELLO", null).startsWith("SERIALS|"));
		// a header and more than a buffer of brick in one write (bytes after the last section are ignored)
		DeviceConfig.init();
		String big = "WRITECFG 20000\r\r" + new String(java.util.Arrays.copyOf(brick("Big", 1).toBytes(), 20000), "ISO-8859-1");
		socket.getOutputStream().write(big.getBytes("ISO-8859-1"));
		assertEquals("WRITECFGR|0\r", frame());
		assertEquals("Big", DeviceConfig.deviceName);
	}

	@Test
	public void consoleLineAtEndOfStreamIsAnError() throws Exception {
		java.lang.reflect.Method readLine = ConfiguratorThread.class.getDeclaredMethod("readLine", InputStream.class);
		readLine.setAccessible(true);
		java.io.ByteArrayInputStream cable = new java.io.ByteArrayInputStream("c\rlast".getBytes());
		assertEquals("c", readLine.invoke(null, cable));
		assertEquals("last", readLine.invoke(null, cable));
		try {
			readLine.invoke(null, cable);
			fail("an empty line at end of stream");
		} catch (java.lang.reflect.InvocationTargetException e) {
			assertTrue(e.getCause() instanceof java.io.IOException);
		}
	}

	@Test
	public void readcfgReturnsTheStoredBrick() throws Exception {
		byte[] b = brick("Stored", 1).toBytes();
		DeviceConfig.saveConfig(b);
		assertEquals("READCFGR|" + new String(b, "ISO-8859-1"), ask("READCFG", null));
	}

	@Test
	public void writecfgAppliesAGoodBrickAndRefusesABadOne() throws Exception {
		DeviceConfig.init();
		String good = new String(brick("Written", 2).toBytes(), "ISO-8859-1");
		assertEquals("WRITECFGR|0\r", ask("WRITECFG", good));
		assertEquals("Written", DeviceConfig.deviceName);
		assertArrayEquals(good.getBytes("ISO-8859-1"), DeviceConfig.readActiveConfig());
		// the slave list changed: the device announces itself again
		String hello = frame();
		assertTrue(hello, hello.indexOf("0=\"MDB00005\",\"MODBUS\"") > 0);

		// a bad brick is neither applied nor stored, and gets no WRITECFGR; the next command is served
		send("WRITECFG", "XYZ1garbage".getBytes("ISO-8859-1"));
		Thread.sleep(500);	// bytes read together with a body are dropped, so HELLO waits until the body is taken
		assertTrue(ask("HELLO", null).startsWith("SERIALS|"));
		assertEquals("Written", DeviceConfig.deviceName);
		assertArrayEquals(good.getBytes("ISO-8859-1"), DeviceConfig.readActiveConfig());
	}

	@Test
	public void stateRunsTheCommandAndReturnsTheStateLines() throws Exception {
		String r = ask("STATE", "SET cfghost 127.0.0.9");
		assertEquals("127.0.0.9", DeviceConfig.gprs.configHost);
		assertTrue(r, r.startsWith("STATE|BEGIN\rSYSTEMV1\rGSM="));
		assertTrue(r, r.indexOf("\rTIME=\"") > 0 && r.endsWith("\rIOSTATE\rA0=C\rA1=-\rEND\r"));
	}

	@Test
	public void sdcardListsReadsStatsAndDeletesLogFiles() throws Exception {
		File f = write("logger/20200101.csv", "a;b;\r\n1;2;\r\n");
		String list = ask("SDCARD", "R / 0");
		assertTrue(list, list.startsWith("SDCARD|r / 0 ") && list.indexOf("\rF 12 ") > 0 && list.indexOf(" 20200101.csv\r") > 0);
		assertEquals("SDCARD|R 20200101.csv 0 12 -1\ra;b;\r\n1;2;\r\n", ask("SDCARD", "R 20200101.csv 0"));
		String stat = ask("SDCARD", "F");
		assertTrue(stat, stat.matches("SDCARD\\|F (\\d+) \\1 \\d+ 0 -1\rC 1000 \\d+ -1\r"));
		assertEquals("SDCARD|D 20200101.csv -1\r", ask("SDCARD", "D 20200101.csv"));
		assertFalse(f.exists());
		assertEquals("SDCARD|D 20200101.csv 0\r", ask("SDCARD", "D 20200101.csv"));
	}

	private static String record(String name, String data) {
		String r = "F" + (char) name.length() + name + data;
		String size = Integer.toHexString(0x10000 + r.length()).substring(1).toUpperCase();
		return size + r;
	}

	@Test
	public void firmwareWritesTheZeepFilesAndTheJadSchedulesTheUpdate() throws Exception {
		File old = write("old.txt", "gone");
		String zeep = "ZEEP0003" + record("t.jad", "MIDlet-Jar-URL: app.jar\n") + record("old.txt", "")
				+ record("t.jar", "PK\u0003\u0004jar") + "UFFF";
		int crc = 0xFF;
		for (int i = 0; i < zeep.length(); i++) {
			crc = Checksum.update(crc, (byte) zeep.charAt(i));
		}
		assertEquals("FIRMWARER|0", ask("FIRMWARE", "J"));
		assertEquals("FIRMWARER|1", ask("FIRMWARE", "D" + zeep.substring(0, 40)));
		assertEquals("FIRMWARER|1", ask("FIRMWARE", "D" + zeep.substring(40)));
		assertEquals("FIRMWARER|5", ask("FIRMWARE", "E" + (char) crc));
		assertEquals("PK\u0003\u0004jar".length(), new File(A, "t.jar").length());
		assertTrue(new File(A, "t.jad").exists());
		assertFalse(old.exists());
		java.lang.reflect.Field url = ModemController.class.getDeclaredField("upgradeUrl");
		url.setAccessible(true);
		assertEquals("file:///A:/t.jad", url.get(ModemController.getInstance()));

		// wrong checksum, incomplete archive, chunk before J, bad header
		ask("FIRMWARE", "J");
		ask("FIRMWARE", "D" + zeep);
		assertEquals("FIRMWARER|113", ask("FIRMWARE", "E" + (char) (crc ^ 1)));
		ask("FIRMWARE", "J");
		ask("FIRMWARE", "D" + zeep.substring(0, 40));
		assertEquals("FIRMWARER|111", ask("FIRMWARE", "E" + (char) crc));
		assertEquals("FIRMWARER|102", ask("FIRMWARE", "D" + zeep));
		ask("FIRMWARE", "J");
		assertEquals("FIRMWARER|103", ask("FIRMWARE", "DZIP!0001"));
	}

	@Test
	public void consoleRunsItsCommandsAndLeavesOnHash() throws Exception {
		SlaveProtocolThread.getInstance();
		SlaveProtocolThread.logLevel = 6;
		CommandContext.getInstance().setLogLevel(2);
		DeviceConfig.masterCode = "4321";
		int events = EventDispatcher.getInstance().eventQueue.size();
		assertEquals("TESTMODE|0\r", ask("TESTMODE", null));
		OutputStream out = socket.getOutputStream();
		synchronized (console) {
			console.reset();
		}
		out.write("at+cgsn\r".getBytes());
		expectConsole("OK");
		out.write("cgeneral\re0x0101\re256\rg\rgmodem,5\rl0,1\rl99\ri\r".getBytes());
		expectConsole("Unit under test");
		expectConsole("protoproxy: 6");
		expectConsole("comm (fatek): 2");
		expectConsole("ERROR - invalid index, available range 0..");
		assertEquals(5, ModemController.getInstance().logLevel);
		assertEquals(events + 2, EventDispatcher.getInstance().eventQueue.size());
		out.write("s4321 SET cfghost 127.0.0.8\rc\rd\rf\rv\rw\rx\ry\rhelp\r#\r".getBytes());
		expectConsole("# .. leave commmand mode");
		assertTrue(ask("HELLO", null).startsWith("SERIALS|"));
		assertEquals("127.0.0.8", DeviceConfig.gprs.configHost);
	}

	@Test
	public void quitRepliesAndEndsTheThread() throws Exception {
		assertEquals("QUIT|0\r", ask("QUIT", null));
		ct.join(5000);
		assertFalse(ct.isAlive());
	}

	@Test
	public void queuedEventsGoOutAsEventFramesAfterTheReply() throws Exception {
		ct.pushEvent(2, "SMS-IN", "+420123", "hello");
		assertTrue(ask("HELLO", null).startsWith("SERIALS|"));
		assertEquals("EVENT|2 SMS-IN +420123 hello", frame());
	}

	@Test
	public void tcpSessionSendsHelloAndEndsOnEndsession() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server.setSoTimeout(10000);
		DeviceConfig.gprs.configHost = "127.0.0.1";
		DeviceConfig.gprs.configPort = server.getLocalPort();
		ConfiguratorThread tcp = start(1);
		Socket usb = socket;
		attach(server.accept());
		server.close();
		assertTrue(frame().startsWith("SERIALS|BEGIN\r"));
		assertEquals("ERROR|Unknown command 'QUIT'", ask("QUIT", null));
		assertEquals("ENDSESSIONR|-1\r", ask("ENDSESSION", null));
		tcp.join(5000);
		assertFalse(tcp.isAlive());
		assertEquals(-1, in.read());
		socket.close();
		socket = usb;
	}
}
