/*
 * Holds one client's name and deadline; a zero deadline means never kicked, so it cannot expire
 * until its first timeout is set.
 */
package unnamed;

final class WatchdogClient {
	
	private String name;
	private long deadline = 0;
	
	public WatchdogClient(Watchdog parent, String name) {
		this.name = name;
	}
	
	public final boolean isExpired(long now) {
		if((now < deadline) || (deadline == 0)) return false;
		return true;
	}
	
	public final void setTimeoutSeconds(long seconds) {
		deadline = Clock.now()+(seconds*1000);
	}
	
	public final String getName() {return name;}

}
