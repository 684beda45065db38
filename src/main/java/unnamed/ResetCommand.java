/*
 * Handles a reset command on the currently selected output element. matches accepts the fixed
 * aliases or the selected output's own reset word. execute echoes the element type, index and
 * command word into the reply. It then either sets the output to a numeric duration or deactivates
 * it, appends ok or failure, and resets the parse state.
 */
package unnamed;

import com.dornelia.config.AnalogOutputManager;
import com.dornelia.config.DeviceConfig;

public final class ResetCommand extends CommandBase {
  private static final String[] resetAliases = new String[] { "rst", "reset", "restart" };

  public static boolean matches( String token, ParseState st ) {
    // The selected output element's own reset word is also accepted as this command's keyword.
    if( st.selectedElement != null && st.selectedElement instanceof OutputElement ) {
      OutputElement out = (OutputElement) st.selectedElement;
      if( out.config.reset.equalsIgnoreCase( token ) ) {
        return true;
      }
    }
    return containsIgnoreCase( token, resetAliases );
  }

  public static void execute( ParseState st ) {
    ElString cmdToken = readToken( st );
    ElToken argToken = readNonSpaceToken( st );
    st.buffer = st.buffer + st.elementType + st.index + " " + cmdToken.getValue();
    try {
      // A number after the command sets output st.index to it; for example, "rst 5" sets it to 5.
      // Anything else deactivates the output.
      if( argToken instanceof ElNumber ) {
        int duration = ( (ElNumber) argToken ).intValue;
        Utils.log( "@Command", "CommandReset(out=" + st.elementType + st.index + ", duration=" + duration + ")" );
        AnalogOutputManager.getInstance().setValue( st.index, duration );
      } else {
        // No argument was consumed here, so the cursor decrements to give back the token read
        // ahead.
        --st.cursor;
        Utils.log( "@Command", "CommandReset(out=" + st.elementType + st.index + ")" );
        AnalogOutputManager.getInstance().deactivate( st.index );
      }
      st.buffer += DeviceConfig.deviceProfile.ok;
    } catch( MessageException e ) {
      st.buffer += DeviceConfig.deviceProfile.failure;
    }
    st.reset();
  }
}
