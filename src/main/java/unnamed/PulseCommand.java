package unnamed;

import com.dornelia.config.AnalogOutputManager;
import com.dornelia.config.DeviceConfig;

/**
 * Pulse an output.
 */
public final class PulseCommand
	extends CommandBase
{

	/**
	 * Return true if the given command name matches the command.
	 * @param name the command name
	 * @param state the parser state
	 * @return true if matches, false if not
	 */
	public static boolean matchesWithContext(String name, ParseState state) {

		// Once an output element is selected, its own pulse name also matches, in addition to the
		// fixed keywords.
		if ( state.selectedElement != null && state.selectedElement instanceof OutputElement ) {
			OutputElement out = (OutputElement) state.selectedElement;

			if ( out.config.pulse.equalsIgnoreCase( name ) ) return true;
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

		/* Firmware 20010: set the no-reply flag and ignore any given
			duration - the value is replaced by a delimiter. */

		if ( DeviceConfig.firmwareVersion == 20010 ) {
			state.noBack = true;
			// The dummy delimiter forces the no-number branch, so the already-read token is pushed
			// back in that branch.
			value = new ElDelimiter( "fix", -1 );
		}

		try {
			if ( value instanceof ElNumber ) {
				int num = ((ElNumber) value).intValue;

				Utils.log( "@Command",
					"CommandPulse(out=" + state.elementType + state.index + ", duration=" + num + ")" );
				AnalogOutputManager.getInstance().applyValue( state.index, num );

			} else {
				// Returns the non-number token, or with the 20010 override the real duration
				// token, for the next command.
				state.cursor--;

				Utils.log( "@Command", "CommandPulse(out=" + state.elementType + state.index + ")" );
				AnalogOutputManager.getInstance().activate( state.index );
			}
			state.buffer += DeviceConfig.deviceProfile.ok;

		} catch ( MessageException ex ) {
			state.buffer += DeviceConfig.deviceProfile.commandError;
		}

		state.reset();
	}


	private static final String[] keywords = new String[] {
		"pulse", "puls", "impuls"
	};

}
