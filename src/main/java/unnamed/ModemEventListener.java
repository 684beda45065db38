package unnamed;

/**
 * Receives the ModemEvents of ModemController (see ModemController.addListener).
 */
public interface ModemEventListener {

    /**
     * The event cannot be changed by a listener; all its fields are final.
     */
    void onModemEvent(ModemEvent event);
}
