/*
 * Declares a single stop() call for components that can be halted.
 */
package com.dornelia.config;

public interface Stoppable {
	
	void stop();
}
