/*
 * Stand-in for the MQTT client library's synchronous client (Eclipse Paho MqttClient, renamed in
 * this tree). A thin adapter handing on to org.eclipse.paho.client.mqttv3.MqttClient: Paho's
 * exceptions become CommException / ResponseErrorException with the same reason code, the
 * two-argument disconnect is Paho's disconnectForcibly, and Paho's callback is bridged to
 * BrokerCallback.
 */
package unnamed;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

public class BrokerClient {

    /**
     * Paho's worker threads and keep-alive pings run on this pool instead of Paho's own threads and
     * java.util.Timer: under MicroEmulator the MIDlet class loader rewrites Paho's new Timer(String)
     * to its MIDletTimer, which has no such constructor, and the connection would die on CONNACK.
     */
    private static final ScheduledExecutorService WORKERS = Executors.newScheduledThreadPool(10);

    private final MqttClient client;

    public BrokerClient(String serverUri, String clientId, ClientPersistence persistence) throws CommException {
        try {
            client = new MqttClient(serverUri, clientId, persistence, WORKERS);
        } catch (MqttException e) {
            throw wrap(e);
        }
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    /** Disconnects, letting work finish for quiesceMs, then waits at most timeoutMs. */
    public void disconnect(long quiesceMs, long timeoutMs) throws CommException {
        try {
            client.disconnectForcibly(quiesceMs, timeoutMs);
        } catch (MqttException e) {
            throw wrap(e);
        }
    }

    public void close() throws CommException {
        try {
            client.close();
        } catch (MqttException e) {
            throw wrap(e);
        }
    }

    public void connect(ConnectOptions options) throws CommException {
        try {
            client.connect(options);
        } catch (MqttException e) {
            // A connect cut short (the caller's watchdog interrupts it) leaves Paho's attempt and
            // socket open, and Paho's close() refuses while connecting: end the attempt here.
            try {
                client.disconnectForcibly(0, 0, false);
            } catch (MqttException ignored) {
            }
            throw wrap(e);
        }
    }

    public void subscribe(String topicFilter) throws CommException {
        try {
            client.subscribe(topicFilter);
        } catch (MqttException e) {
            throw wrap(e);
        }
    }

    public void publish(String topic, BrokerMessage message) throws CommException {
        try {
            client.publish(topic, message);
        } catch (MqttException e) {
            throw wrap(e);
        }
    }

    public void setCallback(final BrokerCallback callback) {
        if (callback == null) {
            client.setCallback(null);
            return;
        }
        client.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) {
                callback.onConnectionLost(cause);
            }

            public void messageArrived(String topic, MqttMessage message) {
                BrokerMessage copy = new BrokerMessage(message.getPayload());
                copy.setQos(message.getQos());
                copy.setRetained(message.isRetained());
                callback.onMessageArrived(topic, copy);
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
    }

    /** Paho's security exception becomes ResponseErrorException, any other CommException. */
    private static CommException wrap(MqttException e) {
        if (e instanceof CommException) {
            return (CommException) e;
        }
        if (e instanceof MqttSecurityException) {
            return new ResponseErrorException(e.getReasonCode(), e.getCause());
        }
        return new CommException(e.getReasonCode(), e.getCause());
    }
}
