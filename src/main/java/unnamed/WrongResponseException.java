/*
 * Checked protocol error holding the expected and received command codes and the frame text.
 * getMessage formats each code in hex, followed by its CommandSession.commandName label (54 has
 * none, so it shows "?"), and then appends the frame text.
 */
package unnamed;

public final class WrongResponseException extends ProtocolException {
    private int receivedCmd;
    private int expectedCmd;
    private String packet;

    public WrongResponseException(final int expectedCmd, final int receivedCmd, final String packet) {
        this.expectedCmd = expectedCmd;
        this.receivedCmd = receivedCmd;
        this.packet = packet;
    }

    public final String getMessage() {
        String s = new StringBuffer().append("wrong response, expected cmd=0x").append(HexFormat.format(this.expectedCmd, 2)).append(" (").append(CommandSession.commandName(this.expectedCmd)).append("), received cmd=0x").append(HexFormat.format(this.receivedCmd, 2)).append(" (").append(CommandSession.commandName(this.receivedCmd)).append(")").toString();
        s = new StringBuffer().append(s).append(", pckt=").append(this.packet).toString();
        return s;
    }
}
