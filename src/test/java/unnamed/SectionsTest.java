/*
 * Writes two named sections to an ini file on emulated drive A, reads them back and checks their
 * order, names and int and string values; it also checks that FileUtils.writeFile fails for a
 * folder that does not exist.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class SectionsTest {

	@Test
	public void writtenSectionsReadBack() {
		Setup.driveA();
		ConfigSection last = new ConfigSection("dout1");
		last.put("state", 1);
		last.put("since", "2026-12-12 10:00:00");
		ConfigSection vip = new ConfigSection("vip");
		vip.put("vip2", 30);
		Vector sections = new Vector();
		sections.addElement(last);
		sections.addElement(vip);

		assertFalse(FileUtils.writeFile("file:///A:/no-such-folder/sections.ini", "[a]\n"));
		// Creates the file empty first, so the read sees only these sections.
		assertTrue(FileUtils.writeFile("file:///A:/sections.ini", ""));
		Utils.writeSections("file:///A:/sections.ini", sections);
		Vector read = Utils.readSections("file:///A:/sections.ini");

		// Sections come back in written order.
		assertEquals(2, read.size());
		ConfigSection first = (ConfigSection) read.elementAt(0);
		assertEquals("dout1", first.name);
		assertEquals(1, first.getInt("state", 0));
		assertEquals("2026-12-12 10:00:00", first.getString("since", null));
		ConfigSection second = (ConfigSection) read.elementAt(1);
		assertEquals("vip", second.name);
		assertEquals(30, second.getInt("vip2", 0));
	}
}
