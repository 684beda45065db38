/*
 * Builds a type 13 configuration brick with BrickWriter and checks that parseConfig hands it to
 * the managers, that a cut or mislabeled brick leaves the configuration as init left it, that
 * fields patched in the stored brick survive a reload, the order of listener phases, the factory
 * reset and the JSON settings. setUp deletes the stored brick, factory brick and JSON file and
 * calls DeviceConfig.init, so each test starts from an empty configuration. brick() also records
 * in highLimitOffset where one field lies, which two tests use to find it again in the stored
 * bytes.
 */
package com.dornelia.config;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Timer;

import org.junit.Before;
import org.junit.Test;

import unnamed.ActionEntry;
import unnamed.ActionList;
import unnamed.AnalogPoint;
import unnamed.FileUtils;
import unnamed.JsonValue;
import unnamed.Setup;
import unnamed.SimplePoint;
import unnamed.StringCursor;

/** The configuration brick, its storage, the listener phases and the factory reset. */
public class DeviceConfigTest {

	/**
	 * Byte offset in the brick of T2's high limit; set on each brick() call and compared with the
	 * parsed point's sourceIndex.
	 */
	static int highLimitOffset;

	/** Type 13 "Station": user 0, group "Team", action list for "X on 1", points X1, T2 and B5. */
	static byte[] brick(String name, String apn) {
		// The sections must follow the order parseConfig reads them in; a missing len(0) would
		// shift every later section.
		BrickWriter w = BrickWriter.start(13, name, "SN42");
		w.len(1).serial("Station7", 0, 0);
		w.len(2).user("+420111222333", "Ann", 1).user("1234", "code", 0);
		w.len(1).str("Team").u8(0).len(1).tag(0, false);
		w.len(1).u16(0x0001).u8(0).len(1).u8(2).u8(0).len(1).tag(0, true).str("Door open");
		w.len(1).point(1, 0, "Door", 3, 0, 0, 3).u16(0).u16(0).u8(0).str("closed").str("open").u8(0);
		w.len(0);
		// The limits are written as raw integers: the 300 at highLimitOffset reads back as
		// highLimit 30.0, and 455 patched there reads back as 45.5.
		w.len(1).point(2, 0, "Level", 3, 0, 2, 1).u8(1).u8(1).u8(1).u8(0).u8(0).i32(0).i32(100).i32(200);
		highLimitOffset = w.position();
		w.i32(300).i32(5).i32(5).i32(5).i32(0).i32(0).i32(0).i32(0).i32(0).i32(0);
		w.str("").str("").str("").str("cm").len(0);
		w.len(0).len(0);
		// 1000 is the source index that brickReachesManagers reads back from contactsB.
		w.len(1).point(5, 0, "Total", 3, 0, 2, 1000).u8(2).u8(2).u8(0).u8(0).str("m3");
		return w.end(apn).toBytes();
	}

	@Before
	public void setUp() {
		File a = Setup.driveA();
		new File(a, "cfg/config.bin").delete();
		new File(a, "cfg/factory.bin").delete();
		new File(a, "cfg/config.json").delete();
		// module.dir is pointed at a module-cfg directory two levels above drive A before init
		// reads the configuration.
		System.setProperty("module.dir", new File(a.getParentFile().getParentFile(), "module-cfg").getPath());
		DeviceConfig.init();
	}

	@Test
	public void brickReachesManagers() {
		// The managers are created, and the input manager given a timer and open port, before the
		// brick is parsed and its points are looked up by name.
		ElementManager.getInstance();
		DigitalInputManager dim = DigitalInputManager.getInstance();
		dim.setTimer(new Timer(true));
		dim.openInPort();
		ValueRegistry.getInstance();
		assertTrue(DeviceConfig.parseConfig(brick("Station", "internet")));

		assertEquals(13, DeviceConfig.deviceType);
		// The prefix is the first serial's name followed by ": ".
		assertEquals("Station7: ", DeviceConfig.getSerialPrefix());
		assertEquals("Door", DigitalInputManager.getName(1));
		assertEquals("Total", ValueRegistry.getName(5));
		assertEquals(1000, ((SimplePoint) DeviceConfig.contactsB.elementAt(0)).source.index);
		assertNotNull(ElementManager.getInstance().getByName("X1"));
		assertTrue(DeviceConfig.isUserAllowed("+420111222333"));
		assertTrue(DeviceConfig.checkPin("1234"));
		assertFalse(DeviceConfig.checkPin("9999"));
		ActionEntry action = (ActionEntry) DeviceConfig.findActionList(1).actions.elementAt(0);
		assertTrue(action.targets[0].isGroup);
		assertEquals("Door open", action.text);
		assertTrue(ActionList.isFlagged(1));
		AnalogPoint level = (AnalogPoint) DeviceConfig.contactsT.elementAt(0);
		assertEquals(30.0, level.highLimit, 1e-9);
		assertEquals(highLimitOffset, level.sourceIndex);
		// a configuration without the point drops its name
		DeviceConfig.init();
		DeviceConfig.fireEvents();
		assertNull(ElementManager.getInstance().getByName("X1"));
	}

	@Test
	public void badBrickChangesNothing() {
		byte[] good = brick("Station", "internet");
		// Dropping the last 3 bytes makes the brick too short; changing the first byte spoils its
		// header. Both are refused.
		byte[] cut = new byte[good.length - 3];
		System.arraycopy(good, 0, cut, 0, cut.length);
		assertFalse(DeviceConfig.parseConfig(cut));
		good[0] = 'X';
		assertFalse(DeviceConfig.parseConfig(good));
		// After both refusals the state is still that of init: no users, one serial and an empty
		// prefix.
		assertEquals(0, DeviceConfig.users.size());
		assertEquals(1, DeviceConfig.serials.size());
		assertEquals("", DeviceConfig.getSerialPrefix());
	}

	@Test
	public void patchedFieldsSurviveReload() {
		ElementManager.getInstance();
		ValueRegistry.getInstance();
		byte[] b = brick("Station", "internet");
		assertTrue(DeviceConfig.parseConfig(b));
		DeviceConfig.saveConfig(b);

		ElementManager.getInstance().getByName("B5").setActive(false);
		AnalogPoint level = (AnalogPoint) DeviceConfig.contactsT.elementAt(0);
		// Writes 455 as 4 bytes over T2's high limit in the stored brick; loadDeviceInfo then
		// reparses that brick.
		DeviceConfig.writeBrickField(level.sourceIndex, 455, 4);
		DeviceConfig.gprs.accessPoint = "apn.changed";
		DeviceConfig.gprs.apply();
		DeviceConfig.loadDeviceInfo();

		// Flags 1 is how B5's setActive(false) shows after the reload.
		assertEquals(1, ((SimplePoint) DeviceConfig.contactsB.elementAt(0)).flags);
		assertEquals(45.5, ((AnalogPoint) DeviceConfig.contactsT.elementAt(0)).highLimit, 1e-9);
		assertEquals("apn.changed", DeviceConfig.gprs.accessPoint);
		assertEquals("Total", ((SimplePoint) DeviceConfig.contactsB.elementAt(0)).name);
	}

	/**
	 * Each phase runs for every registered listener before the next phase starts, so two listeners
	 * log A0A1B0B1C0C1.
	 */
	@Test
	public void phasesRunInOrder() {
		final StringBuffer log = new StringBuffer();
		ConfigListener[] ls = new ConfigListener[2];
		for (int i = 0; i < ls.length; i++) {
			final int n = i;
			ls[i] = new ConfigListener() {
				public void onConfigChangedPhaseA() {
					log.append("A" + n);
				}

				public void onConfigChangedPhaseB() {
					log.append("B" + n);
				}

				public void onConfigChangedPhaseC() {
					log.append("C" + n);
				}
			};
			DeviceConfig.registerListener(ls[i]);
		}
		DeviceConfig.fireEvents();
		assertEquals("A0A1B0B1C0C1", log.toString());
		DeviceConfig.unregisterListener(ls[0]);
		DeviceConfig.fireEvents();
		assertEquals("A0A1B0B1C0C1A1B1C1", log.toString());
		// Unregistering the second listener keeps it out of later fireEvents calls in other tests.
		DeviceConfig.unregisterListener(ls[1]);
	}

	@Test
	public void factoryResetRestoresBrickAndRunsStoppables() throws Exception {
		// A one-element array lets the anonymous Stoppable count its calls.
		final int[] stops = new int[1];
		Stoppable hook = new Stoppable() {
			public void stop() {
				stops[0]++;
			}
		};
		// A Stoppable registered this way is not stopped by fireEvents (count 0) but is stopped
		// once by restoreFactoryConfig.
		DeviceConfig.registerListener(hook);
		DeviceConfig.saveConfig(brick("Factory", "internet"));
		DeviceConfig.saveFactoryConfig();
		DeviceConfig.saveConfig(brick("Changed", "internet"));
		DeviceConfig.loadDeviceInfo();
		DeviceConfig.fireEvents();
		assertEquals("Changed", DeviceConfig.deviceName);
		assertEquals(0, stops[0]);

		DeviceConfig.restoreFactoryConfig();
		assertEquals("Factory", DeviceConfig.deviceName);
		assertEquals(1, stops[0]);

		DeviceConfig.unregisterListener(hook);
		// With no factory brick, the reset leaves an empty active brick and no users, and the
		// unregistered hook is not stopped again.
		FileUtils.deleteFile("file:///A:/cfg/factory.bin");
		DeviceConfig.restoreFactoryConfig();
		assertEquals(1, stops[0]);
		assertEquals(0, DeviceConfig.readActiveConfig().length);
		assertEquals(0, DeviceConfig.users.size());
	}

	@Test
	public void aValueAddedToAnObjectMakesItAnArray() throws Exception {
		// Adding a string to the object {"a":1} turns it into the array ["x"]; the member a is
		// gone.
		JsonValue v = new JsonValue(new StringCursor("{\"a\":1}"));
		v.addString("x");
		assertEquals("[\"x\"]", v.toString());
		assertEquals(1, v.size());
	}

	@Test
	public void jsonSettingsAreReadAndMerged() throws Exception {
		FileUtils.writeFile("file:///A:/cfg/config.json", "{\"system\":{\"timezone\":2}}");
		DeviceConfig.reloadFromJson();
		assertEquals(2.0, DeviceConfig.jsonConfig.get("system").getDouble("timezone", 0), 0);

		// A plain string is refused; an object is merged, keeping "system" and adding "events".
		assertFalse(DeviceConfig.mergeJsonConfig(new JsonValue("x")));
		assertTrue(DeviceConfig.mergeJsonConfig(new JsonValue(new StringCursor("{\"events\":{\"low_level\":1}}"))));
		DeviceConfig.reloadFromJson();
		assertNotNull(DeviceConfig.jsonConfig.get("system"));
		assertEquals(1.0, DeviceConfig.jsonConfig.get("events").getDouble("low_level", 0), 0);
	}
}
