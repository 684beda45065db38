package unnamed;

import com.dornelia.config.AnalogOutputManager;
import com.dornelia.config.DeviceConfig;

/**
 * Regulate output value to reach specific destination.
 */
public final class RegCommand
	extends CommandBase
{

	/**
	 * Return true if the given command name matches the command.
	 * @param name the command name
	 * @return true if matches, false if not
	 */
	public static boolean matches(String name) {
		return containsIgnoreCase( name, keywords );
	}


	/**
	 * Execute the command.
	 * @param state the parser state, will be either completed or an error
	 *    message appended to it after execution
	 */
	public static void execute(ParseState state) {

		ElString commandElement = readToken( state );
		ElToken value = readNonSpaceToken( state );

		state.buffer += state.elementType + state.index + " " + commandElement.getValue();

		try {
			if ( value instanceof ElNumber ) {
				// Uses the float value, so destinations such as 21.5 keep their fraction.
				float num = ((ElNumber) value).floatValue;

				Utils.log( "@Command",
					"CommandReg(out=" + state.elementType + state.index + ", destination=" + num + ")" );
				AnalogOutputManager.getInstance().setScaledValue( state.index, num );

			} else {
				// Without a number the token is pushed back and the element is set to regulation.
				state.cursor--;

				Utils.log( "@Command", "CommandReg(out=" + state.elementType + state.index + ")" );
				AnalogOutputManager.getInstance().setRegulated( state.index );
			}
			state.buffer += DeviceConfig.deviceProfile.ok;

		} catch ( MessageException ex ) {
			state.buffer += DeviceConfig.deviceProfile.commandError;
		}

		state.reset();
	}


	private static final String[] keywords = new String[] {
		"reg", "regul", "teplota", "tepl", "tep", "temp", "temperature"
	};

}
