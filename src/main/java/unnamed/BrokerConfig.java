/*
 * Holds the connection settings for a broker: host, port, protocol and a polling interval, with
 * flag bits that switch the connection and periodic sending on.
 */
package unnamed;

public final class BrokerConfig 
			{

	public int															flags							=	2;
	public int															retryCount				=	-1;
	public int															port							=	1883;
	public int															protocol					=	0;

	public int															interval					=	60;
	public String														host							=	"broker.example";


	
	public final String toString()
	{
		return	  (this.isEnabled() ? "ENABLED" : "disabled")
							+	" f=0x" + HexFormat.toHex(this.flags, 2)
							+ " " + ((this.protocol == 1) ? "ssl://" : ((this.protocol == 0) ? "tcp://" : "?://"))
							+ this.host
							+ ":" + this.port
							+	" interval=" + (this.isPeriodic() ? "" : "disabled ")
							+ this.interval
							;
			}
	

	/**
	 * Tests bit 0 of flags. The default flags value of 2 therefore reports disabled.
	 */
	public final boolean 
	isEnabled()
	{
		if((this.flags & 1) != 0)
			return true;
		return false;
	}
	
	/**
	 * Needs both bit 1 of flags and a positive interval. For example, flags 2 with interval 0
	 * gives false, while flags 2 with interval 60 gives true.
	 */
	public final boolean 
	isPeriodic()
	{
		if(((this.flags & 2) != 0) && (this.interval > 0))
			return true;
		
		return false;
	}
}
