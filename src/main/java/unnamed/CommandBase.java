/*
 * Static helpers shared by the command classes: a case-insensitive keyword check, plus token
 * readers that take elements from state.parts at state.cursor and advance it, so each read starts
 * where the last one stopped.
 */
package unnamed;

/**
 * Shared token-reading helpers for command classes; each reader advances state.cursor, its
 * position in state.parts.
 */
public abstract class CommandBase {

	public static boolean containsIgnoreCase(String key, String[] list) {
		
		for ( int i = 0; i < list.length; i++ ) {
			if ( list[i].equalsIgnoreCase( key ) ) return true;
		}
		return false;
	}
	
	protected static ElString readToken(ParseState state) {
		return (ElString) state.parts.elementAt( state.cursor++ ); 
	}

	protected static ElToken readNonSpaceToken(ParseState state) {
		
		ElToken t;
		while ( (t = (ElToken) state.parts.elementAt( state.cursor++ )) instanceof ElDelimiter ) {}
		return t;
	}

	protected static ElToken readWordToken(ParseState state) {
		
		ElToken t;
		ElToken first = null;
		String combined = null;
		
		// Skips delimiters and keeps the first other token, so it can be returned unchanged when
		// no word forms.
		while ( (t = (ElToken) state.parts.elementAt( state.cursor++ )) instanceof ElDelimiter) {}
		first = t;
		
		while ( t instanceof ElString || t instanceof ElNumber || t instanceof ElHash ) {
			
			if ( combined == null ) combined = "";
			combined += t.getValue();
		
			t = (ElToken) state.parts.elementAt( state.cursor++ );
		}
		
		// The loop always reads one token past the word, so stepping back leaves that token for
		// the next reader; e.g. tokens cal, 1, delimiter give "cal1" with the cursor on the
		// delimiter.
		state.cursor--;
		
		if ( combined != null ) {
			return new ElString( combined, 0, 0 );
		
		} else {
			return first;
		}
	}
	
	protected static String readString(ParseState state) throws Exception {
		
		ElToken t = readWordToken( state ); 
		if ( t instanceof ElString ) return t.getValue();
		
		throw new Exception( "String expected." );
	}

}
