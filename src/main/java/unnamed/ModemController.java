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
	public int logLevel;

	private static final String initCommands[];
	private static final String smsCommands[];
	private final long chargeWindowStart;
	private final long chargeWindowEnd;
	private boolean running;
	private static ModemController instance = null;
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
	private int statusFlags;
	private boolean resetRequested;
	private Date lastWatchdogTime;
	private boolean clockSet;
	public int timezoneOffset;
	private SmsMessage currentMessage;
	private SmsMessage sendingMessage;
	private byte messageParts[][];
	private int partIndex;
	private boolean partSent;
	private int smsIndex;
	private int smsCapacity;
	private int simStatus;
	private long callStart;
	private long callTimeout;
	private boolean callConnected;
	private boolean tonesPending;
	private int pinAttempts;
	private boolean incomingCall;
	private boolean callAnswering;
	private long incomingTime;
	private String callerAddress;
	private boolean ucs2Mode;
	private String upgradeUrl;
	private long sradcTime;
	private boolean lowCreditNotified;
	private static int instanceCount = 0;

	// Used by the firmware update timer task to request the update state.
	static boolean setResetFlag(ModemController controller, boolean value) {
		return controller.resetRequested = true;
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
		messageParts = (byte[][])null;
		partIndex = 0;
		partSent = false;
		callStart = -1L;
		callTimeout = -1L;
		callConnected = false;
		tonesPending = false;
		pinAttempts = 0;
		incomingTime = -1L;
		callerAddress = "";
		lowCreditNotified = false;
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
		clockSet = calendar.get(1) > 2015;
		state = 0;
	}

	public final void setPort(ModemPort modem) {
		this.modem = modem;
		modem.addListener(this);
	}

	public static ModemController getInstance() {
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
		interrupt();
	}

	private void log(String readLine, int logLevel) {
		if (this.logLevel >= logLevel) {
			Utils.log("@Modem", readLine);
		}
	}

	private void pause(long n) {
		try {
			if (!running) {
				return;
			}
			sleep(n);
		}
		catch (InterruptedException ex) {}
	}

	public final void run() {
		Watchdog.getInstance().registerClient(this, "modem");
		initCreditCounters();
		while (running) {
			try {
				switch (state) {
					case 0: {
						log("Initialization ...", 0);
						resetRequested = false;
						signalStrength = -1;
						mobileNetworkCode = "000";
						mobileCountryCode = "000";
						operatorName = "?";
						statusFlags = 0;
						simStatus = 0;
						pinAttempts = 0;
						modem.sendCommand("ATE1");
						modem.sendCommand("AT+CTZU=1");
						modem.sendCommand("AT^SIND=\"nitz\",1");
						imei = firstLine(modem.sendCommand("AT+CGSN"));
						DeviceConfig.masterCode = imei;
						manufacturer = firstLine(modem.sendCommand("AT+CGMI"));
						modelName = firstLine(modem.sendCommand("AT+CGMM"));
						firmwareVersion = firstLine(modem.sendCommand("AT+CGMR"));
						modem.sendCommand("AT^SLED=2,50");
						modem.sendCommand("AT+CREG=2");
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
						if ((pinStatus = firstLine(response)).startsWith("+CPIN: READY")) {
							state = 99;
							continue;
						}
						if (pinStatus.startsWith("+CPIN: SIM PIN")) {
							try {
								final String pin = DeviceConfig.general.pin;
								modem.sendCommand("AT+CPIN=\"" + pin + "\"");
								state = 99;
							}
							catch (Exception ex2) {
								notifyListeners(new ModemEvent(13, "", "Invalid or missing PIN"));
								log("SIM card requests PIN, but the PIN in configuration is wrong!", 0);
								pause(5000L);
							}
							pause(5000L);
							continue;
						}
						if (pinAttempts < 3) {
							++pinAttempts;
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
						sradcTime = Clock.now();
						final PriceParser creditMonitor = PriceParser.getInstance();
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
						if (!clockSet) {
							try {
								log("Deregistering from and registering to network to obtain current date and time.", 0);
								modem.sendCommand("AT+COPS=2");
								pause(200L);
								modem.sendCommand("AT+COPS=0");
								clockSet = true;
							}
							catch (ATException ex1) {
								ex1.printStackTrace();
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
						if (outputQueue.size() > 0 && sendingMessage == null) {
							SlaveThread.create().setValue(0, 4);
							currentMessage = null;
							try {
                                currentMessage = (SmsMessage)outputQueue.take();
                                currentMessage.status = 1;
                            }
                            catch (InterruptedException ex) { }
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
                            if (currentMessage.messageType == 1 || currentMessage.messageType == 3 || currentMessage.messageType == 2) {
                                state = 3000;
                                continue;
                            }
                            notifyListeners(new ModemEvent(11, currentMessage.address, currentMessage.text));
                            try {
                                sendingMessage = currentMessage;
                                messageParts = sendingMessage.encodePdus();
                                partIndex = 0;
                            }
                            catch (Exception ex3) {
                                log("[ ERROR ] - sending of SMS has failed. " + ex3.getMessage(), 0);
                                ex3.printStackTrace();
                            }
                            currentMessage = null;
                        }
                        if (sendingMessage != null) {
                            if (sendingMessage.timeout != 0 && messageParts != null && partIndex < messageParts.length) {
                                try {
									final String request = "AT+CMGS=" + Integer.toString(SmsMessage.getUserDataLength(messageParts[partIndex])) + "\r";
									final String response;
									if ((response = modem.sendRaw(request)).indexOf(">") < 0) {
										throw new Exception("Exception, request='" + request + "', response='" + response + "'");
									}
									final String string = HexFormat.toHex(messageParts[partIndex]) + "\u001a";
									final String pduResponse;
									final int resultIndex;
									if ((resultIndex = (pduResponse = modem.sendRaw(string)).indexOf("+CMGS:")) < 0 || pduResponse.indexOf("OK", resultIndex) < 0) {
										throw new Exception("Exception, request='" + string + "', response='" + pduResponse + "'");
									}
									++partIndex;
									partSent = true;
									if (partIndex >= messageParts.length) {
										sendingMessage = null;
									}
									PriceParser.getInstance().setValidity(120000L);
								}
                                catch (Exception ex4) {
                                    log("[ ERROR ] - sending of SMS has failed. " + ex4.getMessage(), 0);
                                    ex4.printStackTrace();
                                    --sendingMessage.timeout;
                                    if (sendingMessage.timeout > 0) {
                                        try {
                                        	if (false) {
                                        		throw (InterruptedException)null;
                                        	}
											this.outputQueue.put(sendingMessage);
										}
                                        catch (InterruptedException ex5) {
                                        	ex5.printStackTrace();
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
						if (simStatus == 5 && smsIndex <= 0) {
							try {
								final int smsStorage;
								if ((smsStorage = this.parseSmsStorage(modem.sendRaw("AT+CPMS?\r"))) > 0 && smsIndex <= 0) {
									smsIndex = 1;
								}
							}
							catch (ATException ex6) {}
						}
						state = 1050;
						continue;
					}
					case 1050: {
						if (simStatus == 5 && smsIndex > 0) {
							try {
								final String response = modem.sendRaw("AT+CMGR=" + smsIndex + "\r");
								boolean occupied = true;
								final int header = response.indexOf("+CMGR:");
								final int headerEnd = response.indexOf("\r", header);
								final int pduEnd = response.indexOf("\r", headerEnd + 1);
								if (header >= 0 && headerEnd > header && pduEnd > headerEnd) {
									final String trim;
									if ((trim = response.substring(headerEnd + 1, pduEnd).trim()).equals("")) {
										occupied = false;
									}
									else {
										final SmsMessage message;
										(message = new SmsMessage()).pdu = trim;
										message.decodePdu();
										queueIncoming(message);
									}
								}
								if (!occupied) {
									++smsIndex;
									if (smsIndex > smsCapacity) {
										smsIndex = 0;
									}
								}
								else {
									modem.sendRaw("AT+CMGD=" + smsIndex + "\r");
									smsIndex = 0;
								}
								partSent = true;
							}
							catch (ATException ex7) {}
						}
						state = 1990;
						continue;
					}
					case 1990: {
						if ((statusFlags & 0x7) == 0x7) {
							lastWatchdogTime.setTime(Clock.now());
							Watchdog.getInstance().kickClient(this, 180);
						}
						else {
							log("### Watchdog conditions are not met from " + lastWatchdogTime.toString() + "!!! ###", 3);
							String s = "";
							if ((statusFlags & 0x7) != 0x7) {
								if ((statusFlags & 0x1) == 0x0) {
									s += "NO_SIGNAL ";
								}
								if ((statusFlags & 0x2) == 0x0) {
									s += "NOT_REGISTERED ";
								}
								if ((statusFlags & 0x4) == 0x0) {
									s += "NO_OPERATOR ";
								}
							}
							else {
								s = "-";
							}
							log("### Reasons: " + s + " ###", 3);
						}
						statusFlags = 0;
						state = 1995;
						continue;
					}
					case 1995: {
						if (Clock.hasElapsed(sradcTime, 30000L)) {
							log("[ ERROR ] - detected missing ^SRADC for long time --> restart ^SRADC", 2);
							sradcTime = Clock.now();
							try {
								modem.sendCommand("AT^SRADC=0\r");
								modem.sendCommand("AT^SRADC=1,1500\r");
							}
							catch (ATException ex8) {
								log("[ERROR] - " + ex8.getMessage(), 2);
							}
						}
						state = 1999;
						continue;
					}
					case 1999: {
						if (!incomingCall) {
							synchronized (lock) {
								try {
									if (partSent) {
										partSent = false;
									}
									else {
										lock.wait(5000L);
									}
								}
								catch (InterruptedException ex9) {}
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
						catch (ATException ex10) {
							response = "";
						}
						final Vector calls;
						if ((calls = parseCalls(response)).size() == 0) {
							log("[  OK  ] - no connection", 0);
							currentMessage.status = 2;
							state = 3060;
							continue;
						}
						final Vector vector = (Vector)calls.elementAt(0);
						final String s2 = (String)vector.elementAt(2);
						if (Integer.parseInt(s2) == 0) {
							log("[  OK  ] - connection active", 0);
							if (!callConnected) {
								callConnected = true;
								callStart = Clock.now();
								callTimeout = 600000L;
							}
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
						if (tonesPending) {
							tonesPending = false;
							String dtmfSequence;
							if ((dtmfSequence = toDtmfSequence(currentMessage.text)).length() != 0) {
								log("Generating tones (" + dtmfSequence + ")", 5);
								try {
									modem.sendCommand("AT+VTS=\"" + dtmfSequence + "\"");
								}
								catch (ATException ex12) {}
							}
						}
						pause(500L);
						state = 3052;
						continue;
					}
					case 3060: {
						log("Hanging up connection.", 0);
						if (currentMessage.messageType == 2 && currentMessage.status == 2) {
							log("Successfull DOMINO call -> set the flag", 0);
							currentMessage.settings.confirmed = true;
						}
						try {
							modem.sendCommand("ATH");
							PriceParser.getInstance().setValidity(120000L);
						}
						catch (ATException ex13) {
							log("[EXCEPTION] - " + ex13.getMessage(), 0);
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
							url = "http://update.vendor.example/r5/r5zas.jad?sn=" + DeviceConfig.deviceCode;
						}
						log("Going to update firmware" + url, 0);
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
				if (running) {
					log("[ EXCEPTION ] - " + ex.toString(), 0);
					ex.printStackTrace();
					pause(1000L);
					state = 0;
				}
			}
		}
		timer.cancel();
		log("Thread finished.", 0);
	}

	public final void write(final String s) {
		try {
			Vector vector;
			int index;
			if ((index = s.indexOf(":")) < 0) {
				vector = new Vector();
				vector.addElement("?");
			}
			else {
				vector = HexFormat.splitParams(s.substring(index + 1));
				vector.insertElementAt(s.substring(0, index).trim(), 0);
			}
			final String s2;
			if ((s2 = (String)vector.elementAt(0)).equals("+CLIP")) {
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
			else if (s2.equals("+CIEV")) {
				final String s3;
				if ((s3 = (String)vector.elementAt(1)).equals("nitz")) {
					final Date date = new Date();
					String s4 = (String)vector.elementAt(2);
					if (ucs2Mode) {
						s4 = ATStringConverter.UCS2Hex2Java(s4);
					}
					final Date networkDate;
					log("NEW date and time got from network: " + (networkDate = parseNitzDate(s4)) + " (GMT)", 0);
					int offset = 0;
					if (vector.size() > 3) {
						String substring = (String)vector.elementAt(3);
						if (substring.charAt(0) == '+') {
							substring = substring.substring(1);
						}
						boolean parsed = false;
						try {
							offset = Integer.parseInt(substring);
							parsed = true;
						}
						catch (NumberFormatException ex) {}
						if (parsed) {
							// the offset is given in quarters of an hour
							log("Local date and time offset from GMT is : " + offset * 15 + " minutes (=" + offset / 4 + " hours)", 0);
							date.setTime(networkDate.getTime() + offset * 15 * 60 * 1000);
						}
					}
					log("NEW date and time got from network: " + date + " (LOCAL)", 0);
					if (networkDate != null) {
						timezoneOffset = offset * 15;
						clockSet = true;
					}
				}
			}
			else if (s2.equals("^SRADC")) {
				if (DeviceConfig.deviceType == 8 || DeviceConfig.deviceType == 9 || DeviceConfig.deviceType == 10 || DeviceConfig.deviceType == 22 || DeviceConfig.deviceType == 11) {
					try {
						ChannelManager.getInstance().setValue(ChannelManager.channel1, Integer.parseInt((String)vector.elementAt(2)));
					}
					catch (NumberFormatException ex2) {}
				}
				sradcTime = Clock.now();
			}
			else if (s2.equals("+CUSD")) {
				try {
					if (vector.size() < 3) {
						return;
					}
					final PriceParser creditMonitor = PriceParser.getInstance();
					final String cusdText = ATStringConverter.UCS2Hex2Java(vector.elementAt(2).toString());
					log("CUSD text " + cusdText, 0);
					final double previousCredit = creditMonitor.getPriceOrNaN();
					creditMonitor.parse(cusdText);
					ChannelManager.getInstance().setValue(ChannelManager.deviceStatusChannel, creditMonitor.getPriceOrNaN());
					if (!creditMonitor.isValid()) {
						if (!lowCreditNotified) {
							lowCreditNotified = true;
							FileLogger.getInstance().addRecord(9, creditMonitor.getName(), creditMonitor.getInput());
						}
						return;
					}
					log("CUSD credit " + creditMonitor.formatPrice(true), 0);
					lowCreditNotified = false;
					FileLogger.getInstance().addRecord(2, creditMonitor.getName(), "credit:" + creditMonitor.formatPrice(true));
					final double limit = DeviceConfig.general.lowCreditLimit * 0.01;
					if (!Double.isNaN(previousCredit) && creditMonitor.getPriceOrNaN() <= limit && previousCredit > limit) {
						EventDispatcher.getInstance().eventQueue.put(new Integer(4096));
						FileLogger.getInstance().addRecord(2, creditMonitor.getName(), "low credit:" + creditMonitor.formatPrice(true));
						log("CUSD low credit " + creditMonitor.formatPrice(true), 0);
					}
				}
				catch (Exception ex3) {
					log("[ EXCEPTION ] processUnsolicitedCusd " + ex3.getMessage(), 0);
					ex3.printStackTrace();
				}
			}
			else {
				log("Unserviced ATEvent: " + s, 0);
			}
		}
		catch (Exception ex4) {
			log("[ EXCEPTION ] - " + ex4.toString(), 0);
			ex4.printStackTrace();
		}
	}

	private void pollNetwork() {
		try {
			signalStrength = this.parseSignal(modem.sendRaw("AT+CSQ\r"));
			final String response = modem.sendRaw("AT+CREG?\r");
			int registrationStatus = -1;
			String locationAreaCode = "?";
			String cellId = "?";
			try {
				final int index = response.toUpperCase().indexOf("+CREG:");
				final int comma = response.indexOf(",", index);
				final int comma2 = response.indexOf(",", comma + 1);
				final int lineEnd = response.indexOf("\r", index);
				if (index >= 0 && comma >= index && lineEnd >= comma) {
					try {
						String status;
						if (comma2 <= 0) {
							if (comma > 0 && lineEnd > comma + 1) {
								status = response.substring(comma + 1, lineEnd).trim();
							}
							else {
								status = "0";
							}
						}
						else {
							status = response.substring(comma + 1, comma2).trim();
							final int quote = response.indexOf("\"", comma2);
							final int quote2 = response.indexOf("\"", quote + 1);
							if (quote > comma2 && quote2 > quote + 1) {
								locationAreaCode = response.substring(quote + 1, quote2);
								final int quote3 = response.indexOf("\"", quote2 + 1);
								final int quote4 = response.indexOf("\"", quote3 + 1);
								if (quote3 > 0 && quote4 > quote3 + 1) {
									cellId = response.substring(quote3 + 1, quote4);
								}
							}
						}
						registrationStatus = Integer.parseInt(status);
					}
					catch (NumberFormatException ex) {}
				}
			}
			catch (Exception ex2) {}
			this.registrationStatus = registrationStatus;
			this.locationAreaCode = locationAreaCode;
			this.cellId = cellId;
			if (this.registrationStatus == 1 || this.registrationStatus == 5) {
				statusFlags |= 0x2;
				modem.sendRaw("AT+COPS=3,0\r");
				operatorName = this.parseOperator(modem.sendRaw("AT+COPS?\r"));
				modem.sendRaw("AT+COPS=3,2\r");
				final String numericOperator = this.parseOperator(modem.sendRaw("AT+COPS?\r"));
				try {
					mobileCountryCode = numericOperator.substring(0, 3);
					mobileNetworkCode = numericOperator.substring(3);
					if (mobileNetworkCode.length() == 2) {
						mobileNetworkCode = mobileNetworkCode + "F";
					}
				}
				catch (IndexOutOfBoundsException ex3) {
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
				if ((callInfo = this.readCallInfo()).mode == 1) {
					log("Incoming data call - sAddress='" + callInfo.number + "'", 0);
					modem.sendRaw("ATH\r");
					incomingCall = false;
					callAnswering = false;
				}
				else {
					incomingCall = true;
					callAnswering = true;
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
				if ((user = DeviceConfig.findUserByCode(callInfo.number)) != null && user.isEnabled() && (user.flags & 0x80) != 0x0) {
					log("Accepting incoming call - address='" + callInfo.number + "'", 0);
					modem.sendRaw("ATA\r");
					pause(500L);
				}
				log("Hang up am incoming voice call - address='" + callInfo.number + "'", 0);
				modem.sendRaw("AT^SHUP=31\r");
				if (this.readCallInfo().mode == -1) {
					incomingCall = false;
					callAnswering = false;
				}
			}
		}
		catch (ATException ex4) {}
		if (resetRequested) {
			resetRequested = false;
			state = 4000;
			return;
		}
		state = 1010;
	}

	private void pollCredit() {
		final PriceParser creditMonitor = PriceParser.getInstance();
		final TimeoutManager instance = TimeoutManager.getInstance();
		try {
			instance.beginBatch();
			if (creditMonitor.isExpired()) {
				try {
					creditMonitor.touch();
					creditMonitor.setValidity(1800000L);
					String ussd;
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
				if ((actionList = DeviceConfig.findActionList(4101)) != null && (actionList.flags & 0x1) == 0x0 && instance.hasSection("time_charge") && instance.isOutsideWindow("time_charge", this.chargeWindowStart, this.chargeWindowEnd)) {
					EventDispatcher.getInstance().eventQueue.put(new Integer(4101));
					instance.refreshTimestamp("time_charge", true);
				}
				if (DeviceConfig.general.periodicCallDays > 0 && instance.hasSection("time_periodical") && instance.isOutsideWindow("time_periodical", this.chargeWindowStart, this.chargeWindowEnd)) {
					final Vector users;
					final int size = (users = DeviceConfig.users).size();
					int userIndex = (int)instance.getValue("time_periodical", "user", 0.0);
					int found = 0;
					// round robin over the users, starting after the last one called
					for (int i = 0; i < size && found == 0; ++i, ++userIndex) {
						userIndex %= size;
						final UserEntry user = (UserEntry)users.elementAt(userIndex);
						if (user.isEnabled() && user.phoneNumber.length() >= 3) {
							log("Credit call to phone:" + user.phoneNumber.length(), 0);
							enqueueSms(new SmsMessage(user.phoneNumber, "12345", 3, null));
							found = 1;
						}
					}
					instance.setValue("time_periodical", "user", userIndex);
					instance.setFlag("time_periodical", "active", true);
					instance.setTimeoutFor("time_periodical", 3600000L, false);
				}
			}
		}
		finally {
			instance.endBatch();
			state = 1030;
		}
	}

	private final void resetPeriodicCredit() {
		final TimeoutManager instance = TimeoutManager.getInstance();
		try {
			instance.beginBatch();
			if (instance.getFlag("time_periodical", "active", false)) {
				log("Credit call active", 0);
				instance.setFlag("time_periodical", "active", false);
				instance.setTimeoutFor("time_periodical", DeviceConfig.general.periodicCallDays * 86400000L, true);
			}
		}
		finally {
			instance.endBatch();
		}
	}

	private void dialCall() {
		String response = "";
		notifyListeners(new ModemEvent(10, currentMessage.address, currentMessage.text));
		if (!HexFormat.isValidPhoneNumber(currentMessage.address)) {
			log("[ ERROR ] - Modem.CnctCallTo - Invalid phone number '" + currentMessage.address + "'. Call discarted.", 2);
			notifyListeners(new ModemEvent(12, currentMessage.address, currentMessage.text));
			state = 1000;
			return;
		}
		log("Dialing number '" + currentMessage.address + "' ...", 0);
		int i = 0;
		int n = 0;
		do {
			try {
				response = modem.sendCommand("ATD" + currentMessage.address + ";");
				n = 1;
			}
			catch (ATException ex) {
				n = 0;
				log("[ERROR] - " + ex.getMessage(), 0);
				++i;
				pause(2000L);
			}
		} while (n == 0 && i < 3);
		if (n != 0) {
			callStart = Clock.now();
			callTimeout = 29000L;
			callConnected = false;
			tonesPending = true;
			state = 3052;
			return;
		}
		log("[ERROR] - Call can't be established - " + response, 2);
		state = 1000;
	}

	private String sendAt(final String s) throws ATException {
		log(s, 0);
		final String response;
		log(response = modem.sendCommand(s), 0);
		return response;
	}

	// The first line of a response is the command echo.
	private static String firstLine(final String s) {
		final LineReader lineReader = new LineReader(s);
		lineReader.readLine();
		final String line;
		if ((line = lineReader.readLine()) != null) {
			return line.trim();
		}
		return "?";
	}

	private int parseSignal(final String s) {
		int n = -1;
		if (s.indexOf("+CSQ:") >= 0) {
			final int index = s.indexOf(":");
			final int comma = s.indexOf(",");
			if (index >= 0 && comma >= index) {
				try {
					n = Integer.parseInt(s.substring(index + 1, comma).trim());
				}
				catch (NumberFormatException ex) {
					n = -1;
				}
			}
			else {
				n = -1;
			}
			if (n == 99) {
				n = -1;
			}
			if (n >= 0) {
				n = n * 100 / 31;
				statusFlags |= 1;
			}
		}
		return n;
	}

	private String parseOperator(final String s) {
		String s2 = "?";
		if (s.indexOf("+COPS") >= 0) {
			final int index = s.indexOf('\"');
			final int lastIndex = s.lastIndexOf('\"');
			if (index >= 0 && lastIndex > index) {
				s2 = ATStringConverter.UCS2Hex2Java(s.substring(index + 1, lastIndex));
				statusFlags |= 4;
			}
		}
		return s2;
	}

	private int parseSmsStorage(final String s) {
		int used = -1;
		int total = -1;
		try {
			final int index = s.indexOf("+CPMS:");
			final int colon = s.indexOf(":", index);
			final int lineEnd = s.indexOf("\r", colon);
			if (index >= 0 && colon > index && lineEnd > colon) {
				final Vector params = HexFormat.splitParams(s.substring(colon + 1, lineEnd));
				final String s2 = (String)params.elementAt(1);
				total = Integer.parseInt((String)params.elementAt(2));
				used = Integer.parseInt(s2);
			}
		}
		catch (NumberFormatException ex) {}
		smsCapacity = total;
		return used;
	}

	private static Vector parseCalls(final String s) {
		final Vector vector = new Vector();
		int lineEnd;
		for (int i = 0; i < s.length(); i = lineEnd) {
			final int index = s.indexOf("+CLCC:", i);
			final int colon = s.indexOf(":", index);
			lineEnd = s.indexOf("\r", colon);
			if (index < 0 || colon <= index || lineEnd <= colon) {
				break;
			}
			vector.addElement(HexFormat.splitParams(s.substring(colon + 1, lineEnd)));
		}
		return vector;
	}

	private static String parseIccid(final String s) {
		String s3;
		try {
			final int index = s.indexOf(":", s.indexOf("+CCID:"));
			s3 = (String)HexFormat.splitParams(s.substring(index + 1, s.indexOf("\r", index))).elementAt(0);
		}
		catch (Exception ex) {
			s3 = "?";
		}
		return s3;
	}

	public final void writeUserware(final String s) {
		try {
			modem.sendRaw("at^scfg=\"Userware/Stdout\",\"" + (ucs2Mode ? ATStringConverter.Java2UCS2Hex(s) : s) + "\"\r");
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
		int n;
		if (upgradeUrl != null) {
			n = 1000;
		}
		else {
			n = 10000;
		}
		this.upgradeUrl = upgradeUrl;
		timer.schedule(new TimeoutTask(this), n);
	}

	private void queueIncoming(final SmsMessage smsMessage) {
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
            retry = response.indexOf("+CME ERROR:") >= 0 && ++tries < 10;
            if (retry) {
                pause(500L);
            }
		}
		final Vector calls;
		if ((calls = parseCalls(response)).isEmpty()) {
			return callInfo;
		}
		final Vector vector;
		Integer.parseInt((String)(vector = (Vector)calls.elementAt(0)).elementAt(0));
		Integer.parseInt((String)vector.elementAt(1));
		Integer.parseInt((String)vector.elementAt(2));
		callInfo.mode = Integer.parseInt((String)vector.elementAt(3));
		Integer.parseInt((String)vector.elementAt(4));
		// number and type are missing for a withheld caller
		if (vector.size() > 6) {
		callInfo.number = (String)vector.elementAt(5);
		Integer.parseInt((String)vector.elementAt(6));
		}
		return callInfo;
	}

	private static Date parseNitzDate(final String s) {
		try {
			final int slash = s.indexOf("/");
			final int slash2 = s.indexOf("/", slash + 1);
			final int comma = s.indexOf(",");
			final int colon = s.indexOf(":");
			final int colon2 = s.indexOf(":", colon + 1);
			final Calendar instance = Calendar.getInstance();
			instance.set(1, Integer.parseInt("20" + s.substring(0, slash).trim()));
			instance.set(2, Integer.parseInt(s.substring(slash + 1, slash2).trim()) - 1);
			instance.set(5, Integer.parseInt(s.substring(slash2 + 1, comma).trim()));
			instance.set(11, Integer.parseInt(s.substring(comma + 1, colon).trim()));
			instance.set(12, Integer.parseInt(s.substring(colon + 1, colon2).trim()));
			instance.set(13, Integer.parseInt(s.substring(colon2 + 1).trim()));
			return instance.getTime();
		}
		catch (Exception ex) {
			return null;
		}
	}

	private static String toDtmfSequence(final String s) {
		if (s.length() <= 1) {
			return s;
		}
		final StringBuffer sb = new StringBuffer(s.length() << 1);
		sb.append(s.charAt(0));
		for (int n = 1; n < s.length(); ++n) {
			sb.append(',');
			sb.append(s.charAt(n));
		}
		return sb.toString();
	}

	public final void addListener(final ModemEventListener listener) {
		listeners.addElement(listener);
	}

	private void notifyListeners(final ModemEvent event) {
		int i = 0;
		while (i < listeners.size()) {
			try {
				((ModemEventListener)listeners.elementAt(i)).onModemEvent(event);
			}
			catch (Exception ex) {}
			++i;
		}
	}

	private static void initCreditCounters() {
		final TimeoutManager instance = TimeoutManager.getInstance();
		try {
			instance.beginBatch();
			if (!instance.hasSection("time_charge")) {
				instance.setTimeoutFor("time_charge", -1L, true);
			}
			if (!instance.hasSection("time_periodical")) {
				instance.setTimeoutFor("time_periodical", -1L, true);
			}
			instance.swapTimeout("time_charge", DeviceConfig.general.chargeIntervalDays * 86400000L);
			instance.swapTimeout("time_periodical", DeviceConfig.general.periodicCallDays * 86400000L);
		}
		finally {
			instance.endBatch();
		}
	}

	public final void onConfigChangedPhaseA() {
	}

	public final void onConfigChangedPhaseB() {
	}

	public final void onConfigChangedPhaseC() {
		initCreditCounters();
	}

	static {
		initCommands = new String[] { "AT+CMEE=2", "AT+VTD=1", "AT+CMGF=0", "AT+CSSN=1,1", "AT+CLIP=1", "AT+CSCS=\"UCS2\"", "AT^SRADC=1,1500" };
		smsCommands = new String[] { "AT+CPMS=\"SM\",\"SM\",\"SM\"", "AT+CSMS=1", "AT+CSDH=1" };
	}
}
