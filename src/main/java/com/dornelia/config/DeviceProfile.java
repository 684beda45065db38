package com.dornelia.config;

/**
 * Texts of the unit: the suffixes appended to SMS command replies, the labels of an output's
 * countdown and the names of the level events.
 */
public final class DeviceProfile {

	/**
	 * Reply suffixes start with a space so they can follow the command text directly.
	 * registerSyntaxError has no leading space.
	 */
	public String ok = " OK";
	public String failure = " FAILED";
	public String commandError = " ERROR";
	public String syntaxError = " SYNTAX ERROR";
	public String unrecognized = " UNKNOWN";
	public String fileError = " FILE ERROR";
	public String registerOk = " REGISTER OK";
	public String registerSyntaxError = "SYNTAX ERROR";
	public String updated = " UPDATE STARTED";
	public String updateSuccessText = "Firmware update OK";
	public String updateFailedText = "Firmware update FAILED";

	public String activeLabel = "on";
	public String inactiveLabel = "off";
	public String remainingLabel = "in";

	/**
	 * These are the names of the level events, one for the start and one for the end of the high,
	 * low and band levels.
	 */
	public String highStartName = "High level";
	public String highEndName = "High level end";
	public String lowEndName = "Low level end";
	public String lowStartName = "Low level";
	public String bandEndName = "Band end";
	public String bandStartName = "Band";
}
