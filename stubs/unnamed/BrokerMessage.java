/*
 * Stand-in for the MQTT client library's message (Eclipse Paho MqttMessage, renamed in this tree):
 * a thin subclass of org.eclipse.paho.client.mqttv3.MqttMessage (payload, QoS, retained flag).
 */
package unnamed;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class BrokerMessage extends MqttMessage {

    public BrokerMessage(byte[] payload) {
        super(payload);
    }
}
