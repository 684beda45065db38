package unnamed;

/**
 * Callback type that receives one SmsMessage2 per call.
 */
public interface SmsListener {
    void onMessage(SmsMessage2 message);
}
