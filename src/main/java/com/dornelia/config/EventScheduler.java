/*
 * Runs as a TimerTask and, once per new minute, posts to EventDispatcher the event id of each
 * schedule in DeviceConfig whose LabelSet matches the current time. It registers as a config
 * listener but does nothing on config changes; the schedules are read fresh from DeviceConfig each
 * minute.
 */
package com.dornelia.config;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimerTask;

import unnamed.LabelSet;
import unnamed.Utils;

public final class EventScheduler extends TimerTask implements ConfigListener {
	
	private static EventScheduler instance = null;
	private int logLevel = 4;
	private Calendar calendar;
	/**
	 * Minute of the previous run; starting at -1 makes the first run always check the schedules.
	 */
	private int lastMinute;
	
	public EventScheduler() {
		this.lastMinute = -1;
		DeviceConfig.registerListener(this);
		this.calendar = Calendar.getInstance();
	}
	
	public static EventScheduler getInstance() {
		if (EventScheduler.instance == null) {
			EventScheduler.instance = new EventScheduler();
		}
		return EventScheduler.instance;
	}
	
	public final void run() {
        try {
            this.calendar.setTime(new Date());
            // Comparing only the minute keeps a timer that fires several times a minute from
            // posting the same schedule twice.
            final boolean minuteChanged = this.calendar.get(Calendar.MINUTE) != this.lastMinute;
            this.lastMinute = this.calendar.get(Calendar.MINUTE);
            if (minuteChanged) {
                final Enumeration elements = DeviceConfig.general.schedules.elements();
                while (elements.hasMoreElements()) {
                    final LabelSet labelSet = (LabelSet)elements.nextElement();
                    if (labelSet.matches(this.calendar)) {
                        EventDispatcher.getInstance().postEvent(labelSet.eventId);
                    }
                }
            }
        }
        catch (Exception ex) {
            // logLevel is fixed at 4, so every exception here is logged.
            final String msg = "[ EXCEPTION ] - '" + ex.toString() + "'";
            if (this.logLevel >= 2) {
                Utils.log("@EventScheduler", msg);
            }
            ex.printStackTrace();
        }
    }
	
	public final void onConfigChangedPhaseA() {}
	
	public final void onConfigChangedPhaseB() {}

	public final void onConfigChangedPhaseC() {
    }
}
