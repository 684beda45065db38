package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The field-bus master protocol that CommandContext uses when protocolType is 10. Its exchanges
 * are not defined yet, so every request ends as an unanswered one (TimeoutException) and
 * CommandContext treats the slaves as silent.
 */
public final class ProtocolTypeA extends Poller {
    private final InputStream input;
    private final OutputStream output;
    /** Reply timeout in ms. */
    private int responseTimeout = 1000;
    private int logLevel;

    public ProtocolTypeA(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    public final void run() {
        while (p_running) {
            try {
                sleep(this.responseTimeout);
            } catch (InterruptedException ex) {
            }
        }
    }

    private TimeoutException noReply(String name, ElementAddress addr) {
        if (this.logLevel >= 5) {
            Utils.log("@Comm", "protocol 10: no exchange for " + name + " " + addr);
        }
        return new TimeoutException(0, name, addr.toString());
    }

    public final void sendCommand(ElementAddress addr, ElementPacket pkt)
            throws IOException, InterruptedException, TimeoutException, WrongResponseException2 {
        throw noReply("read bit", addr);
    }

    public final void sendCommandFlagged(ElementAddress addr, boolean flag, ElementPacket pkt)
            throws IOException, InterruptedException, TimeoutException, WrongResponseException2 {
        throw noReply("write bit", addr);
    }

    public final void receiveResponse(ElementAddress addr, ElementPacket pkt)
            throws IOException, InterruptedException, TimeoutException, WrongResponseException2 {
        throw noReply("read register", addr);
    }

    public final void sendWithTimeout(ElementAddress addr, long value, ElementPacket pkt)
            throws IOException, InterruptedException, TimeoutException, WrongResponseException2 {
        throw noReply("write register", addr);
    }

    /** Sets the reply timeout in ms. */
    public final void setPeriod(int ms) {
        this.responseTimeout = ms > 0 ? ms : 1000;
    }

    /** Sets the log level. */
    public final void setTimeout(int level) {
        this.logLevel = level;
    }
}
