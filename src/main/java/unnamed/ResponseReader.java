package unnamed;

import com.cinterion.internal.ATCommandHelper;
import org.apache.regexp.RE;
import org.apache.regexp.StringCharacterIterator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Accumulates modem output until it ends in a recognised final result line, then hands the whole
 * text back.
 */
final class ResponseReader {
    private static final byte TYPE_OK_ERROR = 1;
    private static final byte TYPE_NO_CARRIER = 2;
    private static final byte TYPE_SBC_ERROR = 3;
    private static final byte TYPE_PROMPT = 4;
    private static final byte TYPE_OTA = 5;

    private static final String RX_CR_LF = "(\r\n)";
    private static final String RX_OK_ERROR = RX_CR_LF + "+(OK|ERROR|ABORTED)" + RX_CR_LF + "+";
    private static final String RX_NO_CARRIER = RX_CR_LF + "+(BUSY|NO DIALTONE|NO CARRIER|NO ANSWER)" + RX_CR_LF + "+";
    private static final String RX_CONNECT = RX_CR_LF + "+CONNECT( \\d+((/\\D+)*))*" + RX_CR_LF + "+";
    private static final String RX_SBC_ERROR = RX_CR_LF + "+\\+CM(E|S) ERROR: .+" + RX_CR_LF + "+";
    /**
     * The data prompt has no trailing line break, so it must be the very end of the buffer.
     */
    private static final String RX_PROMPT = RX_CR_LF + "+> $";
    private static final String RX_OTA_INTEGRITY = RX_CR_LF + "\\^SISW: [0-9,]+" + RX_CR_LF + "+";

    private final AtCommand port;
    private final RE[] patterns;
    private StringBuffer buffer;
    private byte[] readBuffer;
    private int matchIndex;

    private ResponseReader(AtCommand owner) {
        port = owner;

        // The pattern index becomes matchIndex, so index 0 is CONNECT, the result endedInConnect
        // reports.
        patterns = new RE[6];
        patterns[0] = new RE(RX_CONNECT);
        patterns[TYPE_OK_ERROR] = new RE(RX_OK_ERROR);
        patterns[TYPE_NO_CARRIER] = new RE(RX_NO_CARRIER);
        patterns[TYPE_SBC_ERROR] = new RE(RX_SBC_ERROR);
        patterns[TYPE_PROMPT] = new RE(RX_PROMPT);
        patterns[TYPE_OTA] = new RE(RX_OTA_INTEGRITY);

        buffer = new StringBuffer(256);
        readBuffer = new byte[256];
        matchIndex = -1;
    }

    ResponseReader(AtCommand owner, byte unused_) {
        this(owner);
    }

    /** Takes the whole buffer and clears it. */
    public final String getText() {
        String response = buffer.toString();
        buffer.setLength(0);
        matchIndex = -1;
        return response;
    }

    /** Number of chars buffered. */
    public final int length() {
        return buffer.length();
    }

    /** True when the last response taken ended in CONNECT (data mode). */
    public final boolean endedInConnect() {
        return (matchIndex == 0);
    }

    /** Reads the waiting URC bytes into the buffer. */
    public final void readUrc() {
        fill(true);
    }

    /** Reads the waiting response bytes; returns and clears the buffer once it ends in a final result, else null. */
    public final String takeText() {
        fill(false);
        matchIndex = -1;
        if (buffer.length() > 0) {
            String response = buffer.toString();
            // Patterns are tried in index order and the first hit wins; on no hit the text stays
            // buffered for the next call.
            for (int i = 0; i < patterns.length; i++) {
                if (patterns[i].match(new StringCharacterIterator(response), 0)) {
                    matchIndex = i;
                    buffer.setLength(0);
                    // The transparent data state announces its end to the event handler before
                    // the state is reset to dead.
                    if (AtCommand.getState(port) == AtCommand.S_TDM_TD) {
                        AtCommand.getListeners(port).dispatch(3, false, null);
                    }
                    AtCommand.setState(port, AtCommand.S_DEAD);
                    return response;
                }
            }
        }
        return null;
    }

    private void fill(boolean urc_) {
        try {
            int read;
            do {
                if (urc_) {
                    read = ATCommandHelper.nativeReadUrc(AtCommand.getHandle(port), readBuffer, 0, readBuffer.length);
                } else {
                    read = ATCommandHelper.nativeReadBytes(AtCommand.getHandle(port), readBuffer, 0, readBuffer.length);
                }
                if (read > 0) {
                    try {
                        // Modem responses are ASCII; the platform default charset is only a
                        // fallback.
                        buffer.append(new String(readBuffer, 0, read, "US-ASCII"));
                    } catch (UnsupportedEncodingException e) {
                        buffer.append(new String(readBuffer, 0, read));
                    }
                }
            } while (read >= readBuffer.length);
        } catch (IOException e) {
            // read errors are ignored
        }
    }

}
