/*
 * Recognizes state and status command words, consumes the token and sets the parse mode to 1,
 * appending no reply text.
 */
package unnamed;

public final class StateCommand extends CommandBase {
  private static final String[] stateAliases = new String[] { "stav", "state", "stavy", "status", "zustand", "!stav", "!state" };

  public static boolean matches( String token ) {
    return containsIgnoreCase( token, stateAliases );
  }

  public static void execute( ParseState st ) {
    readToken( st );
    st.mode = 1;
  }
}
