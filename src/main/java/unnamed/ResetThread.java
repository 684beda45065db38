/*
 * Forces a log rotation on its own thread during device reset.
 */
package unnamed;

import com.dornelia.config.FileLogger;

final class ResetThread extends Thread {

	public final void run() {
		FileLogger.getInstance().forceRotate();
	}
}
