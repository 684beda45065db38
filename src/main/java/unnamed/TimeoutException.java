/*
 * A protocol error that keeps the command code, command name and packet text of a request that
 * timed out. getMessage rebuilds "timeout, cmd=0x.. (name), pckt=packet" on every call, formatting
 * the code with HexFormat at width 2.
 */
package unnamed;

public final class TimeoutException extends ProtocolException {

	private int cmd;
	private String cmdName;
	private String packet;
	
	public TimeoutException(int cmd, String cmdName, String packet) {
		this.cmd = cmd;
		this.packet = packet;
		this.cmdName = cmdName;
	}
	
	public final String getMessage() {
			
		StringBuffer sb = new StringBuffer();
		sb.append("timeout, ");
		
		sb.append("cmd=0x").append(HexFormat.format(this.cmd, 2));
		sb.append(" (").append(this.cmdName).append(")");
		sb.append(", ");
		
		sb.append("pckt=").append(this.packet);

		return sb.toString();
	}

}
