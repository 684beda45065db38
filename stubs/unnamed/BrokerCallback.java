/*
 * Stand-in for the MQTT client library's callback (Eclipse Paho MqttCallback, renamed in this tree
 * with other method names). BrokerClient bridges Paho's callback to it.
 */
package unnamed;

public interface BrokerCallback {

    /** The connection to the broker was lost. */
    void onConnectionLost(Throwable cause);

    /** A message arrived on a subscribed topic. */
    void onMessageArrived(String topic, BrokerMessage message);
}
