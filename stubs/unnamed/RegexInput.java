/*
 * Stand-in for the character input of the regular expression class used by ResponseReader:
 * a thin adapter handing on to Jakarta Regexp 1.4 (org.apache.regexp.StringCharacterIterator).
 */
package unnamed;

import org.apache.regexp.CharacterIterator;
import org.apache.regexp.StringCharacterIterator;

public final class RegexInput {
    private final StringCharacterIterator chars;

    public RegexInput(String text) {
        chars = new StringCharacterIterator(text);
    }

    CharacterIterator iterator() {
        return chars;
    }
}
