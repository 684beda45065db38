/*
 * A thread tied to one named mux device. When it runs, it closes its output stream, then its input
 * stream, then its connection, skipping any that are null, and then logs that it finished.
 * shutdown clears the running flag and interrupts the thread, but run never reads that flag.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

public final class ConnectionThread extends Thread {
	
	private boolean running = false;
	private Connection connection;
	private InputStream inputStream;
	private OutputStream outputStream;
	
	private int logLevel = 3;	
	private final Object lock = new Object();
	
	private String muxName;
	private String label;

	public ConnectionThread(String device, String name) {
		this.muxName = device;
		this.label = name;
	
	}
	
	public final void shutdown() {
		running = false;
		this.interrupt();
	}

	/**
	 * Prints only when logLevel is at least the message level, so at the default of 3 the level-4
	 * "Thread finished." message in run is not printed.
	 */
	private void log(String str, int level) {
		if (logLevel >= level) {
			Utils.log("@Mux " + muxName, str);
		}
	}
	
	public final void run() {
		ConnectionThread thread = this;
		try {
			// Streams or a connection that were never set are skipped.
			if (thread.outputStream != null) thread.outputStream.close();
		} catch (IOException e) {
		}
		try {
			if (thread.inputStream != null) thread.inputStream.close();
		} catch (IOException e) {
		}
		// Unlike the two stream closes above, which swallow their errors, a failed connection
		// close prints its stack trace.
		try {
			if (thread.connection != null) thread.connection.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Cleared after closing so the field no longer refers to the closed connection.
		thread.connection = null;
		log("Thread finished.", 4);
	}

	public final String getMuxName() {
		return this.muxName;
	}

}
