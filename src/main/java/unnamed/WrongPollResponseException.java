/*
 * A protocol error raised when a poll answer carries a different command from the one expected. It
 * keeps both command codes, their names and the packet text. getMessage rebuilds "wrong response,
 * expected cmd=0x.. (name), received cmd=0x.. (name), pckt=packet" on every call.
 */
package unnamed;

public final class WrongPollResponseException extends ProtocolException {

	private int received;
	private int expected;
	
	private String receivedName;
	private String expectedName;
	
	private String packet;
	
	/**
	 * Takes the expected command before the received one; both codes are plain ints, so swapping
	 * the arguments compiles but reverses the message.
	 */
	public WrongPollResponseException(int expectedCmd, String expectedCmdName,
								  int receivedCmd, String receivedCmdName,
								  String packet) {
		
		this.received = receivedCmd;
		this.expected = expectedCmd;
		this.packet = packet;
		
		this.receivedName = receivedCmdName;
		this.expectedName = expectedCmdName;
	}
	
	public final String getMessage() {
			
		StringBuffer sb = new StringBuffer();
		sb.append("wrong response, ");
		
		sb.append("expected cmd=0x").append(HexFormat.format(this.expected, 2));
		sb.append(" (").append(this.expectedName).append("), ");
		
		sb.append("received cmd=0x").append(HexFormat.format(this.received, 2));
		sb.append(" (").append(this.receivedName).append(")");
		
		sb.append(", ");
		
		sb.append("pckt=").append(this.packet);

		return sb.toString();
	}

}
