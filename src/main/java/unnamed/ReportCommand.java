package unnamed;

import com.dornelia.config.DeviceConfig;
import com.dornelia.config.FileLogger;
import com.dornelia.config.Reporter;

/**
 * Send a report of type 1.
 */
public final class ReportCommand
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

		Utils.log( "@Command", "CommandReport()" );

		// begin and end surround the send; end is skipped if send throws.
		Reporter.begin();
		Reporter.send( 1, FileLogger.typeName( 1 ), "", "" );
		Reporter.end();

		state.buffer += DeviceConfig.deviceProfile.ok;
	}


	private static final String[] keywords = new String[] {
		"report", "!report"
	};

}
