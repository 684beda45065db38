package unnamed;

public final class ModemPort {
    private AtCommand modem;
    private final Object lock = new Object();

    public ModemPort(boolean echo, String label) throws ATException {
        modem = new AtCommand(echo);
        new StringBuffer("@").append(label);
    }

    public final String sendRaw(String command) throws ATException {
        String result;

        // Serialises commands so two threads cannot interleave their exchanges with the modem.
        synchronized (lock) {
            result = modem.execute(command);
        }

        return result;
    }

    public final String sendCommand(String command) throws ATException {
        String upper = command.toUpperCase();

        // The check ignores case; the command itself is sent unchanged, with CR appended.
        if (!upper.startsWith("AT")) {
            throw new ATException("AT command has to begin with 'AT'");
        }

        String response = sendRaw(new StringBuffer().append(command).append("\r").toString());

        // Success needs a full CR LF OK CR LF; anything else throws, quoting command and response.
        if (response.indexOf("\r\nOK\r\n") < 0) {
            throw new ATException(new StringBuffer("AT command has failed. Original command '").append(command).append("', response '").append(response).append("'.").toString());
        }

        return response;
    }

    public final void close() {
        modem.close();
    }

    final void setListener(Logger listener) {
        modem.addListener(listener);
    }
}
