package unnamed;

import com.dornelia.config.DeviceConfig;
import com.dornelia.config.MachineController;

/**
 * Trigger an attempt to (re)connect network services.
 */
public final class ConnectCommand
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
	 * @param state the parser state, the result is appended to its buffer
	 */
	public static void execute(ParseState state) {
		ElString commandElement = readToken( state );

		// Reconnect runs before the reply is appended; the reply echoes the command token followed
		// by the ok text.
		Utils.log( "@Command", "Connect()" );
		MachineController.getInstance();
		MachineController.startSeaConfiguratorTcp();
		state.buffer += commandElement.getValue() + DeviceConfig.deviceProfile.ok;
	}


	private static final String[] keywords = new String[] {
		"connect", "!connect", "!config"
	};

}
