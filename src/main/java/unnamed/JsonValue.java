/*
 * A mutable JSON tree node that parses text from a StringCursor and writes itself back as compact
 * JSON through toString. One class covers every kind of value: type decides which of value (a
 * Double, Boolean or String), items and members holds the content. Parsing recurses through the
 * cursor constructor for each nested value, while put and add build nodes in place or convert them
 * to another kind. Any node can be read leniently as a boolean, double or string, and NaN and the
 * infinities are written as plus or minus MAX_VALUE, which restoreInfinity turns back into
 * infinities when read.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class JsonValue {
    public static final int TYPE_NULL = 1;
    public static final int TYPE_NUMBER = 2;
    public static final int TYPE_BOOL = 3;
    public static final int TYPE_STRING = 4;
    public static final int TYPE_OBJECT = 5;
    public static final int TYPE_ARRAY = 6;
    /**
     * Holds one of the TYPE_ constants; it is public and writable, so a caller who changes it must
     * keep value, items and members consistent with the new kind.
     */
    public int type;
    /**
     * For objects, maps each member name to its child node; items holds the same names, and put
     * and parseObject update both together.
     */
    public Hashtable members;
    /**
     * For arrays, the JsonValue elements; for objects, the member names as Strings in insertion
     * order, which sets the order in which members are written out.
     */
    private Vector items;
    private Object value;

    public JsonValue(StringCursor cursor_) throws JsonException {
        // The first non-whitespace char is only peeked, so the chosen parser consumes it itself:
        // 34 is '"', 91 is '[' and 123 is '{'. A char value of 0 gives a null node and consumes
        // nothing.
        char first = cursor_.peekNonWhitespace();
        switch (first) {
            case 0: {
                type = TYPE_NULL;
                break;
            }
            case 34: {
                value = parseString(cursor_);
                type = TYPE_STRING;
                break;
            }
            case 91: {
                type = TYPE_ARRAY;
                parseArray(cursor_);
                break;
            }
            case 123: {
                type = TYPE_OBJECT;
                parseObject(cursor_);
                break;
            }
            default: {
                if ((first >= '0' && first <= '9')
                        || first == '-'
                        || first == '+') {
                    // A leading '+' is accepted as a number start, which strict JSON does not
                    // allow; restoreInfinity turns plus or minus MAX_VALUE read from text back
                    // into the infinities, mirroring formatNumber.
                    value = new Double(restoreInfinity(parseNumber(cursor_)));
                    type = TYPE_NUMBER;
                } else {
                    // Bare words such as true, NULL or Infinity go to parseLiteral, which sets
                    // type itself or throws.
                    parseLiteral(cursor_);
                }
            }
        }
    }

    public JsonValue() {
        type = TYPE_NULL;
        value = null;
    }

    public JsonValue(boolean value_) {
        type = TYPE_BOOL;
        value = new Boolean(value_);
    }

    public JsonValue(double value_) {
        type = TYPE_NUMBER;
        value = new Double(value_);
    }

    public JsonValue(String value_) {
        // A null string gives a null node, so asString on it returns "" instead of null.
        type = (value_ != null) ? TYPE_STRING : TYPE_NULL;
        value = value_;
    }

    public static JsonValue createArray() {
        JsonValue value_ = new JsonValue();
        value_.type = TYPE_ARRAY;
        value_.items = new Vector();
        return value_;
    }

    public static JsonValue createObject() {
        JsonValue value_ = new JsonValue();
        value_.type = TYPE_OBJECT;
        value_.items = new Vector();
        value_.members = new Hashtable();
        return value_;
    }

    public final boolean asBoolean() {
        switch (type) {
            case TYPE_NUMBER: {
                // Only strictly positive numbers are true, so -1, 0 and NaN are all false.
                return ((Double) value).doubleValue() > 0;
            }
            case TYPE_BOOL: {
                return ((Boolean) value).booleanValue();
            }
            case TYPE_STRING: {
                String string = ((String) value).toLowerCase();
                // The comparison runs after lower-casing, so "ON" and "True" count as true, while
                // "yes" and "false" do not.
                if (string.equals("true")
                        || string.equals("on")
                        || string.equals("1")) {
                    return true;
                } else {
                    return false;
                }
            }
            case TYPE_OBJECT: {
                // Objects test members here, but size counts items; the two give the same answer
                // while they are updated together.
                return !members.isEmpty();
            }
            case TYPE_ARRAY: {
                return !items.isEmpty();
            }
            default: {
                return false;
            }
        }
    }

    public final int size() {
        switch (type) {
            case TYPE_ARRAY:
            case TYPE_OBJECT: {
                // For an object this counts member names; scalars and null nodes report 0.
                return items.size();
            }
            default: {
                return 0;
            }
        }
    }

    private double asDouble() {
        switch (type) {
            case TYPE_NUMBER: {
                return ((Double) value).doubleValue();
            }
            case TYPE_BOOL: {
                return ((Boolean) value).booleanValue() ? 1 : 0;
            }
            case TYPE_STRING: {
                double result;
                try {
                    // A numeric string passes through restoreInfinity, so "1.7976931348623157E308"
                    // becomes positive infinity. A string that fails to parse is matched without
                    // regard to case against nan, infinity, true and on, and anything else,
                    // including "false" and "", gives 0.
                    result = Double.parseDouble((String) value);
                    result = restoreInfinity(result);
                } catch (NumberFormatException e) {
                    String string = ((String) value).toLowerCase();
                    if (string.equals("nan")) {
                        result = Double.NaN;
                    } else if (string.equals("infinity")
                            || string.equals("+infinity")) {
                        result = Double.POSITIVE_INFINITY;
                    } else if (string.equals("-infinity")) {
                        result = Double.NEGATIVE_INFINITY;
                    } else if (string.equals("true")) {
                        result = 1;
                    } else if (string.equals("on")) {
                        result = 1;
                    } else {
                        result = 0;
                    }
                }
                return result;
            }
            case TYPE_OBJECT: {
                // A container converts to its element count, so {"a":1,"b":2} reads as 2.
                return members.size();
            }
            case TYPE_ARRAY: {
                return items.size();
            }
            default: {
                return 0d;
            }
        }
    }

    /**
     * Null-safe: asDoubleOr(null, 5) returns 5 without touching any node.
     */
    public static double asDoubleOr(JsonValue value_, double defaultValue) {
        if (value_ != null) {
            return value_.asDouble();
        } else {
            return defaultValue;
        }
    }

    public final String asString() {
        switch (type) {
            case TYPE_NUMBER: {
                // The number is formatted as on output, so 3.0 becomes "3".
                return formatNumber(((Double) value).doubleValue());
            }
            case TYPE_BOOL: {
                return String.valueOf(((Boolean) value).booleanValue());
            }
            case TYPE_STRING: {
                return (String) value;
            }
            case TYPE_OBJECT: {
                return "object";
            }
            case TYPE_ARRAY: {
                return "array";
            }
        }
        // Null nodes give "" here, whereas toString writes "null".
        return "";
    }

    private static char hexDigit(int digit_) {
        // Only the low four bits are used, so each shift of a char yields one nibble: 10 gives 'a'
        // and 3 gives '3'.
        int value = digit_ & 0xf;
        if (value < 10) {
            return (char) ('0' + value);
        } else {
            return (char) ('a' + value - 10);
        }
    }

    /**
     * Recursive serializer that appends to the caller's buffer with no whitespace between tokens.
     */
    private void writeTo(StringBuffer buffer_) {
        switch (type) {
            case TYPE_NUMBER: {
                double value_ = ((Double) value).doubleValue();
                buffer_.append(formatNumber(value_));
                break;
            }
            case TYPE_BOOL: {
                boolean value_ = ((Boolean) value).booleanValue();
                buffer_.append(value_);
                break;
            }
            case TYPE_STRING: {
                buffer_.append('"');
                String string = (String) value;
                for (int i = 0; i < string.length(); i++) {
                    char ch = string.charAt(i);
                    switch (ch) {
                        // '/' is also escaped, as "\/", which parseString accepts back.
                        case '/':
                        case '"':
                        case '\\':
                            buffer_.append('\\').append(ch);
                            break;
                        case '\b':
                            buffer_.append('\\').append('b');
                            break;
                        case '\f':
                            buffer_.append('\\').append('f');
                            break;
                        case '\n':
                            buffer_.append('\\').append('n');
                            break;
                        case '\r':
                            buffer_.append('\\').append('r');
                            break;
                        case '\t':
                            buffer_.append('\\').append('t');
                            break;
                        default: {
                            if ((ch >= ' ' && ch < 0x80) || (ch >= 0xa0 && ch < 0x250)) {
                                buffer_.append(ch);
                            } else {
                                buffer_.append('\\').append('u')
                                        .append(hexDigit(ch >> 12))
                                        .append(hexDigit(ch >> 8))
                                        .append(hexDigit(ch >> 4))
                                        .append(hexDigit(ch));
                            }
                        }
                    }
                }
                buffer_.append('"');
                break;
            }
            case TYPE_OBJECT: {
                buffer_.append('{');
                // Members are written in the order of items, which is insertion order, not
                // Hashtable order.
                for (int i = 0; i < items.size(); i++) {
                    if (i > 0) {
                        buffer_.append(',');
                    }
                    String itemName = (String) items.elementAt(i);
                    JsonValue item = (JsonValue) members.get(itemName);
                    // the member name is escaped like any string value
                    new JsonValue(itemName).writeTo(buffer_);
                    buffer_.append(':');
                    item.writeTo(buffer_);
                }
                buffer_.append('}');
                break;
            }
            case TYPE_ARRAY: {
                buffer_.append('[');
                for (int i = 0; i < items.size(); i++) {
                    if (i > 0) {
                        buffer_.append(',');
                    }
                    JsonValue item = (JsonValue) items.elementAt(i);
                    item.writeTo(buffer_);
                }
                buffer_.append(']');
                break;
            }
            default: {
                // Null nodes, and any type value not handled above, are written as the literal
                // null.
                buffer_.append("null");
                break;
            }
        }
    }

    public final String toString() {
        StringBuffer buffer_ = new StringBuffer();
        writeTo(buffer_);
        return buffer_.toString();
    }

    /**
     * Returns null when the name is absent or when the node has no members map, as for a scalar or
     * a node that add turned into an array.
     */
    public final JsonValue get(String name_) {
        JsonValue result = null;
        if (members != null && members.containsKey(name_)) {
            result = (JsonValue) members.get(name_);
        }
        return result;
    }

    public static JsonValue get(JsonValue node_, String name_) {
        // Lookups can be chained without null checks: get(get(root, "a"), "b") is null if either
        // level is missing.
        if (node_ != null) {
            return node_.get(name_);
        } else {
            return null;
        }
    }

    public final JsonValue getItem(int index_) {
        JsonValue result = null;
        // Only arrays support indexing; a negative or out-of-range index returns null instead of
        // throwing.
        if (type == TYPE_ARRAY && items != null) {
            if (index_ >= 0 && index_ < items.size()) {
                result = (JsonValue) items.elementAt(index_);
            }
        }
        return result;
    }

    public static JsonValue getItem(JsonValue node_, int index_) {
        if (node_ != null) {
            return node_.getItem(index_);
        } else {
            return null;
        }
    }

    public final JsonValue put(String name_, JsonValue value_) {
        // A non-empty name stores a member, and a node without a members map first becomes an
        // empty object, which discards any array items. A null or empty name appends value_ as an
        // array element through add instead. Returns this so that calls can be chained.
        if (name_ != null && name_.length() > 0) {
            if (members == null) {
                type = TYPE_OBJECT;
                members = new Hashtable();
                items = new Vector();
            }
            if (members.containsKey(name_)) {
                // Overwriting an existing name writes the same name back at its own index, so the
                // member keeps its original position in the output.
                int index = items.indexOf(name_);
                items.setElementAt(name_, index);
            } else {
                items.addElement(name_);
            }
            // value_ must not be null, because Hashtable rejects null values.
            members.put(name_, value_);
        } else {
            add(value_);
        }
        return this;
    }

    public final boolean getBoolean(String name_, boolean defaultValue) {
        JsonValue value_ = get(name_);
        if (value_ != null) {
            // The default applies only when the member is absent; a member holding a null node
            // gives false.
            return value_.asBoolean();
        } else {
            return defaultValue;
        }
    }

    public final JsonValue putDouble(String name_, double value_) {
        return put(name_, new JsonValue(value_));
    }

    public final double getDouble(String name_, double defaultValue) {
        JsonValue value_ = get(name_);
        // A present member is always converted, so a string member "abc" gives 0, not the default.
        if (value_ != null) {
            return value_.asDouble();
        } else {
            return defaultValue;
        }
    }

    public static double getDoubleOr(JsonValue obj_, String name_, double defaultValue) {
        // Null-safe form: a null object returns the default.
        if (obj_ != null) {
            return obj_.getDouble(name_, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public final void putString(String name_, String value_) {
        // A null value_ is stored as a null node, not skipped.
        put(name_, new JsonValue(value_));
    }

    public final String getString(String name_, String defaultValue) {
        JsonValue value_ = get(name_);
        // A member holding a null node gives "" rather than the default.
        if (value_ != null) {
            return value_.asString();
        } else {
            return defaultValue;
        }
    }

    /**
     * A node that is not yet an array becomes one on first add; an object's members are dropped,
     * as put drops the items of a node that is not yet an object.
     */
    private JsonValue add(JsonValue item_) {
        // An existing array keeps its items, so repeated adds append elements in call order.
        if (type != TYPE_ARRAY) {
            type = TYPE_ARRAY;
            items = new Vector();
            members = null;
        }
        items.addElement(item_);
        return this;
    }

    public final JsonValue addString(String value_) {
        // Turns this node into an array if it is not already one, appends the string and returns
        // this.
        return add(new JsonValue(value_));
    }

    private static String parseString(StringCursor cursor_) throws JsonException {
        // Leading whitespace is skipped, so an object's member name may follow spaces; the next
        // char must then be the opening quote.
        cursor_.peekNonWhitespace();
        if (cursor_.next() != '"') {
            throw new JsonException();
        }
        StringBuffer buffer_ = cursor_.clearBuffer();
        for (; ; ) {
            char ch = cursor_.next();
            switch (ch) {
                case '\\': {
                    ch = cursor_.next();
                    switch (ch) {
                        case 'b':
                            ch = '\b';
                            break;
                        case 'f':
                            ch = '\f';
                            break;
                        case 'n':
                            ch = '\n';
                            break;
                        case 'r':
                            ch = '\r';
                            break;
                        case 't':
                            ch = '\t';
                            break;
                        case 'u': {
                            ch = 0;
                            for (int i = 0; i < 4; i++) {
                                char digit = cursor_.next();
                                if (digit >= '0' && digit <= '9') {
                                    ch = (char) ((ch << 4) | (digit - '0'));
                                } else if (digit >= 'a' && digit <= 'f') {
                                    ch = (char) ((ch << 4) | ((digit - 'a') + 10));
                                } else if (digit >= 'A' && digit <= 'F') {
                                    ch = (char) ((ch << 4) | ((digit - 'A') + 10));
                                } else {
                                    throw new JsonException();
                                }
                            }
                            break;
                        }
                        // These escaped chars stand for themselves, and ch already holds the right
                        // value.
                        case '/':
                        case '"':
                        case '\\':
                            break;
                        default:
                            throw new JsonException();
                    }
                    buffer_.append(ch);
                    break;
                }
                case '"':
                    return buffer_.toString();
                default: {
                    // A raw tab inside a string becomes a space; every other char below space is
                    // rejected.
                    if (ch == '\t') {
                        ch = ' ';
                    }
                    if (ch >= ' ') {
                        buffer_.append(ch);
                    } else {
                        throw new JsonException();
                    }
                }
            }
        }
    }

    // NaN and infinities are written as +/-MAX_VALUE; restoreInfinity maps them back
    private static String formatNumber(double value_) {
        // NaN is also written as MAX_VALUE, so after a round trip it reads back as positive
        // infinity.
        if (Double.isNaN(value_)) {
            value_ = Double.MAX_VALUE;
        } else if (Double.isInfinite(value_)) {
            value_ = (value_ > 0) ? Double.MAX_VALUE : -Double.MAX_VALUE;
        }
        String string = String.valueOf(value_);
        // Whole numbers drop the ".0": 3.0 gives "3", while "1.0E10" has no ".0" at its end and
        // stays as it is.
        if (string.endsWith(".0")) {
            string = string.substring(0, string.length() - 2);
        }
        return string;
    }

    private static double parseNumber(StringCursor cursor_) throws JsonException {
        StringBuffer buffer_ = cursor_.clearBuffer();
        // Accepts a sign or a digit, then digits, an optional fraction and an optional exponent
        // that must begin with a sign or a digit. For "-12.5e3," it collects "-12.5e3" and leaves
        // the comma.
        char ch = cursor_.next();
        if ((ch >= '0' && ch <= '9')
                || ch == '-'
                || ch == '+') {
            buffer_.append(ch);
            char next = cursor_.next();
            for (; next >= '0' && next <= '9'; next = cursor_.next()) {
                buffer_.append(next);
            }
            if (next == '.') {
                buffer_.append(next);
                for (next = cursor_.next(); next >= '0' && next <= '9'; next = cursor_.next()) {
                    buffer_.append(next);
                }
            }
            if (next == 'e' || next == 'E') {
                buffer_.append(next);
                next = cursor_.next();
                if ((next >= '0' && next <= '9')
                        || next == '-'
                        || next == '+') {
                    buffer_.append(next);
                    for (next = cursor_.next(); next >= '0' && next <= '9'; next = cursor_.next()) {
                        buffer_.append(next);
                    }
                } else {
                    throw new JsonException();
                }
            }
            // The loops read one char past the number, so it is pushed back for the caller's peek
            // to see ',', ']' or '}'.
            cursor_.unread();
            double result;
            try {
                result = Double.parseDouble(buffer_.toString());
            } catch (NumberFormatException e) {
                // Text that passed the scan but is not a number, such as "-" or "1e+", is reported
                // as a JsonException.
                throw new JsonException();
            }
            return result;
        } else {
            throw new JsonException();
        }
    }

    private void parseLiteral(StringCursor cursor_) throws JsonException {
        StringBuffer buffer_ = cursor_.clearBuffer();
        char ch;
        do {
            ch = cursor_.next();
            // Collects a run of letters, lower-cased, together with '+' and '-', so literals are
            // case-insensitive: "TRUE" and "NaN" are accepted. "-Infinity" never arrives here,
            // because '-' sends it to parseNumber.
            if (Character.isLowerCase(ch)
                    || ch == '+'
                    || ch == '-') {
                buffer_.append(ch);
            } else if (Character.isUpperCase(ch)) {
                buffer_.append(Character.toLowerCase(ch));
            } else {
                break;
            }
        } while (true);
        // The first char that is not part of the literal is pushed back for the enclosing parser.
        cursor_.unread();
        String string = buffer_.toString();
        if (string.equals("true")) {
            type = TYPE_BOOL;
            value = new Boolean(true);
        } else if (string.equals("false")) {
            type = TYPE_BOOL;
            value = new Boolean(false);
        } else if (string.equals("null")) {
            type = TYPE_NULL;
            value = null;
        } else if (string.equals("nan")) {
            type = TYPE_NUMBER;
            value = new Double(Double.NaN);
        } else if (string.equals("infinity")) {
            type = TYPE_NUMBER;
            value = new Double(Double.POSITIVE_INFINITY);
        } else {
            // Any other word, including an empty run, is an error.
            throw new JsonException();
        }
    }

    private void parseArray(StringCursor cursor_) throws JsonException {
        char ch = cursor_.next();
        if (ch != '[') {
            throw new JsonException();
        }
        items = new Vector();
        // Each element is parsed recursively and must be followed by ',' or ']'. A trailing comma
        // is tolerated: in "[1,]" the comma continues the loop, the peek sees ']' and the loop
        // ends.
        while (cursor_.peekNonWhitespace() != ']') {
            JsonValue item = new JsonValue(cursor_);
            items.addElement(item);
            cursor_.peekNonWhitespace();
            switch (cursor_.next()) {
                case ',':
                    continue;
                case ']':
                    return;
                default:
                    throw new JsonException();
            }
        }
        // Consumes the ']' that the peek left, which happens only for an empty array or after a
        // trailing comma; the normal path has already consumed ']' and returned.
        cursor_.next();
    }

    private void parseObject(StringCursor cursor_) throws JsonException {
        char ch = cursor_.next();
        if (ch != '{') {
            throw new JsonException();
        }
        members = new Hashtable();
        items = new Vector();
        while (cursor_.peekNonWhitespace() != '}') {
            String name = parseString(cursor_);
            cursor_.peekNonWhitespace();
            if (cursor_.next() != ':') {
                throw new JsonException();
            }
            JsonValue child = new JsonValue(cursor_);
            // With a duplicate name the later value wins, and the name keeps its first position,
            // as in put.
            if (members.containsKey(name)) {
                int index = items.indexOf(name);
                items.setElementAt(name, index);
            } else {
                items.addElement(name);
            }
            members.put(name, child);
            cursor_.peekNonWhitespace();
            switch (cursor_.next()) {
                case ',':
                    continue;
                case '}':
                    return;
                default:
                    throw new JsonException();
            }
        }
        // Consumes the '}' left by the peek, for an empty object or after a trailing comma.
        cursor_.next();
    }

    private static double restoreInfinity(double value_) {
        double result = value_;
        // The comparison is exact, so only exactly plus or minus MAX_VALUE maps to an infinity;
        // every other value passes through unchanged.
        if (value_ == Double.MAX_VALUE) {
            result = Double.POSITIVE_INFINITY;
        } else if (value_ == -Double.MAX_VALUE) {
            result = Double.NEGATIVE_INFINITY;
        }
        return result;
    }
}
