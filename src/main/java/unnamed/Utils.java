/*
 * Mixed helpers plus a per-instance table of string properties. The static methods cover console
 * logging, choosing a parser by text prefix, and reading and writing sectioned config files
 * through FileUtils. They also pick a unit converter from variable and unit codes, map MQTT reason
 * codes to exceptions, and do small string searches. The static helpers share no state; only the
 * setProperty overloads touch the instance Hashtable.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

public class Utils {
	
	/**
	 * Values are always stored as strings; Hashtable rejects a null key or value with
	 * NullPointerException.
	 */
	private Hashtable properties = new Hashtable();
	
	/**
	 * put property in properties with propName
	 * @param propName - name of property
	 * @param value - value of property
	 */
	private void putProperty(String propName, String value) {
		this.properties.put(propName, value);
	}

	/**
	 * set property with key
	 * @param key - name of property
	 * @param value - value of property
	 */	
	public final void setProperty(String key, String value) {
		putProperty(key,value);
	}
	
	/**
	 * set property with key, stored as string
	 * @param key - name of property
	 * @param value - integer value of property
	 */	
	public final void setProperty(String key, Integer value) {
		// A null Integer throws NullPointerException at toString before anything is stored.
		putProperty(key, value.toString());
	}
	
	/**
	 * set property with key, stored as string
	 * @param key - name of property
	 * @param value - boolean value of property  
	 */	
	public final void setProperty(String key, Boolean value) {
		putProperty(key,value.toString());
	}
	
	public static void log(String label, String text) {
		// Null text prints nothing; the label is printed exactly as given.
		if (text != null) {
			System.out.println(label + ": " + text);
		}
	}

	public static BaseParser createParser(String text, String sender) {
		// "&0" selects CommandParser, "&1" selects EncryptedCommandParser, and anything else
		// selects MessageParser; text must not be null.
		if (text.startsWith("&0")) {
			return new CommandParser(text, sender);
		} else if (text.startsWith("&1")) {
			return new EncryptedCommandParser(text, sender);
		}
		return new MessageParser(text, sender);
	}

	public static void writeSections(String fileName, Vector sections) {
		// Each section is written as "[name]", then one "name=value" line per entry, then a blank
		// line; key order follows Hashtable enumeration, not insertion order.
		String text = "";
		Enumeration iter = sections.elements();
		while (iter.hasMoreElements()) {
			ConfigSection section = (ConfigSection)iter.nextElement();
			text += "[" + section.name + "]\n";
			for (Enumeration iter2 = section.entries.keys(); iter2.hasMoreElements();) {
				String name = (String)iter2.nextElement();
				String value = (String)section.entries.get(name);
				text += name + "=" + value + "\n";
			}
			text += "\n";
		}
		FileUtils.writeFile(fileName,text);
	}

	public static Vector readSections(String fileName) {
		// Stays null, and is returned as null, when the file has neither a header line nor a
		// key=value line.
		Vector sections = null;
		String text = FileUtils.readFile(fileName);
		String line;
		ConfigSection section = null;
		LineReader lnr = new LineReader(text);
		while ((line = lnr.readLine())!= null) {
			line = line.trim();
			// Each header line creates a new section even when the name repeats, so a duplicate
			// name yields two sections.
			if (line.startsWith("[") && line.endsWith("]")) {
				String name = line.substring(1, line.length()-1);
				if (sections == null) {
					sections = new Vector();
				}
				section = new ConfigSection(name);
				sections.addElement(section);
			} else {
				// Lines without '=' are skipped. Only the first '=' splits the line, so "a=b=c"
				// gives name "a" and value "b=c".
				int equ = line.indexOf('=');
				if (equ >= 0) {
					String name = line.substring(0,equ).trim();
					String value = line.substring(equ+1).trim();
					// Entries that appear before any header are collected into a section named
					// "?".
					if (section == null) {
						if (sections == null) {
							sections = new Vector();
						}
						section = new ConfigSection("?");
						sections.addElement(section);
					}
					// A repeated key within one section overwrites the earlier value.
					section.entries.put(name,value);
				}
			}
		}
		return sections;
	}

	public static boolean containsIgnoreCase(String str, String[] texts) {
		if ((texts != null) && (str != null)) {
			for (int i = 0; i < texts.length; i++) {
				if (str.equalsIgnoreCase(texts[i])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Picks a converter singleton from varType and unitType, with DeviceConfig deciding the device
	 * family. Example: varType 10 with unitType 9, on a device type other than 22, gives
	 * TimeScaleConverter; with unitType 10 it gives ScaleFactorConverter instead.
	 */
	public static UnitConverter createHandler(int varType, int unitType) {
		switch (varType) {
		case 0:
		case 32:
		case 33:
			// For these three varTypes, the basic-device check comes first, then the
			// extended-device check, then the unit codes.
			if (com.dornelia.config.DeviceConfig.isBasicDevice()) {
				if (unitType != 7) {
					return ThermistorConverter.getInstance();
				} else {
					return IdentityConverter.getInstance();
				}
			} else if (com.dornelia.config.DeviceConfig.isExtendedDevice()) {
				return Pt1000Converter.getInstance();
			} else if (unitType != 9 && unitType != 10 &&
			           com.dornelia.config.DeviceConfig.deviceType != 22
			) {
				// Reached only when unitType is neither 9 nor 10 and deviceType is not 22;
				// unitType 18 then gets IdentityConverter.
				if (unitType != 18) {
					return AirDensityConverter.getInstance();
				} else {
					return IdentityConverter.getInstance();
				}
			} else {
				return HumiditySensorConverter.getInstance();
			}
		case 10:
			if (unitType != 10 &&
			    com.dornelia.config.DeviceConfig.deviceType != 22
			) {
				if (unitType == 9) {
					return TimeScaleConverter.getInstance();
				} else {
					return KiloUnitConverter.getInstance();
				}
			} else {
				return ScaleFactorConverter.getInstance();
			}
		case 20:
			return IdentityConverter.getInstance();
		case 30:
			if (com.dornelia.config.DeviceConfig.isExtendedDevice()) {
				return Pt100Converter.getInstance();
			} else {
				return IdentityConverter.getInstance();
			}
		
		case 31:
			if (com.dornelia.config.DeviceConfig.isExtendedDevice()) {
				return Pt100ScaledConverter.getInstance();
			} else {
				return IdentityConverter.getInstance();
			}
		case 256:
			return MilliUnitConverter.getInstance();
		}
		// Any varType not listed falls through to IdentityConverter.
		return IdentityConverter.getInstance();
	}

	public static MqttException createException(int code) {
		// Codes 4 and 5 are response errors; every other code is a plain MqttException.
		if (code == 4 || code == 5) {
			return new MqttSecurityException(code);
		} else {
			return new MqttException(code);
		}
	}

	public static boolean classExists(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public static boolean containsString(String str, String[] texts) {
		boolean stat = false;
		if (str == null) {
			// A null str returns true only when texts is also null, since String.equals(null) is
			// false.
			stat = (texts == null);
		}
		// Matching is case-sensitive, runs over every element without stopping early, and a null
		// element throws NullPointerException.
		if (texts != null) {
			for (int i = 0; i < texts.length; i++) {
				stat = (stat || texts[i].equals(str));
			}
		}
		return stat;
	}

	public static boolean containsAny(String str, String s2) {
		if (s2 == null) {
			return false;
		}
		char[] searchChars = s2.toCharArray();
		// An empty str or an empty s2 gives false.
		if (isEmpty(str) || searchChars == null || searchChars.length == 0) {
			return false;
		}
		int strLen = str.length();
		int searchLen = searchChars.length;
		// Returns true at the first character of str that appears anywhere in s2; for example,
		// "abc" and "xc" match at 'c'.
		for (int i = 0; i < strLen; i++) {
			char ch = str.charAt(i);
			for (int j = 0; j < searchLen; j++) {
				if (searchChars[j] == ch) {
						return true;
				}
			}
		}
		return false;
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static int countOccurrences(String str, String s2) {
		if (isEmpty(str) || isEmpty(s2)) {
			return 0;
		}
		int cnt = 0;
		int start = 0;
		while (true) {
			int i = str.toString().indexOf(s2.toString(), start);
			if (i == -1) {
				break;
			}
			cnt++;
			// Each search resumes after the previous match, so overlapping matches are not
			// counted: "aaaa" with "aa" gives 2.
			start = i + s2.length();
		}
		return cnt;
	}
}
