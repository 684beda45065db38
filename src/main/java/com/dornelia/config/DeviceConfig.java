package com.dornelia.config;

import java.io.IOException;
import java.util.Vector;

import unnamed.ActionList;
import unnamed.BrokerConfig;
import unnamed.ConnectionOwner;
import unnamed.FileUtils;
import unnamed.JsonValue;
import unnamed.MqttSettings;
import unnamed.ReporterConfig;
import unnamed.TaggedValue;
import unnamed.UserEntry;
import unnamed.UserGroup;
import unnamed.Utils;
import unnamed.VipTimeouts;

/**
 * The unit's configuration: identity, settings sections, users, groups, action lists and the
 * configured points, all static. It also keeps the configuration listeners and runs their phases.
 * <p>
 * The full configuration is the binary "brick" the configurator writes (WRITECFG); reading,
 * parsing and storing it is not done yet (issue #4), so the unit runs on the defaults below.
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
	public static ReporterConfig ioConfig;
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
	/** Factory-reset hooks, run by reloadConfig. */
	private static final Vector stoppables = new Vector();
	/** Level controller started by startTasks2 when config.json describes one. */
	private static WellController wellController;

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
		ioConfig = new ReporterConfig();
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
		if (brick.length > 0 && !parseBrick(brick)) {
			log("Stored configuration not parsed, using defaults.");
		}
		if (firmwareVersion == 19017) {
			vipLimits.load();
		}
	}

	/** The stored brick, or an empty array when there is none (storing it is issue #4). */
	public static byte[] readActiveConfig() throws IOException {
		return new byte[0];
	}

	/** Parses the brick into the sections and lists (issue #4: nothing is parsed yet). */
	private static boolean parseBrick(byte[] brick) {
		return false;
	}

	/** Takes a brick from the configurator; on success the listeners get the new configuration. */
	public static boolean parseConfig(byte[] brick) {
		if (!parseBrick(brick)) {
			return false;
		}
		fireEvents();
		return true;
	}

	/** Stores the brick as the active configuration (issue #4). */
	public static void saveConfig(byte[] brick) {
	}

	/** Ends configurator access after a write (belongs to the brick, issue #4). */
	public static void lockAccess() {
	}

	/** Patches one field of the stored brick (issue #4). */
	public static void writeBrickField(int offset, int value, int widthBytes) {
	}

	/** Stores the active brick as the factory copy (issue #4). */
	public static void saveFactoryConfig() {
	}

	/** Reads config.json into jsonConfig (issue #4: jsonConfig stays empty). */
	public static void reloadFromJson() {
	}

	/** Applies general settings sent over MQTT; true when something changed (issue #4). */
	public static boolean parseGeneral(JsonValue params) {
		return false;
	}

	/** After new general settings: stops the config-driven tasks; true = start them again. */
	public static boolean misc() {
		stopTasks2();
		return true;
	}

	/** Re-reads the configuration and passes it to the listeners. */
	public static void loadConfig() {
		loadDeviceInfo();
		reloadFromJson();
		fireEvents();
	}

	/**
	 * FACTORY: goes back to the factory configuration (the defaults while there is no brick),
	 * passes it to the listeners, then runs the reset hooks (counters, energy, pulse totals).
	 */
	public static void reloadConfig() throws IOException {
		setDefaults();
		loadDeviceInfo();
		fireEvents();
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
		Vector copy = copyOf(listeners);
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
	public static synchronized void startTasks2() {
		if (wellController == null && jsonConfig.get("out") != null) {
			wellController = new WellController();
			wellController.onConfigChangedPhaseA();
			wellController.onConfigChangedPhaseB();
			wellController.onConfigChangedPhaseC();
			wellController.start();
		}
	}

	public static synchronized void stopTasks2() {
		if (wellController != null) {
			wellController.stop();
			wellController = null;
		}
	}

	/** Types 1-5 and 7: the I2C power boards. */
	public static boolean isBasicDevice() {
		return (deviceType >= 1 && deviceType <= 5) || deviceType == 7;
	}

	/** Types 11, 14-17: the I2C controller and I/O boards with the extended analog inputs. */
	public static boolean isExtendedDevice() {
		return deviceType == 11 || (deviceType >= 14 && deviceType <= 17);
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
		System.out.println("reporter: " + ioConfig);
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
			if (!u.isEmpty() && u.name.equals(phoneOrName)) {
				user = u;
			}
		}
		return user;
	}

	/** The user with this number; otherwise the first empty slot from firstSlot on, or a new one. */
	private static synchronized UserEntry obtainUser(String phone, int firstSlot) {
		UserEntry user = findUserByCode(phone);
		for (int i = firstSlot; user == null && i < users.size(); i++) {
			UserEntry u = (UserEntry) users.elementAt(i);
			if (u.isEmpty()) {
				user = u;
				user.phoneNumber = phone;
				user.enabled = true;
			}
		}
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
	public static void rewriteGroupMember(String user, String groupName) throws ConfigException {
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
		if (masterCode.length() > 0 && masterCode.equals(code)) {
			return true;
		}
		UserEntry user = findUserByCode(code);
		return user != null && user.isEnabled();
	}

	/** While no user may call in (no master yet), the sender becomes the master user. */
	public static synchronized void initMasterUser(String phone) {
		phone = phone.trim();
		if (phone.length() == 0 || phone.charAt(0) == '!') {
			return;
		}
		for (int i = 0; i < users.size(); i++) {
			UserEntry u = (UserEntry) users.elementAt(i);
			if (u.isEnabled() && u.permissions > 0) {
				return;
			}
		}
		UserEntry master = obtainUser(phone, 0);
		master.enabled = true;
		master.permissions = 0xFF;
		master.name = "Master";
		log("Master user " + phone);
	}

	/** SET CML / CML: switches the CML broker connection on or off. */
	public static void setOutputState(boolean enabled) {
		if (enabled) {
			cmlConfig.flags |= 1;
		} else {
			cmlConfig.flags &= ~1;
		}
	}
}
