/*
 * Builds the whole well configuration from the root JSON object: the events, calibration, system
 * and user phone sections, plus one OutputConfig per name in WellController's output list. v
 * itself must be non-null.
 */
package com.dornelia.config;

import java.util.Hashtable;

import unnamed.JsonValue;
import unnamed.OutputElement;

final class WellConfig {
    public OutputConfig[] outputs;
    private EventLevelsConfig events;
    private SystemConfig system;
    public CalibrationConfig calibration;
    public UserPhonesConfig userPhones;


    WellConfig(WellController w, JsonValue v) {
        Hashtable elements = ElementManager.getInstance().elementsByName;

        // A slot stays null for an output that is not configured, so readers check each entry.
        outputs = new OutputConfig[w.getOutputNames().length];

        events = new EventLevelsConfig(w, v.get("events"));
        calibration = new CalibrationConfig(w, v.get("calibration"));
        system = new SystemConfig(w, v.get("system"));
        userPhones = new UserPhonesConfig(w, v.get("userphones"));

        JsonValue jOut;
        if ((jOut = v.get("out")) != null) {
            for (int i = 0; i < outputs.length; i++) {
                // Output i is read from key "1", "2", ... under "out"; for example, index 0 ("Y2")
                // is read from "1".
                JsonValue jOutVal = jOut.get(Integer.toString(i + 1));
                Object output;

                // An output is configured only when both a device element with its name and a JSON
                // entry exist.
                if ((output = elements.get(w.getOutputNames()[i])) != null && jOutVal != null) {
                    w.logInfo("config output " + w.getOutputNames()[i]);
                    outputs[i] = new OutputConfig(w, jOutVal, (OutputElement) output, w.getOutputNames()[i]);
                }
            }
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < outputs.length; i++) {
            if (outputs[i] != null)
                sb.append(outputs[i].toString()).append("\r\n");
        }
        sb.append("events\r\n").append(events.toString());
        sb.append("\r\nsystem\r\n").append(system.toString());
        sb.append("\r\ncalibration\r\n").append(calibration.toString());
        return sb.toString();
    }
}
