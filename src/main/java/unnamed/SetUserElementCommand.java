package unnamed;

import com.dornelia.config.ChannelBinding;
import com.dornelia.config.ElementManager;

public final class SetUserElementCommand extends CommandBase {


	public static boolean matches(String name) {

		// matched binding (if any)
		matchedElement = ElementManager.getInstance().findByName( name );

		if ( matchedElement != null ) {
			return true;

		} else {
			return containsIgnoreCase( name, keywords );
		}
	}

	public static void execute(ParseState state) {

		/* If command was identified by an element, the element type is taken
			from the command token and the index from the binding. */

		if ( matchedElement != null ) {
			// Element type comes from the command word itself, index from the binding found in
			// matches.
			state.elementType = readToken( state ).getValue().toUpperCase();

			state.index = matchedElement.index;
			// The binding's handler is kept so the on, off and pulse matchers can accept its
			// custom command names.
			state.selectedElement = matchedElement.handler;
			Utils.log( "@Command", "Set user element to '" + state.elementType + "' (" + state.index + ")." );
			return;
		}

		ElString typeString = readToken( state );
		ElToken indexToken = readNonSpaceToken( state );

		if ( indexToken instanceof ElNumber ) {
			int index = ((ElNumber) indexToken).intValue;

			state.elementType = typeString.getValue().toUpperCase();
			state.index = index;
			Utils.log( "@Command", "Set user element to '" + state.elementType + state.index + "'." );

		} else {
			// Non-number is pushed back for the next command; elementType and index keep their previous
			// values.
			state.cursor--;
			Utils.log( "@Command", "Parameter error. Expected Number, found '" + indexToken.toString() + "'." );
		}
	}


	private static ChannelBinding matchedElement;

	private static final String[] keywords = new String[] {
		"v", "i", "o", "x", "y", "a", "b", "c"
	};

}
