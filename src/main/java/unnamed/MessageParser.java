/*
 * Parses a free-form text message, authorizes it, and runs each recognized command, collecting
 * reply text in a ParseState. isValid first expands macros, then tokenizes the whole text with
 * nextToken into ctx.parts, ending with an ElEnd token. The sender is authorized by the
 * configurator name, by an allowed user entry, or by a PIN number found among the tokens. The
 * dispatch loop hands ctx to the first command class whose matcher accepts the current word, and
 * that handler reads its tokens from ctx and writes reply text to ctx.buffer. getText then formats
 * that buffer, or a device information record, according to state.mode.
 */
package unnamed;

import com.dornelia.config.DeviceConfig;
import com.dornelia.config.Main;
import com.dornelia.config.StatusDispatcher;
import com.dornelia.config.ValueRegistry;

import java.util.Enumeration;
import java.util.Vector;

public final class MessageParser extends BaseParser {
    /**
     * Created anew by each isValid call and null until then, which isNoBack and isNoMaster check
     * for.
     */
    private ParseState state = null;
    /**
     * Read position in text for nextToken; isValid resets it to 0 after macro expansion.
     */
    private int position;

    public MessageParser(String text, String sender) {
        super(text, sender);
    }

    public final boolean isValid() {
        logParser("Parsing message: '" + text + "' from '" + sender + "'");

        state = new ParseState(DeviceConfig.isExtendedDevice() ? 5 : 2);
        state.sender = sender;
        ParseState ctx = state;
        // Macros expand before tokenizing, so expanded text is tokenized and authorized exactly
        // like typed text; the expanded form also replaces text.
        text = expandMacros(text);

        logParser("Message after macro expansion: '" + text + "'");
        position = 0;
        ctx.parts = new Vector<ElToken>();

        ElToken elem;

        // '#' discards everything read so far
        while (!((elem = nextToken()) instanceof ElEnd)) {
            if (elem instanceof ElHash) {
                ctx.parts.removeAllElements();
            }
            else {
                ctx.parts.addElement(elem);
            }
        }

        // The final ElEnd is kept in parts, so both loops below stop on it instead of running past
        // the end of the vector.
        ctx.parts.addElement(elem);
        int step = 0;

        if (sender.equals("!!!configurator")) {
            step = 10;
        }
        else {
            // An allowed sender needs no PIN; otherwise step 0 must find one among the tokens.
            if (DeviceConfig.isUserAllowed(sender)) {
                logParser("Message authorized by 'phone number'.");
                step = 10;
            }
        }

        ctx.cursor = 0;

        while (true) {
            switch (step) {
                // Scans tokens in order until a number token passes checkPin; words and
                // non-matching numbers before it are skipped, and reaching ElEnd rejects the
                // message. Example: "hello 1234 on" with PIN 1234 is authorized at "1234", and
                // dispatch starts from the token after it.
                case 0:
                    elem = (ElToken) ctx.parts.elementAt(ctx.cursor++);

                    if (elem instanceof ElEnd) {
                        logParser("Finished without valid access code --> message ignored");
                        return false;
                    }

                    if (elem instanceof ElNumber) {
                        if (DeviceConfig.checkPin(elem.getValue())) {
                            logParser("Message authorized by 'acode'.");
                            step = 10;
                        }
                    }
                    break;

                case 10:
                    // Peeks without advancing; either this loop or the chosen handler has to move
                    // ctx.cursor, or the same token would be examined again.
                    elem = (ElToken) ctx.parts.elementAt(ctx.cursor);
                    if (elem instanceof ElEnd) {
                        logParser("Finished (=reached ElEnd).");
                        return true;
                    }
                    if ((elem instanceof ElDelimiter) || (elem instanceof ElDelimiterCmd)) {
                        ctx.cursor++;
                    }
                    else if (elem instanceof ElString) {
                        ElString elemStr = (ElString) elem;
                        String option = elemStr.getValue();

                        // Quoted words are never treated as commands, even when their text equals
                        // a keyword; they get the unrecognized reply instead.
                        if (elemStr.isQuoted()) {
                            logParser("Quoted string '" + option + "' cannot be a command.");
                            ctx.cursor++;
                            ctx.buffer = ctx.buffer + option + DeviceConfig.deviceProfile.unrecognized;
                        }
                        else if (SetUserElementCommand.matches(option)) {
                            SetUserElementCommand.execute(ctx);
                        }
                        else if (CmlCommand.matches(option)) {
                            CmlCommand.execute(ctx);
                        }
                        else if (CodeCommand.matches(option)) {
                            CodeCommand.execute(ctx);
                        }
                        else if (ConnectCommand.matches(option)) {
                            ConnectCommand.execute(ctx);
                        }
                        else if (DisableCommand.matches(option)) {
                            DisableCommand.execute(ctx);
                        }
                        else if (EnableCommand.matches(option)) {
                            EnableCommand.execute(ctx);
                        }
                        else if (FactoryCommand.matches(option)) {
                            FactoryCommand.execute(ctx);
                        }
                        else if (HelpCommand.matches(option)) {
                            HelpCommand.execute(ctx);
                        }
                        else if (NoBackCommand.matches(option)) {
                            NoBackCommand.execute(ctx);
                        }
                        else if (NoMasterCommand.matches(option)) {
                            NoMasterCommand.execute(ctx);
                        }
                        else if (OffCommand.matchesWithContext(option, ctx)) {
                            OffCommand.execute(ctx);
                        }
                        else if (OnCommand.matchesWithContext(option, ctx)) {
                            OnCommand.execute(ctx);
                        }
                        else if (PulseCommand.matchesWithContext(option, ctx)) {
                            PulseCommand.execute(ctx);
                        }
                        else if (RebootCommand.matches(option)) {
                            RebootCommand.execute(ctx);
                        }
                        else if (RefidCommand.matches(option)) {
                            RefidCommand.execute(ctx);
                        }
                        else if (RegCommand.matches(option)) {
                            RegCommand.execute(ctx);
                        }
                        else if (RegisterCommand.matches(option)) {
                            RegisterCommand.execute(ctx);
                        }
                        else if (ReportCommand.matches(option)) {
                            ReportCommand.execute(ctx);
                        }
                        else if (ResetCommand.matches(option, ctx)) {
                            ResetCommand.execute(ctx);
                        }
                        else if (StateCommand.matches(option)) {
                            StateCommand.execute(ctx);
                        }
                        else if (UpdateCommand.matches(option)) {
                            UpdateCommand.execute(ctx);
                        }
                        else if (UserCommand.matches(option)) {
                            UserCommand.execute(ctx);
                        }
                        else if (InfoCommand.matches(option)) {
                            InfoCommand.execute(ctx);
                        }
                        else if (GetCommand.matches(option)) {
                            GetCommand.execute(ctx);
                        }
                        else if (SetCommand.matches(option)) {
                            SetCommand.execute(ctx);
                        }
                        else {
                            // An unknown word consumes only itself and adds the unrecognized
                            // reply, so later commands in the same message still run.
                            logParser("Unrecognized command '" + option + "'");
                            ctx.cursor++;
                            ctx.buffer = ctx.buffer + option + DeviceConfig.deviceProfile.unrecognized;
                        }
                    }
                    else if ((elem instanceof ElNumber) && ctx.elementType.equals("B")) {
                        try {
                            float val = ((ElNumber) elem).floatValue;

                            ValueRegistry.getInstance().setValue(ctx.index, val);
                            ctx.buffer = ctx.buffer + DeviceConfig.deviceProfile.ok;
                        } catch (MessageException ex) {
                            // A MessageException from setValue yields the command-error reply
                            // instead of ok; the number is consumed either way.
                            ctx.buffer = ctx.buffer + DeviceConfig.deviceProfile.commandError;
                        }

                        ctx.cursor++;
                    }
                    else {
                        // Any other token, such as a number outside the "B" case, is skipped with
                        // a log line and adds no reply text.
                        logParser("Unrecognized command '" + elem.toString() + "'");
                        ctx.cursor++;
                    }
                    break;
                default:
                    Utils.log("@ParserHuman", "Finished with disaster.");
                    return false;
            }
        }
    }

    /**
     * state is created by isValid, so this must run after it.
     */
    public final String getText() {
        if (state.buffer == null) {
            return "?";
        }

        // Mode 2 replaces the command replies with a ';'-separated device record (name, product
        // number and version, device code, then modem details and price) terminated by '#'.
        if (state.mode == 2) {
            String reply = "";

            reply += DeviceConfig.deviceName + ";";
            reply += HexFormat.format(Main.PRODUCT_NUMBER, 8) + ";";
            reply += Main.PRODUCT_VERSION + ";";
            reply += DeviceConfig.deviceCode + ";";
            ModemController modem = ModemController.getInstance();
            reply += "MODEM" + ";" + modem.signalStrength + ";" + modem.mobileCountryCode + ";" +
                           modem.mobileNetworkCode + ";" + PriceParser.getInstance().formatPrice(false) + ";" + modem.modelName + ";" +
                           modem.firmwareVersion + ";" + modem.imei + ";" + modem.iccid + ";" +
                           modem.locationAreaCode + ";" + modem.cellId + ";";

            reply = reply + "#";
            return reply;
        }

        // Other modes start with the serial prefix followed by the collected command replies; mode
        // 1 also appends the dispatcher status on a new line.
        String reply = DeviceConfig.getSerialPrefix();

        reply = reply + state.buffer;

        if (state.mode == 1) {
            reply = reply + "\n" + StatusDispatcher.getStatus();
        }

        // When bit 0x1000 of general.flags is set, the finished reply, status included, is passed
        // through TextConverter.convert.
        if ((DeviceConfig.general.flags & 0x1000) != 0) {
            reply = TextConverter.convert(reply);
        }

        return reply;
    }

    /**
     * Lexer with four states in lexState: 0 classifies the first character, 1 reads a number, 2 a
     * word and 3 a quoted string. Single-character tokens return from state 0; states 1 and 2 step
     * position back so that the character that ended them is read again. Example: "-12.5;#" yields
     * ElNumber "-12.5", ElDelimiterCmd, ElHash, then ElEnd.
     */
    private ElToken nextToken() {
        ElToken token;
        char lexState = 0;
        int tokenStart = 0;

        char c;

        while (true) {
            switch (lexState) {
                case 0:
                    if (position >= text.length()) {
                        token = new ElEnd(position);
                    }
                    else {
                        c = text.charAt(position++);
                        // A sign or '.' also opens a number, so a lone "-" or "+" becomes an
                        // ElNumber with that text. A leading digit always means a number, so
                        // "1abc" splits into number "1" and then a token from "abc".
                        if ((Character.isDigit(c) || (c == '-') || (c == '+') || (c == '.'))) {
                            tokenStart = position - 1;
                            lexState = 1;
                            continue;
                        }
                        else if ((HexFormat.isWordChar(c)) || (c == '!')) {
                            tokenStart = position - 1;
                            lexState = 2;
                            continue;
                        }
                        else if (c == '"') {
                            // tokenStart skips the opening quote, so the token text excludes both
                            // quotes.
                            tokenStart = position;
                            lexState = 3;
                            continue;
                        }
                        else {
                            switch (c) {
                                case '\n':
                                case '\r':
                                case ' ':
                                case ':':
                                case '=':
                                    token = new ElDelimiter(String.valueOf(c), position);
                                    break;
                                case ';':
                                    token = new ElDelimiterCmd(String.valueOf(c), position);
                                    break;
                                case '#':
                                    token = new ElHash(String.valueOf(c), position);
                                    break;
                                // Any other character opens a word too, so it becomes at least a
                                // one-character ElString rather than being dropped.
                                default:
                                    tokenStart = position - 1;
                                    lexState = 2;
                                    continue;
                            }
                        }
                    }
                    break;
                case 1:
                    if (position >= text.length()) {
                        String val = text.substring(tokenStart, position);

                        token = new ElNumber(val, tokenStart, position);
                    }
                    else {
                        c = text.charAt(position++);
                        if (!Character.isDigit(c)) {
                            // Dots continue a number at any point, so "1.2.3" stays a single
                            // ElNumber text; how it converts is left to ElNumber.
                            if (c == '.') {
                                continue;
                            }
                            String val = text.substring(tokenStart, position - 1);
                            position--;

                            token = new ElNumber(val, tokenStart, position);
                        }
                        else {
                            continue;
                        }
                    }
                    break;
                case 2:
                    if (position >= text.length()) {
                        String val = text.substring(tokenStart, position);

                        token = new ElString(val, tokenStart, position);
                    }
                    else {
                        c = text.charAt(position++);
                        if (!HexFormat.isWordChar(c)) {
                            String val = text.substring(tokenStart, position - 1);
                            position--;

                            token = new ElString(val, tokenStart, position);
                        }
                        else {
                            continue;
                        }
                    }
                    break;
                case 3:
                    // An unterminated quote takes the rest of the text as an ElString that is not
                    // marked as quoted.
                    if (position >= text.length()) {
                        String val = text.substring(tokenStart, position);

                        token = new ElString(val, tokenStart, position);
                    }
                    else {
                        c = text.charAt(position++);
                        if (c == '"') {
                            String val = text.substring(tokenStart, position - 1);

                            ElString element = new ElString(val, tokenStart, position);
                            // Only a properly closed quote sets the quoted flag that keeps this
                            // word from being dispatched.
                            element.setQuoted(true);
                            return element;
                        }

                        continue;
                    }
                    break;
                default:
                    token = new ElEnd(position);
            }

            return token;
        }
    }

    /**
     * Reports the flag as left in state after isValid, and false before isValid has run.
     */
    public final boolean isNoMaster() {
        if (state == null) {
            return false;
        }
        return state.noMaster;
    }

    public final boolean isNoBack() {
        if (state == null) {
            return false;
        }
        return state.noBack;
    }

    /**
     * Applies each macro in the order the macros table enumerates its keys, each pass working on
     * the previous pass's output, so a later tag can expand text that an earlier replacement
     * inserted. Example: tag "ALL" with replacement "on;off" turns "1234 all" into "1234 on;off",
     * while "!all" becomes "!ALL".
     */
    private static String expandMacros(String sms) {
        String result = sms;

        Enumeration enu = DeviceConfig.general.macros.keys();
        String tag;
        String replace;

        while (enu.hasMoreElements()) {
            tag = (String)enu.nextElement();
            replace = (String)DeviceConfig.general.macros.get(tag);

            // case-insensitive replacement; a tag preceded by '!' is written as the tag itself
            StringBuffer sb = new StringBuffer(result.length() + 20);
            int from = 0;
            // upper-cased char by char, so its indices stay those of result
            char[] chars = result.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = Character.toUpperCase(chars[i]);
            }
            String upper = new String(chars);
            int found;

            // The search runs on the upper-cased copy and compares it with the tag as stored; each
            // match resumes after the tag, so matches never overlap.
            for (; (found = upper.indexOf(tag, from)) >= 0; from = found + tag.length()) {
                // Copies the original-case text between matches from result, not from upper.
                sb.append(result.substring(from, found));

                if (found > 0 && result.charAt(found - 1) == '!') {
                    sb.append(tag);
                }
                else {
                    sb.append(replace);
                }
            }

            // Appends the text after the last match, or the whole string when the tag never
            // occurs.
            sb.append(result.substring(from, result.length()));
            result = sb.toString();
        }

        return result;
    }
}
