/*
 * Stand-in for the MQTT client library's message store (Eclipse Paho, renamed in this tree):
 * hands on to Paho's in-memory persistence.
 */
package unnamed;

import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class ClientPersistence extends MemoryPersistence {

    public ClientPersistence() {
        super();
    }
}
