package com.dornelia.config;

/**
 * The local serial port (COM0) towards slave devices: its line settings, the protocol spoken on it
 * and two protocol parameters for the bridge.
 */
public final class LocalSettings {

	/** "baudrate=..;bitsperchar=..;parity=none|even|odd;"; empty means 115200 8N1. */
	public String serialConfig = "";
	/** 10 FATEK-like, 20 Modbus-like master; 21 bridge variant. */
	public int slaveProtocol;
	public int paramA;
	public int paramB;

	public String toString() {
		// An empty serialConfig shows as '' and stands for 115200 8N1. Both params are always
		// printed.
		return "serial='" + serialConfig + "' protocol=" + slaveProtocol + " params=" + paramA + "," + paramB;
	}
}
