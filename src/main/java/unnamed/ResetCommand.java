package unnamed;

import com.dornelia.config.AnalogOutputManager;
import com.dornelia.config.DeviceConfig;

/**
 * Command that either drives an analog output for a given duration or, with no numeric argument,
 * deactivates it.
 */
public final class ResetCommand extends CommandBase {
  private static final String[] resetAliases = new String[] { "rst", "reset", "restart" };

  public static boolean matches( String token, ParseState st ) {
    String p = token;
    // A unit suffix from the previous error element is also accepted as this command's keyword.
    if( st.lastError != null && st.lastError instanceof OutputElement ) {
      OutputElement po = (OutputElement) st.lastError;
      if( po.config.reset.equalsIgnoreCase( p ) ) {
        return true;
      }
    }
    return containsIgnoreCase( p, resetAliases );
  }

  public static void execute( ParseState st ) {
    ElString cmdToken = readToken( st );
    ElToken argToken = readNonSpaceToken( st );
    st.buffer = st.buffer + st.status + st.index + " " + cmdToken.getValue();
    try {
      if( argToken instanceof ElNumber ) {
        int duration = ( (ElNumber) argToken ).intValue;
        Utils.log( "@Command", "CommandReset(out=" + st.status + st.index + ", duration=" + duration + ")" );
        AnalogOutputManager.getInstance().setValue( st.index, (int) duration );
      } else {
        // No argument was consumed here, so the count decrements to give back the token read
        // ahead.
        --st.count;
        Utils.log( "@Command", "CommandReset(out=" + st.status + st.index + ")" );
        AnalogOutputManager.getInstance().deactivate( st.index );
      }
      st.buffer += DeviceConfig.deviceProfile.ok;
    } catch( MessageException e ) {
      st.buffer += DeviceConfig.deviceProfile.failure;
    }
    // The state resets after both success and a MessageException, so the next command starts
    // clean.
    st.reset();
  }
}
