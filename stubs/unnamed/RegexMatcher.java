/*
 * Stand-in for the regular expression class the AT reader (ResponseReader) was built with:
 * a thin adapter handing on to Jakarta Regexp 1.4 (org.apache.regexp.RE).
 */
package unnamed;

import org.apache.regexp.RE;

public final class RegexMatcher {
    private final RE re;

    public RegexMatcher(String pattern) {
        re = new RE(pattern);
    }

    /** Searches input for the pattern from index from onwards. */
    public boolean match(RegexInput input, int from) {
        return re.match(input.iterator(), from);
    }
}
