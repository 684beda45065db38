package unnamed;

import java.util.Vector;

import com.dornelia.config.DeviceConfig;

/**
 * The actions configured for one event id, an element of DeviceConfig.actionLists. Event ids are
 * a group base (see GROUP_BASES) plus an index: an input, output, point, user or group number.
 */
public final class ActionList {

	/** Event id this list belongs to. */
	public int id;
	/** 0x1 disabled. */
	public int flags;
	/** ActionEntry elements, run in order. */
	public Vector actions = new Vector();

	/** Bases of the event groups posted in the program, ascending; GROUP_NAMES names them. */
	private static final int[] GROUP_BASES = {
		0x0000, 0x0200, 0x0400, 0x0600, 0x0800, 0x0A00, 0x1000, 0x1100, 0x1200, 0x1300, 0x1400, 0x1600,
		0x1800, 0x1A00, 0x1C00, 0x1E00, 0x2A00, 0x2B00, 0x2C00, 0x2E00, 0x4600, 0x4800, 0x4A00, 0x5400,
		0x8000 };
	/**
	 * Parallel to GROUP_BASES: entry i names the group starting at GROUP_BASES[i]. Both arrays
	 * must keep the same length and order.
	 */
	private static final String[] GROUP_NAMES = {
		"X on", "X off", "low end", "low start", "high start", "high end", "system", "configurator", "user call", "user",
		"analog mode off", "analog mode on", "I on", "I off", "Y on", "Y off", "slave timeout", "slave recovered",
		"band end", "band start", "counter max", "counter min", "counter period", "group call", "analog value" };

	/** Event id as "0x" and four hex digits, e.g. "0x1C02". */
	public static String toLabel(int eventId) {
		// Zero-padded to four hex digits, for example 0x0205.
		return "0x" + HexFormat.toHex(eventId, 4);
	}

	/** Group name and index of the event, e.g. 0x1C02 gives "Y on 2". */
	public static String toDescription(int eventId) {
		// Searches down from the top for the largest base not above eventId. For example, 0x1C02
		// stops at 0x1C00 ("Y on") and gives index 2. Ids from 0x8000 up all fall into "analog
		// value".
		int g = GROUP_BASES.length - 1;
		while (g > 0 && GROUP_BASES[g] > eventId) {
			g--;
		}
		return GROUP_NAMES[g] + " " + (eventId - GROUP_BASES[g]);
	}

	/** True when an enabled action list is configured for the event, so it is reported at once. */
	public static boolean isFlagged(int eventId) {
		ActionList list = DeviceConfig.findActionList(eventId);
		// A missing list, or a list with flag 0x1 set, gives false.
		return list != null && (list.flags & 0x1) == 0;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(toLabel(id)).append(" (").append(toDescription(id)).append(") flags=0x")
				.append(Integer.toHexString(flags));
		for (int i = 0; i < actions.size(); i++) {
			sb.append("\n  ").append(actions.elementAt(i));
		}
		return sb.toString();
	}
}
