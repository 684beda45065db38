/*
 * Keeps one shared set of CounterEntry objects, rebuilt from DeviceConfig.contactsC on each
 * configuration change, and drives them from a one-second timer task. Phase A cancels the tick
 * task. Phase B builds fresh maps and lists in locals and swaps them into the fields. Phase C
 * attaches each counter to whichever digital input, threshold output or analog channel carries its
 * source id, and schedules a CounterTimer if any counter needs ticks. On each tick every running
 * counter gets a 1.0 signal, and each monitored counter checks its schedule when the wall-clock
 * minute changes.
 */
package com.dornelia.config;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import unnamed.AnalogInput;
import unnamed.CalibrationKey;
import unnamed.CounterEntry;
import unnamed.DelayedBinaryOutput;
import unnamed.ModePoint;
import unnamed.OutputElement;
import unnamed.Utils;

public final class CounterManager
    implements ConfigListener, Stoppable
{
    /**
     * A message is logged when its level is at or below this value, so with 4 the levels 1 to 4
     * print and 5 is dropped.
     */
    private static int logLevel = 4;

    //Counters
    private Hashtable countersById;
    /**
     * Counters in mode 4 or 5, which receive a 1.0 signal on every tick.
     */
    private Vector runningCounters = new Vector();
    /**
     * Counters whose entry labels are enabled; they check their schedule once per minute change.
     */
    private Vector monitoredCounters = new Vector();

    //Timer
    private Timer timer;
    private CounterTimer tickTask;
    /**
     * Minute-of-hour seen on the previous tick, compared with the current one to detect a new
     * minute.
     */
    private int lastMinute;
    /**
     * Shared by currentMinute and checkSchedule; currentMinute sets it to the present time before
     * it is read.
     */
    private Calendar calendar;

    private static CounterManager instance = null;

    /**
     * Cancels only the task; the Timer stays set, so a later phase C can schedule a new task on
     * it.
     */
    public void stopTicking() {
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
    }

    /**
     * Logs at level 4; CounterTimer uses this package-level form to report exceptions.
     */
    static void log(String message)
    { log(message, 4); }

    private static void log(String message, int level)
    {
        if (logLevel >= level)
            Utils.log("@CntManager", message);
    }

    private CounterManager()
    {
        countersById = new Hashtable();
        new Hashtable();
        runningCounters = new Vector();
        monitoredCounters = new Vector();
        tickTask = null;

        calendar = Calendar.getInstance();
        // Seeds the minute so that the first tick counts as a change only if the minute has really
        // rolled over.
        lastMinute = currentMinute();

        //Register
        DeviceConfig.registerListener((Stoppable) this);
    }

    public static CounterManager getInstance()
    {
        if (instance == null) {
            instance = new CounterManager();
            // The manager is registered a second time here as a ConfigListener; the casts choose
            // which registerListener overload applies.
            DeviceConfig.registerListener((ConfigListener) instance);
        }
        return instance;
    }

    /**
     * The old task stops firing before phase B replaces the lists and phase C schedules a new
     * task.
     */
    public void onConfigChangedPhaseA()
    {
        //Kill all timers
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
    }

    /**
     * Looks up the channel id stored in phase B, and returns null when no counter has that id.
     */
    public CounterEntry getCounter(int index)
    {
        Object o = countersById.get(new Integer(index));
        if (o == null) return null;
        return (CounterEntry) o;
    }

    public void onConfigChangedPhaseB()
    {
        // This grouping by source key is local to the method and is not kept.
        Hashtable countersByKey = new Hashtable();
        // These locals shadow the fields, so getCounter and toString keep seeing the old set until
        // the finished collections are swapped in at the end.
        Hashtable countersById = new Hashtable();
        Vector runningCounters = new Vector();
        Vector monitoredCounters = new Vector();
        for (int i = 0; i < DeviceConfig.contactsC.size(); i++) {

            ModePoint entry = (ModePoint)
                DeviceConfig.contactsC.elementAt(i);

            //Skip entries with mode 0
            if (entry.mode == 0) continue;

            //Create counter
            CounterEntry counter = new CounterEntry(entry,
                DeviceConfig.getDecimalSeparator());

            //Find key and create lists
            CalibrationKey counterKey = counter.getSource();
            Vector group = (Vector) countersByKey.get(counterKey);
            if (group == null) {
                group = new Vector();
                countersByKey.put(counterKey, group);
            }

            //Register with key and uid
            group.addElement(counter);
            // If two entries share a channel id, the later counter replaces the earlier one in
            // this map.
            countersById.put(new Integer(counter.getChannelId()), counter);

            //Register with elementManger
            ElementManager.getInstance().
                register(counter.getChannelId(), counter);

            //Add to start
            int mode = counter.getMode();
            // Only modes 4 and 5 get the per-second signal; other nonzero modes get no timer
            // input.
            switch (mode) {
                case 4:
                case 5:
                    runningCounters.addElement(counter);
                    break;
                default:
                    break;
            }

            // Monitoring is independent of mode, so a counter can be in both lists.
            if (entry.labels.isEnabled())
                monitoredCounters.addElement(counter);
        }

        this.countersById = countersById;
        this.runningCounters = runningCounters;
        this.monitoredCounters = monitoredCounters;
    }

    public void onConfigChangedPhaseC()
    {
        // Sources are tried in a fixed order: digital inputs, then threshold outputs, then analog
        // channels. The first manager that holds the counter's sourcePointId wins.
        Enumeration e = countersById.elements();
        while (e.hasMoreElements()) {

            CounterEntry entry = (CounterEntry) e.nextElement();
            Integer index = new Integer(entry.config.sourcePointId);

            //Connect to digital inputs
            Object o = DigitalInputManager.getInstance().
                elementsByIndex.get(index);
            if (o != null) {
                DelayedBinaryOutput di = (DelayedBinaryOutput) o;
                di.addListener(entry);
                continue;
            }

            //Connect to threshold outputs
            o = AnalogOutputManager.getInstance().
                elementsByIndex.get(index);
            if (o != null) {
                OutputElement t = (OutputElement) o;
                t.addListener(entry);
                // The output's current state is pushed at once as 1 or 0, so the counter starts
                // from that state.
                entry.onEdge(t.isOn() ? 1 : 0, null);
                continue;
            }

            //Connect to uplo history
            o = ChannelManager.getInstance().
                channelsByIndex.get(index);
            if (o != null) {
                AnalogInput uh = (AnalogInput) o;
                uh.addListener(entry);
                continue;
            }

            //Disconnect counter
            entry.setMode(0);
            runningCounters.removeElement(entry);
            monitoredCounters.removeElement(entry);
            log("Can't connect counter " + entry.getText(0), 2);
        }

        // A task starts only if at least one counter needs ticks and setTimer has supplied a
        // Timer. It first runs after 1000 ms and then every 1000 ms at a fixed rate.
        if ((runningCounters.size() > 0 ||
            monitoredCounters.size() > 0) && timer != null)
        {
            tickTask = new CounterTimer(this);
            timer.scheduleAtFixedRate(tickTask, 1000, 1000);
        }
    }

    public void setTimer(Timer newTimer)
    { this.timer = newTimer; }

    /**
     * Joins the text of each counter with CRLF in Hashtable order; returns an empty string when
     * there are no counters.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        //Save counters
        Enumeration e = countersById.elements();
        while (e.hasMoreElements()) {
            Object entry = e.nextElement();
            if (sb.length() > 0) sb.append("\r\n");
            sb.append(entry.toString());
        }

        return sb.toString();
    }

    /**
     * Resets every counter, disabled ones included; the tick task is not cancelled here.
     */
    public void stop()
    {
        Enumeration e = countersById.elements();
        while (e.hasMoreElements()) {
            CounterEntry entry = (CounterEntry) e.nextElement();
            entry.reset();
        }
    }

    /**
     * These static helpers go through getInstance, so calling them can create the manager; an
     * unknown index gives "?".
     */
    public static String getCounterName(int index)
    {
        CounterEntry entry = getInstance().getCounter(index);
        if (entry != null) return entry.getName();
        return "?";
    }

    public static String getCounterValueText(int index)
    {
        CounterEntry entry = getInstance().getCounter(index);
        if (entry != null) return entry.getDetailText().toString();
        return "?";
    }

    public static String getCounterUnit(int index)
    {
        CounterEntry entry = getInstance().getCounter(index);
        // The text returned as the unit comes from getTotalText.
        if (entry != null) return entry.getTotalText().toString();
        return "?";
    }

    public static String getCounterDescription(int index)
    {
        CounterEntry entry = getInstance().getCounter(index);
        // The description text comes from getPrevText.
        if (entry != null) return entry.getPrevText().toString();
        return "?";
    }

    private int currentMinute()
    {
        calendar.setTime(new Date());
        return calendar.get(Calendar.MINUTE);
    }

    //Called every second by the counter timer
    static void onTick(CounterManager cmgr)
    {
        // The list is read once into a local, so a swap in phase B does not change this pass.
        Vector timerCounters = cmgr.runningCounters;
        int C = timerCounters.size();
        for (int i = 0; i < C; i++) {
            CounterEntry e = (CounterEntry)
                timerCounters.elementAt(i);
            e.onSignal(1.0);
        }

        //Check for minute monitored counters
        Vector counters = cmgr.monitoredCounters;
        C = counters.size();
        if (C > 0) {
            Calendar c = cmgr.calendar;
            int currentMinute = cmgr.currentMinute();
            // For example, if lastMinute is 59 and the clock now reads minute 0, minuteChanged is
            // true and each monitored counter checks its schedule once.
            boolean minuteChanged = (currentMinute != cmgr.lastMinute);
            cmgr.lastMinute = currentMinute;
            if (minuteChanged) {
                for (int i = 0; i < C; i++) {
                    CounterEntry e = (CounterEntry)
                        counters.elementAt(i);
                    e.checkSchedule(cmgr.calendar);
                }
            }
        }
    }
}
