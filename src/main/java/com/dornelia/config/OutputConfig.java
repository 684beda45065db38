/*
 * Holds one output's settings: the hardware element it drives, its three level limits, the limits
 * of a manual run, the forceOn mode bits and one DaySchedule per scheduler name. Durations are
 * read in seconds and stored in milliseconds.
 */
package com.dornelia.config;

import unnamed.JsonValue;
import unnamed.OutputElement;

final class OutputConfig {

    private String name;

    public OutputElement hwOutput;
    public float highLevel;
    public float mediumLevel;
    public float lowLevel;
    public int forceOn;
    public long maxTime;
    public float maxLevelChange;
    public long minAutoTime;
    /**
     * Index 0 ("low-medium") is consulted in zone 2 and index 1 ("medium-high") in zone 3.
     */
    public DaySchedule[] schedules = new DaySchedule[WellController.getSchedulerNames().length];


    public OutputConfig(WellController w, JsonValue v, OutputElement output, String name) {
        hwOutput = output;
        this.name = name;

        highLevel = (float) v.getDouble("high", 5);
        mediumLevel = (float) v.getDouble("medium", 2.5);
        lowLevel = (float) v.getDouble("low", 1);
        // seconds to milliseconds
        maxTime = (long) v.getDouble("max_time", 30 * 60) * 1000;
        maxLevelChange = (float) v.getDouble("max_level_change", 0.5);
        // Any bit in 0x18 selects high-zone control and bit 0 selects low-zone control; with
        // neither set, the output follows the schedulers.
        forceOn = (int) v.getDouble("force_on", 0);
        minAutoTime = (long) v.getDouble("min_auto_time", 15) * 1000;

        JsonValue schedulerValue = v.get("scheduler");
        for (int i = 0; i < schedules.length; i++) {

            JsonValue dayValue = JsonValue.get(schedulerValue, WellController.getSchedulerNames()[i]);
            schedules[i] = new DaySchedule(w, dayValue);
        }
    }

    public String toString() {
        String s = name + ":high=" + highLevel + " medium=" + mediumLevel + " low=" + lowLevel + " max_time=" + maxTime + " max_level_change" + maxLevelChange + " force_on=" + forceOn + " min_auto_time=" + minAutoTime + "\r\n";
        for (int i = 0; i < schedules.length; i++) {
            s += WellController.getSchedulerNames()[i] + "\r\n" + schedules[i].toString();
        }
        return s;
    }
}
