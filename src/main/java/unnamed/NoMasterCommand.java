package unnamed;

import com.dornelia.config.DeviceConfig;

/**
 * Set the parser state's noMaster flag.
 */
public final class NoMasterCommand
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

		state.buffer += commandElement.getValue();

		Utils.log( "@Command", "CommandNoMaster()" );

		// Appends ok without resetting, so the current element selection stays in place.
		state.noMaster = true;
		state.buffer += DeviceConfig.deviceProfile.ok;
	}


	private static final String[] keywords = new String[] {
		"nomaster", "!nomaster"
	};

}
