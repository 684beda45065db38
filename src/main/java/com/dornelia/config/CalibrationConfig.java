/*
 * Reads the level sensor calibration: an input offset, a hysteresis band and two current-to-level
 * points, with a default for any missing value; WellController copies these onto analog input A1.
 */
package com.dornelia.config;

import unnamed.JsonValue;

final class CalibrationConfig {
    public float offset;
    public float current1;
    public float level1;
    public float current2;
    public float level2;
    public float hysteresis;

    public CalibrationConfig(WellController c, JsonValue v) {
        // The offset comes from the nested "ain1" object, not from the calibration section itself.
        offset = (float) JsonValue.getDoubleOr(JsonValue.get(v, "ain1"), "offset", 0);

        // The same hysteresis widens the zone boundaries in OutputState, and WellController copies
        // it to the analog input's hysteresis settings when output 0 is configured.
        hysteresis = (float) JsonValue.getDoubleOr(v, "hysteresis", 0.01);
        JsonValue item;
        // Two-point linear curve, each table item a [current, level] pair; missing items default to
        // 4 mA at level 0 and 20 mA at level 5.
        item = JsonValue.getItem(JsonValue.get(v, "table"), 0);
        current1 = (float) JsonValue.asDoubleOr(JsonValue.getItem(item, 0), 4);
        level1 = (float) JsonValue.asDoubleOr(JsonValue.getItem(item, 1), 0);
        item = JsonValue.getItem(JsonValue.get(v, "table"), 1);
        current2 = (float) JsonValue.asDoubleOr(JsonValue.getItem(item, 0), 20);
        level2 = (float) JsonValue.asDoubleOr(JsonValue.getItem(item, 1), 5);
    }

    public String toString() {
        return "offset=" + offset + " current1=" + current1 + " level1=" + level1 + " current2=" + current2 + " level2=" + level2;
    }

}
