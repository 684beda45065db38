/*
 * Stand-in for the MQTT client library's general exception (Eclipse Paho MqttException, renamed
 * in this tree). It is a thin subclass of org.eclipse.paho.client.mqttv3.MqttException, so the
 * reason codes and messages are Paho's.
 */
package unnamed;

import org.eclipse.paho.client.mqttv3.MqttException;

public class CommException extends MqttException {

    public CommException(int reasonCode) {
        super(reasonCode);
    }

    public CommException(int reasonCode, Throwable cause) {
        super(reasonCode, cause);
    }
}
