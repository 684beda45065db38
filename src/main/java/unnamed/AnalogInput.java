package unnamed;

import java.util.Timer;
import java.util.Vector;

import com.dornelia.config.DeviceConfig;
import com.dornelia.config.EventDispatcher;

/**
 * Represents an analog input with a state machine (B, L, M, H).
 *
 * The filtered value is compared against the configured low, mid and high limits
 * (with hysteresis) and each state change is applied after a configured delay:
 * - state=0: B (below lowLimit, only with hold mode)
 * - state=1: L (below midLimit)
 * - state=2: M (below highLimit)
 * - state=3: H (at or above highLimit)
 *
 * Special state -1 means not yet measured.
 */
public final class AnalogInput extends IoElement {

	public AnalogPoint config;
	protected int state;
	protected int targetState;

	protected StateChangeTask pendingTask;

	private double overrideValue = Double.NaN;
	private double rawValue;
	private int mode;
	private int pendingMode;
	private long modeStartTime;
	private long modeDelayMillis;
	private long stateStartTime;
	private long stateDelayMillis;
	private boolean alarmLatched;

	private double lastReported;
	private double reportThreshold;
	private final double[] sampleValues;
	private int[] sampleOrder;
	private boolean initialized;
	private int sampleCounter;
	private double calibratedValue;
	private double recalcValue;
	private double offsetValue;
	public double filteredValue;
	private final Timer timer;
	private final Vector changeListeners;
	private char displayFormat;
	private UnitConverter scaler;
	final static double DEFAULT_RAW_MIN = 1800;
	final static double DEFAULT_RAW_MAX = 3200;

	/**
	 * Input modes, shown as 'A', 'O' and 'Z'.
	 * The mode is 128 until the first reading.
	 */
	public static final class Mode {

		final static int ANALOG		= 0;
		final static int OFF		= 129;
		final static int ON			= 130;
	}

	/**
	 * Initialize an analog channel.
	 * Sets up the scaler, state machine, and sampling (median filter).
	 */
	public AnalogInput(AnalogPoint point, Timer timer, char format) {

		super("A"+point.pointId, point.source);
		this.config = point;
		this.pendingTask = null;
		this.timer = timer;
		this.displayFormat = format;
		this.state = -1;
		this.rawValue = 0.0D;
		// Set far below any reading so the first value always exceeds reportThreshold and gets
		// posted.
		this.lastReported = -1.0e+100D;
		// Change reporting needs a move of more than ten display steps; at scaleFactor 10 this is
		// 10 * 0.1 = 1.0.
		this.reportThreshold = 10.0 * (1.0 / HexFormat.scaleFactor(this.config.show));
		// Both 128, meaning no reading yet, so the first update adopts its detected mode at once
		// with no delay.
		this.pendingMode = 128;
		this.mode = 128;
		this.alarmLatched = false;
		this.changeListeners = new Vector();
		// Create the appropriate unit scaler based on sensor type
		this.scaler = Utils.createHandler(point.type, DeviceConfig.deviceType);
		// Determine if median filtering is needed
		boolean needFilter = false;
		// Only converters other than these two get the 16-sample median filter.
		if(scaler instanceof IdentityConverter) {
			needFilter = false;
		} else if(scaler instanceof ScaleFactorConverter) {
			needFilter = false;
		} else if(DeviceConfig.deviceCode.equals("GF418061") && config.pointId==1) {
			needFilter = false;
		} else {
			needFilter = true;
		}
		if(needFilter) {
			this.sampleValues = new double[16];
			this.sampleOrder = new int[this.sampleValues.length];
			// With sampleValues null, filter() returns its input unchanged; sampleOrder stays null
			// and is never read.
			this.sampleCounter = 1;
		} else {
			this.sampleValues = null;
		}
		this.initialized = false;
	}

	/**
	 * Log a message for this analog input.
	 */
	private void log(String msg, int lvl) {

		if(this.responseType >= lvl) {
			Utils.log("@AIn "+this.commandName, msg);
		}
	}

	/**
	 * Update the analog input with a new raw sensor reading.
	 *
	 * Performs:
	 * 1. Mode detection (out of range readings)
	 * 2. Calibration and unit scaling (via UnitConverter)
	 * 3. Curve interpolation and offset
	 * 4. Median filtering
	 * 5. State machine transition (with delay)
	 * 6. Event notification
	 */
	public final void update(double inputValue, int forcedMode, CalibrationData calibration) {

		double value = inputValue;
		// A non-NaN override replaces every incoming reading before any mode check.
		if(!Double.isNaN(this.overrideValue)) {
			value = this.overrideValue;
		}

		int newMode;
		setRange(0, -1);

		// While alarmLatched is set on this device and point, the reading is pinned to 400 for
		// mode detection and calibration.
		if(DeviceConfig.deviceCode.equals("GF418061") && (config.pointId == 1) && alarmLatched == true) {
			value = 400;
		}

		this.rawValue = value;
		// A negative forcedMode means the mode is detected from the reading's thresholds for the
		// point type and device type.
		if(forcedMode < 0) {

			if(config.type == 0) {

				if(DeviceConfig.deviceType == 9) {
					if(value < 650) {
						newMode = Mode.ON;
					} else if(value > 1030) {
						newMode = Mode.OFF;
					} else {
						newMode = Mode.ANALOG;
					}
				} else if((DeviceConfig.deviceType == 10) || (DeviceConfig.deviceType == 22)) {

					if(value < 20) {
						newMode = Mode.ON;
					} else if(value > 1010) {
						newMode = Mode.OFF;
					} else {
						newMode = Mode.ANALOG;
					}
				} else if(DeviceConfig.deviceType == 7) {

					if(value < 200) {
						newMode = Mode.OFF;
					} else {
						newMode = Mode.ANALOG;
					}
				} else if(DeviceConfig.deviceType == 18) {

					// Here NaN is the only out-of-range signal; any number counts as analog.
					if(Double.isNaN(value)) {
						newMode = Mode.OFF;
					} else {
						newMode = Mode.ANALOG;
					}
				} else if(DeviceConfig.isExtendedDevice()) {

					if(value < 1030) {
						newMode = Mode.ON;
					} else if(value > 4280) {
						newMode = Mode.OFF;
					} else {
						newMode = Mode.ANALOG;
					}
				} else {

					if(value < this.DEFAULT_RAW_MIN) {
						newMode = Mode.ON;
					} else if(value > this.DEFAULT_RAW_MAX) {
						newMode = Mode.OFF;
					} else {
						newMode = Mode.ANALOG;
					}
				}
			}
			else if(config.type == 32) {

				if(value < 200) {
					newMode = Mode.ON;
				} else if(value > 800) {
					newMode = Mode.OFF;
				} else {
					newMode = Mode.ANALOG;
				}
			}
			else if(config.type == 33) {

				newMode = Mode.ANALOG;
			}
			else if(config.type == 31) {

				if(value < 602.6) {
					newMode = Mode.ON;
				} else if(value > 2120.5) {
					newMode = Mode.OFF;
				} else {
					newMode = Mode.ANALOG;
				}
			}
			else if(config.type == 30) {

				if(value < 60.26) {
					newMode = Mode.ON;
				} else if(value > 212.05) {
					newMode = Mode.OFF;
				} else {
					newMode = Mode.ANALOG;
				}
			} else {
				newMode = Mode.ANALOG;
			}

		} else {
			newMode = forcedMode;
		}

		// See if we've switched modes
		this.pendingMode = newMode;
		// The first reading sets the mode directly instead of waiting out a delay.
		if(this.mode == 128) {
			this.mode = newMode;
		}
		// Leaving ANALOG is debounced: the out-of-range mode must persist for firstTime ms, and
		// any analog reading restarts the clock.
		if(this.mode == Mode.ANALOG) {
			// Changing from ANALOG to something else
			if(newMode == Mode.ANALOG) {
				this.modeStartTime = Clock.now();
				this.modeDelayMillis = this.config.firstTime;
			}
			else if(Clock.hasElapsed(this.modeStartTime, this.config.firstTime)) {
				this.mode = newMode;
				sendSwitch(false);
				this.modeStartTime = Clock.now();
			}
		}
		else {
			// Changing from an out of range mode back to ANALOG
			if(newMode != Mode.ANALOG) {
				this.mode = newMode;
				this.modeStartTime = Clock.now();
				this.modeDelayMillis = this.config.lastTime;
			}
			else if(Clock.hasElapsed(this.modeStartTime, this.config.lastTime)) {
				this.mode = newMode;
				sendSwitch(true);
				this.modeStartTime = Clock.now();
			}
		}
		if(this.mode == Mode.ANALOG) {

			// Calibration and the state machine run only when the current reading is also analog,
			// not just the confirmed mode.
			if(pendingMode == Mode.ANALOG) {

				this.calibratedValue = calibration.calibrate(this.rawValue);
				double scaledValue = this.scaler.toPrimary(this.calibratedValue);
				double adjustedValue = scaledValue;
				int breakIndex = -1;
				// Find the correct breakpoint segment (piecewise linear calibration)
				if(config.breakpoints.size()==0 || config.breakpoints.size()==1) {
					breakIndex = -1;
				}
				else if(config.breakpoints.size()==2) {
					breakIndex = 0;
				}
				else {
					int segCount = config.breakpoints.size();
					int segIdx = 0;
					// Values past the last breakpoint use the last segment
					for(int i = 1; i<segCount-1; i++) {
						CurvePoint segNext = (CurvePoint)config.breakpoints.elementAt(i);
						if(segNext.time>=scaledValue) {
							break;
						}
						segIdx = segIdx+1;
					}
					breakIndex = segIdx;
				}
				// Apply calibration curve interpolation if breakpoint found
				if(breakIndex<0) {
					adjustedValue = scaledValue;
				}
				else {
					CurvePoint segStart = (CurvePoint)config.breakpoints.elementAt(breakIndex);
					CurvePoint segEnd = (CurvePoint)config.breakpoints.elementAt(breakIndex+1);
					// Two breakpoints with equal x divide by zero here and yield an infinite or
					// NaN result.
					double fraction = (segEnd.value-segStart.value)/(segEnd.time-segStart.time);
					scaledValue = fraction*(scaledValue-segStart.time)+segStart.value;
					adjustedValue = scaledValue;
				}

				this.recalcValue = adjustedValue;
				// Apply offset adjustment
				this.offsetValue = this.recalcValue+config.offset;
				// On the first analog reading the state comes straight from the limits, with no
				// hysteresis or delay, and the filter is refilled with this value.
				if(this.state == -1) {
					// Primera vez que entro
					log("First run - newValue="+value, 4);
					double checkValue = this.offsetValue;
					int newState;
					// State B exists only in hold mode; otherwise low readings start in L.
					if(isHoldMode() && checkValue<config.lowLimit) {
						newState = 0;
					} else if(checkValue<config.midLimit) {
						newState = 1;
					} else if(checkValue<config.highLimit) {
						newState = 2;
					} else {
						newState = 3;
					}
					this.initialized = false;
					this.filteredValue = filter(this.offsetValue);
					this.state = newState;
					this.targetState = newState;
				}
				else {
					this.filteredValue = filter(this.offsetValue);
				}
				if(this.responseType >= 5) {
					String suffix = new StringBuffer()
						.append("raw=").append(this.rawValue).append(" ")
						.append("Values after recalc=").append(HexFormat.format(recalcValue,1))
						.append(" offset=").append(HexFormat.format(this.offsetValue,1))
						.append(" filter=").append(HexFormat.format(this.filteredValue,1))
						.append(" state=").append(stateCode(this.state))
						.append(this.pendingTask!=null ? ("->"+stateCode(this.targetState)) : "")
						.toString();
					log(suffix, 5);
				}
				boolean changedState = false;

				//LOGICA CAMBIO DE ESTADO DE LOW-MID-HIGH...
				switch(this.state) {
					case 0: // State B
						// Outside hold mode, state B is always left for L on the next reading.
						if(this.filteredValue>=config.lowLimit+config.lowHysteresis || !isHoldMode() ) {
							changedState = true;
							scheduleState(1, config.lowTime);
						}
						break;

					case 1: // State L
						// Upward transitions need the limit plus hysteresis; downward from M use
						// the bare limit, and from H the limit minus hysteresis.
						if(this.filteredValue>=config.midLimit+config.midHysteresis) {
							changedState = true;
							scheduleState(2, config.midTime);
							this.alarmLatched = true;
						}
						else if(isHoldMode() && (this.filteredValue<config.lowLimit)) {
							changedState = true;
							scheduleState(0, config.lowMidTime);
						}
						break;

					case 2: // State M
						if(this.filteredValue>=config.highLimit) {
							changedState = true;
							scheduleState(3, config.midHighTime);
							this.alarmLatched = false;
						}
						else if(this.filteredValue<config.midLimit) {
							changedState = true;
							scheduleState(1, config.midLowTime);
						}
						break;

					case 3: // State H
						if(this.filteredValue<(config.highLimit-config.highHysteresis)) {
							changedState = true;
							scheduleState(2, config.highMidTime);
						}
						break;

					default:
						break;
				}
				// If the condition for the pending change no longer holds, the scheduled change is
				// cancelled, so a change applies only while its condition lasts for the whole
				// delay.
				if((!changedState) && (this.pendingTask!=null)) {
					this.pendingTask.cancel();
					this.pendingTask = null;
					this.targetState = this.state;
				}
			}
		}
		else {
			// Outside ANALOG mode the state is unknown again; the next analog reading
			// reinitialises state and filter.
			this.state = -1;
		}
		for(int i = 0; i<this.changeListeners.size(); i++) {
			((ChangeListener)this.changeListeners.elementAt(i)).onChange();
		}
		// Listeners and notifyValue run on every update, even when nothing changed or the input is
		// out of range.
		notifyValue(this.filteredValue, this.state);
		if(isDone()) {

			double currentFiltered = this.filteredValue;
			double diff = Math.abs(currentFiltered-this.lastReported);
			// Only a move beyond reportThreshold since the last posted value posts an event, so
			// slow drift is reported once the total passes the threshold.
			if(diff>this.reportThreshold) {

				this.lastReported = currentFiltered;
				try {
					EventDispatcher.getInstance().postEvent(32768+this.config.pointId);
				} catch(InterruptedException ex) {

					log("[EXCEPTION] - "+ex.getMessage(), 2);
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Schedule a state change with the configured delay (in 100 ms units).
	 */
	private void scheduleState(int newState, int delay100ms) {

		// Rescheduling the same target keeps the running timer, so repeated readings do not
		// restart the delay.
		if(this.targetState==newState) {
			return;
		}
		this.targetState = newState;
		if(this.pendingTask!=null) {
			this.pendingTask.cancel();
		}
		// Create a new task, which will switch to the newState after the delay
		this.pendingTask = new StateChangeTask(this, this.state, this.targetState);
		// Delay units are 100 ms: a delay of 25 gives 2500 ms.
		this.timer.schedule(this.pendingTask, delay100ms*100);
		this.stateStartTime = Clock.now();
		this.stateDelayMillis = delay100ms*100;
	}

	/**
	 * Post the event for a state transition.
	 */
	protected final void sendEvent(int oldState, int newState) {

		int eventCode = -1;
		// Only adjacent transitions have events; any other pair is logged and dropped.
		switch(oldState) {
			case 0:
				if(newState==1) {
					eventCode = 11264;
				}
				break;

			case 1:
				if(newState==0) {
					eventCode = 11776;
				}
				else if(newState==2) {
					eventCode = 1024;
				}
				break;

			case 2:
				if(newState==1) {
					eventCode = 1536;
				}
				else if(newState==3) {
					eventCode = 2048;
				}
				break;

			case 3:
				if(newState==2) {
					eventCode = 2560;
				}
				break;
			default:
				break;
		}
		if(eventCode<0) {
			log("Event impossible, discarted - "+oldState+"->"+newState, 3);
			return;
		}
		// Event id is the transition base code plus pointId, e.g. L to M on point 3 is 1024 + 3 =
		// 1027.
		int eventId = eventCode+this.config.pointId;
		// No events are posted while the input is disabled.
		if(isDisabled()) {
			log("Input disabled, event discarted - "+oldState+"->"+newState, 4);
			return;
		}
		try {
			EventDispatcher.getInstance().postEvent(eventId);
		} catch(InterruptedException ex) {

			log("[EXCEPTION] - "+ex.getMessage(), 2);
			ex.printStackTrace();
		}
	}

	/**
	 * Send a mode switch event (to or from ANALOG mode).
	 */
	private void sendSwitch(boolean isOff) {

		if(isDisabled()) {
			return;
		}
		try {

			// Base 5632 on return to ANALOG, 5120 on leaving it; pointId is added like for state
			// events.
			int baseEvent = isOff ? 5632 : 5120;
			int eventId = baseEvent+this.config.pointId;
			EventDispatcher.getInstance().postEvent(eventId);
		}catch(InterruptedException ex) {
			log("[EXCEPTION] - "+ex.getMessage(), 2);
			ex.printStackTrace();
		}
	}

	/**
	 * Reset the state and the mode of this analog input.
	 */
	public final void setStart(int start, int end) {

		// end is ignored; the range end is always reset to -1.
		setRange(start, -1);
		this.state = -1;
		this.rawValue = 0.0D;
		this.pendingMode = 128;
		this.mode = 128;
	}

	/**
	 * Median filter: insert new value and return median of 16 samples.
	 * Keeps the samples sorted by value and replaces the oldest one.
	 */
	private double filter(double newSample) {
		if(this.sampleValues == null) {
			return newSample;
		}

		// The first sample fills all slots with the same value and ascending ages, so the median
		// starts at that value.
		if(!this.initialized) {
			// Llenar todos los valores con newSample
			this.initialized = true;
			this.sampleCounter = 1;
			for(int i = 0; i<this.sampleValues.length; i++) {

				this.sampleValues[i] = newSample;
				this.sampleOrder[i] = this.sampleCounter++;
			}
			return newSample;
		}
		// Insertar el valor mas reciente y quitar el mas viejo
		int insertIdx = 0;
		int removeIdx = 0;
		boolean found = false;
		int oldestOrder = this.sampleOrder[0];
		for(int i = 0; i<this.sampleOrder.length; i++) {

			// Uses >= so ties pick the last index; ages are unique, so ties do not occur after
			// initialisation.
			if(oldestOrder>=this.sampleOrder[i]) {
				// removeIdx es el valor mas viejo
				oldestOrder = this.sampleOrder[i];
				removeIdx = i;
			}
			if(found==false && (newSample<this.sampleValues[i])) {
				insertIdx = i;
				found = true;
			}
		}
		if(found ==false) {
			// newSample es mas grande que todos, insertar al final
			insertIdx = this.sampleValues.length;
		}
		if(removeIdx>insertIdx) {
			System.arraycopy(this.sampleValues, insertIdx, this.sampleValues, insertIdx+1, removeIdx-insertIdx);
			System.arraycopy(this.sampleOrder, insertIdx, this.sampleOrder, insertIdx+1, removeIdx-insertIdx);
		}
		else if(removeIdx<insertIdx) {
			// Removing a slot below insertIdx shifts the others down one, so the insert position
			// moves down one too.
			insertIdx = insertIdx-1;
			System.arraycopy(this.sampleValues, removeIdx+1, this.sampleValues, removeIdx, insertIdx-removeIdx);
			System.arraycopy(this.sampleOrder, removeIdx+1, this.sampleOrder, removeIdx, insertIdx-removeIdx);
		}
		this.sampleValues[insertIdx] = newSample;
		this.sampleOrder[insertIdx] = this.sampleCounter;
		int counterOld = this.sampleCounter;
		this.sampleCounter = this.sampleCounter+1;
		// On int overflow every age is raised by the array length; this keeps the relative order
		// only while ages stay positive.
		if((this.sampleCounter<0) && (counterOld>0)) {
			// Desbordamiento del contador
			this.sampleCounter = this.sampleCounter+this.sampleOrder.length;
			for(int i = 0; i<this.sampleOrder.length; i++) {

				this.sampleOrder[i] = this.sampleOrder[i]+this.sampleOrder.length;
			}
		}
		// Returns the upper of the two middle elements of the 16.
		return this.sampleValues[this.sampleValues.length/2];
	}

	public final boolean isStateKnown() {
		if(this.state!=-1&&(!isDisabled())) {
			// No esta deshabilitada
			return true;
		}
		return false;
	}

	public final double getRawValue() {
		return this.rawValue;
	}

	/**
	 * Add a listener.
	 */
	public final void addListener(ChangeListener listener) {
		this.changeListeners.addElement(listener);
	}

	/**
	 * Remove a listener.
	 */
	public final void removeListener(ChangeListener listener) {
		this.changeListeners.removeElement(listener);
	}

	/**
	 * Returns 1-char state code.
	 */
	private static char stateCode(int state) {
		switch(state) {
			case 0:
				return 'B';
			case 1:
				return 'L';
			case 2:
				return 'M';
			case 3:
				return 'H';
			default:
				return '?';
		}
	}

	/**
	 * Returns 1-char mode code.
	 */
	private static char modeCode(int mode) {
		switch(mode) {
			case Mode.ANALOG:
				return 'A';
			case Mode.ON:
				return 'Z';
			case Mode.OFF:
				return 'O';
			default:
				return '?';
		}
	}

	/**
	 * Return true if the flag bits 0x1C of the input are 16.
	 */
	private boolean isHoldMode() {

		// Hold mode is only when bits 0x1C equal 0x10 exactly; other combinations with bit 0x10
		// set do not count.
		if((this.config.flags&0x1c)==16) {
			return true;
		}
		return false;
	}

	/**
	 * Build the status text: value or mode, flags, and (long form) state and mode timers.
	 */
	private StringBuffer buildStatus(boolean shortFormat) {

		StringBuffer buf = new StringBuffer(64);
		switch(this.mode) {

			case Mode.ANALOG:
				String val = HexFormat.format(this.filteredValue, this.config.show);
				buf.append(val);
				if(shortFormat) {
					buf.append(this.config.unitsAfter);
				}
				break;

			case Mode.OFF:
				buf.append('O');
				break;

			case Mode.ON:
				buf.append('Z');
				break;

			default:
				buf.append('?');
		}
		if(isDisabled()) {
			buf.append(",D");
		}
		if(!shortFormat) {
			long currentTime = Clock.now();
			buf.append(",S").append(stateCode(this.state));
			if(this.pendingTask!=null) {
				buf.append(stateCode(this.targetState));
				// Shows remaining and total delay in whole seconds; the remaining time may go
				// negative while waiting for the timer.
				long deltaTime = (currentTime-this.stateStartTime)/1000L;
				long deltaDelay = this.stateDelayMillis/1000L;
				buf.append(deltaDelay-deltaTime);
				buf.append(',').append(deltaDelay);
			}
			buf.append(",T").append(modeCode(this.mode));
			// A differing pendingMode means a mode change is being debounced; the timer shown is
			// modeStartTime against modeDelayMillis.
			if(this.mode!=this.pendingMode) {
				buf.append(modeCode(this.pendingMode));
				long deltaTime = (currentTime-this.modeStartTime)/1000L;
				long deltaDelay = this.modeDelayMillis/1000L;
				buf.append(deltaDelay-deltaTime);
				buf.append(',').append(deltaDelay);
			}
		}
		if(this.startIndex!=0) {
			buf.append(",E").append(this.startIndex);
			if(this.endIndex>=0) {
				buf.append(this.endIndex);
			}
		}
		return buf;
	}

	/**
	 * Build the value text, optionally with name, label and units.
	 */
	private StringBuffer buildValueText(boolean includeUnits) {

		StringBuffer buf = new StringBuffer(64);
		if(isDisabled()) {
			return buf;
		}
		// With units requested, the value is shown only when flag bit 2 is set.
		if(includeUnits && (this.config.flags&2)==0) {
			return buf;
		}
		if(includeUnits && (this.config.name.length()>0)) {
			buf.append(this.config.name).append('=');
		}
		switch(this.mode) {

			case Mode.ANALOG:
				double val = this.filteredValue;
				if(includeUnits) {
					buf.append(this.config.labelHigh).append(HexFormat.format(val, this.config.show)).append(this.config.unitsAfter);
				}
				else {
					buf.append(HexFormat.format(val, this.config.show));
				}
				break;

			case Mode.OFF:
				buf.append(this.config.labelMid);
				break;

			case Mode.ON:
				buf.append(this.config.labelLow);
				break;

			default:
				buf.append('?');
		}
		return buf;
	}

	/**
	 * Return the long status text.
	 */
	public final StringBuffer getCommandBuffer() {
		return buildStatus(false);
	}

	/**
	 * Return the value text with name and units.
	 */
	public final StringBuffer getParamBuffer() {
		return buildValueText(true);
	}

	/**
	 * Return the short status text.
	 */
	public final StringBuffer getPayloadBuffer() {
		return buildStatus(true);
	}

	/**
	 * Return the plain value text.
	 */
	public final StringBuffer getValueText() {
		return buildValueText(false);
	}

	/**
	 * Return the value text followed by the intermediate values.
	 */
	public final StringBuffer getSuffixBuffer() {

		StringBuffer buf = buildValueText(false);

		buf.append(" raw=").append(this.rawValue);
		buf.append(" cal=").append(this.calibratedValue);
		buf.append(" recalc=").append(this.recalcValue);
		buf.append(" offset=").append(this.offsetValue);
		buf.append(" value=").append(this.filteredValue);
		return buf;
	}

	/**
	 * Return the formatted value or mode label.
	 */
	public final String getParam(int pos) {

		if(pos!=0) {
			return null;
		}
		String retval = null;
		switch(this.mode) {

			case Mode.ANALOG:
				retval = HexFormat.format(this.filteredValue, this.config.show, this.displayFormat);
				break;

			case Mode.OFF:
				retval = this.config.labelMid;
				break;

			case Mode.ON:
				retval = this.config.labelLow;
				break;

			default:
				retval = "?";
		}
		return retval;
	}

	/**
	 * Return the value, or 0 when not in analog mode.
	 */
	public final JsonValue getResult(int pos) {

		JsonValue jsonValue;
		switch(this.mode) {

			case Mode.ANALOG:
				jsonValue = new JsonValue(this.filteredValue);
				break;

			default:
				jsonValue = new JsonValue(0.0D);
		}
		return jsonValue;
	}

	/**
	 * Return the name of this input with its units.
	 */
	public final String getText(int pos) {

		if(pos!=0) { return null;
		}
		String text;
		if(this.config.name.length()!=0) {
			text = this.config.name+" ("+this.commandName+")";
		} else {
			text = this.commandName;
		}
		if(this.config.unitsAfter.length()!=0) {
			text = text+" ["+this.config.unitsAfter+"]";
		}
		return text;
	}

	/**
	 * Return a formatted string of the value.
	 */
	public final String formatValue() {

		StringBuffer buf = new StringBuffer(64);
		switch(this.mode) {

			case Mode.ANALOG:
				String val = HexFormat.format(this.filteredValue, this.config.show);
				buf.append(val);
				break;

			case Mode.OFF:
				buf.append('O');
				break;

			case Mode.ON:
				buf.append('Z');
				break;
			default:
				buf.append('?');
		}
		return buf.toString();
	}

	/**
	 * Enable or disable this input and store the flag.
	 */
	public final void setActive(boolean active) {

		AnalogPoint config = this.config;
		// Flag bit 1 set means disabled; the flags are written back only when they change.
		boolean isEnabled = (config.flags&1)==0;
		if(isEnabled!=active) {
			if(active) {
				config.flags &= ~1;
			} else {
				config.flags |= 1;
			}
			DeviceConfig.writeBrickField(config.index, config.flags, 2);
		}

		// On enable, when bit 0x80 of the config mode is set and the state is known, the state is
		// forced to the low two bits of that mode.
		if(active && ((this.config.mode&0x80)!=0) && (this.state!=-1)) {
			this.state = (this.config.mode&0x3);
			this.targetState = this.state;
		}

		// Any pending delayed change is dropped, whether enabling or disabling.
		if(this.pendingTask!=null) {
			this.pendingTask.cancel();
			this.pendingTask = null;
			this.targetState = this.state;
		}
	}

	/**
	 * Returns true if this input is disabled.
	 */
	public final boolean isDisabled() {

		if((this.config.flags&1)!=0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if this analog input is in analog mode and enabled.
	 */
	public final boolean isAnalogActive() {
		if((this.mode==Mode.ANALOG)&&(!isDisabled())) {
			return true;
		}
		return false;
	}

	/*
	 * Returns true unless the flag bits 0xA0 are exactly 0x20.
	 */
	public final boolean isDone() {
		// Checks bits 0x80 and 0x20 together (160 = 0xA0); only 0x20 set alone gives false.
		if((this.config.flags&160)!=32) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the current state of this input.
	 */
	public final int getState() {
		return this.state;
	}

	public final String toString() {
		return new StringBuffer()
			.append("AIn: ").append(this.config.name)
			.append(" rawValue=").append(this.rawValue)
			.toString();
	}

}
