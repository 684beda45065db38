/*
 * Supervises registered clients from one background thread that wakes every second; each client
 * must be kicked with a fresh timeout before its deadline passes. If some client stays expired for
 * three minutes, the log is rotated and the modem is reset. setModem must be called before a reset
 * can reach the modem.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import com.dornelia.config.FileLogger;

public final class Watchdog extends Thread {

	private static Watchdog instance = null;
	private static ModemPort modem = null;

	private boolean running = false;
	private Hashtable clients = new Hashtable();

	public static Watchdog getInstance() {
		if(instance==null) {
			instance = new Watchdog();
		}
		return instance;
	}
	
	public static void setModem(ModemPort modem) {
		Watchdog.modem = modem;
	}
	
	public final void startWatchdog() {
		running = true;
		this.start();
	}
	
	public final void stopWatchdog() {
		running = false;
		this.interrupt();
	}

	private static void log(String msg) {
		Utils.log("@Watchdog", msg);
	}
	
	public final void run() {
		// Time of the last tick with no expired client; a reset waits until this is 180000 ms old.
		long lastOkDate = Clock.now();
		String badClient = "-";
		while(running) {
			try {
				sleep(1000);
				long now = Clock.now();
				boolean allGood = true;
				Enumeration it = clients.elements();
				while(it.hasMoreElements()) {
					WatchdogClient client = (WatchdogClient) it.nextElement();
					if(client.isExpired(now)) {
						allGood = false;
						badClient = client.getName();
						log("[ERROR] - Client is not responding: "+badClient);  
					}
				}
				if(allGood) {
					lastOkDate = now;
				} else {
					// Repeats on every later failing tick, since lastOkDate stays put; the reset
					// task sends its command only once.
					if(now-lastOkDate>=180000) {
						// We have to reset
						log("[ERROR] - Patience is over --> RESET");
						FileLogger.getInstance().addRecord(7, "Watchdog", "Not responding client: "+badClient);
						resetDevice(5);
					}
				}
			}
			catch(InterruptedException ie) {
				// This happens when stopping, pass and check on the running flag
			}
			catch(Exception e) {
				log("[EXCEPTION] - "+e.getMessage());
				e.printStackTrace();
			}
		}
		log("Thread finished");  
		// Clearing the singleton lets getInstance build a new thread, since a Thread cannot
		// restart.
		instance = null;
	}

	public final void registerClient(Object id, String name) {
		clients.put(id, new WatchdogClient(this, name));
	}

	public final void kickClient(Object id, int timeoutSeconds) {
		if(!this.isAlive()) return;
		try {
			// An unknown id gets null here, so this throws and the device is reset with reason 1.
			WatchdogClient client = (WatchdogClient) clients.get(id);
			client.setTimeoutSeconds(timeoutSeconds);
		}
		catch(Exception e) {
			log("[EXCEPTION] - Unregisted client tries to use Watchdog, e - "+e.getMessage()); 
			e.printStackTrace();
			resetDevice(1);
		}
	}
	
	/**
	 * Rotates the log, waits 100 ms, then sends the reset from another thread.
	 */
	public static void resetDevice(int reason) {
		log("deviceReset("+reason+")");
		new ResetThread().start();
		try {
			Thread.currentThread().sleep(100);
		} 
		catch (InterruptedException e) {
			// ignored
		}
		DeviceResetTask task = new DeviceResetTask(modem);
		new Thread(task).start();
	}
	

}
