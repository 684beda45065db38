/*
 * Handles USER <subcommand> commands. After the command token, a word subcommand is matched
 * against alias lists for add, add-to-group, change, disable or delete, and enable; each branch
 * reads its own arguments and calls into the device configuration. Every path appends the echoed
 * command and a result text to st.buffer. The result is ok on success, commandError when the
 * configuration call fails or returns false, and failure on a syntax error. After most syntax
 * errors, the cursor steps back one token so the unconsumed token is read again. Delete and
 * disable share one branch, and both disable the user.
 */
package unnamed;

import com.dornelia.config.DeviceConfig;
import com.dornelia.config.ConfigException;

public final class UserCommand extends CommandBase {
	private static final String[] addAliases = new String[] { "add", "prid", "pridej" };
	private static final String[] addGroupAliases = new String[] { "addg", "pridskup", "pridejskup" };
	private static final String[] deleteAliases = new String[] { "del", "erase", "vymaz" };
	private static final String[] changeAliases = new String[] { "change", "edit", "zmen" };
	private static final String[] disableAliases = new String[] { "dis", "disable", "zakaz" };
	private static final String[] enableAliases = new String[] { "en", "ena", "enable", "povol" };
	private static final String[] userAliases = new String[] { "user", "!user", "uziv", "!uziv" };

	public static boolean matches( String token ) {
		return containsIgnoreCase( token, userAliases );
	}

	public static void execute( ParseState st ) {
		ElString cmdToken = readToken( st );
		ElToken subToken = readNonSpaceToken( st );
		// A non-word subcommand fails, and the cursor decrements to give back the token read ahead.
		if( !( subToken instanceof ElString ) ) {
			// This check comes before any argument is read, so a number or symbol after USER
			// consumes nothing further.
			Utils.log( "@Command", "Syntax error: expected USER ADD/DEL/CHANGE, but found CODE '" + subToken.toString() + "'!" );
			st.buffer = st.buffer + cmdToken.getValue() + DeviceConfig.deviceProfile.failure;
			--st.cursor;
			return;
		}
		// The subcommand is lowercased before matching and is echoed lowercased in the reply; for
		// example, "ADD" is echoed as "add".
		String subcmd = subToken.getValue().toLowerCase();
		if( Utils.containsIgnoreCase( subcmd, addAliases ) ) {
			Utils.log( "@Command", "Point A" );
			ElToken argToken = readWordToken( st );
			Utils.log( "@Command", "Point B - cmdPara=" + argToken.getValue() );
			if( argToken instanceof ElString ) {
				Utils.log( "@Command", "Point C - cmdPara=" + argToken.getValue() );
				String result;
				try {
					// Any exception from this call, ConfigException or otherwise, gives
					// commandError rather than failure, since the syntax itself was valid.
					DeviceConfig.findOrCreateUserByPhone( argToken.getValue(), 0 );
					result = DeviceConfig.deviceProfile.ok;
				} catch( ConfigException e ) {
					result = DeviceConfig.deviceProfile.commandError;
				} catch( Exception e ) {
					result = DeviceConfig.deviceProfile.commandError;
				}
				st.buffer = st.buffer + cmdToken.getValue() + " " + subcmd + " " + argToken.getValue() + result;
				Utils.log( "@Command", "Point D - result=" + result );
			} else {
				Utils.log( "@Command", "Syntax error: expected <new_user> but found '" + argToken.toString() + "'!" );
				st.buffer = st.buffer + cmdToken.getValue() + " " + subcmd + DeviceConfig.deviceProfile.failure;
				--st.cursor;
			}
		} else if( Utils.containsIgnoreCase( subcmd, addGroupAliases ) ) {
			try {
				// The first and second strings read are passed in that order; any exception,
				// whether from reading or from the call, gives failure.
				DeviceConfig.addUserToGroup( readString( st ), readString( st ) );
				// Unlike the other branches, a failure here does not decrement the cursor.
				st.buffer = st.buffer + cmdToken.getValue() + " " + subcmd + DeviceConfig.deviceProfile.ok;
			} catch( Exception e ) {
				st.buffer = st.buffer + cmdToken.getValue() + " " + subcmd + DeviceConfig.deviceProfile.failure;
			}
		} else if( Utils.containsIgnoreCase( subcmd, changeAliases ) ) {
			ElToken oldToken = readWordToken( st );
			ElToken newToken = readWordToken( st );
			// Both names must be words, and the reply shows the rename as old->new; for example,
			// "user change bob ann" echoes "user change bob->ann".
			if( oldToken instanceof ElString && newToken instanceof ElString ) {
				try {
					DeviceConfig.setUserName( oldToken.getValue(), newToken.getValue() );
					st.buffer = st.buffer + cmdToken.getValue() + " " + subcmd + " " + oldToken.getValue() + "->" + newToken.getValue() + DeviceConfig.deviceProfile.ok;
				} catch( Exception e ) {
					st.buffer = st.buffer + cmdToken.getValue() + " " + subcmd + " " + oldToken.getValue() + "->" + newToken.getValue() + DeviceConfig.deviceProfile.commandError;
				}
			} else {
				Utils.log( "@Command", "Syntax error: expected <old_user> <new_user> but found '" + oldToken.toString() + "'!" );
				st.buffer = st.buffer + cmdToken.getValue() + " " + subcmd + DeviceConfig.deviceProfile.failure;
				--st.cursor;
			}
		} else if( Utils.containsIgnoreCase( subcmd, disableAliases ) || Utils.containsIgnoreCase( subcmd, deleteAliases ) ) {
			ElToken argToken = readWordToken( st );
			String replyPrefix;
			String user;
			if( argToken instanceof ElString ) {
				user = argToken.getValue();
				// replyPrefix is built before the call, so the success, false-return and exception
				// paths all echo the same text.
				replyPrefix = cmdToken.getValue() + " " + subcmd + " " + user;
				try {
					if( DeviceConfig.setUserEnabled( user, false ) ) {
						st.buffer = st.buffer + replyPrefix + DeviceConfig.deviceProfile.ok;
					} else {
						st.buffer = st.buffer + replyPrefix + DeviceConfig.deviceProfile.commandError;
					}
				} catch( Exception e ) {
					st.buffer = st.buffer + replyPrefix + DeviceConfig.deviceProfile.commandError;
				}
			} else {
				Utils.log( "@Command", "Syntax error: expected <user> but found '" + argToken.toString() + "'!" );
				st.buffer = st.buffer + cmdToken.getValue() + " " + subcmd + DeviceConfig.deviceProfile.failure;
				--st.cursor;
			}
		} else if( Utils.containsIgnoreCase( subcmd, enableAliases ) ) {
			ElToken argToken = readWordToken( st );
			String replyPrefix;
			String user;
			if( argToken instanceof ElString ) {
				user = argToken.getValue();
				replyPrefix = cmdToken.getValue() + " " + subcmd + " " + user;
				try {
					// The reply rules match the disable branch, but the user is enabled instead.
					if( DeviceConfig.setUserEnabled( user, true ) ) {
						st.buffer = st.buffer + replyPrefix + DeviceConfig.deviceProfile.ok;
					} else {
						st.buffer = st.buffer + replyPrefix + DeviceConfig.deviceProfile.commandError;
					}
				} catch( Exception e ) {
					st.buffer = st.buffer + replyPrefix + DeviceConfig.deviceProfile.commandError;
				}
			} else {
				Utils.log( "@Command", "Syntax error: expected <user> but found '" + argToken.toString() + "'!" );
				st.buffer = st.buffer + cmdToken.getValue() + " " + subcmd + DeviceConfig.deviceProfile.failure;
				--st.cursor;
			}
		} else {
			// An unknown subcommand echoes only the command word, not the subcommand, before the
			// failure text.
			Utils.log( "@Command", "Syntax error: expected USER ADD/DEL/CHANGE/ENABLED/DISABLE, but found USER '" + subToken.toString() + "'!" );
			st.buffer = st.buffer + cmdToken.getValue() + DeviceConfig.deviceProfile.failure;
			--st.cursor;
		}
	}
}
