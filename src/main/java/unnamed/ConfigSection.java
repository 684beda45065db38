package unnamed;

import java.util.Hashtable;

/**
 * One [name] section of an INI file: key=value text entries (see Utils.readSections/writeSections).
 */
public final class ConfigSection {

	public String name;
	/** String key to String value. */
	public Hashtable entries = new Hashtable();

	public ConfigSection(String name) {
		this.name = name;
	}

	/** Stores the value; a null value removes the key. */
	public void put(String key, String value) {
		// Hashtable rejects null values, so null is handled as a removal.
		if (value == null) {
			entries.remove(key);
		} else {
			entries.put(key, value);
		}
	}

	public void put(String key, int value) {
		// Stored as text; getInt reads it back.
		entries.put(key, String.valueOf(value));
	}

	public void put(String key, double value) {
		// String.valueOf writes doubles such as "1.0", which getDouble reads but getInt rejects.
		entries.put(key, String.valueOf(value));
	}

	public void put(String key, boolean value) {
		entries.put(key, String.valueOf(value));
	}

	public String getString(String key, String dflt) {
		String s = (String) entries.get(key);
		return s == null ? dflt : s;
	}

	/** The value as int, or dflt when it is missing or not a number. */
	public int getInt(String key, int dflt) {
		String s = (String) entries.get(key);
		if (s != null) {
			try {
				// Surrounding spaces are trimmed first, so " 12 " reads as 12.
				return Integer.parseInt(s.trim());
			} catch (NumberFormatException e) {
			}
		}
		return dflt;
	}

	public long getLong(String key, long dflt) {
		String s = (String) entries.get(key);
		if (s != null) {
			try {
				return Long.parseLong(s.trim());
			} catch (NumberFormatException e) {
			}
		}
		return dflt;
	}

	public double getDouble(String key, double dflt) {
		String s = (String) entries.get(key);
		if (s != null) {
			try {
				return Double.parseDouble(s.trim());
			} catch (NumberFormatException e) {
			}
		}
		return dflt;
	}

	/** "true" (any case) or "1" is true, "false" or "0" false, anything else gives dflt. */
	public boolean getBoolean(String key, boolean dflt) {
		String s = (String) entries.get(key);
		if (s != null) {
			s = s.trim();
			// Only the exact digits 1 and 0 count; "yes" or "2" give dflt.
			if (s.equalsIgnoreCase("true") || s.equals("1")) {
				return true;
			}
			if (s.equalsIgnoreCase("false") || s.equals("0")) {
				return false;
			}
		}
		return dflt;
	}
}
