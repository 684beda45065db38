/*
 * Drives a cellular modem through AT commands from one background thread whose run loop is a
 * numbered state machine: initialization (0), SIM unlock (10, 99), then a repeating cycle of
 * network polling, clock sync, credit checks, outgoing SMS or calls, SMS inbox reading and a
 * watchdog kick (1000 to 1999). Outgoing messages enter through enqueueSms into outputQueue, and
 * received SMS leave through inputQueue after listeners get a ModemEvent. Unsolicited modem lines
 * arrive in write, which can set shared fields (incomingCall, clockSet, sradcTime) and wake the
 * loop by notifying lock. setPort must be called before startModem, because every state uses the
 * port.
 */
package unnamed;

import com.cinterion.io.ATStringConverter;
import com.dornelia.config.ChannelManager;
import com.dornelia.config.ConfigListener;
import com.dornelia.config.DeviceConfig;
import com.dornelia.config.EventDispatcher;
import com.dornelia.config.FileLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

public final class ModemController extends Thread implements ConfigListener, Logger {
	/**
	 * Messages are printed only when their level is at most this value, so with the default 4 the
	 * level-5 DTMF log is suppressed.
	 */
	public int logLevel;

	/**
	 * Sent in order during state 0; smsCommands runs only when pollNetwork first sees the SIM as
	 * ready.
	 */
	private static final String initCommands[];
	private static final String smsCommands[];
	/**
	 * Time-of-day bounds (10:00 and 16:30) passed to TimeoutManager for the charge and
	 * periodic-call timers in pollCredit.
	 */
	private final long chargeWindowStart;
	private final long chargeWindowEnd;
	/**
	 * Loop guard for run; cleared by stopModem, and pause returns at once while it is false.
	 */
	private boolean running;
	private static ModemController instance = null;
	/**
	 * Current step of the run state machine; unknown values fall to the default branch and restart
	 * at 0.
	 */
	private int state;
	private Timer timer;
	public  MessageQueue inputQueue;
	private MessageQueue outputQueue;
	public int signalStrength;
	public String operatorName;
	public String mobileCountryCode;
	public String mobileNetworkCode;
	public int registrationStatus;
	public String locationAreaCode;
	public String cellId;
	public String imei;
	public String manufacturer;
	public String modelName;
	public String firmwareVersion;
	public String iccid;
	public String smoniInfo;
	public String gsmInfo;
	private ModemPort modem;
	private final Object lock = new Object();
	private final Vector listeners = new Vector();
	/**
	 * Bit 0x1 is set by parseSignal for a valid signal, 0x2 by pollNetwork on registration and 0x4
	 * by parseOperator for a quoted name; state 1990 checks and clears all three each cycle.
	 */
	private int statusFlags;
	/**
	 * Set by requestUpdate and consumed at the end of pollNetwork, which then switches to the
	 * update state 4000.
	 */
	private boolean updateRequested;
	private Date lastWatchdogTime;
	private boolean clockSet;
	/**
	 * Local offset from GMT in minutes, taken from the NITZ quarter-hour count in write.
	 */
	public int timezoneOffset;
	private SmsMessage currentMessage;
	/**
	 * Message whose PDU parts are being sent one per loop cycle; no new message is taken from
	 * outputQueue while it is non-null.
	 */
	private SmsMessage sendingMessage;
	private byte messageParts[][];
	private int partIndex;
	/**
	 * Lets state 1999 skip its 5 s wait once, so the next SMS part or inbox slot is handled at
	 * once.
	 */
	private boolean skipNextWait;
	/**
	 * -1 after init, 0 when the inbox must be queried again with AT+CPMS?, and a positive value
	 * for the slot state 1050 reads next.
	 */
	private int smsIndex;
	private int smsCapacity;
	/**
	 * 0 until a phonebook read succeeds, then 5; states 1040 and 1050 read SMS only at 5.
	 */
	private int simStatus;
	private long callStart;
	/**
	 * Milliseconds allowed from callStart: 29 s to connect after dialing, then 10 min once the
	 * call is active.
	 */
	private long callTimeout;
	private boolean callConnected;
	private boolean tonesPending;
	private int simAlertCount;
	/**
	 * Set by a +CLIP line in write; callAnswering marks that pollNetwork has already taken the
	 * call.
	 */
	private boolean incomingCall;
	private boolean callAnswering;
	private long incomingTime;
	/**
	 * Last voice caller raising an event, cleared 5 s after incomingTime, so a repeat ring from
	 * the same number in that window is ignored.
	 */
	private String callerAddress;
	/**
	 * True once init has selected the UCS2 character set, so text exchanged with the modem is
	 * hex-encoded.
	 */
	private boolean ucs2Mode;
	private String upgradeUrl;
	/**
	 * Time of the last ^SRADC line; state 1995 restarts the reports when it is older than 30 s.
	 */
	private long sradcTime;
	/**
	 * Limits file logging of an unparseable credit reply to one record until a valid reply
	 * arrives.
	 */
	private boolean creditFaultLogged;
	private static int instanceCount = 0;

	// Used by the firmware update timer task to request the update state.
	static boolean requestUpdate(ModemController controller, boolean value) {
		// Returns true once the flag is set; the run loop acts on it after the next network poll.
		return controller.updateRequested = true;
	}

	public ModemController() {
		logLevel = 4;
		chargeWindowStart = TimeoutManager.dayTimeToMillis(10, 0);
		chargeWindowEnd = TimeoutManager.dayTimeToMillis(16, 30);
		signalStrength = -1;
		operatorName = "?";
		mobileCountryCode = "";
		mobileNetworkCode = "";
		registrationStatus = -1;
		locationAreaCode = "?";
		cellId = "?";
		imei = "?";
		manufacturer = "?";
		modelName = "?";
		firmwareVersion = "?";
		iccid = "?";
		smoniInfo = "?";
		gsmInfo = "?";
		lastWatchdogTime = new Date();
		clockSet = false;
		timezoneOffset = 120;
		currentMessage = null;
		sendingMessage = null;
		messageParts = null;
		partIndex = 0;
		skipNextWait = false;
		callStart = -1L;
		callTimeout = -1L;
		callConnected = false;
		tonesPending = false;
		simAlertCount = 0;
		incomingTime = -1L;
		callerAddress = "";
		creditFaultLogged = false;
		// Registering here makes onConfigChangedPhaseC re-read the credit timer intervals after a
		// configuration change.
		DeviceConfig.registerListener(this);
		running = false;
		inputQueue = new MessageQueue();
		outputQueue = new MessageQueue();
		Random random = new Random();
		int instance = random.nextInt();
		ucs2Mode = false;
		instanceCount++;
		timer = new Timer();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// A system year past this threshold is taken to mean the clock is already valid, so state
		// 1010 skips the network re-registration.
		clockSet = calendar.get(Calendar.YEAR) > 2015;
		state = 0;
	}

	public final void setPort(ModemPort modem) {
		this.modem = modem;
		// From here the port delivers this object's callbacks, so write can run alongside the loop
		// thread.
		modem.addListener(this);
	}

	public static ModemController getInstance() {
		// Creates the controller on the first call and returns the same object afterwards.
		if (instance == null) {
			instance = new ModemController();
		}
		return instance;
	}

	public final void startModem() {
		running = true;
		start();
	}

	public final void stopModem() {
		running = false;
		// The interrupt ends a sleep in pause or a lock.wait in state 1999, so the loop sees
		// running as false without waiting out the delay.
		interrupt();
	}

	private void log(String message, int level) {
		if (this.logLevel >= level) {
			Utils.log("@Modem", message);
		}
	}

	private void pause(long millis) {
		try {
			if (!running) {
				return;
			}
			// An interrupt ends the sleep early and is swallowed; callers see it only as a shorter
			// pause.
			sleep(millis);
		}
		catch (InterruptedException ex) {}
	}

	public final void run() {
		Watchdog.getInstance().registerClient(this, "modem");
		// Makes sure both credit timer sections exist before pollCredit reads them.
		initCreditCounters();
		while (running) {
			try {
				switch (state) {
					case 0: {
						log("Initialization ...", 0);
						// Fields are reset on each entry to state 0, which is also where any
						// exception in the loop leads, so stale network data is never kept across
						// a re-init.
						updateRequested = false;
						signalStrength = -1;
						mobileNetworkCode = "000";
						mobileCountryCode = "000";
						operatorName = "?";
						statusFlags = 0;
						simStatus = 0;
						simAlertCount = 0;
						modem.sendCommand("ATE1");
						modem.sendCommand("AT+CTZU=1");
						modem.sendCommand("AT^SIND=\"nitz\",1");
						// firstLine skips the echoed command line, which ATE1 just enabled.
						imei = firstLine(modem.sendCommand("AT+CGSN"));
						DeviceConfig.masterCode = imei;
						manufacturer = firstLine(modem.sendCommand("AT+CGMI"));
						modelName = firstLine(modem.sendCommand("AT+CGMM"));
						firmwareVersion = firstLine(modem.sendCommand("AT+CGMR"));
						modem.sendCommand("AT^SLED=2,50");
						modem.sendCommand("AT+CREG=2");
						// These include the UCS2 character set command, which is why ucs2Mode is
						// turned on right after the loop.
						for (int i = 0; i < initCommands.length; ++i) {
							log(initCommands[i], 0);
							modem.sendCommand(initCommands[i]);
						}
						ucs2Mode = true;
						log("Initialization done. " + imei + " " + modelName + " " + firmwareVersion, 0);
						state = 10;
						continue;
					}
					case 10: {
						final String response = modem.sendRaw("AT+CPIN?\r");
						final String pinStatus;
						// Only the first line after the echo is checked; READY goes straight to
						// the post-init state 99.
						if ((pinStatus = firstLine(response)).startsWith("+CPIN: READY")) {
							state = 99;
							continue;
						}
						if (pinStatus.startsWith("+CPIN: SIM PIN")) {
							try {
								// On success the state moves to 99 and the 5 s pause below still
								// runs before the next pass.
								modem.sendCommand("AT+CPIN=\"" + DeviceConfig.general.pin + "\"");
								state = 99;
							}
							catch (Exception ex) {
								notifyListeners(new ModemEvent(13, "", "Invalid or missing PIN"));
								log("SIM card requests PIN, but the PIN in configuration is wrong!", 0);
								pause(5000L);
							}
							pause(5000L);
							continue;
						}
						// At most 3 SIM alerts reach listeners per initialization, since state 0
						// resets the counter; the log line is written on every pass.
						if (simAlertCount < 3) {
							++simAlertCount;
							notifyListeners(new ModemEvent(13, "", pinStatus));
						}
						log("SIM card not ready - " + response, 0);
                        this.cellId = "?";
                        this.locationAreaCode = "?";
                        this.pause(5000L);
                        continue;
					}
					case 99: {
						log("Initilization finished.", 0);
						smsIndex = -1;
						incomingCall = false;
						callAnswering = false;
						// Starts the ^SRADC silence timer from now, so the 30 s check in state
						// 1995 does not fire at once.
						sradcTime = Clock.now();
						final PriceParser creditMonitor = PriceParser.getInstance();
						// Short validity on the credit monitor, against 30 min after a query in
						// pollCredit, so the first credit query comes soon after init.
						creditMonitor.setValidity(10000L);
						creditMonitor.touch();
						state = 1000;
						continue;
					}
					case 1000: {
						pollNetwork();
						continue;
					}
					case 1010: {
						// Runs once: clockSet becomes true after the re-registration even before
						// any NITZ line has arrived.
						if (!clockSet) {
							try {
								log("Deregistering from and registering to network to obtain current date and time.", 0);
								modem.sendCommand("AT+COPS=2");
								pause(200L);
								modem.sendCommand("AT+COPS=0");
								clockSet = true;
							}
							catch (ATException ex) {
								ex.printStackTrace();
							}
						}
						state = 1020;
						continue;
					}
					case 1020: {
						pollCredit();
						continue;
					}
					case 1030: {
						SlaveThread.create().setValue(0, 2);
						// A new message is taken only when no multipart send is in progress, so
						// parts of two messages never interleave.
						if (outputQueue.size() > 0 && sendingMessage == null) {
							SlaveThread.create().setValue(0, 4);
							currentMessage = null;
							try {
                                currentMessage = (SmsMessage)outputQueue.take();
                                currentMessage.status = 1;
                            }
                            catch (InterruptedException ex) { }
							// Checks run in this order and each ends at state 1999: test address,
							// empty text for type 0, invalid address, type 7, then a requested
							// message already confirmed, which alone counts as done (status 2).
							if (currentMessage.address.startsWith("!!!")) {
                                log("[TEST MESSAGE] - for '" + currentMessage.address + "'. Discarted.", 0);
                                currentMessage.status = 3;
                                state = 1999;
                                continue;
                            }
                            if (currentMessage.messageType == 0 && currentMessage.text.length() == 0) {
                                log("[DISCARTED MESSAGE] - Invalid text. '" + currentMessage.text + "' for '" + currentMessage.address + "'.", 2);
                                currentMessage.status = 3;
                                state = 1999;
                                continue;
                            }
                            if (!HexFormat.isValidPhoneNumber(currentMessage.address) || currentMessage.address.equals("+420123456789")) {
                                log("[DISCARTED MESSAGE] - Invalid address. '" + currentMessage.text + "' for '" + currentMessage.address + "'. Discarted.", 2);
                                currentMessage.status = 3;
                                state = 1999;
                                continue;
                            }
                            if (currentMessage.messageType == 7) {
                                log("[DISCARTED MESSAGE] - Command message contains NOBACK keyword. Discarted.", 3);
                                currentMessage.status = 3;
                                state = 1999;
                                continue;
                            }
                            if (currentMessage.settings.requested && currentMessage.settings.confirmed) {
                                log("[DISCARTED MESSAGE] - for '" + currentMessage.address + "'. Previous DOMINO message was successful.", 3);
                                currentMessage.status = 2;
                                state = 1999;
                                continue;
                            }
                            log("[ MESSAGE TO SEND ] - address=" + currentMessage.address + " text=" + currentMessage.text + " type=" + currentMessage.messageType, 0);
                            // Types 1, 2 and 3 are calls and go to dialCall; any other type that
                            // passed the checks is sent as SMS.
                            if (currentMessage.messageType == 1 || currentMessage.messageType == 3 || currentMessage.messageType == 2) {
                                state = 3000;
                                continue;
                            }
                            notifyListeners(new ModemEvent(11, currentMessage.address, currentMessage.text));
                            try {
                                sendingMessage = currentMessage;
                                // If encoding throws, sendingMessage is already set but
                                // messageParts may be null, so the block below drops the message
                                // without sending.
                                messageParts = sendingMessage.encodePdus();
                                partIndex = 0;
                            }
                            catch (Exception ex) {
                                log("[ ERROR ] - sending of SMS has failed. " + ex.getMessage(), 0);
                                ex.printStackTrace();
                            }
                            currentMessage = null;
                        }
                        if (sendingMessage != null) {
                            if (sendingMessage.attemptsLeft != 0 && messageParts != null && partIndex < messageParts.length) {
                                try {
									// AT+CMGS takes the TPDU length, and the modem must answer
									// with the ">" prompt before the hex PDU is sent.
									final String request = "AT+CMGS=" + Integer.toString(SmsMessage.getTpduLength(messageParts[partIndex])) + "\r";
									final String response;
									if ((response = modem.sendRaw(request)).indexOf(">") < 0) {
										throw new Exception("Exception, request='" + request + "', response='" + response + "'");
									}
									// The PDU is terminated with Ctrl-Z (0x1A); success needs
									// "+CMGS:" and an "OK" after it.
									final String pdu = HexFormat.toHex(messageParts[partIndex]) + "\u001a";
									final String pduResponse;
									final int resultIndex;
									if ((resultIndex = (pduResponse = modem.sendRaw(pdu)).indexOf("+CMGS:")) < 0 || pduResponse.indexOf("OK", resultIndex) < 0) {
										throw new Exception("Exception, request='" + pdu + "', response='" + pduResponse + "'");
									}
									++partIndex;
									// Skipping the wait sends the next part, or takes the next
									// queued message, on the very next cycle.
									skipNextWait = true;
									if (partIndex >= messageParts.length) {
										sendingMessage = null;
									}
									// Sending costs credit, so the credit value is given a 2 min
									// validity to trigger a fresh query.
									PriceParser.getInstance().setValidity(120000L);
								}
                                catch (Exception ex) {
                                    log("[ ERROR ] - sending of SMS has failed. " + ex.getMessage(), 0);
                                    ex.printStackTrace();
                                    // A failed part re-queues the whole message at the tail; it is
                                    // encoded again when taken, so sending restarts from part 0.
                                    --sendingMessage.attemptsLeft;
                                    if (sendingMessage.attemptsLeft > 0) {
                                        try {
                                        	if (false) {
                                        		throw (InterruptedException)null;
                                        	}
											this.outputQueue.put(sendingMessage);
										}
                                        catch (InterruptedException interrupted) {
                                        	interrupted.printStackTrace();
                                        }
                                    }
                                    else {
                                        log("[ ERROR ] - too many attempts to send the SMS --> message is discarted!", 0);
                                        sendingMessage.status = 3;
                                    }
                                    sendingMessage = null;
                                }
                            }
                            else {
								sendingMessage = null;
							}
                        }
                        state = 1040;
                        continue;
					}
					case 1040: {
						// Queries storage only when no slot is pending; a used count above 0
						// starts the scan at slot 1.
						if (simStatus == 5 && smsIndex <= 0) {
							try {
								if (this.parseSmsStorage(modem.sendRaw("AT+CPMS?\r")) > 0 && smsIndex <= 0) {
									smsIndex = 1;
								}
							}
							catch (ATException ex) {}
						}
						state = 1050;
						continue;
					}
					case 1050: {
						if (simStatus == 5 && smsIndex > 0) {
							try {
								// AT+CMGR returns a header line and then the PDU line; an empty
								// PDU line marks a free slot.
								final String response = modem.sendRaw("AT+CMGR=" + smsIndex + "\r");
								boolean occupied = true;
								final int header = response.indexOf("+CMGR:");
								final int headerEnd = response.indexOf("\r", header);
								final int pduEnd = response.indexOf("\r", headerEnd + 1);
								// A reply without a full +CMGR header and PDU line is handled like
								// an occupied slot, so that slot is deleted too.
								if (header >= 0 && headerEnd > header && pduEnd > headerEnd) {
									final String pdu;
									if ((pdu = response.substring(headerEnd + 1, pduEnd).trim()).equals("")) {
										occupied = false;
									}
									else {
										final SmsMessage message;
										(message = new SmsMessage()).pdu = pdu;
										message.decodePdu();
										queueIncoming(message);
									}
								}
								if (!occupied) {
									// Free slots advance the scan; past smsCapacity the index
									// drops to 0 so the next cycle queries storage again.
									++smsIndex;
									if (smsIndex > smsCapacity) {
										smsIndex = 0;
									}
								}
								else {
									// After a message is read the slot is deleted and the index
									// reset, so each cycle handles at most one message and starts
									// again from slot 1.
									modem.sendRaw("AT+CMGD=" + smsIndex + "\r");
									smsIndex = 0;
								}
								skipNextWait = true;
							}
							catch (ATException ex) {}
						}
						state = 1990;
						continue;
					}
					case 1990: {
						// The watchdog is kicked only if signal, registration and operator were
						// all seen since the last clear; otherwise the missing ones are logged.
						if ((statusFlags & 0x7) == 0x7) {
							lastWatchdogTime.setTime(Clock.now());
							Watchdog.getInstance().kickClient(this, 180);
						}
						else {
							log("### Watchdog conditions are not met from " + lastWatchdogTime.toString() + "!!! ###", 3);
							String reasons = "";
							if ((statusFlags & 0x7) != 0x7) {
								if ((statusFlags & 0x1) == 0x0) {
									reasons += "NO_SIGNAL ";
								}
								if ((statusFlags & 0x2) == 0x0) {
									reasons += "NOT_REGISTERED ";
								}
								if ((statusFlags & 0x4) == 0x0) {
									reasons += "NO_OPERATOR ";
								}
							}
							else {
								reasons = "-";
							}
							log("### Reasons: " + reasons + " ###", 3);
						}
						statusFlags = 0;
						state = 1995;
						continue;
					}
					case 1995: {
						// A silence of over 30 s since the last ^SRADC line restarts the reports
						// by switching them off and on.
						if (Clock.hasElapsed(sradcTime, 30000L)) {
							log("[ ERROR ] - detected missing ^SRADC for long time --> restart ^SRADC", 2);
							sradcTime = Clock.now();
							try {
								modem.sendCommand("AT^SRADC=0\r");
								modem.sendCommand("AT^SRADC=1,1500\r");
							}
							catch (ATException ex) {
								log("[ERROR] - " + ex.getMessage(), 2);
							}
						}
						state = 1999;
						continue;
					}
					case 1999: {
						// No wait during an incoming call, so pollNetwork can handle it at once;
						// enqueueSms and +CLIP notify lock to end the wait early.
						if (!incomingCall) {
							synchronized (lock) {
								try {
									if (skipNextWait) {
										skipNextWait = false;
									}
									else {
										lock.wait(5000L);
									}
								}
								catch (InterruptedException ex) {}
							}
						}
						state = 1000;
						continue;
					}
					case 3000: {
						dialCall();
						continue;
					}
					case 3052: {
						// Reached after dialing and after each 500 ms in state 3053; a timeout
						// marks the call failed (status 3).
						if (Clock.hasElapsed(callStart, callTimeout)) {
							log("[TIMEOUT] - canceling connection", 0);
							currentMessage.status = 3;
							state = 3060;
							continue;
						}
						String response;
						try {
							response = modem.sendRaw("AT+CLCC\r");
						}
						catch (ATException ex) {
							response = "";
						}
						final Vector calls;
						// No listed call means the other side hung up, which counts as success
						// (status 2).
						if ((calls = parseCalls(response)).size() == 0) {
							log("[  OK  ] - no connection", 0);
							currentMessage.status = 2;
							state = 3060;
							continue;
						}
						final Vector call = (Vector)calls.elementAt(0);
						// Field 2 of the first +CLCC entry is the call state, where 0 means
						// active.
						if (Integer.parseInt((String)call.elementAt(2)) == 0) {
							log("[  OK  ] - connection active", 0);
							// On first seeing the call active, the timeout restarts from now with
							// the 10 min limit in place of the 29 s dial limit.
							if (!callConnected) {
								callConnected = true;
								callStart = Clock.now();
								callTimeout = 600000L;
							}
							// A connected type-3 call resets the periodic credit-call timer to the
							// full configured interval.
							if (currentMessage.messageType == 3) {
								resetPeriodicCredit();
							}
							state = 3053;
							continue;
						}
						log("[  OK  ] - alerting or dialing", 0);
						pause(300L);
						state = 3052;
						continue;
					}
					case 3053: {
						// DTMF is sent once per call, on the first pass after the call becomes
						// active.
						if (tonesPending) {
							tonesPending = false;
							String dtmfSequence;
							if ((dtmfSequence = toDtmfSequence(currentMessage.text)).length() != 0) {
								log("Generating tones (" + dtmfSequence + ")", 5);
								try {
									modem.sendCommand("AT+VTS=\"" + dtmfSequence + "\"");
								}
								catch (ATException ex) {}
							}
						}
						pause(500L);
						state = 3052;
						continue;
					}
					case 3060: {
						log("Hanging up connection.", 0);
						// A successful type-2 call sets settings.confirmed, which makes state 1030
						// skip later messages sharing those settings.
						if (currentMessage.messageType == 2 && currentMessage.status == 2) {
							log("Successfull DOMINO call -> set the flag", 0);
							currentMessage.settings.confirmed = true;
						}
						try {
							modem.sendCommand("ATH");
							PriceParser.getInstance().setValidity(120000L);
						}
						catch (ATException ex) {
							log("[EXCEPTION] - " + ex.getMessage(), 0);
						}
						state = 1000;
						continue;
					}
					case 4000: {
						String url;
						if (upgradeUrl != null) {
							url = upgradeUrl;
						}
						else {
							// Without a URL from scheduleFirmwareUpdate, a default address
							// carrying the device code is used.
							url = "http://update.vendor.example/r5/r5zas.jad?sn=" + DeviceConfig.deviceCode;
						}
						log("Going to update firmware" + url, 0);
						// Configures the GPRS connection, then the over-the-air parameters; the
						// bare AT^SJOTAP starts the download.
						sendAt("AT^SJNET=\"gprs\",\"" + DeviceConfig.gprs.accessPoint + "\",\"" + DeviceConfig.gprs.apnUser + "\",\"" + DeviceConfig.gprs.apnPassword + "\",\"8.8.8.8\",60");
						sendAt("AT^SJOTAP=,\"" + url + "\",,,,\"gprs\",\"" + DeviceConfig.gprs.accessPoint + "\",\"" + DeviceConfig.gprs.apnUser + "\",\"" + DeviceConfig.gprs.apnPassword + "\",,,\"on\",\"on\"");
						SlaveThread.create().setValue(0, 4);
						sendAt("AT^SJOTAP");
						log("SW update invoked successfully. You should never see this.", 0);
						state = 1000;
						continue;
					}
					default: {
						state = 0;
						continue;
					}
				}
			}
			catch (Exception ex) {
				// Any exception while running waits 1 s and restarts at state 0 for a full
				// re-init; during shutdown it is dropped.
				if (running) {
					log("[ EXCEPTION ] - " + ex.toString(), 0);
					ex.printStackTrace();
					pause(1000L);
					state = 0;
				}
			}
		}
		// Cancelling the timer stops any pending firmware-update task once the thread ends.
		timer.cancel();
		log("Thread finished.", 0);
	}

	public final void write(final String urc) {
		try {
			Vector fields;
			int colon;
			// A line is split into a name before the first colon and fields after it; a line
			// without a colon gets the name "?" and is only logged.
			if ((colon = urc.indexOf(":")) < 0) {
				fields = new Vector();
				fields.addElement("?");
			}
			else {
				fields = HexFormat.splitParams(urc.substring(colon + 1));
				fields.insertElementAt(urc.substring(0, colon).trim(), 0);
			}
			final String name;
			if ((name = (String)fields.elementAt(0)).equals("+CLIP")) {
				// Only the first +CLIP wakes the loop; later rings of the same call find
				// incomingCall already set.
				if (incomingCall) {
					log("Event +CLIP - (busy -> false)", 0);
				}
				else {
					log("Event +CLIP - (true)", 0);
					incomingCall = true;
					synchronized (lock) {
						lock.notify();
					}
				}
			}
			else if (name.equals("+CIEV")) {
				if (((String)fields.elementAt(1)).equals("nitz")) {
					final Date localDate = new Date();
					String nitz = (String)fields.elementAt(2);
					// With UCS2 selected the time string arrives hex-encoded and is converted
					// before parsing.
					if (ucs2Mode) {
						nitz = ATStringConverter.UCS2Hex2Java(nitz);
					}
					final Date networkDate;
					log("NEW date and time got from network: " + (networkDate = parseNitzDate(nitz)) + " (GMT)", 0);
					int offset = 0;
					if (fields.size() > 3) {
						// Field 3 is a signed count of quarter hours, e.g. "+8" gives 8 * 15 = 120
						// minutes, or 2 hours.
						String quarters = (String)fields.elementAt(3);
						if (quarters.charAt(0) == '+') {
							quarters = quarters.substring(1);
						}
						boolean parsed = false;
						try {
							offset = Integer.parseInt(quarters);
							parsed = true;
						}
						catch (NumberFormatException ex) {}
						if (parsed) {
							// the offset is given in quarters of an hour
							log("Local date and time offset from GMT is : " + offset * 15 + " minutes (=" + offset / 4 + " hours)", 0);
							localDate.setTime(networkDate.getTime() + offset * 15 * TimeoutManager.MSECS_PER_MIN);
						}
					}
					log("NEW date and time got from network: " + localDate + " (LOCAL)", 0);
					if (networkDate != null) {
						// Only a parseable network time updates the offset and marks the clock as
						// set.
						timezoneOffset = offset * 15;
						clockSet = true;
					}
				}
			}
			else if (name.equals("^SRADC")) {
				// For these device types, field 2 of the ^SRADC line goes into channel1; the
				// timestamp below is updated for every type.
				if (DeviceConfig.deviceType == 8 || DeviceConfig.deviceType == 9 || DeviceConfig.deviceType == 10 || DeviceConfig.deviceType == 22 || DeviceConfig.deviceType == 11) {
					try {
						ChannelManager.getInstance().setValue(ChannelManager.channel1, Integer.parseInt((String)fields.elementAt(2)));
					}
					catch (NumberFormatException ex) {}
				}
				sradcTime = Clock.now();
			}
			else if (name.equals("+CUSD")) {
				try {
					if (fields.size() < 3) {
						return;
					}
					final PriceParser creditMonitor = PriceParser.getInstance();
					// Field 2 holds the USSD reply text, UCS2 hex-encoded because the request in
					// pollCredit was sent encoded the same way.
					final String cusdText = ATStringConverter.UCS2Hex2Java(fields.elementAt(2).toString());
					log("CUSD text " + cusdText, 0);
					final double previousCredit = creditMonitor.getPriceOrNaN();
					creditMonitor.parse(cusdText);
					// The channel is updated even for an unparseable reply, then carrying the
					// monitor's NaN-or-price result.
					ChannelManager.getInstance().setValue(ChannelManager.deviceStatusChannel, creditMonitor.getPriceOrNaN());
					if (!creditMonitor.isValid()) {
						if (!creditFaultLogged) {
							creditFaultLogged = true;
							FileLogger.getInstance().addRecord(9, creditMonitor.getName(), creditMonitor.getInput());
						}
						return;
					}
					log("CUSD credit " + creditMonitor.formatPrice(true), 0);
					creditFaultLogged = false;
					FileLogger.getInstance().addRecord(2, creditMonitor.getName(), "credit:" + creditMonitor.formatPrice(true));
					// The limit is configured in hundredths, e.g. 5000 gives 50.0.
					final double limit = DeviceConfig.general.lowCreditLimit * 0.01;
					// The low-credit event fires only when crossing the limit: previous 60 and new
					// 45 against 50 fires, while a later 40 after 45 does not.
					if (!Double.isNaN(previousCredit) && creditMonitor.getPriceOrNaN() <= limit && previousCredit > limit) {
						EventDispatcher.getInstance().eventQueue.put(new Integer(4096));
						FileLogger.getInstance().addRecord(2, creditMonitor.getName(), "low credit:" + creditMonitor.formatPrice(true));
						log("CUSD low credit " + creditMonitor.formatPrice(true), 0);
					}
				}
				catch (Exception ex) {
					log("[ EXCEPTION ] processUnsolicitedCusd " + ex.getMessage(), 0);
					ex.printStackTrace();
				}
			}
			else {
				log("Unserviced ATEvent: " + urc, 0);
			}
		}
		catch (Exception ex) {
			log("[ EXCEPTION ] - " + ex.toString(), 0);
			ex.printStackTrace();
		}
	}

	private void pollNetwork() {
		try {
			// Any ATException in these queries skips the rest of the poll, but the state change at
			// the end still happens.
			signalStrength = this.parseSignal(modem.sendRaw("AT+CSQ\r"));
			final String response = modem.sendRaw("AT+CREG?\r");
			int registrationStatus = -1;
			String locationAreaCode = "?";
			String cellId = "?";
			try {
				final int index = response.toUpperCase().indexOf("+CREG:");
				// With AT+CREG=2 the reply is "+CREG: n,stat" plus quoted location area and cell
				// id when known; without a second comma stat runs to the line end.
				final int comma = response.indexOf(",", index);
				final int secondComma = response.indexOf(",", comma + 1);
				final int lineEnd = response.indexOf("\r", index);
				// Results go to locals first, so a failed parse stores -1 and "?" rather than
				// partial values.
				if (index >= 0 && comma >= index && lineEnd >= comma) {
					try {
						String status;
						if (secondComma <= 0) {
							if (comma > 0 && lineEnd > comma + 1) {
								status = response.substring(comma + 1, lineEnd).trim();
							}
							else {
								status = "0";
							}
						}
						else {
							status = response.substring(comma + 1, secondComma).trim();
							final int lacStart = response.indexOf("\"", secondComma);
							final int lacEnd = response.indexOf("\"", lacStart + 1);
							if (lacStart > secondComma && lacEnd > lacStart + 1) {
								locationAreaCode = response.substring(lacStart + 1, lacEnd);
								final int cellStart = response.indexOf("\"", lacEnd + 1);
								final int cellEnd = response.indexOf("\"", cellStart + 1);
								if (cellStart > 0 && cellEnd > cellStart + 1) {
									cellId = response.substring(cellStart + 1, cellEnd);
								}
							}
						}
						registrationStatus = Integer.parseInt(status);
					}
					catch (NumberFormatException ex) {}
				}
			}
			catch (Exception ex) {}
			this.registrationStatus = registrationStatus;
			this.locationAreaCode = locationAreaCode;
			this.cellId = cellId;
			// Status 1 (home) or 5 (roaming) means registered, as in isRegistered.
			if (this.registrationStatus == 1 || this.registrationStatus == 5) {
				statusFlags |= 0x2;
				// The operator is queried twice, first in long alphanumeric format and then in
				// numeric format, which supplies country and network codes.
				modem.sendRaw("AT+COPS=3,0\r");
				operatorName = this.parseOperator(modem.sendRaw("AT+COPS?\r"));
				modem.sendRaw("AT+COPS=3,2\r");
				final String numericOperator = this.parseOperator(modem.sendRaw("AT+COPS?\r"));
				try {
					// The first three digits are the country code and the rest the network code; a
					// 2-digit network code is padded with "F", e.g. "12345" gives "123" and "45F".
					// Anything shorter than 3 characters, such as "?", yields "000" for both.
					mobileCountryCode = numericOperator.substring(0, 3);
					mobileNetworkCode = numericOperator.substring(3);
					if (mobileNetworkCode.length() == 2) {
						mobileNetworkCode = mobileNetworkCode + "F";
					}
				}
				catch (IndexOutOfBoundsException ex) {
					mobileNetworkCode = "000";
					mobileCountryCode = "000";
				}
			}
			else {
				operatorName = "?";
				mobileNetworkCode = "000";
				mobileCountryCode = "000";
			}
			final String smoni = modem.sendRaw("AT^SMONI\r");
			final int smoniIndex = smoni.indexOf("^SMONI:");
			final int smoniColon = smoni.indexOf(":", smoniIndex);
			final int smoniEnd = smoni.indexOf("\r", smoniColon);
			if (smoniIndex >= 0 && smoniColon > smoniIndex && smoniEnd > smoniColon) {
				smoniInfo = smoni.substring(smoniColon + 1, smoniEnd).trim();
			}
			else {
				smoniInfo = "?";
			}
			final String smonp = modem.sendRaw("AT^SMONP\r");
			final int smonpIndex = smonp.indexOf("2G:");
			final int smonpColon = smonp.indexOf(":", smonpIndex);
			final int smonpEnd = smonp.indexOf("\r\nOK\r\n", smonpColon);
			if (smonpIndex >= 0 && smonpColon > smonpIndex && smonpEnd > smonpColon) {
				gsmInfo = smonp.substring(smonpColon + 1, smonpEnd).trim();
			}
			else {
				gsmInfo = "?";
			}
			// a successful phonebook read means the SIM is ready
			final boolean simReady = modem.sendRaw("AT+CPBR=1,1\r").indexOf("\r\nOK\r\n") >= 0;
			// SMS settings and the ICCID are applied only on the change to ready; a later failed
			// read sets the status back so they run again.
			if (simStatus == 0 && simReady) {
				log("SIM became ready - initialization", 0);
				for (int k = 0; k < ModemController.smsCommands.length; ++k) {
					log(ModemController.smsCommands[k], 0);
					modem.sendCommand(ModemController.smsCommands[k]);
				}
				iccid = parseIccid(modem.sendRaw("AT+CCID\r"));
				simStatus = 5;
			}
			else if (simStatus == 5 && !simReady) {
				simStatus = 0;
			}
			CallInfo callInfo = null;
			if (incomingCall && !callAnswering) {
				// Call mode 1 is a data call, which is rejected at once with ATH.
				if ((callInfo = this.readCallInfo()).mode == 1) {
					log("Incoming data call - sAddress='" + callInfo.number + "'", 0);
					modem.sendRaw("ATH\r");
					incomingCall = false;
					callAnswering = false;
				}
				else {
					incomingCall = true;
					callAnswering = true;
					// The event goes to listeners only for a caller other than the one seen in the
					// last 5 s.
					if (!callerAddress.equals(callInfo.number)) {
						incomingTime = Clock.now();
						callerAddress = callInfo.number;
						notifyListeners(new ModemEvent(0, callInfo.number, ""));
					}
					else {
						log("Incoming void call from '" + callInfo.number + "' ignored. Too early after another one.", 0);
					}
				}
			}
			if (callerAddress.length() > 0 && Clock.hasElapsed(incomingTime, 5000L)) {
				incomingTime = -1L;
				callerAddress = "";
			}
			if (incomingCall && callAnswering) {
				if (callInfo == null) {
					callInfo = this.readCallInfo();
				}
				final UserEntry user;
				// A caller listed as an enabled user with flag 0x80 is answered with ATA and given
				// 500 ms, before the hang-up that follows for every voice call.
				if ((user = DeviceConfig.findUserByCode(callInfo.number)) != null && user.isEnabled() && (user.flags & 0x80) != 0x0) {
					log("Accepting incoming call - address='" + callInfo.number + "'", 0);
					modem.sendRaw("ATA\r");
					pause(500L);
				}
				log("Hang up am incoming voice call - address='" + callInfo.number + "'", 0);
				modem.sendRaw("AT^SHUP=31\r");
				// The call flags are cleared only once +CLCC lists no call; otherwise the next
				// poll tries again.
				if (this.readCallInfo().mode == -1) {
					incomingCall = false;
					callAnswering = false;
				}
			}
		}
		catch (ATException ex) {}
		if (updateRequested) {
			updateRequested = false;
			state = 4000;
			return;
		}
		state = 1010;
	}

	private void pollCredit() {
		final PriceParser creditMonitor = PriceParser.getInstance();
		final TimeoutManager timeouts = TimeoutManager.getInstance();
		try {
			timeouts.beginBatch();
			// An expired credit value sends a USSD query and renews validity to 30 min; the reply
			// arrives later as a +CUSD line in write.
			if (creditMonitor.isExpired()) {
				try {
					creditMonitor.touch();
					creditMonitor.setValidity(1800000L);
					String ussd;
					// A configured USSD code wins; otherwise it is picked by the padded country
					// and network code built in pollNetwork, and for unlisted networks no query is
					// sent.
					if ((ussd = DeviceConfig.general.creditUssd.trim()).equals("")) {
						final String network;
						if ((network = mobileCountryCode + mobileNetworkCode).equals("23001F")) {
							ussd = "*101#";
						}
						else if (network.equals("23002F")) {
							ussd = "*104*#";
						}
						else if (network.equals("23003F")) {
							ussd = "*22#";
						}
						else if (network.equals("26202F")) {
							ussd = "*100#";
						}
						else if (network.equals("24001F")) {
							ussd = "*120#";
						}
						else if (network.equals("24007F")) {
							ussd = "*111#";
						}
					}
					if (!ussd.equals("")) {
						modem.sendRaw("AT+CUSD=1,\"" + ATStringConverter.Java2UCS2Hex(ussd) + "\",15\r");
					}
				}
				catch (ATException ex) {
					ex.printStackTrace();
				}
			}
			else {
				final ActionList actionList;
				// The charge event 4101 goes out only when its action list exists and has bit 0x1
				// clear, and the timer section is outside the time-of-day window.
				if ((actionList = DeviceConfig.findActionList(4101)) != null && (actionList.flags & 0x1) == 0x0 && timeouts.hasSection("time_charge") && timeouts.isOutsideWindow("time_charge", this.chargeWindowStart, this.chargeWindowEnd)) {
					EventDispatcher.getInstance().eventQueue.put(new Integer(4101));
					timeouts.refreshTimestamp("time_charge", true);
				}
				if (DeviceConfig.general.periodicCallDays > 0 && timeouts.hasSection("time_periodical") && timeouts.isOutsideWindow("time_periodical", this.chargeWindowStart, this.chargeWindowEnd)) {
					final Vector users;
					final int size = (users = DeviceConfig.users).size();
					// The stored index ends one past the user queued, since the loop increments
					// after a match: with 3 users and stored 1, user 1 is queued and 2 is saved. A
					// saved value equal to size wraps to 0 through the modulo next time.
					int userIndex = (int)timeouts.getValue("time_periodical", "user", 0.0);
					int found = 0;
					// round robin over the users, starting after the last one called
					for (int i = 0; i < size && found == 0; ++i, ++userIndex) {
						userIndex %= size;
						final UserEntry user = (UserEntry)users.elementAt(userIndex);
						if (user.isEnabled() && user.phoneNumber.length() >= 3) {
							log("Credit call to phone:" + user.phoneNumber.length(), 0);
							// The periodic call is queued as a type-3 call, which dialCall
							// handles; a connected one later resets this timer in
							// resetPeriodicCredit.
							enqueueSms(new SmsMessage(user.phoneNumber, "12345", 3, null));
							found = 1;
						}
					}
					timeouts.setValue("time_periodical", "user", userIndex);
					timeouts.setFlag("time_periodical", "active", true);
					// Rechecks in 1 h unless a connected call first sets the full day interval.
					timeouts.setTimeoutFor("time_periodical", 3600000L, false);
				}
			}
		}
		finally {
			timeouts.endBatch();
			// Runs in finally, so the loop moves on to sending even if a credit step throws.
			state = 1030;
		}
	}

	private final void resetPeriodicCredit() {
		final TimeoutManager timeouts = TimeoutManager.getInstance();
		try {
			timeouts.beginBatch();
			// Only a periodic call started by pollCredit is accounted for; other type-3 calls
			// leave the timer alone.
			if (timeouts.getFlag("time_periodical", "active", false)) {
				log("Credit call active", 0);
				timeouts.setFlag("time_periodical", "active", false);
				timeouts.setTimeoutFor("time_periodical", DeviceConfig.general.periodicCallDays * TimeoutManager.MSECS_PER_DAY, true);
			}
		}
		finally {
			timeouts.endBatch();
		}
	}

	private void dialCall() {
		String response = "";
		// Listeners hear of the call before the number is checked, and again with event 12 when it
		// is rejected.
		notifyListeners(new ModemEvent(10, currentMessage.address, currentMessage.text));
		if (!HexFormat.isValidPhoneNumber(currentMessage.address)) {
			log("[ ERROR ] - Modem.CnctCallTo - Invalid phone number '" + currentMessage.address + "'. Call discarted.", 2);
			notifyListeners(new ModemEvent(12, currentMessage.address, currentMessage.text));
			state = 1000;
			return;
		}
		log("Dialing number '" + currentMessage.address + "' ...", 0);
		int attempts = 0;
		int dialed = 0;
		// Up to 3 dial attempts, 2 s apart; each failure is logged.
		do {
			try {
				response = modem.sendCommand("ATD" + currentMessage.address + ";");
				dialed = 1;
			}
			catch (ATException ex) {
				dialed = 0;
				log("[ERROR] - " + ex.getMessage(), 0);
				++attempts;
				pause(2000L);
			}
		} while (dialed == 0 && attempts < 3);
		if (dialed != 0) {
			callStart = Clock.now();
			callTimeout = 29000L;
			callConnected = false;
			// Arms the one-time DTMF step; the 29 s limit covers dialing and ringing.
			tonesPending = true;
			state = 3052;
			return;
		}
		log("[ERROR] - Call can't be established - " + response, 2);
		state = 1000;
	}

	private String sendAt(final String command) throws ATException {
		log(command, 0);
		final String response;
		log(response = modem.sendCommand(command), 0);
		return response;
	}

	// The first line of a response is the command echo.
	private static String firstLine(final String response) {
		// Returns the second line, trimmed, or "?" when there is none.
		final LineReader lineReader = new LineReader(response);
		lineReader.readLine();
		final String line;
		if ((line = lineReader.readLine()) != null) {
			return line.trim();
		}
		return "?";
	}

	private int parseSignal(final String response) {
		int signal = -1;
		if (response.indexOf("+CSQ:") >= 0) {
			final int index = response.indexOf(":");
			final int comma = response.indexOf(",");
			if (index >= 0 && comma >= index) {
				try {
					signal = Integer.parseInt(response.substring(index + 1, comma).trim());
				}
				catch (NumberFormatException ex) {
					signal = -1;
				}
			}
			else {
				signal = -1;
			}
			// 99 means unknown in AT+CSQ; valid values 0 to 31 are scaled to percent, e.g. 15 *
			// 100 / 31 = 48 and 31 gives 100.
			if (signal == 99) {
				signal = -1;
			}
			if (signal >= 0) {
				signal = signal * 100 / 31;
				statusFlags |= 1;
			}
		}
		return signal;
	}

	private String parseOperator(final String response) {
		String operator = "?";
		if (response.indexOf("+COPS") >= 0) {
			// The text between the first and last quote is decoded from UCS2 hex and marks the
			// operator as seen.
			final int index = response.indexOf('\"');
			final int lastIndex = response.lastIndexOf('\"');
			if (index >= 0 && lastIndex > index) {
				operator = ATStringConverter.UCS2Hex2Java(response.substring(index + 1, lastIndex));
				statusFlags |= 4;
			}
		}
		return operator;
	}

	private int parseSmsStorage(final String response) {
		int used = -1;
		int total = -1;
		try {
			final int index = response.indexOf("+CPMS:");
			final int colon = response.indexOf(":", index);
			final int lineEnd = response.indexOf("\r", colon);
			if (index >= 0 && colon > index && lineEnd > colon) {
				// Field 1 is the used count and field 2 the capacity; on any parse failure both
				// stay -1, so state 1040 does not start a scan.
				final Vector params = HexFormat.splitParams(response.substring(colon + 1, lineEnd));
				final String s2 = (String)params.elementAt(1);
				total = Integer.parseInt((String)params.elementAt(2));
				used = Integer.parseInt(s2);
			}
		}
		catch (NumberFormatException ex) {}
		smsCapacity = total;
		return used;
	}

	private static Vector parseCalls(final String response) {
		final Vector calls = new Vector();
		int lineEnd;
		// Each +CLCC line becomes one Vector of its fields; the scan stops at the first line that
		// is not complete.
		for (int i = 0; i < response.length(); i = lineEnd) {
			final int index = response.indexOf("+CLCC:", i);
			final int colon = response.indexOf(":", index);
			lineEnd = response.indexOf("\r", colon);
			if (index < 0 || colon <= index || lineEnd <= colon) {
				break;
			}
			calls.addElement(HexFormat.splitParams(response.substring(colon + 1, lineEnd)));
		}
		return calls;
	}

	private static String parseIccid(final String response) {
		String ccid;
		try {
			// Returns the first field after "+CCID:", or "?" when the reply has no such line.
			final int index = response.indexOf(":", response.indexOf("+CCID:"));
			ccid = (String)HexFormat.splitParams(response.substring(index + 1, response.indexOf("\r", index))).elementAt(0);
		}
		catch (Exception ex) {
			ccid = "?";
		}
		return ccid;
	}

	public final void writeUserware(final String text) {
		try {
			// Sent raw, so failures are ignored; the text is hex-encoded once the UCS2 character
			// set is active.
			modem.sendRaw("at^scfg=\"Userware/Stdout\",\"" + (ucs2Mode ? ATStringConverter.Java2UCS2Hex(text) : text) + "\"\r");
		}
		catch (ATException ex) {
		}
	}

	public final boolean isRegistered() {
		switch (registrationStatus) {
			default: {
				return false;
			}
			case 1:
			case 5: {
				return true;
			}
		}
	}

	public final void scheduleFirmwareUpdate(final String upgradeUrl) {
		int delay;
		if (upgradeUrl != null) {
			// An explicit URL starts the update after 1 s, the default one after 10 s; the timer
			// task sets updateRequested for the run loop.
			delay = 1000;
		}
		else {
			delay = 10000;
		}
		this.upgradeUrl = upgradeUrl;
		timer.schedule(new TimeoutTask(this), delay);
	}

	private void queueIncoming(final SmsMessage smsMessage) {
		// Listeners are told of the message before it goes into inputQueue.
		notifyListeners(new ModemEvent(1, smsMessage.address, smsMessage.text));
		try {
			if (false) {
				throw (InterruptedException)null;
			}
			inputQueue.put(smsMessage);
		}
		catch (InterruptedException ex) {
			log("[ ERROR ] - message cannot be stored into input queue!", 0);
		}
	}

	public final boolean isClockSet() {
		return clockSet;
	}

	public final String getSignalString() {
		if (signalStrength < 0) {
			return "?";
		}
		return Integer.toString(signalStrength);
	}

	public final void enqueueSms(final SmsMessage smsMessage) {
		// Waking the loop ends the 5 s wait in state 1999, so the message reaches state 1030
		// within one cycle.
		outputQueue.put(smsMessage);
		synchronized (lock) {
			lock.notify();
		}
	}

	private CallInfo readCallInfo() {
		final CallInfo callInfo = new CallInfo(this, (byte)0);
		String response = "";
		boolean retry = true;
		// a modem that keeps answering with an error is asked again for 5 s, then read as no call
		int tries = 0;
		while (retry) {
			try {
				response = modem.sendRaw("AT+CLCC\r");
			}
			catch (ATException ex) {
				response = "";
            }
            // The loop ends on any reply without "+CME ERROR:", or after 10 replies with it,
            // pausing 500 ms between tries.
            retry = response.indexOf("+CME ERROR:") >= 0 && ++tries < 10;
            if (retry) {
                pause(500L);
            }
		}
		final Vector calls;
		if ((calls = parseCalls(response)).isEmpty()) {
			return callInfo;
		}
		final Vector call;
		// Fields follow +CLCC order: index, direction, state, mode, multiparty, then number and
		// type; unused ones are parsed only for their format.
		Integer.parseInt((String)(call = (Vector)calls.elementAt(0)).elementAt(0));
		Integer.parseInt((String)call.elementAt(1));
		Integer.parseInt((String)call.elementAt(2));
		callInfo.mode = Integer.parseInt((String)call.elementAt(3));
		Integer.parseInt((String)call.elementAt(4));
		// number and type are missing for a withheld caller
		if (call.size() > 6) {
		callInfo.number = (String)call.elementAt(5);
		Integer.parseInt((String)call.elementAt(6));
		}
		return callInfo;
	}

	private static Date parseNitzDate(final String nitz) {
		try {
			final int slash = nitz.indexOf("/");
			final int secondSlash = nitz.indexOf("/", slash + 1);
			final int comma = nitz.indexOf(",");
			final int colon = nitz.indexOf(":");
			final int secondColon = nitz.indexOf(":", colon + 1);
			final Calendar calendar = Calendar.getInstance();
			// Reads "yy/mm/dd,hh:mm:ss" with the year prefixed by "20" and the month made
			// zero-based for Calendar; any malformed part returns null.
			calendar.set(Calendar.YEAR, Integer.parseInt("20" + nitz.substring(0, slash).trim()));
			calendar.set(Calendar.MONTH, Integer.parseInt(nitz.substring(slash + 1, secondSlash).trim()) - 1);
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(nitz.substring(secondSlash + 1, comma).trim()));
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(nitz.substring(comma + 1, colon).trim()));
			calendar.set(Calendar.MINUTE, Integer.parseInt(nitz.substring(colon + 1, secondColon).trim()));
			calendar.set(Calendar.SECOND, Integer.parseInt(nitz.substring(secondColon + 1).trim()));
			return calendar.getTime();
		}
		catch (Exception ex) {
			return null;
		}
	}

	private static String toDtmfSequence(final String text) {
		// Puts a comma between digits for AT+VTS, e.g. "123" becomes "1,2,3"; text of length 0 or
		// 1 is returned unchanged.
		if (text.length() <= 1) {
			return text;
		}
		final StringBuffer sb = new StringBuffer(text.length() << 1);
		sb.append(text.charAt(0));
		for (int i = 1; i < text.length(); ++i) {
			sb.append(',');
			sb.append(text.charAt(i));
		}
		return sb.toString();
	}

	public final void addListener(final ModemEventListener listener) {
		listeners.addElement(listener);
	}

	private void notifyListeners(final ModemEvent event) {
		int i = 0;
		// A listener that throws is skipped so the rest still get the event.
		while (i < listeners.size()) {
			try {
				((ModemEventListener)listeners.elementAt(i)).onModemEvent(event);
			}
			catch (Exception ex) {}
			++i;
		}
	}

	private static void initCreditCounters() {
		final TimeoutManager timeouts = TimeoutManager.getInstance();
		try {
			timeouts.beginBatch();
			// Missing sections are created with a -1 timeout before swapTimeout sets the
			// configured day intervals.
			if (!timeouts.hasSection("time_charge")) {
				timeouts.setTimeoutFor("time_charge", -1L, true);
			}
			if (!timeouts.hasSection("time_periodical")) {
				timeouts.setTimeoutFor("time_periodical", -1L, true);
			}
			timeouts.swapTimeout("time_charge", DeviceConfig.general.chargeIntervalDays * TimeoutManager.MSECS_PER_DAY);
			timeouts.swapTimeout("time_periodical", DeviceConfig.general.periodicCallDays * TimeoutManager.MSECS_PER_DAY);
		}
		finally {
			timeouts.endBatch();
		}
	}

	public final void onConfigChangedPhaseA() {
	}

	public final void onConfigChangedPhaseB() {
	}

	public final void onConfigChangedPhaseC() {
		// Re-reads the charge and periodic-call intervals so changed day counts take effect.
		initCreditCounters();
	}

	static {
		initCommands = new String[] { "AT+CMEE=2", "AT+VTD=1", "AT+CMGF=0", "AT+CSSN=1,1", "AT+CLIP=1", "AT+CSCS=\"UCS2\"", "AT^SRADC=1,1500" };
		// Selects SIM storage for reading, sending and receiving, as the inbox scan in states 1040
		// and 1050 expects.
		smsCommands = new String[] { "AT+CPMS=\"SM\",\"SM\",\"SM\"", "AT+CSMS=1", "AT+CSDH=1" };
	}
}
