package unnamed;

/**
 * I/O address of one element: the bus, the slave on that bus, the kind of signal and the
 * channel. It names an input or output for the element managers and for the board or bus
 * thread that feeds it, and serves as a Hashtable key.
 */
public final class CalibrationKey
{
	/** Bus: 3 = on the device or its local board, 4 = slave on a serial bus. */
	public int busType;
	/** Slave index on the bus (index into DeviceConfig.serials). */
	public int channelIndex;
	/** Kind of signal: 0 = digital input, 1 = digital output, 2 = analog input. */
	public int kind;
	/** Channel number on the board or slave. */
	public int index;

	/** An empty address (all zero), filled in by the configuration loader. */
	public CalibrationKey()
	{
	}

	/**
	 * Fields are public and mutable; changing one while the key is in a Hashtable loses the entry,
	 * because its hash no longer matches.
	 */
	public CalibrationKey(int busType, int channelIndex, int kind, int index)
	{
		this.busType = busType;
		this.channelIndex = channelIndex;
		this.kind = kind;
		this.index = index;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof CalibrationKey)) return false;
		CalibrationKey other = (CalibrationKey) obj;
		return other.busType == busType && other.channelIndex == channelIndex
			&& other.kind == kind && other.index == index;
	}

	/**
	 * Uses the same four fields as equals. Example: (3, 0, 1, 5) gives ((3*31+0)*31+1)*31+5 =
	 * 89409.
	 */
	public int hashCode()
	{
		return ((busType * 31 + channelIndex) * 31 + kind) * 31 + index;
	}

	public String toString()
	{
		return "bus=" + busType + " slave=" + channelIndex + " kind=" + kind + " index=" + index;
	}
}
