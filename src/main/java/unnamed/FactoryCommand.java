package unnamed;

import com.dornelia.config.DeviceConfig;
import com.dornelia.config.FileLogger;
import com.dornelia.config.LastValueStore;

import java.io.IOException;

/**
 * Reset device to factory defaults.
 */
public final class FactoryCommand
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

		Utils.log( "@Command", "CommandFactory()" );

		try {
			// Reloads config, then clears stored values and logs; an IOException partway leaves
			// the later steps undone.
			DeviceConfig.restoreFactoryConfig();
			LastValueStore.clearAll();
			FileLogger.getInstance().clearLogs();
			// noMaster is set only when every step succeeded.
			state.noMaster = true;

			state.buffer += DeviceConfig.deviceProfile.ok;

		} catch ( IOException ex ) {
			state.buffer += DeviceConfig.deviceProfile.fileError;
		}
	}


	private static final String[] keywords = new String[] {
		"factory", "faktory", "!factory"
	};

}
