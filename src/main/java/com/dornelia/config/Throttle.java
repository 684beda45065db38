/*
 * Plain holder of throttle state: count and both timestamps start at -1, interval at 1000.
 */
package com.dornelia.config;

public final class Throttle {
    
    public int count;
    
	public long lastSent;
	public long lastReceived;
	public int interval;

	public Throttle() {
		this.lastSent = -1L;
		this.lastReceived = -1L;
		this.count = -1;
		this.interval = 1000;
	}
}
