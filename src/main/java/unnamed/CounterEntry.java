/*
 * Counts contact events for a ModePoint, either from edge transitions or from rotary phase
 * counters, and persists total and lastTotal through LastValueStore. onEdge and onSignal feed
 * addToTotal, whose reportTotal may post a max-value alarm. When the labels schedule matches,
 * checkSchedule takes the delta since lastTotal as the period rate, advances lastTotal, and posts
 * period, max and min events. The reported value is the delta total − lastTotal times
 * valueConvert. The counting fields are guarded by synchronized(this), while event posting and
 * persistence in reportTotal run after the lock is released.
 */
package unnamed;

import com.dornelia.config.DeviceConfig;
import com.dornelia.config.EventDispatcher;
import com.dornelia.config.LastValueStore;
import java.util.Calendar;

/**
 * Handles the incoming contact events, given a counting mode
 * and integrates the current and total counting value.
 */
public final class CounterEntry extends IoElement
    implements CounterListener
{
    public ModePoint config;
    /**
     * Used only by getParam when formatting the value.
     */
    private char decimalSeparator;

    /** Paused is true when counting is disabled. */
    private boolean paused;

    /** The accumulated total. */
    private double total;

    /** The last record we've recorded to. */
    private double lastTotal;

    /** The last recorded rate. */
    private double lastRate;

    /**
     * Indicates that an alarm is currently active and flagged to
     * the upper layer.  This is cleared again at each schedule check.
     */
    private boolean alarmFired;

    /** Last position, only used in modes 1 and 2. */
    private CounterPosition lastEdge = null;

    /** Last signalled state, if known. -1 == unknown */
    private int lastState = -1;

    /** If true, a rate value is reported. */
    private boolean hasRate;

    public CounterEntry(ModePoint contact, char decimalSeparator)
    {
        super("C" + contact.pointId, contact.source);
        hasRate = contact.labels.isEnabled();
        // Index 0 restores total and index 1 restores lastTotal, so counting continues from the
        // stored state.
        double x[] = LastValueStore.readOffsetAndLast(contact.pointId, contact.extra);
        total = x[0];
        lastTotal = x[1];
        // NaN until the first schedule match sets a rate, so rate output is left out until then.
        lastRate = Double.NaN;
        config = contact;
        this.decimalSeparator = decimalSeparator;
        // Bit 0 set in the flags means counting is disabled, the same bit that setActive writes.
        paused = contact.hasFlag(1);
        alarmFired = false;
        setMode(contact.mode);
    }

    /** Sets the counting mode. */
    public final void setMode(int mode)
    { config.mode = mode; }

    public final int getMode()
    { return config.mode; }

    private synchronized double getRawTotal()
    { return total; }

    /**
     * Calculated a delta offset, and resets the 'last' value.
     * If a negative delta is encountered, the 'last' value is reset and
     * zero is returned.
     * @param setDelta will store and fix the final value.
     */
    private synchronized double takeTotalDelta(boolean setDelta)
    {
        // With total 150 and lastTotal 100 the delta is 50; with setDelta true, lastTotal becomes
        // 150 and both are persisted. If total has dropped below lastTotal, for example after
        // onTotalSet with a smaller value, lastTotal is reset to total and 0 is returned.
        double result = total - lastTotal;
        if (result < 0)
        {
            lastTotal = total;
            result = 0;
            LastValueStore.writeOffsetAndLast(config.pointId,
                config.extra, total, lastTotal);
        }
        else
        {
            if (setDelta)
            {
                lastTotal = total;
                LastValueStore.writeOffsetAndLast(config.pointId,
                    config.extra, total, lastTotal);
            }
        }
        return result;
    }

    private double scaleTotal(double t)
    { return t * config.valueConvert; }

    public final double getTotal()
    { return scaleTotal(getRawTotal()); }

    /**
     * Returns the current delta rate.
     * @param setDelta is true if the delta needs to be set.
     */
    private double getDelta(boolean setDelta)
    {
        double d = takeTotalDelta(setDelta);
        return scaleTotal(d);
    }

    private synchronized void setLastRate(double value)
    { lastRate = value; }

    private synchronized double getRate()
    { return hasRate ? lastRate : Double.NaN; }

    private StringBuffer buildRateText(boolean isParam)
    {
        String pre = "";
        String post = "";
        StringBuffer result = new StringBuffer(64);
        if (isParam)
        {
            pre = config.label;
            post = config.unitsAfter;
        }
        // The delta comes first; the rate follows after ",P" only when hasRate is set and a rate
        // is known.
        result.append(pre).append(HexFormat.format(getDelta(false), config.modeFlags)).append(post);
        double rate = getRate();
        if (!Double.isNaN(rate))
            result.append(",P").append(pre).append(HexFormat.format(rate, config.modeFlags)).append(post);
        if (paused) result.append(",D");
        return result;
    }

    private StringBuffer buildDetailText(boolean param)
    {
        StringBuffer result = new StringBuffer(64);
        ModePoint cfg = config;
        Utils.log("@ContactCT", "flags=" + cfg.flags);
        // picks keeps bits 1 and 2 of the flags, with bit 1 inverted. Bit 2 set shows the delta
        // and bit 1 clear shows the rate. Flags 4 give picks 6 (both), flags 6 give 4 (delta
        // only), flags 0 give 2 (rate only), and flags 2 give 0 (nothing).
        int picks = 6 & (cfg.flags ^ 2);
        if (!paused && picks != 0)
        {
            if (param && config.name.length() > 0)
            {
                result.append(config.name).append('=');
            }
            if (param)
            {
                if ((picks & 4) == 4)
                    result.append(config.label)
                    .append(HexFormat.format(getDelta(false), config.modeFlags))
                    .append(config.unitsAfter);
                if (!Double.isNaN(getRate()))
                {
                    // The "/" is written only when both parts are picked and a rate exists.
                    if (picks == 6) result.append("/");
                    if ((picks & 2) == 2)
                        result.append(config.label)
                        .append(HexFormat.format(getRate(), config.modeFlags))
                        .append(config.unitsAfter);
                }
            }
            else
            {
                // This form shows the scaled lifetime total instead of the delta, next to the
                // rate.
                result.append(HexFormat.format(getTotal(), config.modeFlags))
                    .append(" / ")
                    .append(HexFormat.format(getRate(), config.modeFlags));
            }
        }
         return result;
    }

    public final StringBuffer getCommandBuffer()
    { return buildRateText(false); }

    public final StringBuffer getParamBuffer()
    { return buildDetailText(true); }

    public final StringBuffer getPayloadBuffer()
    { return buildRateText(true); }

    public final StringBuffer getDetailText()
    { return buildDetailText(false); }

    public final StringBuffer getTotalText()
    {
        StringBuffer result = new StringBuffer();
        result.append(HexFormat.format(getDelta(false), config.modeFlags));
        return result;
    }

    public final StringBuffer getPrevText()
    {
        StringBuffer result = new StringBuffer();
        double rate = getRate();
        if (!Double.isNaN(rate))
            result.append(HexFormat.format(rate, config.modeFlags));
        else
            result.append('?');
        return result;
    }

    public final StringBuffer getSuffixBuffer()
    {
        StringBuffer result = buildDetailText(false);
        // Debug text: the unlabelled delta followed by the raw total, the delta again, the last
        // rate, the scaled total, the last state and the mode.
        result.append(getDelta(false))
            .append(" raw=").append(getRawTotal())
            .append(" per=").append(getDelta(false)).append(" prev=")
            .append(getPrevText()).append(" total=").append(getTotal())
            .append(" state=").append(lastState)
            .append(" mode=").append(config.mode);
        return result;
    }

    public final String getParam(int paramIndex)
    {
        String result = null;
        if (paramIndex == 0)
            result = HexFormat.format(getDelta(false), config.modeFlags, decimalSeparator);
        return result;
    }

    /**
     * paramIndex is ignored; every index returns the current scaled delta.
     */
    public final JsonValue getResult(int paramIndex)
    { return new JsonValue(getDelta(false)); }

    public final String getText(int paramIndex)
    {
        String result = null;
        if (paramIndex != 0) return result;
        if (config.name.length() != 0)
            result = config.name  + " (" + commandName + ")";
        else
            result = commandName;
        if (config.unitsAfter.length() != 0)
            result = result  + " [" + config.unitsAfter + "]";
        return result;
    }

    public final void setActive(boolean active)
    {
        ModePoint p = config;
        if (active)
            p.flags &= ~1;
        else
            p.flags |=  1;
        // Flags are written to the device only for a non-negative index. paused follows active at
        // once, so onEdge and onSignal stop or resume counting on the next event.
        int newFlags = p.flags;
        int idx = p.index;
        if (idx >= 0)
            DeviceConfig.writeBrickField(idx, newFlags, 2);
        paused = active == false;
    }

    public final boolean isDisabled()
    {
        boolean result = paused;
        return result;
    }

    public final boolean isDone()
    {
        // Returns true when bit 0x20 of the flags is set.
        boolean result = (config.flags & 0x20) != 0;
        return result;
    }

    private void reportTotal(double t, double lt)
    {
        if (!alarmFired)
        {
            ModePoint p = config;
            boolean ok = (p.flags & 8) != 0;
            if (ok)
            {
                // With bit 3 set, the scaled delta is checked against maxValue after every
                // increment. alarmFired then suppresses repeats until checkSchedule clears it. The
                // event code is 17920 plus pointId.
                if (getDelta(false) > config.maxValue)
                {
                    alarmFired = true;
                    try
                    {
                        EventDispatcher.getInstance()
                            .postEvent(17920 + config.pointId);
                    }
                    catch (InterruptedException ex)
                    { logError("[EXCEPTION] " + ex.getMessage()); }
                }
            }
        }
        // The totals are persisted whether or not an alarm fires.
        LastValueStore.writeOffsetAndLast(config.pointId, config.extra, t, lt);
    }

    private void addToTotal(double amount)
    {
        double t, lt;
        // total and lastTotal are snapshotted under the lock; reportTotal, which may post events
        // and write storage, runs after the lock is released.
        synchronized (this)
        {
            total += amount;
            t = total;
            lt = lastTotal;
        }
        reportTotal(t, lt);
    }

    public final void reset()
    {
        synchronized (this)
        {
            total = 0.0;
            lastTotal = 0.0;
        }
        // Zeros are persisted outside the lock, after the in-memory reset.
        LastValueStore.writeOffsetAndLast(config.pointId, config.extra, 0.0, 0.0);
    }

    /**
     * @param edge the new line edge.
     * @param rotary if not null, sets last values and triggers total update,
     *   otherwise counts transitions of the edge state.
     */
    public final void onEdge(int edge, CounterPosition rotary)
    {
        int eventCount = 0;
        synchronized (this)
        {
            // An edge of −1 means the state is unknown. Dropping the rotary reading leaves no
            // baseline, so the next rotary reading counts nothing.
            if (edge == -1)
            {
                rotary = null;
            }
            else
            if (rotary != null)
            {
                switch (config.mode)
                {
                    case 1:
                        if (lastEdge != null)
                        {
                            // Masking handles counter wrap: a previous phaseA of 0xFFFE, a new one
                            // of 0x0001 and mask 0xFFFF give 3.
                            eventCount = (rotary.phaseA - lastEdge.phaseA) & rotary.mask;
                        }
                        break;
                    case 2:
                        if (lastEdge != null)
                        {
                            eventCount = (rotary.phaseB - lastEdge.phaseB) & rotary.mask;
                        }
                        break;
                }
            }
            else
            {
                // Without rotary data, mode 1 counts a 0→1 transition and mode 2 a 1→0 transition.
                // lastState starts at −1, so the first edge never counts.
                switch (config.mode)
                {
                    case 1:
                        if (edge == 1 && lastState == 0)
                            eventCount = 1;
                        break;
                    case 2:
                        if (edge == 0 && lastState == 1)
                            eventCount = 1;
                        break;
                }
            }
            // Both baselines update on every call, even while paused, so movement during a pause
            // is not counted after resuming.
            lastEdge = rotary;
            lastState = edge;
        }
        if (eventCount != 0 && !paused)
            addToTotal(eventCount);
    }

    public final void onTotalSet(double total, int running)
    {
        // A running value of −1 ignores the update. Otherwise total is replaced but lastTotal is
        // kept, so a smaller total resets the delta on the next takeTotalDelta.
        if (running != -1)
        {
            double lt;
            synchronized (this)
            {
                this.total = total;
                lt = lastTotal;
            }
            reportTotal(total, lt);
        }
    }

    public final CalibrationKey getSource()
    { return config.source; }

    public final int getChannelId()
    { return config.pointId; }

    private void logError(String msg)
    { Utils.log(LOG_TAG + " " + commandName, msg); }

    public final String toString()
    {
        StringBuffer b = new StringBuffer();
        b.append(config.name)

            .append(" value=").append(config.label).append(getDelta(false))
            .append(config.unitsAfter)

            .append(" total=").append(config.label).append(getTotal())
            .append(config.unitsAfter)

            .append(" raw=").append(getRawTotal())
            .append(" state=").append(lastState)
            .append(" mode=").append(config.mode);
        return b.toString();
    }

    /**
     * Schedule checks reset the totalizers and generate the output events
     * for the totals.
     */
    public final boolean checkSchedule(Calendar now)
    {
        boolean result = false;
        // The schedule match comes from config.labels; a paused entry posts nothing and returns
        // false.
        if (config.labels.matches(now))
        {
            // An InterruptedException from postEvent is logged, not rethrown, and the steps after
            // the failing post are skipped for this period.
            try
            {
                if (!paused)
                {
                    result = true;
                    EventDispatcher.getInstance()
                        .postEvent(18944 + config.pointId);
                    // Closes the period: the scaled delta becomes the rate, and lastTotal advances
                    // to total and is persisted.
                    double rate = getDelta(true);
                    setLastRate(rate);
                    // Re-arms the live max alarm in reportTotal for the new period.
                    alarmFired = false;
                    // When bit 3 is clear, reportTotal never alarms, so the max is checked here
                    // once per period instead (event 17920 plus pointId).
                    if ((config.flags & 8) == 0)
                    {
                        if (rate > config.maxValue)
                            EventDispatcher.getInstance()
                                .postEvent(17920 + config.pointId);
                    }
                    // The min check (event 18432 plus pointId) runs regardless of bit 3.
                    if (rate < config.minValue)
                        EventDispatcher.getInstance()
                            .postEvent(18432 + config.pointId);
                }
            }
            catch (InterruptedException ex)
            { logError("[EXCEPTION] " + ex.getMessage()); }
        }
        return result;
    }

    private static final String LOG_TAG = "@Cnt";

    /**
     * Counts once on a signal, depending on the mode and the last
     * known state.
     */
    public final void onSignal(double when)
    {
        // Modes 4 and 5 count signals while the last edge state is 1 or 0. As in onEdge, nothing
        // is counted while paused.
        if (paused)
            return;
        // lastState is read without the lock. Mode 4 counts while the last edge was 1, and mode 5
        // counts while it was 0.
        switch (config.mode)
        {
            case 4:
                if (lastState == 1) addToTotal(1.0);
                break;
            case 5:
                if (lastState == 0) addToTotal(1.0);
                break;
        }
    }
}
