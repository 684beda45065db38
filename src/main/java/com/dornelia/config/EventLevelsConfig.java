/*
 * Reads the low, medium and high event levels, defaulting to 1, 2.5 and 5; within this class they
 * are read only by toString.
 */
package com.dornelia.config;

import unnamed.JsonValue;

final class EventLevelsConfig {

    private float lowLevel;
    private float mediumLevel;
    private float highLevel;

    public EventLevelsConfig(WellController w, JsonValue v) {
        lowLevel = (float) JsonValue.getDoubleOr(v, "low_level", 1);
        mediumLevel = (float) JsonValue.getDoubleOr(v, "medium_level", 2.5);
        highLevel = (float) JsonValue.getDoubleOr(v, "high_level", 5);
    }

    public String toString() {
        return "low_level=" + lowLevel + " medium_level=" + mediumLevel + " high_level=" + highLevel;
    }


}
