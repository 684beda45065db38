package com.dornelia.config;

import java.util.Vector;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/** The far side of the broker for the reporter tests: mosquitto on localhost, port from -Dmqtt.port. */
class MqttProbe implements MqttCallback {

    /**
     * Read from the mqtt.port system property, 1883 when unset.
     */
    static final int PORT = Integer.getInteger("mqtt.port", 1883).intValue();

    final MqttClient client;
    /** {topic, payload, retained} of every message seen, in arrival order. */
    final Vector seen = new Vector();

    MqttProbe(String filter) throws Exception {
        // nanoTime keeps client ids distinct, so a second probe (the late subscriber) does not
        // displace the first on the broker.
        client = new MqttClient("tcp://localhost:" + PORT, "probe" + System.nanoTime(), new MemoryPersistence());
        client.setCallback(this);
        client.connect();
        client.subscribe(filter);
    }

    /** The first message after index from whose topic starts with topic and whose payload contains text. */
    synchronized String[] await(int from, String topic, String text, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        for (int i = from;; ) {
            for (; i < seen.size(); i++) {
                String[] m = (String[]) seen.elementAt(i);
                if (m[0].startsWith(topic) && m[1].indexOf(text) >= 0) {
                    return m;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    void publish(String topic, String payload) throws Exception {
        // QoS 0, not retained.
        client.publish(topic, payload.getBytes(), 0, false);
    }

    public synchronized void messageArrived(String topic, MqttMessage message) {
        // Payload decoded with the platform charset. The retained flag is kept as "true" or
        // "false".
        seen.addElement(new String[] {topic, new String(message.getPayload()), String.valueOf(message.isRetained())});
        notifyAll();
    }

    public void connectionLost(Throwable cause) {
    }

    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
