package com.dornelia.config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.ActionEntry;
import unnamed.ActionList;
import unnamed.AnalogPoint;
import unnamed.BrokerConfig;
import unnamed.ByteArrayReader;
import unnamed.CalibrationKey;
import unnamed.ConnectionOwner;
import unnamed.CurvePoint;
import unnamed.FileUtils;
import unnamed.FilterPoint;
import unnamed.HexFormat;
import unnamed.JsonException;
import unnamed.JsonValue;
import unnamed.LabelSet;
import unnamed.ModePoint;
import unnamed.MqttSettings;
import unnamed.Point;
import unnamed.PulsePoint;
import unnamed.ReporterConfig;
import unnamed.SimplePoint;
import unnamed.StringCursor;
import unnamed.TaggedValue;
import unnamed.UserEntry;
import unnamed.UserGroup;
import unnamed.Utils;
import unnamed.VipTimeouts;

/**
 * The unit's configuration: identity, settings sections, users, groups, action lists and the
 * configured points, all static. It also keeps the configuration listeners and runs their phases.
 * <p>
 * The full configuration is the binary "brick" the configurator writes (WRITECFG) and reads back
 * (READCFG). It is kept as A:/cfg/config.bin (factory copy A:/cfg/factory.bin); with none the
 * unit runs on the defaults below.
 * <p>
 * Brick layout, read with ByteArrayReader: numbers little-endian; u8, u16, i16, i32, i64, f64
 * (IEEE double); len = a count, one byte 0..254 or 0xFF + u16; str = len of the UTF-8 bytes, the
 * bytes, then one 0x00 byte; tag = a user index as len, or 0xFE + len for a group; key = u8
 * busType, u8 channelIndex, u8 kind, u16 index (CalibrationKey); sched = i64 minutes, i32 hours,
 * i32 days, u16 months, u8 weekdays, u16 eventId (LabelSet bit masks). Sections in this order:
 * <ol>
 * <li>"CFG" and u8 version 1.</li>
 * <li>u8 deviceType, i32 firmwareVersion, str deviceName, str deviceCode, str accessToken.</li>
 * <li>general: i32 flags, i32 flushIntervalMillis, u16 smsWindowDays, u16 smsLimit, u16 timeout ms,
 * u16 round ms, str pin, i32 lowCreditLimit, str creditUssd, u16 chargeIntervalDays,
 * u16 periodicCallDays, len + {str tag, str text} macros, len + {sched} schedules.</li>
 * <li>local: str serialConfig, u8 slaveProtocol, u16 paramA, u16 paramB.</li>
 * <li>cml: u8 flags, i16 retryCount, u16 port, u8 protocol, u16 interval, str host.</li>
 * <li>mqtt: u8 flags, str host, u16 port, u8 tlsMode, u16 reportIntervalSec, str clientId,
 * str username, str password, str topicPrefix.</li>
 * <li>texts: len n, then n str in DeviceProfile's field order (ok .. bandStartName).</li>
 * <li>serials: len + {str name, u8 address, u8 altAddress, u8 slaveIndex, u8 slot, u8 deviceType,
 * u8 addressHigh, u8 addressLow, u16 timeout}; element 0 is the unit.</li>
 * <li>users: len + {str phoneNumber, str name, str messagePrefix, str endpoint, u8 permissions,
 * u8 flags, u8 outputNumber (the Y point a call pulses is outputNumber - 1; 0 = none), u8 enabled}.</li>
 * <li>groups: len + {str name, u8 flags, len + {tag}}.</li>
 * <li>action lists: len + {u16 id, u8 flags, len + {u8 type, u8 flags, len + {tag}, str text}}.</li>
 * <li>points X, I, T, Y, C, B: each len + records that start with u16 pointId, u16 flags (offset
 * kept in index), str name, key source, then
 * X/I FilterPoint: u16 filterLH, u16 filterHL, u8 stateIndex, str stateL, str stateH, u8 extra;
 * T AnalogPoint: u8 type, u8 digitsShift, u8 show, u8 mode, u8 extraFlags, i32 offset, i32 lowLimit,
 * i32 midLimit, i32 highLimit (offset kept in sourceIndex), i32 low/mid/highHysteresis, i32 lowTime,
 * lowMidTime, midTime, midLowTime, midHighTime, highMidTime, str labelLow, labelMid, labelHigh,
 * unitsAfter, len + {i32 time, i32 value, u16 extraA, u16 extraB} breakpoints; values are x
 * 10^digitsShift (scaleValues);
 * Y PulsePoint: i32 pulseLength (offset kept in lowIndex), i32 offset (offset kept in highIndex),
 * i32 hysteresis, i16 regTIndex, u8 pulseMode, u8 enabled, u16 midIndex, u16 stepIndex,
 * u16 stepCount, u16 timeout, str stateL, stateH, pulse, reset; level and hysteresis are x the scale
 * of T point regTIndex;
 * C ModePoint: u8 mode, u8 modeFlags, f64 valueConvert, f64 minValue, f64 maxValue, str label,
 * str unitsAfter, u8 extra, u16 sourcePointId, sched labels;
 * B SimplePoint: u8 digitsShift, u8 show, u8 mode, u8 type, str unitsAfter.</li>
 * <li>gprs: str accessPoint, str apnUser, str apnPassword, str configuratorNumber, str configHost,
 * u16 configPort, u8 configConnect.</li>
 * <li>reporter: str type, str host, u16 port, str url, str key.</li>
 * </ol>
 * The last two are rewritten in the stored brick by apply(); writeBrickField patches the flags,
 * limits and levels at their recorded offsets.
 */
public final class DeviceConfig {

	/** Device type 1..22; it selects the boards and threads that start. */
	public static int deviceType = 1;
	/** Firmware variant: 19017, 19028, 19031, 20010, or 0 for none. */
	public static int firmwareVersion;
	public static String deviceName = "";
	/** Serial number of the unit. */
	public static String deviceCode = "";
	/** ThingsBoard device token; the MQTT user name when set. */
	public static String accessToken = "";
	/** Code that always passes checkPin; set to the IMEI at start. */
	public static String masterCode = "";
	/** Settings from config.json. */
	public static JsonValue jsonConfig = JsonValue.createObject();

	public static GprsSettings gprs;
	public static GeneralSettings general;
	public static LocalSettings localConfig;
	public static BrokerConfig cmlConfig;
	public static MqttSettings mqttConfig;
	public static ReporterConfig reporterConfig;
	public static DeviceProfile deviceProfile;
	public static VipTimeouts vipLimits;

	/** ConnectionOwner elements; element 0 is the unit itself. */
	public static Vector serials;
	/** UserEntry elements. */
	public static Vector users;
	/** UserGroup elements. */
	public static Vector groups;
	/** ActionList elements. */
	public static Vector actionLists;
	/** Configured points: analog inputs (AnalogPoint), inputs X and I (FilterPoint), outputs Y
	 * (PulsePoint), counters (ModePoint) and values (SimplePoint). */
	public static Vector contactsT;
	public static Vector contactsX;
	public static Vector contactsI;
	public static Vector contactsY;
	public static Vector contactsC;
	public static Vector contactsB;

	private static final Vector listeners = new Vector();
	/** Factory-reset hooks, run by restoreFactoryConfig. */
	private static final Vector stoppables = new Vector();
	/** Level controller started by startWellController when config.json describes one. */
	private static WellController wellController;

	/** The active brick, its factory copy and the JSON settings. */
	private static final String CONFIG_URL = "file:///A:/cfg/config.bin";
	private static final String FACTORY_URL = "file:///A:/cfg/factory.bin";
	private static final String JSON_URL = "file:///A:/cfg/config.json";
	/** Offset of the gprs section in the stored brick; 0 while none is loaded. */
	private static int settingsOffset;
	/** Set by lockAccess: the users come from a configuration, no sender becomes master. */
	private static boolean accessLocked;

	private DeviceConfig() {
	}

	private static void log(String text) {
		Utils.log("@DeviceConfig", text);
	}

	/** Creates the default sections and lists and makes sure A:/cfg exists. Runs first. */
	public static void init() {
		setDefaults();
		FileUtils.createDirectory("file:///A:/cfg/");
	}

	private static synchronized void setDefaults() {
		gprs = new GprsSettings();
		general = new GeneralSettings();
		localConfig = new LocalSettings();
		cmlConfig = new BrokerConfig();
		mqttConfig = new MqttSettings();
		reporterConfig = new ReporterConfig();
		deviceProfile = new DeviceProfile();
		vipLimits = new VipTimeouts();
		serials = new Vector();
		serials.addElement(new ConnectionOwner());
		users = new Vector();
		groups = new Vector();
		actionLists = new Vector();
		contactsT = new Vector();
		contactsX = new Vector();
		contactsI = new Vector();
		contactsY = new Vector();
		contactsC = new Vector();
		contactsB = new Vector();
		// With settingsOffset 0, applySettings declines until a stored brick parses.
		settingsOffset = 0;
		accessLocked = false;
	}

	/** Reads the stored configuration into identity and sections, without firing events. */
	public static void loadDeviceInfo() {
		byte[] brick;
		try {
			brick = readActiveConfig();
		} catch (IOException e) {
			log("[EXCEPTION] - readActiveConfig: " + e.getMessage());
			brick = new byte[0];
		}
		// A brick that fails to parse leaves the current sections untouched and access open. Only
		// a parsed brick locks access. With no stored brick, neither branch runs.
		if (brick.length > 0 && !parseBrick(brick)) {
			log("Stored configuration not parsed, using defaults.");
		} else if (brick.length > 0) {
			lockAccess();
		}
		// This runs after the parse, so a brick that changes the firmware variant decides whether
		// the limits are loaded.
		if (firmwareVersion == 19017) {
			vipLimits.load();
		}
	}

	/** The stored brick, or an empty array when there is none. */
	public static byte[] readActiveConfig() throws IOException {
		return readBrick(CONFIG_URL);
	}

	private static byte[] readBrick(String url) {
		// readBinaryRange clamps the count to the file size, so the file is opened only once.
		return FileUtils.readBinaryRange(url, 0, Integer.MAX_VALUE);
	}

	/** Parses the brick into the sections and lists; nothing changes when it does not parse. */
	private static boolean parseBrick(byte[] brick) {
		ByteArrayReader r = new ByteArrayReader(brick);
		try {
			// The checks short-circuit: each magic byte is read only if the previous one matched.
			if (r.remaining() < 4 || r.readUnsignedByte() != 'C' || r.readUnsignedByte() != 'F'
					|| r.readUnsignedByte() != 'G' || r.readUnsignedByte() != 1) {
				log("Not a configuration brick.");
				return false;
			}
			int type = r.readUnsignedByte();
			int fw = r.readInt();
			String name = r.readString();
			String code = r.readString();
			String token = r.readString();
			GeneralSettings g = new GeneralSettings();
			g.flags = r.readInt();
			g.flushIntervalMillis = r.readInt();
			g.smsWindowDays = r.readUnsignedShort();
			g.smsLimit = r.readUnsignedShort();
			// The brick holds milliseconds; 2500 becomes 2.5 seconds.
			g.timeoutSeconds = r.readUnsignedShort() / 1000.0;
			g.roundSeconds = r.readUnsignedShort() / 1000.0;
			g.pin = r.readString();
			g.lowCreditLimit = r.readInt();
			g.creditUssd = r.readString();
			g.chargeIntervalDays = r.readUnsignedShort();
			g.periodicCallDays = r.readUnsignedShort();
			for (int n = r.readLength(); n > 0; n--) {
				// Java evaluates the arguments left to right, so the tag is read before the text.
				// Tags are stored in upper case.
				g.macros.put(r.readString().toUpperCase(), r.readString());
			}
			for (int n = r.readLength(); n > 0; n--) {
				g.schedules.addElement(readSchedule(r));
			}
			LocalSettings local = new LocalSettings();
			local.serialConfig = r.readString();
			local.slaveProtocol = r.readUnsignedByte();
			local.paramA = r.readUnsignedShort();
			local.paramB = r.readUnsignedShort();
			BrokerConfig cml = new BrokerConfig();
			cml.flags = r.readUnsignedByte();
			cml.retryCount = r.readShort();
			cml.port = r.readUnsignedShort();
			cml.protocol = r.readUnsignedByte();
			cml.interval = r.readUnsignedShort();
			cml.host = r.readString();
			MqttSettings mqtt = new MqttSettings();
			mqtt.flags = r.readUnsignedByte();
			mqtt.host = r.readString();
			mqtt.port = r.readUnsignedShort();
			mqtt.tlsMode = r.readUnsignedByte();
			mqtt.reportIntervalSec = r.readUnsignedShort();
			mqtt.clientId = r.readString();
			mqtt.username = r.readString();
			mqtt.password = r.readString();
			mqtt.topicPrefix = r.readString();
			DeviceProfile texts = readTexts(r);
			Vector devices = new Vector();
			for (int n = r.readLength(); n > 0; n--) {
				ConnectionOwner o = new ConnectionOwner();
				o.name = r.readString();
				o.address = r.readUnsignedByte();
				o.altAddress = r.readUnsignedByte();
				o.slaveIndex = r.readUnsignedByte();
				o.slot = r.readUnsignedByte();
				o.deviceType = r.readUnsignedByte();
				o.addressHigh = r.readUnsignedByte();
				o.addressLow = r.readUnsignedByte();
				o.timeout = r.readUnsignedShort();
				devices.addElement(o);
			}
			// Serial element 0 is always the unit, even when the brick lists no serials;
			// getSerialPrefix reads it.
			if (devices.size() == 0) {
				devices.addElement(new ConnectionOwner());
			}
			Vector userList = new Vector();
			for (int n = r.readLength(); n > 0; n--) {
				// A user's index is its position in the list, which is what user tags in groups
				// and actions refer to.
				UserEntry u = new UserEntry(userList.size());
				u.phoneNumber = r.readString();
				u.name = r.readString();
				u.messagePrefix = r.readString();
				u.endpoint = r.readString();
				u.permissions = r.readUnsignedByte();
				u.flags = r.readUnsignedByte();
				u.outputNumber = r.readUnsignedByte();
				u.enabled = r.readUnsignedByte() != 0;
				userList.addElement(u);
			}
			Vector groupList = new Vector();
			for (int n = r.readLength(); n > 0; n--) {
				UserGroup grp = new UserGroup();
				grp.name = r.readString();
				grp.flags = r.readUnsignedByte();
				grp.members = readTags(r);
				groupList.addElement(grp);
			}
			Vector lists = new Vector();
			for (int n = r.readLength(); n > 0; n--) {
				ActionList list = new ActionList();
				list.id = r.readUnsignedShort();
				list.flags = r.readUnsignedByte();
				for (int k = r.readLength(); k > 0; k--) {
					ActionEntry a = new ActionEntry(r.readUnsignedByte());
					a.flags = r.readUnsignedByte();
					a.targets = readTags(r);
					a.text = r.readString();
					list.actions.addElement(a);
				}
				lists.addElement(list);
			}
			Vector x = readFilterPoints(r);
			Vector i = readFilterPoints(r);
			// T points are read before Y points because readPulsePoint looks up each regulating T
			// point's scale in this list.
			Vector t = new Vector();
			for (int n = r.readLength(); n > 0; n--) {
				t.addElement(readAnalogPoint(r));
			}
			Vector y = new Vector();
			for (int n = r.readLength(); n > 0; n--) {
				y.addElement(readPulsePoint(r, t));
			}
			Vector c = new Vector();
			for (int n = r.readLength(); n > 0; n--) {
				ModePoint p = new ModePoint();
				readHead(r, p);
				p.source = readKey(r);
				p.mode = r.readUnsignedByte();
				p.modeFlags = r.readUnsignedByte();
				p.valueConvert = r.readDouble();
				p.minValue = r.readDouble();
				p.maxValue = r.readDouble();
				p.label = r.readString();
				p.unitsAfter = r.readString();
				p.extra = r.readUnsignedByte();
				p.sourcePointId = r.readUnsignedShort();
				p.labels = readSchedule(r);
				c.addElement(p);
			}
			Vector b = new Vector();
			for (int n = r.readLength(); n > 0; n--) {
				SimplePoint p = new SimplePoint();
				readHead(r, p);
				p.source = readKey(r);
				p.digitsShift = r.readUnsignedByte();
				p.show = r.readUnsignedByte();
				p.mode = r.readUnsignedByte();
				p.type = r.readUnsignedByte();
				p.unitsAfter = r.readString();
				p.scale = HexFormat.scaleFactor(p.digitsShift);
				b.addElement(p);
			}
			// This is the byte offset of the gprs section. applySettings keeps everything before
			// it and rewrites only the tail, so every offset recorded earlier (index, sourceIndex,
			// lowIndex, highIndex) stays valid.
			int tail = r.getPosition();
			GprsSettings net = new GprsSettings();
			net.accessPoint = r.readString();
			net.apnUser = r.readString();
			net.apnPassword = r.readString();
			net.configuratorNumber = r.readString();
			net.configHost = r.readString();
			net.configPort = r.readUnsignedShort();
			net.configConnect = r.readUnsignedByte() != 0;
			ReporterConfig reporter = new ReporterConfig();
			reporter.type = r.readString();
			reporter.host = r.readString();
			reporter.port = r.readUnsignedShort();
			reporter.url = r.readString();
			reporter.key = r.readString();
			// Every section is parsed into locals first, so an exception anywhere leaves all
			// fields as they were. They are then swapped in together under the class lock that the
			// setters and the brick writers also take.
			synchronized (DeviceConfig.class) {
				deviceType = type;
				firmwareVersion = fw;
				deviceName = name;
				deviceCode = code;
				accessToken = token;
				general = g;
				localConfig = local;
				cmlConfig = cml;
				mqttConfig = mqtt;
				deviceProfile = texts;
				serials = devices;
				users = userList;
				groups = groupList;
				actionLists = lists;
				contactsX = x;
				contactsI = i;
				contactsT = t;
				contactsY = y;
				contactsC = c;
				contactsB = b;
				gprs = net;
				reporterConfig = reporter;
				settingsOffset = tail;
			}
			return true;
		} catch (Exception e) {
			log("[EXCEPTION] - brick at byte " + r.getPosition() + ": " + e);
			return false;
		}
	}

	private static TaggedValue[] readTags(ByteArrayReader r) {
		// An empty list gives a zero-length array, never null.
		TaggedValue[] tags = new TaggedValue[r.readLength()];
		for (int i = 0; i < tags.length; i++) {
			tags[i] = r.readTagged();
		}
		return tags;
	}

	private static LabelSet readSchedule(ByteArrayReader r) {
		LabelSet s = new LabelSet();
		s.minutes = r.readLong();
		s.hours = r.readInt();
		s.days = r.readInt();
		s.months = r.readUnsignedShort();
		s.weekdays = r.readUnsignedByte();
		s.eventId = r.readUnsignedShort();
		return s;
	}

	private static CalibrationKey readKey(ByteArrayReader r) {
		// The left-to-right argument order matches the key layout: busType, channelIndex, kind,
		// then the u16 index.
		return new CalibrationKey(r.readUnsignedByte(), r.readUnsignedByte(), r.readUnsignedByte(), r.readUnsignedShort());
	}

	/** pointId, then the flags, whose offset becomes the point's index, then the name. */
	private static void readHead(ByteArrayReader r, Point p) {
		p.pointId = r.readUnsignedShort();
		// This records the offset before the flags are read, so writeBrickField(p.index, flags, 2)
		// patches exactly this u16 in the stored brick.
		p.index = r.getPosition();
		p.flags = r.readUnsignedShort();
		p.name = r.readString();
	}

	private static Vector readFilterPoints(ByteArrayReader r) {
		Vector v = new Vector();
		for (int n = r.readLength(); n > 0; n--) {
			FilterPoint p = new FilterPoint();
			readHead(r, p);
			p.source = readKey(r);
			p.filterLH = r.readUnsignedShort();
			p.filterHL = r.readUnsignedShort();
			p.stateIndex = r.readUnsignedByte();
			p.stateL = r.readString();
			p.stateH = r.readString();
			p.extra = r.readUnsignedByte();
			v.addElement(p);
		}
		return v;
	}

	private static AnalogPoint readAnalogPoint(ByteArrayReader r) {
		AnalogPoint p = new AnalogPoint();
		readHead(r, p);
		p.source = readKey(r);
		p.type = r.readUnsignedByte();
		p.digitsShift = r.readUnsignedByte();
		p.show = r.readUnsignedByte();
		p.mode = r.readUnsignedByte();
		p.extraFlags = r.readUnsignedByte();
		p.offset = r.readInt();
		p.lowLimit = r.readInt();
		p.midLimit = r.readInt();
		// This is the offset of highLimit, not of a source field; writeBrickField uses it as a
		// 4-byte slot.
		p.sourceIndex = r.getPosition();
		p.highLimit = r.readInt();
		p.lowHysteresis = r.readInt();
		p.midHysteresis = r.readInt();
		p.highHysteresis = r.readInt();
		p.lowTime = r.readInt();
		p.lowMidTime = r.readInt();
		p.midTime = r.readInt();
		p.midLowTime = r.readInt();
		p.midHighTime = r.readInt();
		p.highMidTime = r.readInt();
		p.labelLow = r.readString();
		p.labelMid = r.readString();
		p.labelHigh = r.readString();
		p.unitsAfter = r.readString();
		for (int n = r.readLength(); n > 0; n--) {
			// The arguments are read in brick order: time, value, extraA, extraB.
			p.breakpoints.addElement(new CurvePoint(r.readInt(), r.readInt(), r.readUnsignedShort(), r.readUnsignedShort()));
		}
		// The scale is set before scaleValues converts the stored values, which the brick stores
		// times 10^digitsShift.
		p.scale = HexFormat.scaleFactor(p.digitsShift);
		p.scaleValues();
		return p;
	}

	/** The regulation level and hysteresis are raw values of the regulating T point. */
	private static PulsePoint readPulsePoint(ByteArrayReader r, Vector analogPoints) {
		PulsePoint p = new PulsePoint();
		readHead(r, p);
		p.source = readKey(r);
		// lowIndex is the offset of pulseLength and highIndex the offset of the level field, both
		// i32.
		p.lowIndex = r.getPosition();
		p.pulseLength = r.readInt();
		p.highIndex = r.getPosition();
		p.offset = r.readInt();
		int hysteresis = r.readInt();
		p.regTIndex = r.readShort();
		p.pulseMode = r.readUnsignedByte();
		p.enabled = r.readUnsignedByte() != 0;
		p.midIndex = r.readUnsignedShort();
		p.stepIndex = r.readUnsignedShort();
		p.stepCount = r.readUnsignedShort();
		p.timeout = r.readUnsignedShort();
		p.stateL = r.readString();
		p.stateH = r.readString();
		p.pulse = r.readString();
		p.reset = r.readString();
		// Points are matched by pointId, not by list position. With no match, for example
		// regTIndex -1, the scale stays 1 and level and hysteresis are used as stored. If several
		// T points share the id, the last one wins.
		double scale = 1;
		for (int i = 0; i < analogPoints.size(); i++) {
			AnalogPoint a = (AnalogPoint) analogPoints.elementAt(i);
			if (a.pointId == p.regTIndex) {
				scale = a.scale;
			}
		}
		// For example, with a regulating T scale of 100, a stored level of 1250 gives highValue
		// 12.5, and a stored hysteresis of 50 gives scaleHigh 0.5.
		p.highValue = p.offset / scale;
		p.scaleLow = p.highValue;
		p.scaleHigh = hysteresis / scale;
		return p;
	}

	private static DeviceProfile readTexts(ByteArrayReader r) {
		DeviceProfile p = new DeviceProfile();
		// The array starts from the defaults, so a shorter texts section keeps the remaining
		// defaults. Texts beyond the twentieth are still read, which keeps the reader aligned, and
		// then dropped.
		String[] t = { p.ok, p.failure, p.commandError, p.syntaxError, p.unrecognized, p.fileError, p.registerOk,
				p.registerSyntaxError, p.updated, p.updateSuccessText, p.updateFailedText, p.activeLabel, p.inactiveLabel,
				p.remainingLabel, p.highStartName, p.highEndName, p.lowEndName, p.lowStartName, p.bandEndName, p.bandStartName };
		for (int i = 0, n = r.readLength(); i < n; i++) {
			String text = r.readString();
			if (i < t.length) {
				t[i] = text;
			}
		}
		p.ok = t[0];
		p.failure = t[1];
		p.commandError = t[2];
		p.syntaxError = t[3];
		p.unrecognized = t[4];
		p.fileError = t[5];
		p.registerOk = t[6];
		p.registerSyntaxError = t[7];
		p.updated = t[8];
		p.updateSuccessText = t[9];
		p.updateFailedText = t[10];
		p.activeLabel = t[11];
		p.inactiveLabel = t[12];
		p.remainingLabel = t[13];
		p.highStartName = t[14];
		p.highEndName = t[15];
		p.lowEndName = t[16];
		p.lowStartName = t[17];
		p.bandEndName = t[18];
		p.bandStartName = t[19];
		return p;
	}

	/** Takes a brick from the configurator; on success the listeners get the new configuration. */
	public static boolean parseConfig(byte[] brick) {
		// Listeners are told only after a successful parse.
		if (!parseBrick(brick)) {
			return false;
		}
		fireEvents();
		return true;
	}

	/** Stores the brick as the active configuration. */
	public static synchronized void saveConfig(byte[] brick) {
		FileUtils.writeBinaryFile(CONFIG_URL, brick, 0, brick.length, false);
	}

	/**
	 * Ends the open access of an unconfigured unit: once a configuration is written (or one is
	 * stored at start), the first SMS sender no longer becomes the master user.
	 */
	public static void lockAccess() {
		accessLocked = true;
	}

	/** Patches one little-endian field of the stored brick; the next load reads the new value. */
	public static synchronized void writeBrickField(int offset, int value, int widthBytes) {
		byte[] brick = readBrick(CONFIG_URL);
		// With no stored brick, or a field past its end, nothing is written.
		if (offset < 0 || offset + widthBytes > brick.length) {
			log("No stored brick field at " + offset + " (" + brick.length + " bytes).");
			return;
		}
		for (int i = 0; i < widthBytes; i++) {
			// The low byte is written first. For example, 0x1234 with width 2 gives 34 12. Bits
			// beyond widthBytes are dropped.
			brick[offset + i] = (byte) (value >> (8 * i));
		}
		saveConfig(brick);
	}

	/**
	 * Rewrites the gprs and reporter sections at the end of the stored brick after SET changed
	 * them; the fields before them keep their offsets.
	 */
	public static synchronized void applySettings() {
		byte[] brick = readBrick(CONFIG_URL);
		// settingsOffset is 0 until a brick has parsed. A stored file shorter than the recorded
		// offset is also left alone.
		if (settingsOffset <= 0 || settingsOffset > brick.length) {
			log("No stored brick; settings kept until restart.");
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(brick, 0, settingsOffset);
		writeString(out, gprs.accessPoint);
		writeString(out, gprs.apnUser);
		writeString(out, gprs.apnPassword);
		writeString(out, gprs.configuratorNumber);
		writeString(out, gprs.configHost);
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so these two calls give the
		// little-endian u16.
		out.write(gprs.configPort);
		out.write(gprs.configPort >> 8);
		out.write(gprs.configConnect ? 1 : 0);
		writeString(out, reporterConfig.type);
		writeString(out, reporterConfig.host);
		out.write(reporterConfig.port);
		out.write(reporterConfig.port >> 8);
		writeString(out, reporterConfig.url);
		writeString(out, reporterConfig.key);
		saveConfig(out.toByteArray());
	}

	/** A brick str: its length (0xFF and two bytes from 255 on), the UTF-8 bytes and a 0 byte. */
	private static void writeString(ByteArrayOutputStream out, String text) {
		byte[] b;
		try {
			// The UnsupportedEncodingException from getBytes is an IOException. In that case the
			// platform default encoding is used.
			b = text.getBytes("UTF-8");
		} catch (IOException e) {
			b = text.getBytes();
		}
		// 0xFF is the escape for the long form, so a length of exactly 255 already needs it. For
		// example, 300 bytes give FF 2C 01.
		if (b.length >= 0xFF) {
			out.write(0xFF);
			out.write(b.length);
			out.write(b.length >> 8);
		} else {
			out.write(b.length);
		}
		out.write(b, 0, b.length);
		out.write(0);
	}

	/** Stores the active brick as the factory copy. */
	public static synchronized void saveFactoryConfig() {
		byte[] brick = readBrick(CONFIG_URL);
		FileUtils.writeBinaryFile(FACTORY_URL, brick, 0, brick.length, false);
	}

	/** Reads config.json into jsonConfig; with no file it is an empty object. */
	public static void reloadFromJson() {
		String text = FileUtils.readFile(JSON_URL);
		try {
			// Blank text gives an empty object. A JSON error keeps the previous jsonConfig.
			jsonConfig = text.trim().length() > 0 ? new JsonValue(new StringCursor(text)) : JsonValue.createObject();
		} catch (JsonException e) {
			log("[EXCEPTION] - " + JSON_URL + ": " + e.getMessage());
		}
	}

	/** MQTT setCfg: puts the members of params into config.json; false when params is no object. */
	public static synchronized boolean mergeJsonConfig(JsonValue params) {
		if (params == null || params.type != JsonValue.TYPE_OBJECT) {
			return false;
		}
		// The merge is shallow: each top-level member replaces the whole member of the same key.
		// The full object is then written back.
		for (Enumeration e = params.members.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			jsonConfig.put(key, params.get(key));
		}
		FileUtils.writeFile(JSON_URL, jsonConfig.toString());
		return true;
	}

	/** After new general settings: stops the config-driven tasks; true = start them again. */
	public static boolean stopTasksForRestart() {
		// This always returns true.
		stopWellController();
		return true;
	}

	/** MQTT setCfg: reloads the stored brick and config.json and passes them to the listeners, as WRITECFG does. */
	public static void loadConfig() {
		// loadDeviceInfo does not reset to defaults first, so if the stored brick fails to parse,
		// the sections that are current now are kept.
		loadDeviceInfo();
		reloadFromJson();
		fireEvents();
	}

	/**
	 * FACTORY: goes back to the factory configuration (the defaults while there is no brick),
	 * passes it to the listeners, then runs the reset hooks (counters, energy, pulse totals).
	 */
	public static void restoreFactoryConfig() throws IOException {
		// A missing factory copy leads to deleting the active brick, so the following load finds
		// none.
		byte[] factory = readBrick(FACTORY_URL);
		if (factory.length > 0 && !FileUtils.writeBinaryFile(CONFIG_URL, factory, 0, factory.length, false)) {
			throw new IOException("cannot write " + CONFIG_URL);
		}
		if (factory.length == 0) {
			FileUtils.deleteFile(CONFIG_URL);
		}
		// Defaults are set before loading, so with no factory brick, or one that fails to parse,
		// the unit ends on the defaults with access open again. Access is locked again only when a
		// brick parses.
		setDefaults();
		loadDeviceInfo();
		fireEvents();
		// The hooks run after the listeners have seen the restored configuration.
		Vector copy = copyOf(stoppables);
		for (int i = 0; i < copy.size(); i++) {
			((Stoppable) copy.elementAt(i)).stop();
		}
	}

	private static synchronized Vector copyOf(Vector v) {
		Vector copy = new Vector(v.size());
		for (int i = 0; i < v.size(); i++) {
			copy.addElement(v.elementAt(i));
		}
		return copy;
	}

	/** Runs phase A on every listener, then B on all, then C on all. */
	public static void fireEvents() {
		// The copy is taken under the lock, so a listener may register or unregister during a
		// callback without disturbing the loop. The callbacks run outside the lock.
		Vector copy = copyOf(listeners);
		// Every listener finishes a phase before any listener starts the next one.
		for (int i = 0; i < copy.size(); i++) {
			((ConfigListener) copy.elementAt(i)).onConfigChangedPhaseA();
		}
		for (int i = 0; i < copy.size(); i++) {
			((ConfigListener) copy.elementAt(i)).onConfigChangedPhaseB();
		}
		for (int i = 0; i < copy.size(); i++) {
			((ConfigListener) copy.elementAt(i)).onConfigChangedPhaseC();
		}
	}

	public static synchronized void registerListener(ConfigListener listener) {
		// Duplicates are ignored, so each listener gets each phase once per fireEvents.
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public static synchronized void unregisterListener(ConfigListener listener) {
		listeners.removeElement(listener);
	}

	/** Registers a factory-reset hook. */
	public static synchronized void registerListener(Stoppable hook) {
		if (!stoppables.contains(hook)) {
			stoppables.addElement(hook);
		}
	}

	public static synchronized void unregisterListener(Stoppable hook) {
		stoppables.removeElement(hook);
	}

	/** Starts the level controller when config.json has an "out" section. */
	public static synchronized void startWellController() {
		// The controller is not in listeners, so it is given its three phases here before it
		// starts. A second call does nothing until stopWellController clears it.
		if (wellController == null && jsonConfig.get("out") != null) {
			wellController = new WellController();
			wellController.onConfigChangedPhaseA();
			wellController.onConfigChangedPhaseB();
			wellController.onConfigChangedPhaseC();
			wellController.start();
		}
	}

	public static synchronized void stopWellController() {
		if (wellController != null) {
			wellController.stop();
			wellController = null;
		}
	}

	/** Types 1-5 and 7: the I2C power boards. */
	public static boolean isBasicDevice() {
		return (deviceType >= 1 && deviceType <= 5) || deviceType == 7;
	}

	/** Types 11, 14-17 (the I2C controller and I/O boards) and 19-21 (the CommandSession board, whose counts reach the PORT_1/PORT_2 inputs). */
	public static boolean isExtendedDevice() {
		return deviceType == 11 || (deviceType >= 14 && deviceType <= 17) || (deviceType >= 19 && deviceType <= 21);
	}

	/** No worker in the program uses the "mux0" channel, so it is never created. */
	public static boolean needsSlaveMux() {
		return false;
	}

	public static char getDecimalSeparator() {
		return '.';
	}

	/** "name: " of the unit (serial 0), or "" when it has no name. */
	public static String getSerialPrefix() {
		// The name is trimmed, so a name made only of spaces gives "".
		String name = serials.size() > 0 ? ((ConnectionOwner) serials.elementAt(0)).name.trim() : "";
		return name.length() > 0 ? name + ": " : "";
	}

	/** Short summary for GET CONFIG. */
	public static String getDescription() {
		return "type=" + deviceType + " fw=" + firmwareVersion + " sn=" + deviceCode + " users=" + users.size()
				+ " groups=" + groups.size() + " events=" + actionLists.size() + " serials=" + serials.size();
	}

	public static void dump() {
		System.out.println("Device: '" + deviceName + "' sn=" + deviceCode + " type=" + deviceType + " fw=" + firmwareVersion);
		System.out.println("gprs: " + gprs);
		System.out.println("local: " + localConfig);
		System.out.println("cml: " + cmlConfig);
		System.out.println("mqtt: " + mqttConfig);
		System.out.println("reporter: " + reporterConfig);
		printList(general.getEntries(), "general");
		printList(serials, "serial");
		printList(users, "user");
		printList(groups, "group");
		printList(actionLists, "event");
	}

	public static void printList(Vector list, String label) {
		for (int i = 0; i < list.size(); i++) {
			System.out.println(label + "[" + i + "] " + list.elementAt(i));
		}
	}

	public static ActionList findActionList(int eventId) {
		// The local reference keeps the loop on one list even if a parse replaces actionLists
		// meanwhile.
		Vector lists = actionLists;
		for (int i = 0; i < lists.size(); i++) {
			ActionList list = (ActionList) lists.elementAt(i);
			if (list.id == eventId) {
				return list;
			}
		}
		return null;
	}

	/** The user with this phone number or access code, or null. */
	public static UserEntry findUserByCode(String code) {
		// The local reference keeps the loop on one list even if a parse replaces users meanwhile.
		Vector list = users;
		for (int i = 0; i < list.size(); i++) {
			UserEntry user = (UserEntry) list.elementAt(i);
			if (user.matches(code)) {
				return user;
			}
		}
		return null;
	}

	/** The user with this phone number or, failing that, this name, or null. */
	private static UserEntry findUser(String phoneOrName) {
		UserEntry user = findUserByCode(phoneOrName);
		for (int i = 0; user == null && i < users.size(); i++) {
			UserEntry u = (UserEntry) users.elementAt(i);
			// Empty slots are skipped, so a name lookup never lands on a cleared entry. A phone or
			// code match takes precedence.
			if (!u.isEmpty() && u.name.equals(phoneOrName)) {
				user = u;
			}
		}
		return user;
	}

	/** The user with this number; otherwise the first empty slot from firstSlot on, or a new one. */
	private static synchronized UserEntry obtainUser(String phone, int firstSlot) {
		UserEntry user = findUserByCode(phone);
		// Slots before firstSlot are never reused. A reused slot keeps its index, so tags pointing
		// to it now mean the new number.
		for (int i = firstSlot; user == null && i < users.size(); i++) {
			UserEntry u = (UserEntry) users.elementAt(i);
			if (u.isEmpty()) {
				user = u;
				user.phoneNumber = phone;
				user.enabled = true;
			}
		}
		// An appended entry gets the next index. Its enabled flag is left as the constructor sets
		// it, and callers set it themselves.
		if (user == null) {
			user = new UserEntry(users.size());
			user.phoneNumber = phone;
			users.addElement(user);
		}
		return user;
	}

	/** USER ADD. */
	public static UserEntry findOrCreateUserByPhone(String phone, int firstSlot) throws ConfigException {
		phone = phone.trim();
		if (phone.length() == 0) {
			throw new ConfigException("empty phone number");
		}
		return obtainUser(phone, firstSlot);
	}

	/** CODE ADD: the code becomes a valid access code. */
	public static void ensureUser(String code) {
		code = code.trim();
		if (code.length() > 0) {
			obtainUser(code, 0).enabled = true;
		}
	}

	/** CODE CHANGE: 0 done, 1 old code unknown, 2 new code already used. */
	public static synchronized int changeUserCode(String oldCode, String newCode) {
		UserEntry user = findUserByCode(oldCode);
		if (user == null) {
			return 1;
		}
		if (findUserByCode(newCode) != null) {
			return 2;
		}
		user.phoneNumber = newCode.trim();
		return 0;
	}

	/** USER EN / DIS / DEL, CODE DEL: false when no such user. */
	public static boolean setUserEnabled(String phoneOrName, boolean enabled) {
		UserEntry user = findUser(phoneOrName);
		if (user == null) {
			return false;
		}
		user.enabled = enabled;
		return true;
	}

	/** USER CHANGE: renames the user found by name or number. */
	public static void setUserName(String oldName, String newName) throws ConfigException {
		UserEntry user = findUser(oldName);
		if (user == null) {
			throw new ConfigException("unknown user " + oldName);
		}
		user.name = newName;
	}

	/** USER ADDG: adds the user (name or number) to the named group. */
	public static void addUserToGroup(String user, String groupName) throws ConfigException {
		UserEntry entry = findUser(user);
		if (entry == null) {
			throw new ConfigException("unknown user " + user);
		}
		for (int i = 0; i < groups.size(); i++) {
			UserGroup group = (UserGroup) groups.elementAt(i);
			if (group.name.equalsIgnoreCase(groupName)) {
				group.addMember(new TaggedValue(entry.index));
				return;
			}
		}
		throw new ConfigException("unknown group " + groupName);
	}

	/** An SMS from this number may give commands without an access code. */
	public static boolean isUserAllowed(String phone) {
		UserEntry user = findUserByCode(phone);
		return user != null && user.isEnabled();
	}

	/** True for the master code or an enabled user's access code. */
	public static boolean checkPin(String code) {
		// An empty master code never matches, so until it is set only user codes pass.
		if (masterCode.length() > 0 && masterCode.equals(code)) {
			return true;
		}
		UserEntry user = findUserByCode(code);
		return user != null && user.isEnabled();
	}

	/** While no user may call in (no master yet), the sender becomes the master user. */
	public static synchronized void initMasterUser(String phone) {
		phone = phone.trim();
		// A sender starting with '!' never becomes the master.
		if (accessLocked || phone.length() == 0 || phone.charAt(0) == '!') {
			return;
		}
		// Any enabled user with a permission bit counts as an existing master, so no new one is
		// created.
		for (int i = 0; i < users.size(); i++) {
			UserEntry u = (UserEntry) users.elementAt(i);
			if (u.isEnabled() && u.permissions > 0) {
				return;
			}
		}
		UserEntry master = obtainUser(phone, 0);
		master.enabled = true;
		// 0xFF sets every permission bit.
		master.permissions = 0xFF;
		master.name = "Master";
		log("Master user " + phone);
	}

	/** SET CML / CML: switches the CML broker connection on or off. */
	public static void setCmlEnabled(boolean enabled) {
		if (enabled) {
			// Only bit 0 is the CML switch; the other flag bits are kept.
			cmlConfig.flags |= 1;
		} else {
			cmlConfig.flags &= ~1;
		}
	}
}
