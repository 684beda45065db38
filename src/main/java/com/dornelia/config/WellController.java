/*
 * Runs the water level automation as a timer task. Each configuration change rebuilds WellConfig
 * and one OutputState per output, calibrates analog input A1 and attaches the configured phone
 * lists to level events. Every second, run reads the filtered level and lets each OutputState pick
 * its zone and switch its output. As regulation listener of each configured output, decide puts
 * that output into manual mode. start, stop, onConfigChangedPhaseC and run are synchronized on the
 * instance, so these do not interleave.
 */
package com.dornelia.config;

import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import unnamed.ActionEntry;
import unnamed.ActionList;
import unnamed.AnalogInput;
import unnamed.CurvePoint;
import unnamed.RegulationListener;
import unnamed.TaggedValue;
import unnamed.TimeoutManager;
import unnamed.UserEntry;
import unnamed.Utils;
import unnamed.OutputElement;

public final class WellController extends TimerTask implements ConfigListener, Startable, RegulationListener {

    /**
     * Messages at or below this level are printed; every call uses 2 or 4, so all messages are
     * printed.
     */
    private static int logLevel = 4;

    // state
    private boolean running = false;

    // config
    private WellConfig config = null;

    // internal
    private OutputState[] outputStates = null;
    private AnalogInput levelInput = null;
    private Timer timer;
    /**
     * The last level read while the input was active; it is kept when the input drops out, so
     * zones and manual limits use the last good value.
     */
    private float lastWaterLevel = 0;

    private final static String[] outputNames = {"Y2"};
    /**
     * The order matches OutputConfig.schedules: index 0 serves zone 2 and index 1 serves zone 3.
     */
    private final static String[] schedulerNames = {"low-medium", "medium-high"};

    public WellController() {
        DeviceConfig.registerListener(this);
    }

    synchronized public void start() {
        if (!running) {
            running = true;
            timer = new Timer();
            // The first tick comes after 5 s, then one every 1000 ms, on the Timer's own thread.
            timer.schedule(this, 5000L, 1000L);
        }
    }

    /**
     * Detaches from every configured output and from config notifications before cancelling the
     * timer; exceptions are logged, not thrown.
     */
    synchronized public void stop() {
        try {
            if (config != null)
                for (int i = 0; i < config.outputs.length; i++) {
                    if (config.outputs[i] != null && config.outputs[i].hwOutput != null)
                        config.outputs[i].hwOutput.clearRegulationListener(this);
                }
            DeviceConfig.unregisterListener(this);
            running = false;
            timer.cancel();
            timer = null;
        } catch (java.lang.Exception e) {
            log("[ EXCEPTION ] abort" + e.getMessage(), 4);
            e.printStackTrace();
        }

    }

    public void onConfigChangedPhaseA() {
    }

    public void onConfigChangedPhaseB() {
    }

    synchronized public void onConfigChangedPhaseC() {
        try {
            config = new WellConfig(this, DeviceConfig.jsonConfig);
            // Replacing outputStates resets the manual and automatic state of every output to its
            // initial values.
            outputStates = new OutputState[config.outputs.length];

            for (int i = 0; i < config.outputs.length; i++) {
                outputStates[i] = new OutputState(this, config.outputs[i]);
                if (config.outputs[i] != null && config.outputs[i].hwOutput != null)
                    config.outputs[i].hwOutput.setRegulationListener(this);
            }

            // Without an "A1" element levelInput stays null and run throws on every tick, which is
            // only logged.
            levelInput = (AnalogInput) ElementManager.getInstance().elementsByName.get("A1");
            if (levelInput != null) {
                // setup ain
                levelInput.config.offset = config.calibration.offset;
                levelInput.config.breakpoints.removeAllElements();
                levelInput.config.breakpoints.addElement(new CurvePoint(config.calibration.current1, config.calibration.level1, 0, 0));
                levelInput.config.breakpoints.addElement(new CurvePoint(config.calibration.current2, config.calibration.level2, 0, 0));
                // The analog input's thresholds mirror output 0 only; without it they are kept.
                if (config.outputs[0] != null) {
                    levelInput.config.lowLimit = config.outputs[0].lowLevel;
                    levelInput.config.lowHysteresis = config.calibration.hysteresis;
                    levelInput.config.midLimit = config.outputs[0].mediumLevel;
                    levelInput.config.midHysteresis = config.calibration.hysteresis;
                    levelInput.config.highLimit = config.outputs[0].highLevel;
                    levelInput.config.highHysteresis = config.calibration.hysteresis;
                }
                levelInput.config.modeLow = 1;
                levelInput.config.modeMedium = 1;
                levelInput.config.modeHigh = 1;
                levelInput.config.modeBand = 1;
                levelInput.config.modeLowBand = 1;
                levelInput.config.modeAll = 1;

                // Only the bits in 0x1c change: they are cleared and then 0x10 is set, and all
                // other flag bits are kept.
                levelInput.config.flags = (levelInput.config.flags & ~0x1c) | 0x10;

                // register the user phone lists for the level events
                registerUserPhones(config.userPhones.highStartUsers, 2049, DeviceConfig.deviceProfile.highStartName);
                registerUserPhones(config.userPhones.highEndUsers, 2561, DeviceConfig.deviceProfile.highEndName);
                registerUserPhones(config.userPhones.lowEndUsers, 1025, DeviceConfig.deviceProfile.lowEndName);
                registerUserPhones(config.userPhones.lowStartUsers, 1537, DeviceConfig.deviceProfile.lowStartName);
                registerUserPhones(config.userPhones.bandEndUsers, 11265, DeviceConfig.deviceProfile.bandEndName);
                registerUserPhones(config.userPhones.bandStartUsers, 11777, DeviceConfig.deviceProfile.bandStartName);

            }

        } catch (java.lang.Exception e) {
            log("[ EXCEPTION ] onCfgChangedPhaseC" + e.getMessage(), 4);
            e.printStackTrace();
        }

    }

    synchronized public void run() {
        if (!running) return;

        try {
            long now = TimeoutManager.now();
            float level = (float) levelInput.filteredValue;
            boolean levelValid = levelInput.isAnalogActive();

            if (levelValid) {
                lastWaterLevel = level;
            }

            // Zone detection runs only with a valid level, but update runs on every tick, so
            // timeouts and manual limits still apply while the input is inactive.
            for (int i = 0; i < outputStates.length; i++) {
                OutputState s;

                if ((s = outputStates[i]) == null)
                    continue;

                // first determine current zone
                if (levelValid)
                    s.determineCurrentZone(lastWaterLevel, config.calibration.hysteresis, now);

                // then call update, this may switch the output on or off
                s.update(now);
            }

        } catch (java.lang.Exception e) {
            // The exception is caught here, so the timer keeps running and the next tick tries
            // again.
            log("[EXCEPTION] run -" + e.getMessage(), 2);
            e.printStackTrace();
        }
    }

    private static void log(String s, int level) {
        if (logLevel >= level)
            Utils.log("@Well", s);

    }

    public String toString() {
        return config.toString();
    }

    /**
     * Regulation listener callback for the outputs registered in onConfigChangedPhaseC. The
     * matching OutputState enters manual mode, with the current time and last valid level as
     * reference for its maxTime and maxLevelChange limits. levelEnabled is cleared so applyTimeout
     * no longer holds the output on. Returns newstate as given.
     */
    public boolean decide(OutputElement output, boolean newstate, int doutState, int doutValue, boolean pulseRunning, boolean fromHw) {
        log("DoSetStateInternal newstate=" + newstate + " doutState=" + doutState + " doutValue=" + doutValue + " pulseRunning=" + pulseRunning + " fromHw=" + fromHw, 4);

        for (int i = 0; i < outputStates.length; i++) {
            OutputState r = outputStates[i];
            if (r != null && r.output == output) {
                log("DoSetStateInternal relay=" + i, 4);

                // once controlled manually it is only aborted by timeout, level change or a scheduler change
                r.manualEnabled = true;
                r.levelEnabled = false;

                r.lastChangeTime = TimeoutManager.now();
                r.lastChangeWaterLevel = lastWaterLevel;
            }
        }

        return newstate;
    }

    /**
     * Finds or creates the action list for the event id, then appends one ActionEntry whose
     * targets are the given TaggedValues in order; an empty vector gives an entry with no targets.
     */
    static private void addUserAction(int id, Vector actions, String label) {
        ActionList al;

        // check if action list for the event does already exist
        if ((al = DeviceConfig.findActionList(id)) == null) {
            al = new ActionList();
            al.id = id;
            DeviceConfig.actionLists.addElement(al);
        }
        // add entry holding the given user references
        int i;
        ActionEntry ae = new ActionEntry(1);

        ae.targets = new TaggedValue[actions.size()];
        for (i = 0; i < actions.size(); i++) {
            ae.targets[i] = (TaggedValue) actions.elementAt(i);
        }
        ae.text = label;
        al.actions.addElement(ae);
    }

    /**
     * Maps each phone number to a user: an existing user with that code is reused, otherwise a
     * user named WellAutoUser is appended. Its index is the list size before the append, for
     * example 3 when three users exist. These indices become the targets of one action for typeId.
     */
    private void registerUserPhones(Vector codes, int typeId, String label) {
        Vector actions = new Vector();


        for (Enumeration enu = codes.elements(); enu.hasMoreElements(); ) {
            String code = (String) enu.nextElement();
            UserEntry user;

            if ((user = DeviceConfig.findUserByCode(code)) == null) {
                int nextIndex = DeviceConfig.users.size();
                user = new UserEntry(0);
                user.index = nextIndex;
                user.phoneNumber = code;
                user.name = "WellAutoUser";
                DeviceConfig.users.addElement(user);
            }
            actions.addElement(new TaggedValue(user.index));
        }

        addUserAction(typeId, actions, label);
    }

    static String[] getOutputNames() {
        return outputNames;
    }

    static void logInfo(String s) {
        log(s, 4);
    }


    static String[] getSchedulerNames() {
        return schedulerNames;
    }

    /**
     * Static, but it reads the instance passed in; OutputState passes its own controller.
     */
    static float getLastWaterLevel(WellController r) {
        return r.lastWaterLevel;
    }
}
