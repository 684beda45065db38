package com.dornelia.config;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * General settings of the unit. flags bits: 0x1 file log, 0x8 accept unknown callers, 0x40 no
 * status on SMS replies, 0x200 no status on event SMS, 0x1000 TextConverter on replies, 0x2000
 * GsmCharset on event SMS.
 */
public final class GeneralSettings {

	/**
	 * This is a bit mask as listed in the class comment, and getEntries prints it in hex. For
	 * example, file log plus TextConverter is 0x1001.
	 */
	public int flags;
	/** Period of the file logger's periodic record. */
	public long flushIntervalMillis = 3600000L;
	/** SMS limit: at most smsLimit messages within smsWindowDays days. */
	public int smsWindowDays = 1;
	/**
	 * Together with smsWindowDays, the defaults allow 100 messages per day.
	 */
	public int smsLimit = 100;
	/** LabelSet elements; each posts its eventId when due. */
	public Vector schedules = new Vector();
	/** Slave reply timeout and the pause between polling rounds, in seconds. */
	public double timeoutSeconds = 1.0;
	public double roundSeconds = 1.0;
	/** SIM PIN. */
	public String pin = "";
	/** Credit below which event 0x1000 is posted, in hundredths. */
	public int lowCreditLimit;
	/** USSD code that asks for the credit; empty = chosen by network. */
	public String creditUssd = "";
	public int chargeIntervalDays;
	public int periodicCallDays;
	/** Upper-case tag -> text, expanded in incoming SMS. */
	public Hashtable macros = new Hashtable();

	/** The settings as "name=value" lines. */
	public Vector getEntries() {
		Vector v = new Vector();
		v.addElement("flags=0x" + Integer.toHexString(flags));
		v.addElement("flushIntervalMillis=" + flushIntervalMillis);
		v.addElement("smsWindowDays=" + smsWindowDays);
		v.addElement("smsLimit=" + smsLimit);
		v.addElement("timeoutSeconds=" + timeoutSeconds);
		v.addElement("roundSeconds=" + roundSeconds);
		// The PIN is masked so the listing never shows it. An unset PIN stays empty so it can be
		// told apart from a set one.
		v.addElement("pin=" + (pin.length() > 0 ? "****" : ""));
		v.addElement("lowCreditLimit=" + lowCreditLimit);
		v.addElement("creditUssd=" + creditUssd);
		v.addElement("chargeIntervalDays=" + chargeIntervalDays);
		v.addElement("periodicCallDays=" + periodicCallDays);
		// Each schedule and each macro gets its own line, so the number of lines varies. Macros
		// come out in Hashtable enumeration order, which is not fixed.
		for (int i = 0; i < schedules.size(); i++) {
			v.addElement("schedule=" + schedules.elementAt(i));
		}
		for (Enumeration e = macros.keys(); e.hasMoreElements();) {
			Object tag = e.nextElement();
			v.addElement("macro " + tag + "=" + macros.get(tag));
		}
		return v;
	}
}
