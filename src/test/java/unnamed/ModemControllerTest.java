/*
 * Runs one ModemController, started once for the whole class, against the simulated module in the
 * module-modem folder. Tests act as the network by writing files (sms-in, call-in, ussd) there,
 * then watch sms-out.txt, the teed console and the collected modem events and event ids. Users,
 * action lists, the sent file and the event logs are shared by all tests, so checks count
 * occurrences or take a baseline, and changed settings are restored. Setup order: config and
 * listeners, the update notice, the dispatcher loops, then startModem and a wait for registration.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dornelia.config.AnalogOutputManager;
import com.dornelia.config.DeviceConfig;
import com.dornelia.config.EventDispatcher;
import com.dornelia.config.MachineController;
import com.dornelia.config.StatusDispatcher;

/**
 * The modem jobs through ModemController on a ModemPort over the simulated module: the network
 * side is driven through the module folder, as a person does in a run.
 */
public class ModemControllerTest {

	/**
	 * Users 0 and 1; user 2 holds "1234", which is no phone number.
	 */
	private static final String USER = "+420777111222", OTHER = "+420777333444";
	private static File dir;
	private static ModemController modem;
	/**
	 * Vectors are synchronized; listener threads fill them while the test thread reads them.
	 */
	private static final Vector modemEvents = new Vector(), eventIds = new Vector();
	private static final ByteArrayOutputStream console = new ByteArrayOutputStream();

	@BeforeClass
	public static void start() throws Exception {
		File home = new File(System.getProperty("user.home"));
		new File(home, ".microemulator/filesystem/A:").mkdirs();
		dir = new File(home, "module-modem");
		// Earlier runs' output and inputs are removed so counts in sent() start from nothing.
		for (String name : new String[] { "sms-out.txt", "call-in", "sms-in" }) {
			new File(dir, name).delete();
		}
		new File(dir, "sms-in").mkdirs();
		// The first USSD answer, which the credit test expects as 125.50CZK.
		write("ussd", "Vas kredit je 125,50 Kc.");
		System.setProperty("module.dir", dir.getPath());
		Setup.teeOut(console);
		DeviceConfig.init();
		DeviceConfig.users.addElement(user(0, USER));
		DeviceConfig.users.addElement(user(1, OTHER));
		DeviceConfig.users.addElement(user(2, "1234"));
		// a call from user 0 switches its output Y2 (outputNumber is 1-based)
		((UserEntry) DeviceConfig.users.elementAt(0)).outputNumber = 3;
		PulsePoint y2 = new PulsePoint();
		y2.pointId = 2;
		DeviceConfig.contactsY.addElement(y2);
		// AnalogOutputManager's private field "timer" is replaced through reflection; renaming it
		// makes this throw NoSuchFieldException.
		java.lang.reflect.Field timer = AnalogOutputManager.class.getDeclaredField("timer");
		timer.setAccessible(true);
		timer.set(AnalogOutputManager.getInstance(), new java.util.Timer());
		DeviceConfig.general.flags = 0x200;
		DeviceConfig.general.smsWindowDays = 0;
		// The credit test expects the low-balance event once the balance is 50.00.
		DeviceConfig.general.lowCreditLimit = 10000;
		modem = ModemController.getInstance();
		com.dornelia.config.ChannelManager.getInstance();
		DeviceConfig.fireEvents();
		modem.setPort(new ModemPort(false, "atc"));
		modem.addListener(MachineController.getInstance());
		// Every modem event is kept; tests match on its toString text.
		modem.addListener(e -> modemEvents.addElement(e));
		// the notice of an update requested before this start; the section that counts is not the first
		ConfigSection other = new ConfigSection("other"), before = new ConfigSection("before");
		before.put("version_old", "3.270");
		before.put("originator", OTHER);
		Vector notice = new Vector();
		notice.addElement(other);
		notice.addElement(before);
		// Written before startModem, so the start finds it; its originator, OTHER, is who the
		// firmware test expects to get the success text.
		Utils.writeSections("file:///A:/update_notify.ini", notice);
		// Ids are boxed so contains(new Integer(id)) matches by equals.
		EventDispatcher.getInstance().addListener(id -> eventIds.addElement(new Integer(id)));
		EventDispatcher.getInstance().startLoop();
		StatusDispatcher.getInstance().startWorker();
		modem.startModem();
		// startModem returns before the module is queried; waiting up to 30 s for the cell id and
		// an ICCID longer than one character lets every test start registered.
		waitFor(() -> modem.cellId.equals("2B67") && modem.iccid.length() > 1, 30);
	}

	private static UserEntry user(int index, String phone) {
		UserEntry u = new UserEntry(index);
		u.phoneNumber = phone;
		u.permissions = 1;
		return u;
	}

	/**
	 * Writing to .tmp and renaming means the simulation never reads a half-written file; a failed
	 * rename fails the test.
	 */
	private static void write(String name, String text) throws Exception {
		File tmp = new File(dir, ".tmp");
		Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
		assertTrue(tmp.renameTo(new File(dir, name)));
	}

	/**
	 * An empty string before any SMS, so counts give 0.
	 */
	private static String sent() throws Exception {
		File f = new File(dir, "sms-out.txt");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/**
	 * The search restarts one character past the last hit, so overlaps count: "aa" occurs twice in
	 * "aaa".
	 */
	private static int count(String text, String part) {
		int n = 0;
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}

	/**
	 * Converts to milliseconds: 30 becomes 30000.
	 */
	private static void waitFor(Setup.Condition check, int seconds) throws Exception {
		Setup.await("timed out", seconds * 1000L, check);
	}

	/**
	 * An existing list with the same id gets the action appended, so two calls with 0x2B01 give
	 * one list of two actions in call order; the target is a user index.
	 */
	private static void action(int id, int type, int user, String text) {
		ActionList list = DeviceConfig.findActionList(id);
		if (list == null) {
			list = new ActionList();
			list.id = id;
			DeviceConfig.actionLists.addElement(list);
		}
		ActionEntry a = new ActionEntry(type);
		a.targets = new TaggedValue[] { new TaggedValue(user) };
		a.text = text;
		list.actions.addElement(a);
	}

	@Test
	public void startsAndPollsTheNetwork() {
		assertEquals("356000001234567", modem.imei);
		assertEquals(67, modem.signalStrength);
		assertTrue(modem.isRegistered());
		assertEquals("T-Mobile CZ", modem.operatorName);
		assertEquals("230", modem.mobileCountryCode);
		assertEquals("01F", modem.mobileNetworkCode);
		assertEquals("0FA1", modem.locationAreaCode);
		assertEquals("89420310000012345678", modem.iccid);
		assertTrue(modem.isClockSet());
	}

	@Test
	public void smsFromUserIsAnsweredAndUnknownSenderGetsNoReply() throws Exception {
		write("sms-in/a", "+420999888777\nHELP\n");
		// A stranger's SMS still raises a modem event, though it gets no reply.
		waitFor(() -> modemEvents.toString().contains("address='+420999888777', text='HELP'"), 20);
		write("sms-in/b", USER + "\nHELP\n");
		// the reply goes to the sender and to every enabled user (the sender is one of them)
		waitFor(() -> count(sent(), USER + "\tHelp:") == 2 && count(sent(), OTHER + "\tHelp:") == 1, 30);
		assertFalse(sent().contains("+420999888777"));
		// the access code among the users is no address: its copy is dropped, not sent
		waitFor(() -> console.toString().contains("for '1234'. Discarted."), 20);
		assertFalse(sent().contains("1234\t"));
		// The simulation deletes an incoming SMS once it is handled.
		assertFalse(new File(dir, "sms-in/b").exists());
	}

	@Test
	public void eventSmsStopsAtTheLimit() throws Exception {
		// [SIG] becomes the signal strength, 67, giving "limited 67%".
		action(0x2A01, 1, 0, "limited [SIG]");
		EventDispatcher.getInstance().postEvent(0x2A01);
		waitFor(() -> sent().contains(USER + "\tlimited 67%"), 20);
		// a window of 30 days (more than an int of milliseconds)
		DeviceConfig.general.smsWindowDays = 30;
		DeviceConfig.general.smsLimit = 2;
		EventDispatcher.getInstance().postEvent(0x2A01);
		EventDispatcher.getInstance().postEvent(0x2A01);
		waitFor(() -> count(sent(), "limited") == 2, 20);
		// Gives a third SMS time to go out if the limit failed. The first SMS falls inside the new
		// 30-day window, so only one of the two new events is sent, making 2 in all.
		Thread.sleep(3000);
		// Restored before the assertion so a failure does not limit later tests.
		DeviceConfig.general.smsWindowDays = 0;
		assertEquals(2, count(sent(), "limited"));
	}

	@Test
	public void aBracketLeftOpenInTheActionTextIsSentAsWritten() throws Exception {
		// [SIG] is still replaced while the unclosed "[high" stays as written.
		action(0x2D01, 1, 0, "level [SIG] [high");
		EventDispatcher.getInstance().postEvent(0x2D01);
		waitFor(() -> sent().contains(USER + "\tlevel 67% [high"), 20);
	}

	@Test
	public void incomingCallRaisesEventsAndIsHungUp() throws Exception {
		// a withheld number (AT+CLCC without number and type) raises nothing and is hung up
		write("call-in", "");
		// The simulation removes call-in once the call is handled.
		waitFor(() -> !new File(dir, "call-in").exists(), 20);
		write("call-in", USER);
		waitFor(() -> eventIds.contains(new Integer(0x1200)) && !new File(dir, "call-in").exists(), 20);
		// Only the call with a number raised an incoming-call event.
		assertEquals(1, count(modemEvents.toString(), "type=0,"));
		waitFor(() -> eventIds.contains(new Integer(0x1C02)), 20);
	}

	@Test
	public void dominoCallsStopAfterTheFirstAnsweredOne() throws Exception {
		// Two call actions in one list, to OTHER first and then to USER; OTHER answers, so USER is
		// never called.
		action(0x2B01, 7, 1, "");
		action(0x2B01, 7, 0, "");
		action(0x2C01, 1, 0, "after domino");
		EventDispatcher.getInstance().postEvent(0x2B01);
		// Posted after the domino list; its SMS shows that list is done.
		EventDispatcher.getInstance().postEvent(0x2C01);
		waitFor(() -> sent().contains("after domino"), 40);
		String events = modemEvents.toString();
		assertEquals(1, count(events, "type=10"));
		assertTrue(events.contains("type=10, address='" + OTHER + "'"));
		assertTrue(console.toString().contains("call to '" + OTHER + "' ended by the other side"));
	}

	@Test
	public void answeredCreditCallRearmsThePeriodicCallInterval() throws Exception {
		// A baseline, because the shared logs already hold other tests' entries.
		int from = modemEvents.size(), ended = count(console.toString(), "ended by the other side");
		TimeoutManager timeouts = TimeoutManager.getInstance();
		// the periodic call is not due (so the modem places none itself), the one below is active
		timeouts.setTimeoutFor("time_periodical", 10 * 86400000L, true);
		timeouts.setFlag("time_periodical", "active", true);
		DeviceConfig.general.chargeIntervalDays = 5;
		DeviceConfig.general.periodicCallDays = 2;
		try {
			modem.enqueueSms(new SmsMessage(OTHER, "12345", 3, null));
			waitFor(() -> !timeouts.getFlag("time_periodical", "active", false), 30);
			// swapTimeout returns the previous timeout: 2 days, 172800000 ms, shows the answered
			// call rearmed it from periodicCallDays rather than the 10 days set above or
			// chargeIntervalDays.
			assertEquals(2 * 86400000L, timeouts.swapTimeout("time_periodical", 2 * 86400000L));
			waitFor(() -> count(console.toString(), "ended by the other side") > ended, 20);
		} finally {
			DeviceConfig.general.periodicCallDays = 0;
			DeviceConfig.general.chargeIntervalDays = 0;
			// its call event is not counted by the other tests
			while (modemEvents.size() > from) {
				modemEvents.removeElementAt(from);
			}
		}
	}

	@Test
	public void aListenerTaskThatThrowsDoesNotHoldUpTheNextOnes() throws Exception {
		// Both threads share one AtCommand; the first throws, and the second must still run.
		AtCommand at = new AtCommand(false);
		final boolean[] ran = { false };
		ActionThread failing = new ActionThread(at) {
			public void execute() {
				throw new IllegalStateException("listener failed");
			}
		};
		// The empty handler keeps the expected exception from being printed.
		failing.setUncaughtExceptionHandler((t, e) -> { });
		failing.start();
		new ActionThread(at) {
			public void execute() {
				ran[0] = true;
			}
		}.start();
		waitFor(() -> ran[0], 5);
		at.close();
	}

	@Test
	public void ussdCreditIsParsedAndALowBalancePostsItsEvent() throws Exception {
		final PriceParser credit = PriceParser.getInstance();
		// the check is due now (it comes 10 s after start, or 2 min after an SMS or call)
		credit.setValidity(1);
		waitFor(() -> credit.formatPrice(true).equals("125.50CZK"), 30);
		write("ussd", "Vas kredit je 50,00 Kc, cislo 420777123456");
		// Forces a new check, since the USSD answer has changed.
		credit.setValidity(1);
		waitFor(() -> eventIds.contains(new Integer(4096)), 30);
		assertEquals("50.00CZK", credit.formatPrice(true));
		assertEquals("the longest code or long number", "420777123456", credit.getName());
	}

	@Test
	public void absentTimeoutSettingsReadAsTheCallersDefault() {
		TimeoutManager t = TimeoutManager.getInstance();
		// Absent keys return the caller's default.
		assertEquals(5.0, t.getValue("time_test", "absent", 5.0), 0);
		assertTrue(t.getFlag("time_test", "absent", true));
	}

	@Test
	public void firmwareUpdateReachesTheModuleAndItsResultIsReported() throws Exception {
		waitFor(() -> sent().contains(OTHER + "\t" + DeviceConfig.deviceProfile.updateSuccessText), 20);
		modem.scheduleFirmwareUpdate("http://localhost/fw.jad");
		waitFor(() -> console.toString().contains("OTA update requested from http://localhost/fw.jad"), 20);
	}
}
