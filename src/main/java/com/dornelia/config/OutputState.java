/*
 * Tracks one output's runtime state and decides on each tick whether to switch that output.
 * determineCurrentZone first sorts the water level into one of four zones and looks up a matching
 * schedule window. update then either ends a manual run or applies the automation for the forceOn
 * mode. Manual runs start in WellController.decide, which sets manualEnabled, while automatic runs
 * set levelEnabled and lastChangeTime. config and output must be non-null before either method is
 * called.
 */
package com.dornelia.config;

import unnamed.OutputElement;
import unnamed.TimeoutManager;

final class OutputState {

    public boolean manualEnabled;
    public boolean levelEnabled;
    /**
     * Time and level of the last manual or automatic switch-on; manual aborts and the minimum
     * automatic on time are measured from them.
     */
    public long lastChangeTime;
    public float lastChangeWaterLevel;
    public int zone;
    public int zoneSchedulerId;
    /**
     * Holds the value from the previous update, so that a new non-zero scheduler id can be
     * detected as a change.
     */
    private int oldZoneSchedulerId;
    public OutputConfig config;
    public OutputElement output;
    private final WellController controller;

    public OutputState(WellController w, OutputConfig cfg) {
        controller = w;

        manualEnabled = false;
        levelEnabled = false;
        lastChangeTime = 0;
        lastChangeWaterLevel = 0;
        zone = 0;
        zoneSchedulerId = 0;
        oldZoneSchedulerId = 0;
        config = cfg;
        if (cfg != null)
            output = cfg.hwOutput;
    }

    /**
     * Determines the level zone (1 low .. 4 high, with hysteresis) and, in the two middle zones,
     * the id of the enabled scheduler window covering the current time (0 if none).
     */
    public void determineCurrentZone(float level, float hysteresis, long now) {
        int schedulerId = 0;

        if (level < config.lowLevel) {
            zone = 1;
        } else if (level < config.mediumLevel) {
            // Falling below low or reaching high switches the zone at once; hysteresis only delays
            // leaving zone 1 upward and zone 3 downward. With low 1, medium 2.5 and hysteresis
            // 0.01, a level of 1.005 keeps zone 1 and 1.02 moves to zone 2, while from zone 3 a
            // level of 2.495 stays in zone 3. Any other previous zone, including 0 and 4, goes
            // straight to 2.
            switch (zone) {
                case 1:
                    if (level > hysteresis + config.lowLevel)
                        zone = 2;
                    break;
                case 3:
                    if (level < config.mediumLevel - hysteresis)
                        zone = 2;
                    break;
                default:
                    zone = 2;
                    break;
            }
        } else if (level < config.highLevel) {
            // The same rule applies one band higher: from zone 2 the level must exceed medium plus
            // hysteresis, and from zone 4 it must fall below high minus hysteresis.
            switch (zone) {
                case 2:
                    if (level > hysteresis + config.mediumLevel)
                        zone = 3;
                    break;
                case 4:
                    if (level < config.highLevel - hysteresis)
                        zone = 3;
                    break;
                default:
                    zone = 3;
                    break;
            }
        } else {
            zone = 4;
        }

        if (zone == 2 || zone == 3) {
            TimeWindow[] windows = config.schedules[zone == 2 ? 0 : 1].windows;
            long timeOfDay = now % TimeoutManager.MSECS_PER_DAY;
            // Day index 0..6 from whole days since the time base, shifted by 10; for example, now
            // of 3 days plus 1 hour gives (3 + 10) % 7 = 6, which is tested against bit 6 of days.
            int dayOfWeek = (int) ((now / TimeoutManager.MSECS_PER_DAY + 10L) % 7L);
            for (int i = 0; i < windows.length; i++) {
                TimeWindow w = windows[i];
                if (w.enabled && schedulerId == 0) {
                    long end = w.from + w.intervalMs;
                    if (end >= TimeoutManager.MSECS_PER_DAY) {
                        // window runs past midnight: it may have started today or the day before
                        if ((w.days & 1 << dayOfWeek) != 0 && timeOfDay >= w.from) {
                            // The id packs zone, start day and 1; zone 2 on day 6 gives 0x20601,
                            // so the same window on another day yields a different id.
                            schedulerId = zone << 16 | dayOfWeek << 8 | 1;
                        } else {
                            int previousDay = (dayOfWeek + 6) % 7;
                            // A window from 23:00 lasting 120 minutes ends 3600000 ms past
                            // midnight. At 00:30 it matches through the previous day's bit and
                            // keeps that day in the id, so crossing midnight does not look like a
                            // new window.
                            if ((w.days & 1 << previousDay) != 0 && timeOfDay <= end - TimeoutManager.MSECS_PER_DAY)
                                schedulerId = zone << 16 | previousDay << 8 | 1;
                        }
                    } else if ((w.days & 1 << dayOfWeek) != 0 && timeOfDay >= w.from && timeOfDay <= end) {
                        schedulerId = zone << 16 | dayOfWeek << 8 | 1;
                    }
                }
            }
        }
        zoneSchedulerId = schedulerId;
    }

    private void applyTimeout(long now, boolean active) {
        // switch OFF unless switched ON by the level automation less than the minimum time ago
        if (active) {
            boolean timedOut;

            // After the automation switched the output on, it stays on for at least minAutoTime
            // (15 s by default) from lastChangeTime; an ON state not started by the automation is
            // switched off at once.
            timedOut = (!levelEnabled || TimeoutManager.isOutOfRange(now, lastChangeTime, config.minAutoTime));
            if (timedOut)
                output.applyOutput(false, true);
        }
    }

    private void tryActivate(long now, boolean active, boolean triggered) {
        // An output that is already on is left alone, so lastChangeTime keeps the original
        // switch-on time.
        if (active || (active && levelEnabled && !TimeoutManager.isOutOfRange(now, lastChangeTime, config.minAutoTime)))
            return;

        // mark as switched on by the level automation
        levelEnabled = true;
        lastChangeTime = now;
        // switch output ON
        output.applyOutput(true, true);
    }


    public void update(long now) {
        if (manualEnabled) {
            boolean manualAbort = false;

            // A manual run ends when a different non-zero scheduler window becomes active, or when
            // maxTime has elapsed (0 disables this check). It also ends when the level has moved
            // beyond maxLevelChange from its value at the switch: a positive limit aborts on a
            // rise, a negative one on a fall.
            if (zoneSchedulerId != 0 && oldZoneSchedulerId != zoneSchedulerId) {
                manualAbort = true;
            } else if (config.maxTime != 0 && TimeoutManager.isOutOfRange(now, lastChangeTime, config.maxTime)) {
                manualAbort = true;
            } else if (config.maxLevelChange > 0) {
                if (controller.getLastWaterLevel(controller) > lastChangeWaterLevel + config.maxLevelChange)
                    manualAbort = true;
            } else if (config.maxLevelChange < 0)
                if (controller.getLastWaterLevel(controller) < lastChangeWaterLevel + config.maxLevelChange)
                    manualAbort = true;

            if (manualAbort) {
                manualEnabled = false;
                output.applyOutput(false, true);
            }
        }

        // Also runs in the tick where a manual run was just aborted, so the automation can switch
        // the output on again at once.
        if (!manualEnabled) {
            boolean active = output.isOn();

            // no zone determined yet: only switch off
            if (zone == 0) {
                applyTimeout(now, active);
            } else {
                // forceOn 9 gives mode 1 because 9 & 0x18 is 8; forceOn 1 gives mode 2; forceOn 0
                // or 2 gives mode 3.
                int mode = ((config.forceOn & 0x18) != 0) ? 1 :
                        (config.forceOn & 1) == 1 ? 2 : 3;

                switch (mode) {
                    // ON in the high zone, OFF at medium or below
                    case 1:
                        // Zone 3 in mode 1, like zone 2 in mode 2, changes nothing, which leaves a
                        // band where the current state is held.
                        if (zone >= 4)
                            tryActivate(now, active, true);
                        else if (zone <= 2)
                            applyTimeout(now, active);
                        break;
                    // ON in the low zone, OFF at medium-high or above
                    case 2:
                        if (zone <= 1)
                            tryActivate(now, active, true);
                        else if (zone >= 3)
                            applyTimeout(now, active);
                        break;
                    // time triggered
                    default:
                        if (zoneSchedulerId != 0)
                            tryActivate(now, active, true);
                        else
                            applyTimeout(now, active);
                        break;
                }
            }
        }

        oldZoneSchedulerId = zoneSchedulerId;
    }


    public String toString() {
        return "manualEnabled=" + manualEnabled + " levelEnabled=" + levelEnabled + " nextChangeTime=" + lastChangeTime + " nextChangeWaterLevel" + lastChangeWaterLevel + " zone" + zone + " zoneSchedulerId=" + zoneSchedulerId + " oldZoneSchedulerId=" + oldZoneSchedulerId;
    }
}
