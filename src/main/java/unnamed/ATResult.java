package unnamed;

/**
 * Receiver of the asynchronous response of an AT command. AtCommand keeps one as the pending
 * payload of the running command; CommandTask hands it on and does nothing with it.
 */
public interface ATResult {
}
