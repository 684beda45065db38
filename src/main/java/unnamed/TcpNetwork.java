package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import org.eclipse.paho.client.mqttv3.MqttException;

public final class TcpNetwork implements NetworkConnection {
		
	private SocketConnection socket;
	
	private InputStream inputStream;
	private OutputStream outputStream;
			
	private ConnectionSettings settings;
	private String url;	
	
	private static String logName;
	private TraceLogger logger;
	private static Class classRef;
	
	static {
		Class cls;
		// Class "n" only supplies the class label for log calls; if it is missing, class
		// initialization fails.
		if (((cls = classRef) != null) || (cls = classRef = classForName("n")) != null) {
			logName = cls.getName();
		}
	}

	public TcpNetwork(String host, int port) {

		logger = LoggerFactory.createLogger();
		
		this.settings = ConnectionSettings.getInstance();
		
		url = new StringBuffer("socket://")
		.append(host)
		.append(":")
		.append(port)
		.append(';')
		.append("bearer_type").append('=').append(settings.getBearerType())
		.append(';')
		.append("access_point").append('=').append(settings.getAccessPoint())
		.append(';')
		.append("username").append('=').append(settings.getUsername())
		.append(';')
		.append("password").append('=').append(settings.getPassword())
		.append(';')
		.append("timeout").append('=').append(settings.getTimeout())
		.toString();

	}
	
	public final void open() {
		try {
			logger.logDebug(logName, "start", "252", new Object[] { url });
			
			// Only the socket URL is opened here; any IOException is logged, closes the socket if it
			// was opened, and is rethrown unchecked as MqttException 32103.
			socket = (SocketConnection) Connector.open(url);
			
			// A linger time of 5 lets closing the socket wait up to 5 seconds for pending output.
			socket.setSocketOption( SocketConnection.LINGER, 5 );

			inputStream = socket.openInputStream();
			outputStream = socket.openOutputStream();
			
		} catch (IOException e) {
			logger.logError(logName, "start", "250", null, e);
			// socket is non-null here only after Connector.open has returned, so a failure while
			// opening either stream still closes the socket.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e2) {
				}
			}
			
			throw sneakyThrow(new MqttException(MqttException.REASON_CODE_SERVER_CONNECT_ERROR, e));
		}
	}
	
	public final InputStream getInputStream()  {
		
		return inputStream;
	}
	
	public final OutputStream getOutputStream()  {
		
		return outputStream;
	}

	/**
	 * Closes in stream-then-socket order, and the first failure stops the remaining closes and is
	 * rethrown. Requires a prior successful open.
	 */
	public final void close() {
		try {
			inputStream.close();
			outputStream.close();
			socket.close();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public final String getUrl() {
		return url!=null? url : "";
	}
	
	private static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// T is inferred as RuntimeException at each call site, so the compiler accepts the throw;
		// the cast is erased, so the original checked exception propagates unchanged. The declared
		// return type lets callers write throw sneakyThrow(...).
		throw (T) t;
	}
}
