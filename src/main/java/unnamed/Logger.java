package unnamed;

/**
 * Listener of unsolicited result codes (URCs) of an AT channel, registered with
 * AtCommand.addListener. Each URC text is passed to write on its own CommandTask thread.
 */
public interface Logger {

    /**
     * @param urcText the whole text of one URC, e.g. "\r\n+CLIP: \"123\",129\r\n"
     */
    void write(String urcText);
}
