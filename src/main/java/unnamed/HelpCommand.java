package unnamed;

/**
 * Print quick help text.
 */
public final class HelpCommand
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

		readToken( state );

		Utils.log( "@Command", "CommandHelp()" );

		// List of user-facing command names; keep it in step with the keywords of the command
		// classes.
		state.buffer += "Help: "
		                + "ON "
		                + "OFF "
		                + "ENABLE "
		                + "DISABLE "
		                + "PULSE "
		                + "RESET "
		                + "REG "
		                + "STATE; "
		                + "CODE "
		                + "FACTORY "
		                + "GET "
		                + "NOBACK "
		                + "REFID "
		                + "REGISTER "
		                + "!RESET "
		                + "SET "
		                + "UPDATE "
		                + "USER "
		                + "VERSION "
				+ "CONNECT "
				+ "CML";

		// Unlike most commands, this one clears only the mode and does not call reset.
		state.mode = 0;
	}


	private static final String[] keywords = new String[] {
		"!help", "help", "!pomoc", "pomoc"
	};

}
