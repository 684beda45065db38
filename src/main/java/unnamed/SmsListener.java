package unnamed;

/**
 * Callback type that receives one SmsEvent per call.
 */
public interface SmsListener {
    void onMessage(SmsEvent message);
}
