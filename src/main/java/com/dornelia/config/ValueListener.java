package com.dornelia.config;

/**
 * Interface for handling value changes.
 */
public interface ValueListener {

	/**
	 * Gets the change amount, not the new value.
	 */
	public void onValue(int delta);

}
