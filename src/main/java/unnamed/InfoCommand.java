/*
 * Recognizes info and version command words, consumes the command token, logs it and sets the
 * parse state's mode to 2.
 */
package unnamed;

public final class InfoCommand extends CommandBase {
	private static final String[] infoAliases = new String[] { "stateli", "info", "version", "!info", "!version" };

	public static boolean matches( String token ) {
		return containsIgnoreCase( token, infoAliases );
	}

	public static void execute( ParseState st ) {
		readToken( st );
		Utils.log( "@Command", "Version()" );
		st.mode = 2;
	}
}
