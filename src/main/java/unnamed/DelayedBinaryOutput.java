package unnamed;

import com.dornelia.config.DeviceConfig;
import com.dornelia.config.EventDispatcher;
import java.util.Timer;

// DISCRETE INPUT CLASS
//**********************

/**
 * Discrete input. Either binary output (no filter) or filtered
 * output.
 */
public final class DelayedBinaryOutput extends IoElement
{
    private char type;
    private int currentState;
    private int pendingState;
    private boolean switchPending;
    private DelayedSwitchTask pendingTask;
    private long pendingStartTime;
    private long pendingDelay;
    public boolean notifying;
    public FilterPoint config;
    private final Timer timer;

    /**
     * Constructor.
     * @param in The configuration for the configurable input.
     * @param timer The timer in charge for the delay.
     * @param type the type of binary output.
     */
    public DelayedBinaryOutput(FilterPoint in, Timer timer, char type)
    {
        // The command name is the type character followed by the input number, so type 'I' with
        // number 3 gives "I3".
        super(new StringBuffer().append(type).append(Integer.toString(in.pointId)).toString(), in.source);
        config = in;
        this.timer = timer;
        this.type = type;
        notifying = false;
        // -1 marks the state as unknown, so the first update() applies its value at once and skips
        // the filter.
        currentState = -1;
        pendingState = -1;
        switchPending = false;
        pendingTask = null;
    }


    private void log(String text, int level)
    {
        // Text is logged only when responseType is at least the given level.
        if (responseType >= level)
        {
            Utils.log("@DIn " + commandName, text);
        }
    }


    /**
     * Internal function called when state changes.
     * @param newState The new state for the input.
     */
    private void setState(int newState)
    {
        // While notifying is true, update() has already passed the raw sample to listeners, so
        // this call does not notify a second time.
        currentState = newState;
        // call notify () only if not already notifying...
        if (notifying == false)
        {
            notifyListeners(newState, null);
        }
    }

    /**
     * Update the line status.
     * @param newValue The new value for the input.
     * @param oldValue The old value for the input state, passed to the listeners.
     */
    public void update(boolean newValue, CounterPosition oldValue)
    {
        // reset range (no error by default)
        setRange(0, -1);

        // if Nc, invert
        if ((config.flags & 8) != 0)
        {
            // Bit 8 of flags inverts the input. Everything after this line, the filter included,
            // works on the inverted value.
            newValue = !newValue;
        }

        // record raw state
        pendingState = newValue ? 1 : 0;

        if (notifying)
        {
            // In this mode listeners see every raw sample, including ones the filter may still
            // reject.
            notifyListeners(pendingState, oldValue);
        }

        // if first time, apply immediately
        if (currentState == -1)
        {
            // force new state
            setState(pendingState);
            updateBus();

            // for socket listeners
            log("First run - newValue=" + newValue, 4);
            return;
        }

        // if new Value is current value, "undelay" switchPending and pending change.
        if (switchPending && pendingState == currentState)
        {
            // The input went back before the delay elapsed, so the pending switch is dropped. A
            // bounce shorter than the filter never changes the state.
            switchPending = false;
            // remove it from queue if here
            if (pendingTask != null)
            {
                pendingTask.cancel();
                pendingTask = null;
            }
        }
        else
        {
            // if current state is not the same, and there is no pending switch
            if (pendingState != currentState && switchPending == false)
            {
                // filter delay
                long timerCount = 100 * (newValue ? config.filterLH : config.filterHL);

                // if is active
                if (timerCount > 50L)
                {
                    // set up delay
                    switchPending = true;
                    pendingTask = new DelayedSwitchTask(this, newValue);
                    try
                    {
                        // Filter values count tenths of a second: filterLH 5 gives 500 ms, and 0
                        // takes the immediate branch below. Timer.schedule throws
                        // IllegalStateException once the timer is cancelled, and here that is only
                        // logged.
                        timer.schedule(pendingTask, timerCount);
                    }
                    catch (IllegalStateException t)
                    {
                        log("[EXCEPTION]" + t.getMessage(), 2);
                        t.printStackTrace();
                    }

                    // set up timer display
                    pendingStartTime = Clock.now();
                    // Start time and delay feed the remaining/total countdown of
                    // buildStatus(true).
                    pendingDelay = timerCount;
                }
                else
                {
                    // there is not delay attached to this input,
                    // immediately set new cureent state
                    applyValue(newValue);
                }
            } //(currentState != newValue && !switchPending)
        }

        // The bus is refreshed on every sample, so it shows a pending change as soon as it starts.
        updateBus();
    }

    /**
     * Get the state of the input.
     * @return true for high/ONXX, i.e. active input state.
     */
    public boolean isOn()
    {
        return currentState == 1 ? true : false;
    }

    /**
     * Get the filtered state: -1 unknown, 0 off, 1 on.
     */
    public int getState()
    {
        return currentState;
    }

    /**
     * True when the point's extra word is set: the status report then shows A0 beside this
     * input instead of the battery voltage.
     */
    public boolean isBatteryFirst()
    {
        return config.extra != 0;
    }

    /**
     * Actual application of new state. Can come from inside (update) or
     * from outside (event delay task).
     * @param newValue The new value for the input.
     */
    public void applyValue(boolean newValue)
    {
        // Reached from update() when no filter applies, or from DelayedSwitchTask on the timer's
        // thread once the delay has run out.
        log("Change valid - newValue=" + newValue, 4);

        // filter queue timeout, so in all cases apply new value
        // web clients will be notified
        setState(newValue ? 1 : 0);
        // Clearing the pending flag lets the next differing sample start a new delay.
        switchPending = false;
        pendingTask = null;
        updateBus();

        // process events only if active
        if (isDisabled() == false)
        {
            try
            {
                int event;
                if (type == 'I')
                {
                    // The event code is a base chosen by type and direction, plus the input
                    // number. For type 'I', input 3 posts 6147 going on and 6659 going off.
                    event = (newValue ? 6144 : 6656) + config.pointId;
                }
                else
                {
                    event = (newValue ? 0 : 512) + config.pointId;
                }
                EventDispatcher.getInstance().postEvent(event);
            }
            catch (InterruptedException t)
            {
                // The state change stays applied even when posting is interrupted.
                log("[EXCEPTION] - " + t.getMessage(), 4);
                t.printStackTrace();
            }
        }
        else
        {
            log("Event discarted, input disabled,  - " + currentState + "->" + (newValue ? 1 : 0), 4);
        }
    } //applyValue(newState)

    /**
     * Reset the line to the unknown state.
     * @param index The start index of the range.
     * @param number Not used.
     */
    public void setStart(int index, int number)
    {
        setRange(index, -1);
        switchPending = false;
        if (pendingTask != null)
        {
            pendingTask.cancel();
            pendingTask = null;
        }
        // Back to unknown, so the next update() is treated as a first run and applied without
        // delay.
        setState(-1);
        pendingState = -1;
    }

    /**
     * Return formatted status. Called by getCommandBuffer() and
     * getPayloadBuffer().
     *   Format: status [",U" pendingstate [remaining "/" total]] [ "," "D" ]
     *          ["," "E" begin [ end ] ]
     * @param forSocket The output type, socket (true) or web display (false).
     */
    private StringBuffer buildStatus(boolean forSocket)
    {
        StringBuffer result = new StringBuffer(64);

        // status is
        if (currentState == -1)
        {
            // input has not been used yet
            result.append('?');
        }
        else
        {
            // short indicator of current state
            result.append(currentState == 1 ? '1' : '0');

            // set for switch
            if (currentState != pendingState)
            {
                if (forSocket)
                {
                    result.append(",U").append(pendingState == 1 ? '1' : '0');
                    long ctime = Clock.now();
                    // Both values are truncated to whole seconds, so a 2500 ms delay with 1200 ms
                    // elapsed shows "1/2".
                    long elapsed = (ctime - pendingStartTime)/1000L;
                    long total = pendingDelay / 1000L;
                    result.append(total - elapsed).append('/').append(total);
                }
                else
                {
                    result.append(",U").append(pendingState == 1 ? '1' : '0');
                }
            }
        }

        // disabled device ?
        if (isDisabled())
        {
            result.append(",D");
        }

        // error
        if (startIndex != 0)
        {
            result.append(",E").append(startIndex);
            if (endIndex >= 0)
            {
                result.append(endIndex);
            }
        }

        return result;
    } //buildStatus(forSocket)

    /**
     * Returns only the parameter(s)--called by getParamBuffer() and getSuffixBuffer().
     * @param forSocket The type of call, socket or not.
     */
    public StringBuffer formatValue(boolean forSocket)
    {
        // allocate empty result
        StringBuffer result = new StringBuffer(64);

        if (forSocket)
        {
            // if not disabled,and modifier is "M" or "N"...
            if (isDisabled() == false && (config.flags & 6) != 0)
            {
                // state is off
                if (currentState == 0 && (config.flags & 2) != 0)
                {
                    if (config.name.length() > 0)
                    {
                        result.append(config.name).append('=');
                    }
                    result.append(config.stateL);
                }
                // state is on
                else if (currentState == 1 && (config.flags & 4) != 0)
                {
                    if (config.name.length() > 0)
                    {
                        result.append(config.name).append('=');
                    }
                    result.append(config.stateH);
                }
                // unknown value
                else
                {
                    // Falls back to the command name when no name is configured.
                    result.append(config.name.length() > 0 ? config.name : commandName).append("=?");
                }
            }
        } //forSocket == true
        else // not forSocket
        {
            switch (currentState)
            {
                case 0:
                    result.append(config.stateL);
                    break;
                case 1:
                    result.append(config.stateH);
                    break;
                default:
                    result.append('?');
                    break;
            } //currentState switch
        } //not forSocket

        return result;
    } //formatValue(forSocket)

    /**
     * Update the bus analog output.
     */
    private void updateBus()
    {
        int analogValue;

        if (pendingState == 1)
        {
            // The bus value encodes pending and current state: 0 steady off, 1 steady on, 5
            // switching on, 7 switching off.
            analogValue = (currentState == 1 ? 1 : 5);
        }
        else
        {
            analogValue = (currentState == 1 ? 7 : 0);
        }

        SlaveThread slave = SlaveThread.create();
        slave.handleFrame(config.source, analogValue);
    }

    // *** IoElement overrides ***

    /** @see IoElement#getCommandBuffer() */
    public StringBuffer getCommandBuffer()
    {
        return buildStatus(false);
    }

    /** @see IoElement#getParamBuffer() */
    public StringBuffer getParamBuffer()
    {
        return formatValue(true);
    }

    /** @see IoElement#getPayloadBuffer() */
    public StringBuffer getPayloadBuffer()
    {
        return buildStatus(true);
    }

    /** @see IoElement#getSuffixBuffer() */
    public StringBuffer getSuffixBuffer()
    {
        return formatValue(false);
    }

    /** @see IoElement#getParam(int) */
    public String getParam(int which)
    {
        String result = null;

        // Only index 0 is served; any other index returns null.
        switch (which)
        {
            case 0:
                switch (currentState)
                {
                    case 0:
                        result = "0";
                        break;

                    case 1:
                        result = "1";
                        break;

                    default:
                        result = "?";
                        break;
                } //switch (currentState)
                break; //0
        } //switch (which)

        return result;
    } //getParam(which)

    /** @see IoElement#getResult(int) */
    public JsonValue getResult(int which)
    {
        JsonValue result;

        // An unknown state is reported as 0, the same as off. The which argument is ignored.
        switch (currentState)
        {
            case 0:
                result = new JsonValue(0);
                break;

            case 1:
                result = new JsonValue(1);
                break;

            default:
                result = new JsonValue(0);
                break;
        } //switch (currentState)

        return result;
    } //getResult(int)

    /** @see IoElement#getText(int) */
    public String getText(int which)
    {
        String result = null;

        switch (which)
        {
            case 0:
                result = new StringBuffer().append(config.name).append(" (").append(commandName).append(')').toString();
                break;

            default:
        } //switch (which)

        return result;
    } //getText(which)

    /** @see IoElement#setActive(boolean) */
    public void setActive(boolean newState)
    {
        // set device enable/disable
        FilterPoint cfg = config;
        // Bit 0 of flags clear means enabled. Flags are persisted only when that bit actually
        // changes.
        boolean oldState = ((config.flags & 1) == 0);
        if (oldState != newState)
        {
            if (newState)
            {
                cfg.flags &= ~1;
            }
            else
            {
                cfg.flags |= 1;
            }
            // modify persistant object
            DeviceConfig.writeBrickField(cfg.index, cfg.flags, 2);
        }

        // if no disable, initial state from config
        if (newState && (config.stateIndex & 0x80) != 0)
        {
            // reflect state on internal state; pendingState is already inverted for an NC input,
            // so it is inverted back here, as update() inverts it again
            boolean flag = (pendingState == 1) != ((config.flags & 8) != 0);
            // Bit 0x80 of stateIndex requests a preset. The state is seeded from its bit 0, then
            // pendingState is replayed through update() so any difference goes through the filter.
            setState(config.stateIndex & 1);
            update(flag, null);
        }
    } //setActive(newState)

    /** @see IoElement#isDisabled() */
    public boolean isDisabled()
    {
        // A set bit 0, which setActive(false) sets, marks the input disabled. A true result shows
        // ",D" and stops event posting in applyValue().
        return ((config.flags & 1) != 0);
    }

    /** @see IoElement#isDone() */
    public boolean isDone()
    {
        // there is no configuration to perform if engineering
        return ((config.flags & 0x80) == 0);
    }
} //class DelayedBinaryOutput
