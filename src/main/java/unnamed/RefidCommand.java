package unnamed;

import com.dornelia.config.DeviceConfig;

/**
 * Print reference ID.
 */
public final class RefidCommand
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
		ElToken parameter = readWordToken( state );

		if ( parameter instanceof ElString ) {
			Utils.log( "@Command", "CommandRefid(" + parameter.getValue() + ")" );
			// Echoes the given value under the first keyword; the stored reference ID is not read.
			state.buffer += keywords[0] + "=" + parameter.getValue() + "\n";

		} else {
			Utils.log( "@Command",
				"Syntax error: expected REFID <String>, but found REFID " + parameter );
			state.buffer += commandElement.getValue() + DeviceConfig.deviceProfile.syntaxError;
		}

		state.reset();
	}


	private static final String[] keywords = new String[] {
		"refid", "!refid"
	};

}
