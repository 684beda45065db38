package unnamed;

import com.dornelia.config.AnalogOutputManager;
import com.dornelia.config.DeviceConfig;

/**
 * Switch an output on.
 */
public final class OnCommand
	extends CommandBase
{

	/**
	 * Return true if the given command name matches the command.
	 * @param name the command name
	 * @param state the parser state
	 * @return true if matches, false if not
	 */
	public static boolean matchesWithContext(String name, ParseState state) {

		// Once an output element is selected, its own on name also matches, in addition to the
		// fixed keywords.
		if ( state.selectedElement != null && state.selectedElement instanceof OutputElement ) {
			OutputElement out = (OutputElement) state.selectedElement;

			if ( out.config.stateH.equalsIgnoreCase( name ) ) return true;
		}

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
			// A number goes to applyValue; without one the token is pushed back and turnOn
			// runs.
			if ( value instanceof ElNumber ) {
				int num = ((ElNumber) value).intValue;

				Utils.log( "@Command",
					"CommandOn(out=" + state.elementType + state.index + ", duration=" + num + ")" );
				AnalogOutputManager.getInstance().applyValue( state.index, num );

			} else {
				state.cursor--;

				Utils.log( "@Command", "CommandOn(out=" + state.elementType + state.index + ")" );
				AnalogOutputManager.getInstance().turnOn( state.index );
			}
			state.buffer += DeviceConfig.deviceProfile.ok;

		} catch ( MessageException ex ) {
			state.buffer += DeviceConfig.deviceProfile.commandError;
		}

		state.reset();
	}


	private static final String[] keywords = new String[] {
		"zap", "zapnout", "zapni", "on", "high", "up", "ein"
	};

}
