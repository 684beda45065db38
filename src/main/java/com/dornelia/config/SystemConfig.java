/*
 * Reads the telemetry interval (default 60) and the timezone; both are private and within this
 * class are read only by toString.
 */
package com.dornelia.config;

import unnamed.JsonValue;

final class SystemConfig {

    private float telemetryUpdateInterval;
    private String timezone;

    public SystemConfig(WellController w, JsonValue v) {
        telemetryUpdateInterval = (float) JsonValue.getDoubleOr(v, "telemetry_update_interval", 60);
        timezone = v != null ? v.getString("timezone", "") : "";
    }

    public String toString() {
        return "telemetryUpdatePeriode=" + telemetryUpdateInterval + " timezone=" + timezone;
    }
}
