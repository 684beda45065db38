package unnamed;

/**
 * A configured device on a serial or bus line, an element of DeviceConfig.serials. Element 0 is
 * the unit itself; the others are slaves (Modbus or bridge devices) polled through it.
 */
public final class ConnectionOwner {

	/** Name put before event SMS (element 0). */
	public String name = "";
	/** Bus slave address. */
	public int address;
	/** Second bus address the device answers to. */
	public int altAddress;
	/** Index of the device's slot on the slave board. */
	public int slaveIndex;
	/** Slot number reported in the configurator's HELLO. */
	public int slot;
	/** Kind of device; 0xFE is a Modbus device. */
	public int deviceType;
	/** High and low part of the device's number, "MDB" + (addressHigh << 8 | addressLow). */
	public int addressHigh;
	public int addressLow;
	/** Reply timeout in units of 100 ms. */
	public int timeout = 50;

	/**
	 * Defaults: timeout 50 (5 s), every other number 0, name empty.
	 */
	public ConnectionOwner() {
	}

	/**
	 * Copies field by field; a new field must be added here, or copies lose it.
	 */
	public ConnectionOwner(ConnectionOwner other) {
		name = other.name;
		address = other.address;
		altAddress = other.altAddress;
		slaveIndex = other.slaveIndex;
		slot = other.slot;
		deviceType = other.deviceType;
		addressHigh = other.addressHigh;
		addressLow = other.addressLow;
		timeout = other.timeout;
	}

	public String toString() {
		// deviceType is printed in hex, so a Modbus device shows type=0xfe.
		return "'" + name + "' type=0x" + Integer.toHexString(deviceType) + " addr=" + address + "/" + altAddress
				+ " slave=" + slaveIndex + " slot=" + slot + " timeout=" + timeout;
	}
}
