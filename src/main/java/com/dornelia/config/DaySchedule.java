/*
 * Holds the time windows of one scheduler, one TimeWindow per item of a JSON array.
 */
package com.dornelia.config;

import unnamed.JsonValue;

final class DaySchedule {
    public TimeWindow[] windows;

    public DaySchedule(WellController w, JsonValue v) {
        // A null or non-array value gives an empty array, so no window of this scheduler can ever
        // match.
        if (v != null && v.type == JsonValue.TYPE_ARRAY) {
            windows = new TimeWindow[v.size()];
            for (int i = 0; i < windows.length; i++) {
                windows[i] = new TimeWindow(w, v.getItem(i));
            }
        } else windows = new TimeWindow[0];
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < windows.length; i++) {
            sb.append(windows[i].toString()).append("\r\n");
        }
        return sb.toString();
    }
}
