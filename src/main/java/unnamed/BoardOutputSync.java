/*
 * Controller for one board variant: supplies ANALOG_3 and ANALOG_4 as the D and E output keys, and
 * sends changed bit6 and bit7 values to ANALOG_5 and ANALOG_6 before the superclass copy step
 * runs.
 */
package unnamed;

import com.dornelia.config.AnalogOutputManager;

public final class BoardOutputSync extends SlaveController {
	
	protected final CalibrationKey getOutputDKey() {
		return AnalogOutputManager.ANALOG_3;
	}
	
	protected final CalibrationKey getOutputEKey() {
		return AnalogOutputManager.ANALOG_4;
	}
	
	protected final void copyBits() {
        // An output is updated only when its bit differs from its copy.
        if (this.bit6 != this.bit6Copy) {
        	AnalogOutputManager.getInstance().setState(AnalogOutputManager.ANALOG_5, this.bit6);
        }

        if (this.bit7 != this.bit7Copy) {
        	AnalogOutputManager.getInstance().setState(AnalogOutputManager.ANALOG_6, this.bit7);
        }
        
        super.copyBits();
	}
		
}
