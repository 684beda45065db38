/*
 * One schedule window: an enabled flag, a day bitmask, a start time and a length in milliseconds;
 * all stay zero or false when the JSON value is null.
 */
package com.dornelia.config;

import unnamed.JsonValue;
import unnamed.TimeoutManager;

final class TimeWindow {
    public boolean enabled;
    public int days;
    public long from;
    public int intervalMs;

    public TimeWindow(WellController w, JsonValue v) {
        if (v != null) {
            enabled = v.getBoolean("enable", false);
            from = TimeoutManager.parseDayTime(v.getString("from", "00:00"));
            // Minutes times 60000, so the default 60 gives 3600000 ms.
            intervalMs = (int) v.getDouble("interval_min", 60) * 60000;
            days = (int) v.getDouble("days", 0);
        }
    }

    public String toString() {
        return "enable=" + enabled + " days=" + days + " form=" + from + " max_time=" + intervalMs;
    }
}
