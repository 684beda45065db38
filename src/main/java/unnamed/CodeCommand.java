/*
 * Handles the code command, which adds, changes or disables user codes in DeviceConfig and writes
 * an echo plus a status text into ctx.buffer. execute reads the command word, then a sub-command
 * word matched against the add, delete and change word lists, then one or two code words. It
 * echoes what it read, followed by the ok, failure or syntaxError text from the device profile.
 */
package unnamed;

import com.dornelia.config.DeviceConfig;

public final class CodeCommand extends CommandBase {
    private static final String[] ADD_WORDS = {"add", "prid", "pridej"};
    private static final String[] DELETE_WORDS = {"del", "erase", "vymaz"};
    private static final String[] CHANGE_WORDS = {"change", "edit", "zmen"};
    private static final String[] CODE_WORDS = {"code", "!code", "kod", "!kod"};

    public static boolean matches(String cmd) {
        return containsIgnoreCase(cmd, CODE_WORDS);
    }

    public static void execute(ParseState ctx) {
        ElString elemCmd = readToken(ctx);

        // Anything that is not an ElString here is a syntax error, and no sub-command runs.
        ElToken elemSubCmd = readNonSpaceToken(ctx);

        if (!(elemSubCmd instanceof ElString)) {
            Utils.log("@Command", "Syntax error: expected CODE ADD/DEL/CHANGE, but found CODE '" + elemSubCmd.toString() + "'!");
            ctx.buffer = ctx.buffer + elemCmd.getValue() + DeviceConfig.deviceProfile.syntaxError;
            // Every syntax-error branch moves ctx.cursor back one before returning, so the
            // caller's loop resumes one position earlier instead of skipping past the token read
            // last.
            ctx.cursor--;
            return;
        }

        // The sub-command is lower-cased once here, so echoes show it in lower case while the
        // command word keeps its typed case.
        String subcmd = elemSubCmd.getValue().toLowerCase();
        ElToken elemCode;
        ElToken elemNewCode;

        if (Utils.containsIgnoreCase(subcmd, ADD_WORDS)) {
            elemNewCode = readWordToken(ctx);

            if ((elemNewCode instanceof ElString)) {
                // The reply is ok whenever the new code is a word; no result from ensureUser feeds
                // into it.
                DeviceConfig.ensureUser(elemNewCode.getValue());

                ctx.buffer = ctx.buffer + elemCmd.getValue() + " " + subcmd + " " + elemNewCode.getValue() + DeviceConfig.deviceProfile.ok;
            }
            else {
                Utils.log("@Command", "Syntax error: expected <new_code> but found '" + elemNewCode.toString() + "'!");
                ctx.buffer = ctx.buffer + elemCmd.getValue() + " " + subcmd + DeviceConfig.deviceProfile.syntaxError;
                ctx.cursor--;
            }
        }
        else if (Utils.containsIgnoreCase(subcmd, CHANGE_WORDS)) {
            elemCode = readWordToken(ctx);
            elemNewCode = readWordToken(ctx);
            if ((elemCode instanceof ElString) && (elemNewCode instanceof ElString)) {
                String reply = "";

                // A result of 0 gives ok and any other value gives failure. Example: "code change
                // 1111 2222" appends "code change 1111->2222" followed by the ok or failure text.
                switch (DeviceConfig.changeUserCode(elemCode.getValue(), elemNewCode.getValue())) {
                    case 0:
                        reply = DeviceConfig.deviceProfile.ok;
                        break;
                    default:
                        reply = DeviceConfig.deviceProfile.failure;
                }

                ctx.buffer = (ctx.buffer + elemCmd.getValue() + " " + subcmd + " " + elemCode.getValue() + "->" +
                             elemNewCode.getValue() + reply);
            }
            else {
                Utils.log("@Command", "Syntax error: expected <old_code> <new_code> but found '" + elemCode.toString() + "'!");
                ctx.buffer = ctx.buffer + elemCmd.getValue() + " " + subcmd + DeviceConfig.deviceProfile.syntaxError;
                ctx.cursor--;
            }
        }
        else if (Utils.containsIgnoreCase(subcmd, DELETE_WORDS)) {
            elemCode = readWordToken(ctx);
            if ((elemCode instanceof ElString)) {
                String reply;

                try {
                    // Deleting disables the code through setUserEnabled(..., false) rather than
                    // removing it; a false return and any exception thrown by the call both end in
                    // the failure reply.
                    if (!DeviceConfig.setUserEnabled(elemCode.getValue(), false)) throw new IllegalArgumentException("unknown code");
                    reply = DeviceConfig.deviceProfile.ok;
                } catch (Exception e) {
                    reply = DeviceConfig.deviceProfile.failure;
                }

                ctx.buffer = (ctx.buffer + elemCmd.getValue() + " " + subcmd + " " + elemCode.getValue() + reply);
            }
            else {
                Utils.log("@Command", "Syntax error: expected <old_code> but found '" + elemCode.toString() + "'!");
                ctx.buffer = ctx.buffer + elemCmd.getValue() + " " + subcmd + DeviceConfig.deviceProfile.syntaxError;
                ctx.cursor--;
            }
        }
        else {
            Utils.log("@Command", "Syntax error: expected CODE ADD/DEL/CHANGE, but found CODE '" + elemSubCmd.toString() + "'!");
            ctx.buffer = ctx.buffer + elemCmd.getValue() + DeviceConfig.deviceProfile.syntaxError;
            ctx.cursor--;
        }
    }
}
