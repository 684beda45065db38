package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SecureConnection;
import javax.microedition.io.SocketConnection;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * TLS connection to the broker: the same as TcpNetwork, opened through the J2ME Connector with an
 * ssl:// URL carrying the bearer settings as options.
 */
public final class SslNetwork implements NetworkConnection {

	private static final String logName = "SslNetwork";

	private SecureConnection socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private String url;
	private TraceLogger logger;

	/**
	 * The bearer options are read from ConnectionSettings at construction, so a later change to
	 * those settings reaches only a new instance.
	 */
	public SslNetwork(String host, int port) {
		logger = LoggerFactory.createLogger();
		ConnectionSettings settings = ConnectionSettings.getInstance();
		url = new StringBuffer("ssl://")
		.append(host)
		.append(":")
		.append(port)
		.append(";bearer_type=").append(settings.getBearerType())
		.append(";access_point=").append(settings.getAccessPoint())
		.append(";username=").append(settings.getUsername())
		.append(";password=").append(settings.getPassword())
		.append(";timeout=").append(settings.getTimeout())
		.toString();
	}

	/** Opens the secure socket; an IOException becomes MqttException 32103 (server connect error). */
	public final void open() throws MqttException {
		try {
			logger.logDebug(logName, "start", "252", new Object[] { url });
			socket = (SecureConnection) Connector.open(url);
			// A linger of 5 lets close wait briefly for unsent data; SocketConnection defines this
			// option in seconds.
			socket.setSocketOption(SocketConnection.LINGER, 5);
			inputStream = socket.openInputStream();
			outputStream = socket.openOutputStream();
		} catch (IOException e) {
			logger.logError(logName, "start", "250", null, e);
			// An IOException from opening the socket or either stream reaches the client as one
			// server connect error, with the cause kept.
			throw new MqttException(MqttException.REASON_CODE_SERVER_CONNECT_ERROR, e);
		}
	}

	public final InputStream getInputStream() {
		return inputStream;
	}

	public final OutputStream getOutputStream() {
		return outputStream;
	}

	public final void close() throws IOException {
		inputStream.close();
		outputStream.close();
		socket.close();
	}

	public final String getUrl() {
		return url != null ? url : "";
	}
}
