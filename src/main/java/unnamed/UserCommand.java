package unnamed;

import com.dornelia.config.DeviceConfig;
import com.dornelia.config.ConfigException;

/**
 * Command for user management; the subcommand word selects add, group add, change, disable or
 * delete, and enable.
 */
public final class UserCommand extends CommandBase {
	private static final String[] addAliases = new String[] { "add", "prid", "pridej" };
	private static final String[] addGroupAliases = new String[] { "addg", "pridskup", "pridejskup" };
	private static final String[] deleteAliases = new String[] { "del", "erase", "vymaz" };
	private static final String[] changeAliases = new String[] { "change", "edit", "zmen" };
	private static final String[] disableAliases = new String[] { "dis", "disable", "zakaz" };
	private static final String[] enableAliases = new String[] { "en", "ena", "enable", "povol" };
	private static final String[] userAliases = new String[] { "user", "!user", "uziv", "!uziv" };

	public static boolean matches( String token ) {
		String p = token;
		return containsIgnoreCase( p, userAliases );
	}

	public static void execute( ParseState st ) {
		ElString cmdToken = readToken( st );
		ElToken subToken = readNonSpaceToken( st );
		// A non-word subcommand fails, and the count decrements to give back the token read ahead.
		if( !( subToken instanceof ElString ) ) {
			Utils.log( "@Command", "Syntax error: expected USER ADD/DEL/CHANGE, but found CODE '" + subToken.toString() + "'!" );
			st.buffer = st.buffer + cmdToken.getValue() + DeviceConfig.deviceProfile.failure;
			--st.count;
			return;
		}
		// Lowercasing is done once here; containsIgnoreCase still matches mixed-case aliases.
		String cmd = subToken.getValue().toLowerCase();
		if( Utils.containsIgnoreCase( cmd, addAliases ) ) {
			Utils.log( "@Command", "Point A" );
			ElToken argToken = readWordToken( st );
			Utils.log( "@Command", "Point B - cmdPara=" + argToken.getValue() );
			if( argToken instanceof ElString ) {
				Utils.log( "@Command", "Point C - cmdPara=" + argToken.getValue() );
				String result;
				try {
					// Users are found or created by phone number; any exception, checked or not,
					// replies error.
					DeviceConfig.findOrCreateUserByPhone( argToken.getValue(), 0 );
					result = DeviceConfig.deviceProfile.ok;
				} catch( ConfigException e ) {
					result = DeviceConfig.deviceProfile.commandError;
				} catch( Exception e ) {
					result = DeviceConfig.deviceProfile.commandError;
				}
				st.buffer = st.buffer + cmdToken.getValue() + " " + cmd + " " + argToken.getValue() + result;
				Utils.log( "@Command", "Point D - result=" + result );
			} else {
				Utils.log( "@Command", "Syntax error: expected <new_user> but found '" + argToken.toString() + "'!" );
				st.buffer = st.buffer + cmdToken.getValue() + " " + cmd + DeviceConfig.deviceProfile.failure;
				--st.count;
			}
		} else if( Utils.containsIgnoreCase( cmd, addGroupAliases ) ) {
			try {
				// Both strings are read in argument order: the first is passed as the first
				// argument, the second as the second.
				DeviceConfig.rewriteGroupMember( readString( st ), readString( st ) );
				// Unlike the other branches, a failure here does not decrement the count.
				st.buffer = st.buffer + cmdToken.getValue() + " " + cmd + DeviceConfig.deviceProfile.ok;
			} catch( Exception e ) {
				st.buffer = st.buffer + cmdToken.getValue() + " " + cmd + DeviceConfig.deviceProfile.failure;
			}
		} else if( Utils.containsIgnoreCase( cmd, changeAliases ) ) {
			ElToken oldToken = readWordToken( st );
			ElToken newToken = readWordToken( st );
			if( oldToken instanceof ElString && newToken instanceof ElString ) {
				try {
					DeviceConfig.setUserName( oldToken.getValue(), newToken.getValue() );
					st.buffer = st.buffer + cmdToken.getValue() + " " + cmd + " " + oldToken.getValue() + "->" + newToken.getValue() + DeviceConfig.deviceProfile.ok;
				} catch( Exception e ) {
					st.buffer = st.buffer + cmdToken.getValue() + " " + cmd + " " + oldToken.getValue() + "->" + newToken.getValue() + DeviceConfig.deviceProfile.commandError;
				}
			} else {
				Utils.log( "@Command", "Syntax error: expected <old_user> <new_user> but found '" + oldToken.toString() + "'!" );
				st.buffer = st.buffer + cmdToken.getValue() + " " + cmd + DeviceConfig.deviceProfile.failure;
				--st.count;
			}
		} else if( Utils.containsIgnoreCase( cmd, disableAliases ) || Utils.containsIgnoreCase( cmd, deleteAliases ) ) {
			ElToken argToken = readWordToken( st );
			String cmd2;
			String user;
			if( argToken instanceof ElString ) {
				user = argToken.getValue();
				cmd2 = cmdToken.getValue() + " " + cmd + " " + user;
				try {
					// A false return, meaning no change was made, replies error just like an
					// exception.
					boolean result = DeviceConfig.setUserEnabled( user, false );
					if( result ) {
						st.buffer = st.buffer + cmd2 + DeviceConfig.deviceProfile.ok;
					} else {
						st.buffer = st.buffer + cmd2 + DeviceConfig.deviceProfile.commandError;
					}
				} catch( Exception e ) {
					st.buffer = st.buffer + cmd2 + DeviceConfig.deviceProfile.commandError;
				}
			} else {
				Utils.log( "@Command", "Syntax error: expected <user> but found '" + argToken.toString() + "'!" );
				st.buffer = st.buffer + cmdToken.getValue() + " " + cmd + DeviceConfig.deviceProfile.failure;
				--st.count;
			}
		} else if( Utils.containsIgnoreCase( cmd, enableAliases ) ) {
			ElToken argToken = readWordToken( st );
			String cmd2;
			String user;
			if( argToken instanceof ElString ) {
				user = argToken.getValue();
				cmd2 = cmdToken.getValue() + " " + cmd + " " + user;
				try {
					// Enabling follows the same reply rules as disabling.
					boolean result = DeviceConfig.setUserEnabled( user, true );
					if( result ) {
						st.buffer = st.buffer + cmd2 + DeviceConfig.deviceProfile.ok;
					} else {
						st.buffer = st.buffer + cmd2 + DeviceConfig.deviceProfile.commandError;
					}
				} catch( Exception e ) {
					st.buffer = st.buffer + cmd2 + DeviceConfig.deviceProfile.commandError;
				}
			} else {
				Utils.log( "@Command", "Syntax error: expected <user> but found '" + argToken.toString() + "'!" );
				st.buffer = st.buffer + cmdToken.getValue() + " " + cmd + DeviceConfig.deviceProfile.failure;
				--st.count;
			}
		} else {
			Utils.log( "@Command", "Syntax error: expected USER ADD/DEL/CHANGE/ENABLED/DISABLE, but found USER '" + subToken.toString() + "'!" );
			st.buffer = st.buffer + cmdToken.getValue() + DeviceConfig.deviceProfile.failure;
			--st.count;
		}
	}
}
