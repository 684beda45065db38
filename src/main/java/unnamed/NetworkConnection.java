package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Transport of the MQTT client: one network connection to the broker.
 */
public interface NetworkConnection {

	/** Opens the connection and its streams. */
	void open() throws MqttException;

	/**
	 * For use after open has returned, since open is what opens the streams.
	 */
	InputStream getInputStream();

	OutputStream getOutputStream();

	/** Closes the streams and the connection. */
	void close() throws IOException;

	/** The URL the connection was opened with. */
	String getUrl();
}
