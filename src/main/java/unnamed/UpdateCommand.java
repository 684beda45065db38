/*
 * Handles the update command: it echoes the command word into the reply, schedules a firmware
 * update, writes an update notice naming the sender and appends the updated text, without
 * resetting the parse state.
 */
package unnamed;

import com.dornelia.config.DeviceConfig;
import com.dornelia.config.EventDispatcher;

public final class UpdateCommand extends CommandBase {
  private static final String[] updateAliases = new String[] { "update", "!update" };

  public static boolean matches( String token ) {
    return containsIgnoreCase( token, updateAliases );
  }

  public static void execute( ParseState st ) {
    ElString cmdToken = readToken( st );
    st.buffer = st.buffer + cmdToken.getValue();
    Utils.log( "@Command", "CommandUpdate()" );
    ModemController.getInstance().scheduleFirmwareUpdate( null );
    EventDispatcher.getInstance();
    EventDispatcher.writeUpdateNotice( st.sender );
    st.buffer += DeviceConfig.deviceProfile.updated;
  }
}
