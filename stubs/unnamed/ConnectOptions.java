/*
 * Stand-in for the MQTT client library's connect options (Eclipse Paho MqttConnectOptions, renamed
 * in this tree): a thin subclass; setKeepAlive is Paho's setKeepAliveInterval.
 */
package unnamed;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class ConnectOptions extends MqttConnectOptions {

    public ConnectOptions() {
        super();
    }

    /** Keep-alive interval in seconds. */
    public void setKeepAlive(int seconds) {
        setKeepAliveInterval(seconds);
    }
}
