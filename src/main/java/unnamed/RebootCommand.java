package unnamed;

import com.dornelia.config.DeviceConfig;

/**
 * Restart device.
 */
public final class RebootCommand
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

		Utils.log( "@Command", "Reboot()" );
		// The restart is only requested here; ok is still appended afterwards.
		Watchdog.resetDevice( 2 );
		state.buffer += DeviceConfig.deviceProfile.ok;
	}


	private static final String[] keywords = new String[] {
		"!reset", "restart", "!restart", "reboot", "!reboot"
	};

}
