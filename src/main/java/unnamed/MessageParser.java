package unnamed;

import com.dornelia.config.DeviceConfig;
import com.dornelia.config.StatusDispatcher;
import com.dornelia.config.ValueRegistry;

import java.util.Enumeration;
import java.util.Vector;

public final class MessageParser extends BaseParser {
    private ParseState state = null;
    private int position;

    public MessageParser(String text, String sender) {
        super(text, sender);
    }

    public final boolean isValid() {
        logParser("Parsing message: '" + text + "' from '" + sender + "'");

        state = new ParseState(DeviceConfig.isExtendedDevice() ? 5 : 2);
        state.token = sender;
        ParseState ctx = state;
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

        ctx.parts.addElement(elem);
        int state = 0;

        if (sender.equals("!!!configurator")) {
            state = 10;
        }
        else {
            boolean de = DeviceConfig.isUserAllowed(sender);

            if (de) {
                logParser("Message authorized by 'phone number'.");
                state = 10;
            }
        }

        ctx.count = 0;

        while (true) {
            switch (state) {
                case 0:
                    elem = (ElToken) ctx.parts.elementAt(ctx.count++);

                    if (elem instanceof ElEnd) {
                        logParser("Finished without valid access code --> message ignored");
                        return false;
                    }

                    if (elem instanceof ElNumber) {
                        String acode = ((ElNumber) elem).getValue();
                        boolean ok = DeviceConfig.checkPin(acode);

                        if (ok) {
                            logParser("Message authorized by 'acode'.");
                            state = 10;
                        }
                    }
                    break;

                case 10:
                    elem = (ElToken) ctx.parts.elementAt(ctx.count);
                    if (elem instanceof ElEnd) {
                        logParser("Finished (=reached ElEnd).");
                        return true;
                    }
                    if ((elem instanceof ElDelimiter) || (elem instanceof ElDelimiterCmd)) {
                        ctx.count++;
                    }
                    else if (elem instanceof ElString) {
                        ElString elemStr = (ElString) elem;
                        String option = elemStr.getValue();

                        if (elemStr.isMarked()) {
                            logParser("Quoted string '" + option + "' cannot be a command.");
                            ctx.count++;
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
                            logParser("Unrecognized command '" + option + "'");
                            ctx.count++;
                            ctx.buffer = ctx.buffer + option + DeviceConfig.deviceProfile.unrecognized;
                        }
                    }
                    else if ((elem instanceof ElNumber) && ctx.status.equals("B")) {
                        try {
                            float val = ((ElNumber) elem).floatValue;

                            ValueRegistry.getInstance().setValue(ctx.index, val);
                            ctx.buffer = ctx.buffer + DeviceConfig.deviceProfile.ok;
                        } catch (MessageException mex2) {
                            ctx.buffer = ctx.buffer + DeviceConfig.deviceProfile.commandError;
                        }

                        ctx.count++;
                    }
                    else {
                        logParser("Unrecognized command '" + elem.toString() + "'");
                        ctx.count++;
                    }
                    break;
                default:
                    Utils.log("@ParserHuman", "Finished with disaster.");
                    return false;
            }
        }
    }

    public final String getText() {
        if (state.buffer == null) {
            return "?";
        }

        if (state.mode == 2) {
            String a = "";

            a += DeviceConfig.deviceName + ";";
            a += HexFormat.format(12946965, 8) + ";";
            a += "3.271" + ";";
            a += DeviceConfig.deviceCode + ";";
            ModemController modem = ModemController.getInstance();
            a += "MODEM" + ";" + modem.signalStrength + ";" + modem.mobileCountryCode + ";" +
                           modem.mobileNetworkCode + ";" + PriceParser.getInstance().formatPrice(false) + ";" + modem.modelName + ";" +
                           modem.firmwareVersion + ";" + modem.imei + ";" + modem.iccid + ";" +
                           modem.locationAreaCode + ";" + modem.cellId + ";";

            a = a + "#";
            return a;
        }

        String a = DeviceConfig.getSerialPrefix();

        a = a + state.buffer;

        if (state.mode == 1) {
            a = a + "\n" + StatusDispatcher.getStatus();
        }

        if ((DeviceConfig.general.flags & 0x1000) != 0) {
            a = TextConverter.convert(a);
        }

        return a;
    }

    private ElToken nextToken() {
        ElToken token;
        char state = 0;
        int justPosition = 0;

        char c;

        while (true) {
            switch (state) {
                case 0:
                    if (position >= text.length()) {
                        token = new ElEnd(position);
                    }
                    else {
                        c = text.charAt(position++);
                        if ((Character.isDigit(c) || (c == '-') || (c == '+') || (c == '.'))) {
                            justPosition = position - 1;
                            state = 1;
                            continue;
                        }
                        else if ((HexFormat.isWordChar(c)) || (c == '!')) {
                            justPosition = position - 1;
                            state = 2;
                            continue;
                        }
                        else if (c == '"') {
                            justPosition = position;
                            state = 3;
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
                                default:
                                    justPosition = position - 1;
                                    state = 2;
                                    continue;
                            }
                        }
                    }
                    break;
                case 1:
                    if (position >= text.length()) {
                        String val = text.substring(justPosition, position);

                        token = new ElNumber(val, justPosition, position);
                    }
                    else {
                        c = text.charAt(position++);
                        if (!Character.isDigit(c)) {
                            if (c == '.') {
                                continue;
                            }
                            String val = text.substring(justPosition, position - 1);
                            position--;

                            token = new ElNumber(val, justPosition, position);
                        }
                        else {
                            continue;
                        }
                    }
                    break;
                case 2:
                    if (position >= text.length()) {
                        String val = text.substring(justPosition, position);

                        token = new ElString(val, justPosition, position);
                    }
                    else {
                        c = text.charAt(position++);
                        if (!HexFormat.isWordChar(c)) {
                            String val = text.substring(justPosition, position - 1);
                            position--;

                            token = new ElString(val, justPosition, position);
                        }
                        else {
                            continue;
                        }
                    }
                    break;
                case 3:
                    if (position >= text.length()) {
                        String val = text.substring(justPosition, position);

                        token = new ElString(val, justPosition, position);
                    }
                    else {
                        c = text.charAt(position++);
                        if (c == '"') {
                            String val = text.substring(justPosition, position - 1);

                            ElString element = new ElString(val, justPosition, position);
                            element.setMarked(true);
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

    public final boolean hasMore() {
        if (state == null) {
            return false;
        }
        return state.flagged;
    }

    public final boolean isComplete() {
        if (state == null) {
            return false;
        }
        return state.complete;
    }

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

            for (; (found = upper.indexOf(tag, from)) >= 0; from = found + tag.length()) {
                sb.append(result.substring(from, found));

                if (found > 0 && result.charAt(found - 1) == '!') {
                    sb.append(tag);
                }
                else {
                    sb.append(replace);
                }
            }

            sb.append(result.substring(from, result.length()));
            result = sb.toString();
        }

        return result;
    }
}
