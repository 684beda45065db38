/*
 * Watches fuel counter 1 and turns its total into three channel values: consumption since the last
 * minute baseline (channel11), hourly flow rate (channel12) and active minutes (channel13). It
 * also watches three alarm channels; on state 3 it switches the matching delayed output, the block
 * output and the test output on. Phase A clears initialized. Phase C looks up every element,
 * resets baselines and outputs, and sets initialized only when all ten were found; run does
 * nothing until then. Events 7173/7685 and 7174/7686 set and clear block and reset modes, and both
 * together start test mode.
 */
package com.dornelia.config;

import java.util.TimerTask;

import unnamed.AnalogInput;
import unnamed.Clock;
import unnamed.CounterEntry;
import unnamed.DelayedBinaryOutput;
import unnamed.OutputElement;
import unnamed.TimeoutManager;
import unnamed.Utils;

public final class FuelMonitor extends TimerTask                    //Fuel monitor
    implements ConfigListener, ValueListener
{
    /**
     * log prints when this is at least 4, so with 5 every message prints.
     */
    private static int logLevel = 5;

    private static FuelMonitor instance = null;

    /**
     * Set by event 7174 and cleared by 7686.
     */
    private boolean resetMode;                                      //Reset keyword active
    /**
     * Set by event 7173 and cleared by 7685.
     */
    private boolean blockMode;                                      //Block keyword active
    /**
     * True only after phase C has found all ten elements; it guards run.
     */
    private boolean initialized;

    private CounterEntry counter;                                   //Fuel counter
    /**
     * Every baseline stays -1 until resetCounters sets it from the counter total.
     */
    private double lastMinuteValue = -1;
    private double lastValue = -1;
    /**
     * Time of the last rise of at least 0.005 seen by run's first block. It is used for the minute
     * baseline and for the zero-flow report.
     */
    private long lastChangeTime = 0;
    private long lastFlowTime = -1;
    private double lastFlowValue = -1;
    private double flowDelta = 0.0;
    private double lastIdleValue = -1;
    /**
     * idleSince and startTime bound the active span that channel13 reports.
     */
    private long idleSince = 0;
    private long startTime = 0;

    /**
     * -1 matches no state, so the first active state read counts as a change.
     */
    private int alarmStateA = -1;                                   //Alarm A state
    private int alarmStateB = -1;                                   //Alarm B state
    private int alarmStateC = -1;                                   //Alarm C state

    private AnalogInput alarmSensorA;                               //AlarmA channel
    private AnalogInput alarmSensorB;                               //AlarmB channel
    private AnalogInput alarmSensorC;                               //AlarmC channel

    private DelayedBinaryOutput outputA;       //This is alarm A output
    private DelayedBinaryOutput outputB;       //This is alarm B output
    private DelayedBinaryOutput outputC;       //This is alarm C output
    private DelayedBinaryOutput outputD;

    private OutputElement blockOutput; //This is block output
    private OutputElement testOutput;  //This is test mode output

    private static void log(String msg)
    {
        if (logLevel >= 4)
            Utils.log("@Wld", msg);
    }

    /**
     * The constructor subscribes to events; only getInstance also registers for configuration
     * changes.
     */
    public FuelMonitor()
    {
        startTime = Clock.now();

        //Subscribe events
        EventDispatcher.getInstance().addListener(this);
    }

    public static FuelMonitor getInstance()
    {
        if (instance == null) {
            instance = new FuelMonitor();
            DeviceConfig.registerListener(instance);
        }
        return instance;
    }

    public final void onConfigChangedPhaseA()
    { initialized = false; }

    public final void onConfigChangedPhaseB()
    {
    }

    /**
     * If any element is missing, resetCounters or resetOutputs throws a NullPointerException,
     * which is caught below. In that case initialized keeps the false set in phase A.
     */
    public final synchronized void onConfigChangedPhaseC()
    {
        try {
            //Fuel counter
            counter = CounterManager.getInstance().getCounter(1);

            //Alarm outputs
            outputA = (DelayedBinaryOutput)
                DigitalInputManager.getInstance().elementsByIndex.get(new Integer(21));
            outputB = (DelayedBinaryOutput)
                DigitalInputManager.getInstance().elementsByIndex.get(new Integer(22));
            outputC = (DelayedBinaryOutput)
                DigitalInputManager.getInstance().elementsByIndex.get(new Integer(23));
            outputD = (DelayedBinaryOutput)
                DigitalInputManager.getInstance().elementsByIndex.get(new Integer(24));

            //Block and test outputs
            blockOutput = (OutputElement)
                AnalogOutputManager.getInstance().elementsByIndex.get(new Integer(3));
            testOutput = (OutputElement)
                AnalogOutputManager.getInstance().elementsByIndex.get(new Integer(4));

            //Alarm sensors
            alarmSensorA = (AnalogInput) ChannelManager.getInstance().channelsByIndex.get(new Integer(11));
            alarmSensorB = (AnalogInput) ChannelManager.getInstance().channelsByIndex.get(new Integer(12));
            alarmSensorC = (AnalogInput) ChannelManager.getInstance().channelsByIndex.get(new Integer(13));

            //Reset counters
            resetCounters();

            //Reset outputs
            resetOutputs();

            //Check that all elements are present
            initialized =
                counter != null &&
                outputA != null &&
                outputB != null &&
                outputC != null &&
                outputD != null &&
                blockOutput != null &&
                testOutput != null &&
                alarmSensorA != null &&
                alarmSensorB != null &&
                alarmSensorC != null;
        } catch (Exception ex) {
            log(" [ EXCEPTION ] onCfgChangedPhaseC" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public final synchronized void run()
    {
        if (!initialized) {
            log("WLD is not initialized");
            return;
        }
        try {

            // One timestamp is shared by all four blocks of this run.
            long ct = Clock.now();
            try {
                double value = counter.getTotal();
                // Each run compares against the previous run's total, so a rise of 0.004 per run
                // never counts as a change.
                boolean changed = (value > lastValue);
                if (value - lastValue < .005) changed = false;

                //Report average consumption
                ChannelManager.getInstance().setValue(
                    ChannelManager.channel11, value - lastMinuteValue, 0);

                //Check for changes
                lastValue = value;
                if (changed) lastChangeTime = ct;

                //If not changed 60 sec then reset counter
                if (Clock.isElapsed(lastChangeTime, TimeoutManager.MSECS_PER_MIN))
                    lastMinuteValue = value;
            } catch (Exception ex) {
                log(" [ EXCEPTION ] F1 - " + ex.getMessage());
                ex.printStackTrace();
            }

            try {
                // Any change in the total, with no 0.005 threshold, gives a rate over the time
                // since the previous change. With no change and a minute without a rise, 0 is
                // reported. If the clock has not advanced, lastFlowTime is simply resynced.
                if (ct > lastFlowTime) {
                    double value = counter.getTotal();
                    if (lastFlowValue != value) {
                        flowDelta = value - lastFlowValue;
                        // The new delta is scaled to per hour over the time since the last change;
                        // e.g. a delta of 0.5 over 1800 ms gives 0.5*3,600,000/1800 = 1000.
                        double liters =
                            (flowDelta * (3600.0 * 1000.0)) / (ct - lastFlowTime);
                        lastFlowTime = ct;
                        lastFlowValue = value;
                        log("F2 liters=" + liters);

                        //Report consumption
                        ChannelManager.getInstance().setValue(
                            ChannelManager.channel12, liters, 0);
                    } else if (Clock.isElapsed(lastChangeTime, TimeoutManager.MSECS_PER_MIN)) {
                        //Report null
                        ChannelManager.getInstance().setValue(
                            ChannelManager.channel12, 0.0, 0);
                    }
                } else
                    lastFlowTime = ct;
            } catch (Exception ex) {
                log(" [ EXCEPTION ] F2 - " + ex.getMessage());
                ex.printStackTrace();
            }

            //Idle timer
            try {
                double value = counter.getTotal();
                // Uses the same 0.005 threshold as the first block, but keeps its own previous
                // total.
                boolean changed = (value > lastIdleValue);
                if (value - lastIdleValue < .005) changed = false;
                lastIdleValue = value;
                // Each rise moves idleSince to now. After 300000 ms with no rise, startTime jumps
                // to now, which restarts the span at zero.
                if (changed) {
                    idleSince = ct;
                } else if (Clock.isElapsed(idleSince, 300000)) {
                    startTime = ct;
                }
                // Keeps idleSince at or after startTime, so the reported span is never negative.
                if (startTime > idleSince) idleSince = startTime;

                // The span is truncated to whole seconds before it is converted. For example, a
                // last rise 90 s after startTime reports 90 / 60 = 1.5.
                long s = (idleSince - startTime) / 1000;
                double minutes = s / 60.0;
                ChannelManager.getInstance().setValue(
                    ChannelManager.channel13, minutes);
            } catch (Exception ex) {
                log(" [ EXCEPTION ] F3 - " + ex.getMessage());
                ex.printStackTrace();
            }

            try {
                //Check alarm inputs
                alarmStateA = checkAlarm(alarmSensorA, outputA, alarmStateA);
                alarmStateB = checkAlarm(alarmSensorB, outputB, alarmStateB);
                alarmStateC = checkAlarm(alarmSensorC, outputC, alarmStateC);
            } catch (Exception ex) {
                log(" [ EXCEPTION ] Alarm - " + ex.getMessage());
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            log(" [ EXCEPTION ] run - " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Acts only while the input is analog-active. Any new state is stored, but outputs switch only
     * when the state enters 3. Leaving 3 switches nothing off; only resetCounters and resetOutputs
     * do that.
     */
    private int checkAlarm(
        AnalogInput input, DelayedBinaryOutput output, int alarmState)
    {
        if (input.isAnalogActive()) {
            int state = input.getState();
            if (alarmState != state) {
                alarmState = state;
                if (state == 3) {
                    //Alarm state
                    output.update(true, null);
                    //Block output on
                    blockOutput.setOutput(true);
                    //Test output on
                    testOutput.setOutput(true);
                }
            }
        }
        return alarmState;
    }

    /**
     * Needs the counter and all four delayed outputs to be non-null. It sets every baseline to the
     * current total and time, turns outputs A to D off, and zeroes the three reported channels.
     */
    private void resetCounters()
    {
        double value = counter.getTotal();
        long ct = Clock.now();
        outputA.update(false, null);
        outputB.update(false, null);
        outputC.update(false, null);
        outputD.update(false, null);
        lastValue = value;
        lastMinuteValue = value;
        lastChangeTime = ct;
        lastFlowValue = value;
        lastFlowTime = ct;
        flowDelta = 0;
        lastIdleValue = value;
        idleSince = ct;
        startTime = ct;

        //Report counters values
        ChannelManager.getInstance().setValue(ChannelManager.channel11, 0.0);
        ChannelManager.getInstance().setValue(ChannelManager.channel12, 0.0);
        ChannelManager.getInstance().setValue(ChannelManager.channel13, 0.0);
    }

    private void resetOutputs()
    {
        //Block output off
        blockOutput.setOutput(false);
        //Test output off
        testOutput.setOutput(false);
    }

    /**
     * Runs only when both modes are set. It schedules the block and test outputs on with arguments
     * 300 and 50, then resets the baselines.
     */
    private void updateTestMode()
    {
        if (resetMode && blockMode) {
            //Activate test mode
            log("TEST MODE");
            blockOutput.scheduleSwitch(true, 300);
            testOutput.scheduleSwitch(true, 50);
            resetCounters();
        }
    }

    /**
     * A block event with the block output off and reset inactive turns blocking on. A reset event
     * with the block output off and block mode inactive clears the outputs. Otherwise either event
     * tries test mode. The 7685 and 7686 events only clear flags, and other indices are ignored.
     */
    public final synchronized void onValue(int index)
    {
        switch (index) {
            case 7173:
                blockMode = true;
                if (!blockOutput.isOn() && !resetMode) {
                    //Update block state
                    log("BLOCKING");
                    blockOutput.setOutput(true);
                    testOutput.setOutput(false);
                    resetCounters();
                } else
                    updateTestMode();
                break;
            case 7685:
                blockMode = false;
                break;
            case 7174:
                resetMode = true;
                if (!blockOutput.isOn() && !blockMode) {
                    //Reset block state
                    log("RESET ERROR");
                    resetOutputs();
                    resetCounters();
                } else
                    updateTestMode();
                break;
            case 7686:
                resetMode = false;
                break;
        }
    }
}
