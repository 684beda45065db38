package com.dornelia.config;

/**
 * GPRS access (APN and its credentials) and the TCP configurator server the unit connects to.
 */
public final class GprsSettings {

	public String accessPoint = "internet";
	public String apnUser = "";
	public String apnPassword = "";
	/** A call from this number starts the TCP configurator. */
	public String configuratorNumber = "";
	public String configHost = "";
	public int configPort;
	/** Keep a TCP configurator session up (PollTask restarts it). */
	public boolean configConnect;

	/** Called after SET changed a value: stores it in the brick; readers use the fields directly. */
	public void apply() {
		DeviceConfig.applySettings();
	}

	public String toString() {
		// apnPassword is left out of this text so the listing never shows it, while the user and
		// the configurator phone are shown.
		return "apn='" + accessPoint + "' user='" + apnUser + "' cfgphone='" + configuratorNumber + "' cfg=" + configHost + ":"
				+ configPort + (configConnect ? " connect" : "");
	}
}
