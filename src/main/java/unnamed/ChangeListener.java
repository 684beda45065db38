package unnamed;

/**
 * Told after every update of an analog input (AnalogInput.addListener).
 */
public interface ChangeListener
{
	/**
	 * Gets no value; the listener reads the input it registered with.
	 */
	void onChange();
}
