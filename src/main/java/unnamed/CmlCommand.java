/*
 * Handles the cml keyword: it echoes the command word into the reply buffer, switches the CML
 * setting on in DeviceConfig, then appends the device profile's ok text.
 */
package unnamed;

import com.dornelia.config.DeviceConfig;

public final class CmlCommand extends CommandBase {
    private static final String[] KEYWORDS = {"cml", "!cml"};

    public static boolean matches(String cmd) {
        return containsIgnoreCase(cmd, KEYWORDS);
    }

    public static void execute(ParseState ctx) {
        ElString elemCmd = readToken(ctx);

        ctx.buffer = ctx.buffer + elemCmd.getValue();

        Utils.log("@Command", "CommandSet()");
        DeviceConfig.setCmlEnabled(true);

        ctx.buffer = ctx.buffer + DeviceConfig.deviceProfile.ok;
    }
}
