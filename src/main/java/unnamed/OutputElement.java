package unnamed;

import com.dornelia.config.DeviceConfig;
import com.dornelia.config.EventDispatcher;
import com.dornelia.config.LastValueStore;
import java.util.Timer;

// OUTPUT LINE CLASS
//******************
/** 
 * Output element class. Manage binary outputs and pulsed outputs (impulsion).
 * Also manage band-based regulation. When a linked regulator is associated, the
 * OutputElement class checks in which "magnetic field" the regulated value is
 * in order to work in a deadband regulation mode.
 * No PID nor linear regulation.
 */
public final class OutputElement extends IoElement implements ChangeListener
{
    /**
     * Shared by the timer thread's onTimeout() and the public methods that change state or the
     * pulse.
     */
    private final Object lock = new Object();
    private final Timer timer;
    public PulsePoint config;
    public AnalogInput regulator;
    /**
     * state is -1 for unknown, 0 or 1 for a set value, and 2 for regulated. It is the value
     * LastValueStore persists.
     */
    private int state;
    /**
     * output is the last logical value written, and -1 until the first write. Change events
     * compare against it.
     */
    private int output;
    private boolean started;
    private boolean pendingOn;
    private long scheduleTime;
    private int delayTicks;
    private RegulationTimeoutTask timeoutTask;
    /**
     * regulationState is -1 before the first evaluation, 0 for off, 1 for on, -2 while waiting
     * after sensor loss, and -3 in the safe state.
     */
    private int regulationState;
    private long regulationStart;
    private long regulationDuration;
    private long failureStart;
    private long failureDuration;
    private RegulationListener regulationListener = null;
    
    /**
     * Constructor.
     * @param out The configuration for the output.
     * @param timer The timer used for the impulsion duration.
     */
    public OutputElement(PulsePoint out, Timer timer)
    {
        // The command name is "Y" plus the output number, e.g. "Y3".
        super("Y" + out.pointId, out.source);

        config = out;
        this.timer = timer;

        state = -1;
        output = -1;
        startIndex = 0;
        timeoutTask = null;
        regulator = null;
        started = false;

		// retrieve previous value
		switch (LastValueStore.readDigitalOut(config.pointId))
		{
			// Restores the persisted state: 0 and 1 write the output at once, and 2 re-enters
			// regulation. Any other value leaves the state unknown.
			case 0:
				setOutput(false);
				break;
			
			case 1:
				setOutput(true);
				break;
			
			case 2:
				setRegulated();
				break;
		} //switch (LastValueStore.readDigitalOut(config.pointId))
    } //constructor

    /**
     * Log (internal helper).
     * @param text The displayed text.
     * @param level The required log() level.
     */
    private void log(String text, int level)
    {
        if (responseType >= level)
        {
            Utils.log("@DOut " + commandName, text);
        }
    } //log(text, level)

    /**
     * Turn the output on. Stops the automatic regulation if active.
     */
    public void turnOn()
    {
    	setOutput(true);
    }

	/**
     * Turn the output off. Stops the automatic regulation if active.
     */
    public void turnOff()
    {
    	setOutput(false);
    }

	/**
	 * Set the output from text: "1"/"on"/"true" turn it on, "0"/"off"/"false" turn it off,
	 * other text leaves it unchanged.
	 */
	public void apply(String text)
	{
		String t = text.trim().toLowerCase();
		if (t.equals("1") || t.equals("on") || t.equals("true"))
		{
			setOutput(true);
		}
		else if (t.equals("0") || t.equals("off") || t.equals("false"))
		{
			setOutput(false);
		}
	}

	/**
	 * Manually set the value. Cancels the regulation (if active).
	 * @param value The boolean value.
	 */
	public void setOutput(boolean value)
	{
		synchronized (lock)
		{
			// Any manual write cancels a running pulse and stops regulation.
			if (timeoutTask != null)
			{
				timeoutTask.cancel();
				timeoutTask = null;
			}
			started = false;
	
			state = value ? 1 : 0;
            // Persisted before the hardware write, so the constructor restores the requested
            // value.
            LastValueStore.writeDigitalOut(config.pointId, state);
			
			writeOutput(value, true);
		} //synchronized (lock)
	}

	/**
	 * Get the state of the output.
     * @return true for high/ON, i.e. active output state.
     */
    public boolean isOn()
    {
        return output == 1 ? true : false;
    }

	/**
	 * Start a timed output change using the configured pulse length.
	 * @param state The state of the output during the delay.
	 */
	public void scheduleOutput(boolean state)
	{
		scheduleSwitch(state, -1);
	}
	
	
	/**
	 * Set the output for a given delay; when the delay has elapsed, the
	 * output is set to the opposite value.
	 * @param state The state of the output during the delay.
	 * @param ticks The delay in tenths of a second, or a negative value for the configured pulse length.
	 */
	public void scheduleSwitch(boolean state, int ticks)
	{
		synchronized (lock)
		{
			if (timeoutTask != null)
			{
				timeoutTask.cancel();
				timeoutTask = null;
			}
	
			scheduleTime = Clock.now();
			// Delays count tenths of a second. A negative value takes the configured pulse length.
			delayTicks = ticks < 0 ? config.pulseLength : ticks;
			timeoutTask = new RegulationTimeoutTask(this);
			pendingOn = state;
	
			try
			{
				// pulseLength 25 gives 2500 ms. A scheduling failure is only logged, and the
				// output is still written below.
				timer.schedule(timeoutTask, delayTicks * 100);
			}
			catch (IllegalStateException t)
			{
				log("[EXCEPTION]" + t.getMessage(), 2);
			}
	
	        // the state restored after the delay
	        this.state = pendingOn ? 0 : 1;
	        // While regulating, the stored value stays 2. Regulation is not stopped; regulate()
	        // just waits for the timer.
	        if (started == false)
	        {
	            LastValueStore.writeDigitalOut(config.pointId, this.state);
	        }
	
	        // apply the value
			writeOutput(pendingOn, true);
		} //synchronized (lock)
	}

	/**
	 * Check if the output has a pending value.
	 * @return True if a pending timer has not expired yet.
	 */
	public boolean isTimerPending()
	{
		return timeoutTask != null ? true : false;
	}

	/**
	 * Set the output to regulated mode and start the regulation if needed.
	 */
	public OutputElement setRegulated()
	{
		synchronized (lock)
		{
			if (timeoutTask != null)
			{
				timeoutTask.cancel();
				timeoutTask = null;
			}
			state = 2;

            LastValueStore.writeDigitalOut(config.pointId, state);

            // regulationState is reset only on entry into regulation, so repeated calls keep the
            // current band position. Returns this for chaining.
            if (started == false)
			{
				regulationState = -1;
				started = true;
			}
		}
        return this;
	}

    /**
     * Companion update() method: apply a new raw state to the output.
     * @param state The new state of the input.
     */
    public void updateInput(boolean state)
    {
        // if Nc, invert
        if ((config.flags & 8) != 0)
        {
            // Bit 8 of flags inverts the input before it is compared or stored.
            state = !state;
        }

		synchronized (lock)
		{
			if (timeoutTask != null)
			{
				timeoutTask.cancel();
				timeoutTask = null;
			}
			started = false;

			int newState = state ? 1 : 0;
	        // The first sample only initialises state; no change event is posted for it.
	        if (this.state == -1)
			{
	            // first execution
	            this.state = newState;

                // for socket listeners and log
                log("First run - newValue=" + state, 4);
	        } //this.state == -1
	        else if (newState != this.state)
	        {
	            this.state = newState;
	            notifyChanged(state);
	        } //state changes
	        
	        LastValueStore.writeDigitalOut(config.pointId, this.state);
	        // Listeners get every sample, changed or not.
	        notifyListeners(state ? 1 : 0, null);
	        
	        // output follows the input without going through writeOutput(), so no change event
	        // comes from here.
	        output = state ? 1 : 0;
	        
	        boolean outState = state;
	        if (regulationListener != null)
	        {
	        	// The listener is asked with allowTimer true. The hardware is written only when
	        	// its answer differs from the input.
	        	outState = regulationListener.decide(this, state, this.state, output, timeoutTask != null, true);
	        }
	
	        // modify actual output if needed
	        if (outState != state)
	        {
	            writeOutput(state, true);
	        }
		} //synchronized (lock)
    } //updateInput (state)

	/**
	 * Apply an output value, typically from a linked object.
	 * @param state The state of target output (true->ON).
	 * @param allowFilter Not used.
	 */
	public void applyOutput(boolean state, boolean allowFilter)
	{
		synchronized (lock)
		{
			if (timeoutTask != null)
			{
				timeoutTask.cancel();
				timeoutTask = null;
			}
			started = false;
	
			// Skips the regulation listener and leaves the persisted state untouched.
			writeOutput(state, false);
		} //synchronized (lock)
	}

	/**
	 * Apply the opposite of the pending value, from the timer.
	 */
	public void onTimeout()
	{
		synchronized (lock)
		{
			// Cleared first, so isTimerPending() turns false and regulate() can run again.
			timeoutTask = null;
	
			// During regulation the timeout writes nothing, and the next regulate() call decides
			// the output.
			if (started)
			{
				return;
			}
	
	
			// Restores the opposite of the value held during the pulse.
			if (pendingOn)
			{
				writeOutput(false, true);
			}
			else
			{
				writeOutput(true, true);
			}
		} //synchronized (lock)
	}

	/**
     * Set the pulse length of the element.
     * @param level The pulse length in seconds; stored in tenths of a second.
     */
    public OutputElement setPulseLength(float level)
    {
        // Converts seconds to tenths and truncates: 1.5f becomes 15, and 0.05f becomes 0.
        config.pulseLength = (int)(level * 10.0f);
        DeviceConfig.writeBrickField(config.lowIndex, config.pulseLength, 4);
        return this;
    }

    /**
     * Update the heating component for the output. This method
     * is called by general broadcast.
     */
    public void onChange()
    {
    	// no regulation or pending timer --> exit
    	if (started == false || timeoutTask != null)
		{
    		// A running pulse takes priority over regulation.
    		return;
    	}

    	// On sensor loss at start, the output goes safe at once (-3). While running, it waits
    	// midIndex tenths of a second (-2) and then goes safe. Meanwhile the output is left as is.
    	if (regulator == null || regulator.isAnalogActive() == false)
    	{
    		// there is no valid regulated value
    		if (regulationState == -1)
    		{
                log("Start of regulation with invalid sensor --> immediate safe state", 4);
    			enterSafeState();
    			regulationState = -3;
    		}
    		else if (regulationState == 0 || regulationState == 1)
    		{
                log("Sensor failure during regulation --> waiting", 4);
    			failureStart = Clock.now();
    			// Converts tenths of a second to ms: midIndex 300 gives 30000 ms.
    			failureDuration = config.midIndex * 100;
    			regulationState = -2;
    		}
    		else if (regulationState == -2)
    		{
    			if (Clock.hasElapsed(failureStart, failureDuration))
    			{
    				log("Sensor failure --> safe state", 4);
    				enterSafeState();
    				regulationState = -3;
    			}
    		}
    		return;
    	}

    	double regulated = regulator.filteredValue;

        // Once the sensor is valid again, any negative state, failure wait and safe state
        // included, re-derives on or off from the current value.
        if (regulationState < 0)
        {
        	log("regulation() first", 4);

        	// first start -> take level
        	if (config.enabled)
        	{
        		// Heating starts on below the setpoint, and cooling starts on above it.
        		regulationState = regulated < config.scaleLow ? 1 : 0;
        	}
        	else
        	{
        		regulationState = regulated > config.scaleLow ? 1 : 0;
        	}
        }

        // safety time not elapsed: do nothing
        if (Clock.hasElapsed(regulationStart, regulationDuration) == false)
        {
            // trace for diagnostic only
        	log("Safety time in progress --> do nothing", 4);
        }
        // heating
        else if (config.enabled)
        {
            // currently on
	        if (regulationState == 1)
            {
                // level reached
                if (regulated >= config.scaleLow)
                {
                    // stop
                    regulationState = 0;
                    // Heating band with scaleLow 20 and scaleHigh 2: on at 18 or below, off again
                    // at 20 or above.
                    log("Regulation, setting output " + config.pointId + " to L", 4);
                    // Starts the minimum time during which later regulate() calls leave the output
                    // untouched.
                    resetRegulationTimer();
                    // Outside the safety time every pass rewrites the output, even when unchanged.
                    // writeOutput() posts an event only on an actual change.
                    writeOutput(false, true);
                }
                else
                {
                    // continue
                    writeOutput(true, true);
                }
            }
            else // currently off
            {
                // below the band
                if (regulated <= config.scaleLow - config.scaleHigh)
                {
                    // start
                    regulationState = 1;
                    log("Regulation, setting output " + config.pointId + " to H", 4);
                    resetRegulationTimer();
                    writeOutput(true, true);
                }
                else
                {
                    // stay off
                    writeOutput(false, true);
                }
            }
        }
        // cooling
        else
        {
	        // currently on
	        if (regulationState == 1)
	        {
	            // level reached
	            if (regulated <= config.scaleLow)
	            {
	                // stop
                    regulationState = 0;
	                // Cooling band with scaleLow 20 and scaleHigh 2: on at 22 or above, off again
	                // at 20 or below.
	                log("Regulation, setting output " + config.pointId + " to L", 4);
                    resetRegulationTimer();
	                writeOutput(false, true);
	            }
	            else
	            {
                    // continue
                    writeOutput(true, true);
	            }
	        }
	        else // currently off
	        {
	            // above the band
	            if (regulated >= config.scaleLow + config.scaleHigh)
	            {
	                // start
	                regulationState = 1;
                    log("Regulation, setting output " + config.pointId + " to H", 4);
                    resetRegulationTimer();
	                writeOutput(true, true);
	            }
	            else
	            {
	                // stay off
                    writeOutput(false, true);
	            }
	        }
        } //cooling

        // just trace for development
        if (responseType >= 4)
        {
            // Built only at trace level 4, so the string work is skipped otherwise.
            StringBuffer text = new StringBuffer();
            text.append("regulation(); ");
            text.append("in_value=").append(regulated).append(" ");
            text.append("mode=").append(config.enabled ? "heating" : "cooling");
            text.append(", reg.level=").append(config.scaleLow);
            text.append(", reg.hyst=").append(config.scaleHigh);
            text.append(", stateRegulation=").append(regulationState);
            log(text.toString(), 4);
        } //responseType >= 4

    } //regulate();

    /**
     * Start the minimum time before the next regulation switch.
     */
    private void resetRegulationTimer()
    {
        regulationStart = Clock.now();
        // The minimum time is stepIndex after switching off and stepCount after switching on, in
        // tenths of a second: stepIndex 600 gives 60000 ms.
        regulationDuration = (regulationState == 0 ? config.stepIndex : config.stepCount) * 100;
    }

    /**
     * Generate the needed events.
     */
    private void notifyChanged(boolean state)
    {
        log("Changed to newValue=" + state, 4);

        try // don't leak the InterruptedException!
        {
            // The event code is a direction base plus the output number: Y2 posts 7170 turning on
            // and 7682 turning off.
            int event = (state ? 7168 : 7680) + config.pointId;
            EventDispatcher.getInstance().postEvent(event);
        }
        catch (InterruptedException t)
        {
            log("[EXCEPTION] - " + t.getMessage(), 4);
            t.printStackTrace();
        }
    }

	/**
	 * Write the new output for the object. If needed, let the regulation listener modify the output.
	 * @param allowInfluence The new state.
	 * @param allowHysteris True to let the regulation listener correct the state; false otherwise.
	 */
	private void writeOutput(boolean allowInfluence, boolean allowHysteris)
	{
		boolean newState = allowInfluence;

        // just correct new Value
        if (allowHysteris && regulationListener != null)
        {
        	// The listener may replace the requested value unless allowHysteris is false.
        	newState = regulationListener.decide(this, allowInfluence, state, output, timeoutTask != null, false);
        }

        // notify listeners and internal variable as needed
    	if (output != -1 && (output == 1) != newState)
    	{
			// No event is posted for the first write, when no previous output is known.
			notifyChanged(newState);
    	}
    	// output keeps the logical value. The bit 8 inversion below applies only to the hardware
    	// and listeners.
    	output = newState ? 1 : 0;

        // if negative output (NC)
        newState = (config.flags & 8) != 0 ? !newState : newState;

        // and track change
        SlaveThread slave = SlaveThread.create();
		slave.handleToggle(config.source, newState);

        // for socket listeners
        // reset range (no error by default)
        setRange(0, -1);
        // Listeners get the value after inversion, whereas updateInput() reports the logical
        // state.
        notifyListeners(newState ? 1 : 0, null);
	}

	/**
	 * Manage the safe states for the instance.
	 */
	private void enterSafeState()
	{
		// Bit 0x20 of flags chooses the safe value: off when clear, on when set. The listener can
		// still adjust it.
		if ((config.flags & 0x20) == 0)
		{
			writeOutput(false, true);
		}
		else
		{
			writeOutput(true, true);
		}
	}

	/**
     * Return formatted status. Called for getCommandBuffer()
     * and getPayloadBuffer().
     * format status ["," "D"] ["," ("P"|"Q") timer] ["," regulation] ["," "E" begin [end]]
     * @param isSocket Whether output will go to socket or direct display (web).
	 * @return The AT detailed information.
     */
    private StringBuffer buildDetail(boolean isSocket)
    {
        StringBuffer result = new StringBuffer(64);

		// eyes open
		synchronized (lock)
		{
		    // add current state
			switch (output)
			{
				case 0:
					result.append("0");
					break;
					
				case 1:
					result.append("1");
					break;
					
				default: // unknown
					result.append("?");
					break;
			} //switch (output)

            // disabled device?
            if (isDisabled())
            {
                result.append(",D");
            }

			// Add timer data
			if (timeoutTask != null)
			{
				long ctime = Clock.now();

				// send time ellapsed / time delay
				if (isSocket)
				{
					// Shows whole seconds: delayTicks 25 with 1300 ms elapsed gives "P1/2" while
					// the pulse holds on, and 'Q' while it holds off.
					long elapsed = (ctime - scheduleTime) / 1000L;
					long total = delayTicks / 10;
					result.append(",")
	                      .append(pendingOn ? 'P' : 'Q')
	                      .append(total - elapsed)
	                      .append('/')
	                      .append(total);
				}
				// send time remaining / time delay
				else
				{
					// Shows tenths: the same case gives "P12,25".
					long elapsed = (ctime - scheduleTime) / 100L;
					result.append(",")
	                      .append(pendingOn ? 'P' : 'Q')
	                      .append(delayTicks - elapsed)
	                      .append(',')
	                      .append(delayTicks);
				}
			}


			// add regulation value(s) if any
			if (started)
			{
                if (isSocket == false)
                {
                    // Needs regulator set whenever regulation is started.
                    result.append(",S").append(regulator.formatValue());
                    result.append(",R").append(config.highValue);
                }
                else
                {
                    result.append(",R").append((Object) regulator.getPayloadBuffer());
                    result.append('/').append(HexFormat.format(config.highValue,  regulator.config.show)).append(regulator.config.unitsAfter);
                }
			}

            // add error (if present)
            if (startIndex != 0)
            {
                result.append(",E").append(startIndex);
                if (endIndex >= 0)
                {
                    result.append(endIndex);
                }
            }
		} //synchronized (lock)

        return result;
    }

    /**
     * Return only the parameter(s). Called for getParamBuffer() and getSuffixBuffer().
     * Format: name "=" state
	 * @param isSocket Whether output will go to socket or direct display (web).
	 * @return The simple state description.
     */
    public StringBuffer formatStatus(boolean isSocket)
    {
        // allocate empty result
        StringBuffer result = new StringBuffer();

		// eyes open
		synchronized (lock)
		{
			if (isSocket)
			{
				// if not disabled, and modifier is "M" or "N"...
				if (isDisabled() || (config.flags & 6) == 0)
				{
					return result;
				}

				// state is off
				if (output == 0 && (config.flags & 2) != 0)
				{
					if (config.name.length() > 0)
					{
						result.append(config.name).append('=');
					}
					result.append(config.stateL);
				} // end if: (output == 0)

				// state is on
				else if (output == 1 && (config.flags & 4) != 0)
				{
					if (config.name.length() > 0)
					{
						result.append(config.name).append('=');
					}

					result.append(config.stateH);
				} // end else if: (output == 1)

				// unknown value
				else
				{
					if (config.name.length() > 0)
					{
						result.append(config.name);
					}
					else
					{
						// Without a name, falls back to "Y" plus the number.
						result.append("Y").append(config.pointId);
					}
					result.append("=?");
				} // end else': (output == ?)

                // add regulation if needed
                if (started)
                {
                    result.append(" (reg ").append(HexFormat.format(config.highValue , regulator.config.show)).append(regulator.config.unitsAfter).append(')');
                }

				// add real countdown
				if (timeoutTask != null)
				{
					result.append(" (");
					long ctime = Clock.now();
					// Remaining time in whole seconds: delayTicks 25 with 1300 ms elapsed shows
					// 1s.
					long elapsed = (ctime - scheduleTime) / 100L;
					result.append(pendingOn ? DeviceConfig.deviceProfile.activeLabel : DeviceConfig.deviceProfile.inactiveLabel)
	                      .append(' ')
	                      .append(DeviceConfig.deviceProfile.remainingLabel)
	                      .append(' ')
	                      .append((delayTicks - elapsed) / 10)
	                      .append("s)");
				}
			} // end if: (forSocket)

			else // not forSocket
			{
				switch (output)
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
				} //output state  switch
			} // not forSocket
		} //synchronized (lock)

        return result;
    } //formatStatus(forSocket)


    // *** IoElement overrides ***

	/** @see IoElement#getCommandBuffer() */
    public StringBuffer getCommandBuffer()
    {
        return buildDetail(false);
    }

	/** @see IoElement#getParamBuffer() */
    public StringBuffer getParamBuffer()
	{
		return formatStatus(true);
	}

	/** @see IoElement#getPayloadBuffer() */
    public StringBuffer getPayloadBuffer()
    {
        return buildDetail(true);
    }

	/** @see IoElement#getSuffixBuffer() */
    public StringBuffer getSuffixBuffer()
    {
        return formatStatus(false);
    }

    /**
     * Only one value is returned at a time: the index 0 represents the
     * binary state of the output and the index 1 represents the current
     * timer and regulation values - if any.
     * @param index The index of the returned parameter.
     * @return The value of corresponding parameter, or null for an unknown index.
     */
    public String getParam(int index)
    {
        StringBuffer result = new StringBuffer(30);

        // Index 1 gives an empty string when neither a pulse nor regulation is running. Other
        // indexes return null.
        switch (index)
        {
			// output state
            case 0:
                if (output == -1)
                {
                    result.append('?');
                }
                else
                {
                    result.append(output == 1 ? '1' : '0');
                }
                break; // 0

			// timed countdown
        	case 1:
				// add real countdown
				if (timeoutTask != null)
				{
					if (result.length() != 0)
					{
						result.append(',');
					}

					// delayTicks 25 with 1300 ms elapsed gives "P1,2": seconds remaining, then
					// total seconds.
					long elapsed = (Clock.now() - scheduleTime) / 100L;
					result.append(pendingOn ? 'P' : 'Q')
		                  .append((delayTicks - elapsed) / 10L)
						  .append(',')
	                      .append(delayTicks / 10);

		        }

                if (started)
                {
                    if (result.length() != 0)
                    {
                        result.append(',');
                    }
                    result.append('R').append(regulator.getParam(0)).append('/').append(HexFormat.format(config.highValue,  regulator.config.show)).append(regulator.config.unitsAfter);
                }
                break; // 1

			// unknown index
			default:
            	result = null;
            	break;
        } //switch (index)

        // convert result to return string
        return result == null ? null : result.toString();
    } //getParam(index)

    /** @see IoElement#getResult(int) */
    public JsonValue getResult(int which)
    {
        JsonValue result;

        // Reports the requested state, not the written output. Regulated (2) and unknown both read
        // as 0.
        switch (state)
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
        } //switch (state)

        return result;
    } //getResult(int)

    /** 
	 * @see IoElement#getText(int)
	 */
    public String getText(int which)
    {
    	String result = null;
    	
    	switch(which)
    	{
    	case 0: // index 0 --> name of element
	    	result = new StringBuffer().append(config.name).append(" (").append(commandName).append(')').toString();
    		break;
    	
    	case 1: // index 1 --> detail cmd with type
    		// Index 1 gives e.g. "Y3.cmd". Other indexes return null.
    		result = new StringBuffer().append(commandName).append(".cmd").toString();
    	} //switch (which)
    	
    	return result;
    } //getText() 
    
	/** @see IoElement#setActive(boolean) */
	public void setActive(boolean state)
	{
		// set device enable/disable
        PulsePoint cfg;
		// Bit 0 of flags set means disabled, and flags are persisted only when it changes. With
		// bit 0x80 of pulseMode set, enabling presets state from its bit 0 without writing the
		// output.
		boolean oldState = ((config.flags & 1) == 0);
		if (oldState != state)
		{
			cfg = config;
			if (state)
			{
				cfg.flags &= ~1;
			}
			else
			{
				cfg.flags |= 1;
			}

			// modify persistent object
			DeviceConfig.writeBrickField(cfg.index, cfg.flags, 2);
		}

		// if no disable, initial state from config
		if (state && (config.pulseMode & 0x80) != 0)
		{
	        // reflect state on internal state
			this.state =  config.pulseMode & 1;
		}
	} //setActive(state)
	
	/** @see IoElement#isDisabled() */
	public boolean isDisabled()
	{
		return (config.flags & 1) != 0;
	}

	
	/** @see IoElement#isDone() */
	public boolean isDone()
	{
		// there is no configuration to perform if engineering
		return (config.flags & 0x80) == 0;
	}
	
	/**
	 * Set the listeners that is notified as soon as the output
	 * changes. This is used to control regulation for the output.
	 * @param listener The listener. Only one is supported.
	 */
	public void setRegulationListener(RegulationListener listener)
	{
		// Only one listener is kept; a new one replaces the previous.
		regulationListener = listener;
	}
	
	/**
	 * Clear any registered listener. Avoids a listener to remove
	 * all other's listeners.
	 * @param listener The listener. Null allows to disable any listener...
	 */
	public void clearRegulationListener(RegulationListener listener)
	{
		// Clears only when the given listener is the current one. Null clears unconditionally.
		if (listener == null || listener == regulationListener)
		{
			regulationListener = null;
		}
	}
} //class OutputElement
