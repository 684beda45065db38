package unnamed;

import com.dornelia.config.AnalogOutputManager;
import com.dornelia.config.DeviceConfig;

/**
 * Switch an output off.
 */
public final class OffCommand
	extends CommandBase
{

	/**
	 * Return true if the given command name matches the command.
	 * @param name the command name
	 * @param state the parser state
	 * @return true if matches, false if not
	 */
	public static boolean matchesWithContext(String name, ParseState state) {

		// Once an output element is selected, its own off name also matches, in addition to the
		// fixed keywords.
		if ( state.selectedElement != null && state.selectedElement instanceof OutputElement ) {
			OutputElement out = (OutputElement) state.selectedElement;

			if ( out.config.stateL.equalsIgnoreCase( name ) ) return true;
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
			// A number goes to setValue; otherwise the token is pushed back and the element is
			// turned off.
			if ( value instanceof ElNumber ) {
				int num = ((ElNumber) value).intValue;

				Utils.log( "@Command",
					"CommandOff(out=" + state.elementType + state.index + ", duration=" + num + ")" );
				AnalogOutputManager.getInstance().setValue( state.index, num );

			} else {
				// The token read was not a number, so it is returned for the next command to
				// parse.
				state.cursor--;

				Utils.log( "@Command", "CommandOff(out=" + state.elementType + state.index + ")" );
				AnalogOutputManager.getInstance().turnOff( state.index );
			}
			state.buffer += DeviceConfig.deviceProfile.ok;

		} catch ( MessageException ex ) {
			state.buffer += DeviceConfig.deviceProfile.commandError;
		}

		state.reset();
	}


	private static final String[] keywords = new String[] {
		"vyp", "vypnout", "vypni", "off", "low", "down", "aus"
	};

}
