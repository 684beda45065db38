/*
 * Tracks one slave's communication state and the last timestamp, tied to its ConnectionOwner;
 * toString turns the state codes 0 to 3 into readable names.
 */
package unnamed;

final class DeviceState extends Object
{
	public int								state			= -1;
	public long								lastTimestamp= -1;

	public ConnectionOwner owner;




	/**
	 * Only owner is stored. state and lastTimestamp start at -1, which toString prints as UNKNOWN
	 * and -1.
	 */
	public DeviceState(CommandContext context, ConnectionOwner owner)
	{
		super();
		this.owner	=	owner;
	}

	/** The same per-slave state, kept by the protocol proxy. */
	public DeviceState(SlaveProtocolThread thread, ConnectionOwner owner)
	{
		super();
		this.owner	=	owner;
	}


	public final String toString()
	{
		String s = "" + "state=";
		switch ( state )
		{
			case 0:
				s = s + "OK";
				break;
			case 1:
				s = s + "PRE_ERROR_FROM_OK";
				break;
			case 2:
				s = s + "PRE_ERROR_FROM_UNKNOWN";
				break;
			case 3:
				s = s + "ERROR";
				break;
			default:
				s = s + "UNKNOWN";
				break;
		}
		return s + " last=" + lastTimestamp;
	}

}
