package unnamed;

/**
 * Helpers on event addresses: the upper 7 bits (address & 0xFE00) give the event group, the low
 * 9 bits the point number.
 */
public final class AddressUtil {

	/**
	 * True for the groups AnalogInput posts: level transitions (0x0400-0x0A00, 0x2C00, 0x2E00),
	 * mode switches (0x1400, 0x1600) and value changes (0x8000).
	 */
	public static boolean isAnalog(int address) {
		// Masks off the 9-bit point number. For example, 0x0A03 tests as group 0x0A00 and is
		// analog.
		switch (address & 0xFE00) {
			case 0x0400:
			case 0x0600:
			case 0x0800:
			case 0x0A00:
			case 0x1400:
			case 0x1600:
			case 0x2C00:
			case 0x2E00:
			case 0x8000:
				return true;
			default:
				return false;
		}
	}
}
