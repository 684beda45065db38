package unnamed;

import com.dornelia.config.DeviceConfig;
import com.dornelia.config.ElementManager;

/**
 * Enable an element.
 */
public final class EnableCommand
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

		// The reply starts with element type, index and command name; the ok or error text is
		// appended after the call.
		state.buffer += state.elementType + state.index + " " + commandElement.getValue();

		try {
			Utils.log( "@Command", "CommandEnable(element=" + state.elementType + state.index + ")" );
			ElementManager.getInstance().setEnabled( state.elementType, state.index, true );
			state.buffer += DeviceConfig.deviceProfile.ok;

		} catch ( MessageException ex ) {
			state.buffer += DeviceConfig.deviceProfile.commandError;
		}

		// Reset runs on both success and error, so the selected element does not carry over.
		state.reset();
	}


	private static final String[] keywords = new String[] {
		"en", "!en", "enable", "!enable"
	};

}
