/*
 * Checks the CSV log under A:/logger through the shared FileLogger, reading today's file named by
 * DateUtil.formatDate. The first test turns periodic logging on with general flag 1, makes
 * rotation due at once, sets the reporter type "gg" and reads HttpReporter's private records stack
 * by reflection to count hand-offs. The second fills the directory with 1000 files to check that
 * rotation deletes the lowest-named one.
 */
package com.dornelia.config;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Stack;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.DateUtil;

/** The CSV file log under A:/logger: periodic records, appending, rotation, the oldest file dropped, the "gg" hand-off. */
public class FileLoggerTest {

	private static final File LOGGER = new File(System.getProperty("user.home"), ".microemulator/filesystem/A:/logger");

	@BeforeClass
	public static void setUp() {
		LOGGER.mkdirs();
		DeviceConfig.init();
	}

	/**
	 * Returns an empty string when today's file does not exist.
	 */
	private static String today() throws Exception {
		File f = new File(LOGGER, DateUtil.formatDate(new Date()) + ".csv");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "ISO-8859-1") : "";
	}

	/**
	 * Counts '\n' by removing them: "a\nb\n" gives 4 - 2 = 2.
	 */
	private static int lines(String s) {
		return s.length() - s.replace("\n", "").length();
	}

	@Test
	public void periodicRecordsAreWrittenAppendedAndRotated() throws Exception {
		new File(LOGGER, DateUtil.formatDate(new Date()) + ".csv").delete();
		FileLogger log = FileLogger.getInstance();
		log.run();
		assertEquals("file log off: nothing written", "", today());

		// Flag 1 turns periodic records on and flushIntervalMillis 0 makes the first rotation due
		// at once.
		DeviceConfig.general.flags |= 1;
		DeviceConfig.general.flushIntervalMillis = 0;
		DeviceConfig.reporterConfig.type = "gg";
		java.lang.reflect.Field f = HttpReporter.class.getDeclaredField("records");
		f.setAccessible(true);
		Stack http = (Stack) f.get(null);
		int sent = http.size();
		log.run(); // first rotation is due at once: header and one periodic record
		String csv = today();
		assertTrue(csv, csv.startsWith("Time Local;type;type2;phone/event;text/action;"));
		assertTrue(csv, csv.indexOf(";\"1\";\"perio\";") > 0);
		assertEquals(2, lines(csv));
		assertEquals(sent + 1, http.size());

		log.run(); // buffered until the next rotation, then appended to the same file
		assertEquals(2, lines(today()));
		log.forceRotate();
		assertEquals(3, lines(today()));

		// With flag 1 cleared addRecord still buffers: 99 records leave 3 lines and the 100th
		// writes all 100, giving 3 + 100 = 103.
		DeviceConfig.general.flags &= ~1;
		for (int i = 0; i < 99; i++) {
			log.addRecord(7, "TEST", "r" + i);
		}
		assertEquals(3, lines(today()));
		log.addRecord(7, "TEST", "r99"); // the 100th record rotates
		assertEquals(103, lines(today()));
	}

	@Test
	public void theOldestFileGoesWhenNoFileSlotIsLeft() throws Exception {
		// Files 1000.csv to 1999.csv fill the slots; rotation deletes 1000.csv, the lowest, and
		// keeps 1001.csv.
		for (int i = 0; i < 1000; i++) {
			new File(LOGGER, (1000 + i) + ".csv").createNewFile();
		}
		try {
			FileLogger.getInstance().forceRotate();
			assertFalse(new File(LOGGER, "1000.csv").exists());
			assertTrue(new File(LOGGER, "1001.csv").exists());
		} finally {
			for (int i = 0; i < 1000; i++) {
				new File(LOGGER, (1000 + i) + ".csv").delete();
			}
		}
	}
}
