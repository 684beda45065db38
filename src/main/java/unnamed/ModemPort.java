/*
 * Wraps one AtCommand channel. Raw writes are serialized on a private lock, and full commands are
 * checked to start with AT and to answer OK.
 */
package unnamed;

public final class ModemPort {
    private AtCommand modem;
    private final Object lock = new Object();

    public ModemPort(boolean csdSupport, String label) throws ATException {
        modem = new AtCommand(csdSupport);
        new StringBuffer("@").append(label);
    }

    public final String sendRaw(String command) throws ATException {
        synchronized (lock) {
            return modem.execute(command);
        }
    }

    public final String sendCommand(String command) throws ATException {
        if (!command.toUpperCase().startsWith("AT")) {
            throw new ATException("AT command has to begin with 'AT'");
        }

        // Appends a carriage return to end the command line, then sends it through sendRaw, which
        // holds the lock.
        String response = sendRaw(new StringBuffer().append(command).append("\r").toString());

        // Success needs OK on its own CRLF-framed line anywhere in the reply. Any other reply
        // throws, with both the command and the reply in the message.
        if (response.indexOf("\r\nOK\r\n") < 0) {
            throw new ATException(new StringBuffer("AT command has failed. Original command '").append(command).append("', response '").append(response).append("'.").toString());
        }

        return response;
    }

    public final void close() {
        modem.close();
    }

    final void addListener(Logger listener) {
        modem.addListener(listener);
    }
}
