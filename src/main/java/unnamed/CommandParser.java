/*
 * Parses a semicolon-separated command message that begins with a two-character prefix, runs its Y
 * output commands, and builds a status reply. isValid drives a small state machine over tokens
 * from nextToken, which splits text at spaces and semicolons using the shared position cursor.
 * After a PIN check, which the configurator sender skips, each command word and its parameters are
 * gathered and handed to executeCommand at the next ';' or at the end of the text. executeCommand
 * maps Y<n> ON/OFF/PULSE/RESET/REG onto AnalogOutputManager, and getText lists each element
 * binding's payload plus the modem signal strength.
 */
package unnamed;

import com.dornelia.config.AnalogOutputManager;
import com.dornelia.config.ChannelBinding;
import com.dornelia.config.DeviceConfig;
import com.dornelia.config.ElementManager;

import java.util.Enumeration;
import java.util.Vector;

public class CommandParser extends BaseParser {
    /**
     * Index of the next unread character of text. isValid resets it and skips the prefix; after
     * that only nextToken advances it.
     */
    private int position;

    public CommandParser(String text, String sender) {
        super(text, sender);
    }

    /**
     * Returns one token starting at position: a lone ';' as ElDelimiterCmd, a lone ' ' as
     * ElDelimiter, otherwise an ElString up to but not including the next ';' or ' ', or ElEnd
     * once text is used up. Example: "Y2 ON" yields "Y2", then " ", then "ON", then ElEnd.
     */
    private ElToken nextToken() {
        int tokenStart = position;

        if (position >= text.length()) {
            return new ElEnd(position);
        }

        char c = text.charAt(position++);

        switch (c) {
            case ';':
                return new ElDelimiterCmd(String.valueOf(c), position);
            case ' ':
                return new ElDelimiter(String.valueOf(c), position);
            default:
                break;
        }

        while (position < text.length()) {
            c = text.charAt(position++);

            switch (c) {
                case ';':
                case ' ':
                    // Steps back so the separator is returned as its own token on the next call.
                    position--;

                    return new ElString(text.substring(tokenStart, position), tokenStart, position);
                default:
                    continue;
            }

        }
        return new ElString(text.substring(tokenStart, position), tokenStart, position);
    }

    /**
     * Step 0 reads and checks the PIN, step 10 waits for a command word, step 20 starts a new
     * parameter list, and step 21 collects parameters until ';' runs the command or the end runs
     * it and returns true. Trace for "&01234;Y2 PULSE 3.5": "1234" passes the PIN check, ';' is
     * skipped, "Y2" becomes cmd, "PULSE" and "3.5" are collected, and at ElEnd executeCommand
     * applies 3.5 to output 2.
     */
    public boolean isValid() {
        String cmd = "?";

        int step = 0;
        Vector<String> params = null;
        ElToken token;
        position = 0;

        // The configurator sender starts at step 10, so no PIN token is expected after the prefix.
        if (sender.equals("!!!configurator")) {
            step = 10;
        }

        // skip the two-character message prefix
        position += 2;

        while (true) {
            switch (step) {
                case 0:
                    token = nextToken();
                    if (!(token instanceof ElString)) {
                        return false;
                    }
                    else {
                        String code = token.getValue();

                        // A failed PIN ends parsing with false before any command runs; a
                        // non-string first token, such as a delimiter right after the prefix, is
                        // rejected the same way.
                        if (DeviceConfig.checkPin(code)) {
                            step = 10;
                        }
                        else {
                            return false;
                        }
                    }
                    break;
                case 10:
                token = nextToken();
                // Separators between commands are skipped. Any other token, which here can only be
                // ElEnd, returns true.
                if ((token instanceof ElDelimiter) || (token instanceof ElDelimiterCmd)) {
                    break;
                }
                else if (token instanceof ElString) {
                    cmd = (token.getValue());
                    step = 20;
                }
                else {
                    return true;
                }
                break;
                case 20:
                    // A new Vector is made for each command, so parameters never carry over to the
                    // command after a ';'.
                    params = new Vector<String>();
                    step++;
                    break;
                case 21:
                    token = nextToken();
                    // String tokens become parameters; ElDelimiter tokens match no branch and are
                    // simply skipped.
                    if (token instanceof ElString) {
                        params.addElement(token.getValue());
                    }
                    else if (token instanceof ElDelimiterCmd) {
                        // Runs the command and returns to step 10, whose next string token starts
                        // the next command.
                        executeCommand(cmd, params);
                        step = 10;
                    }
                    else if (token instanceof ElEnd) {
                        executeCommand(cmd, params);
                        return true;
                    }
                    break;
                default:
                    return false;
            }
        }
    }

    /**
     * Logs the command and its parameters, then acts only on commands whose upper-cased name
     * starts with Y; any other command is logged and otherwise ignored. Each syntax problem logs a
     * message and returns without touching the outputs.
     */
    private void executeCommand(String cmd, Vector<String> params) {
        try {
            String sParams = "executeCommand - cmd='" + cmd + "', params='";

            for (int i = 0; i < params.size(); i++) {
                sParams += params.elementAt(i) + " ";
            }

            logParser(sParams + "'");

            String upperCmd = cmd.toUpperCase();

            if (upperCmd.startsWith("Y")) {
              // The output number comes from the trailing digits: "Y12" gives 12, while "Y" or
              // "YX" gives -1, and the command is dropped.
              int outputNumber = parseTrailingInt(upperCmd);

              if (outputNumber < 0) {
                  Utils.log("@Parser&0", "Syntax error: Missing output number in command ('" + cmd + "'). " +
                                       "Command discarted.");
                  return;
              }

              if (params.size() < 1) {
                  Utils.log("@Parser&0", "Syntax error: Not enough parameters for command Y" + outputNumber + "! Command " +
                                       "discarted.");
                  return;
              }

              String subcmd = params.elementAt(0);

              subcmd = subcmd.toUpperCase();

              // Sub-commands are compared without regard to case, so "on", "On" and "ON" all
              // select turnOn.
              if (subcmd.equalsIgnoreCase("on")) {
                AnalogOutputManager.getInstance().turnOn(outputNumber);
              }
              else if (subcmd.equalsIgnoreCase("off")) {
                AnalogOutputManager.getInstance().turnOff(outputNumber);
              }
              else if (subcmd.equalsIgnoreCase("pulse")) {
                  // PULSE alone calls activate; PULSE with a second parameter parses it as a float
                  // and passes it to applyValue instead.
                  if (params.size() < 2) {
                      AnalogOutputManager.getInstance().activate(outputNumber);
                  }
                  else {
                      float level;

                      try {
                        level = Float.parseFloat(params.elementAt(1));
                      }
                      catch (NumberFormatException nfex) {
                          Utils.log("@Parser&0", "Syntax error: Second parameter have to be a number! Command discarted.");
                          return;
                      }

                      AnalogOutputManager.getInstance().applyValue(outputNumber, level);
                  }
              }
              else if (subcmd.equalsIgnoreCase("reset")) {
                  // RESET alone calls deactivate; with a second parameter, that parameter must
                  // parse as an int. For example, "Y3 RESET 40" calls setValue(3, 40).
                  if (params.size() < 2) {
                      AnalogOutputManager.getInstance().deactivate(outputNumber);
                  }
                  else {
                      int point;

                      try {
                        point = Integer.parseInt(params.elementAt(1));
                      }
                      catch (NumberFormatException nfex) {
                          Utils.log("@Parser&0", "Syntax error: Second parameter have to be a number! Command discarted.");
                          return;
                      }

                      AnalogOutputManager.getInstance().setValue(outputNumber, point);
                  }
              }
              else if (subcmd.equalsIgnoreCase("reg")) {
                  // REG has no default form: the float level is required and goes to
                  // setScaledValue.
                  if (params.size() < 2) {
                      Utils.log("@Parser&0", "Syntax error: Not enough parameters for command Y" + outputNumber + " - REG! Command " +
                                           "discarted.");
                      return;
                  }

                  float level;

                  try {
                    level = Float.parseFloat(params.elementAt(1));
                  }
                  catch (NumberFormatException nfex) {
                      Utils.log("@Parser&0", "Syntax error: Second parameter have to be a number! Command discarted.");
                      return;
                  }
                  AnalogOutputManager.getInstance().setScaledValue(outputNumber, level);
              }
              else {
                  Utils.log("@Parser&0", "Unknown parameter 1 ('" + subcmd + "') for command ('" + cmd + "'). " +
                                       "Command discarted.");
              }
            }
        }
        catch (MessageException mex) {
            // A MessageException raised inside the try drops only this command; isValid carries on
            // with the next one.
            Utils.log("@Parser&0", "[EXCEPTION] - command ('" + cmd + "'). " + "Command discarted.");
            mex.printStackTrace();
        }
    }

    /**
     * Builds "&0", the device code and two ';', then name=payload followed by ';' for each element
     * binding, then the signal entry. Example with code "D1", one element "X1" holding "5" and 70%
     * signal: "&0D1;;X1=5;S=70%;".
     */
    public String getText() {
        StringBuffer sb = new StringBuffer(80 * 2);

        sb.append("&0");
        sb.append(DeviceConfig.deviceCode);

        sb.append(';');
        sb.append(';');

        Enumeration enu = ElementManager.getInstance().elements.elements();
        IoElement atcmd;
        ChannelBinding mapping;

        while (enu.hasMoreElements()) {
            mapping = (ChannelBinding)enu.nextElement();
            atcmd = mapping.handler;

            sb.append(atcmd.getName());
            sb.append('=');
            // The cast selects append(Object), which appends String.valueOf of the payload buffer.
            sb.append((Object) atcmd.getPayloadBuffer());
            sb.append(';');
        }

        ModemController modem = ModemController.getInstance();
        sb.append("S=");
        // A negative signalStrength is written as '?' rather than as a number.
        if (modem.signalStrength >= 0) {
            sb.append(String.valueOf(modem.signalStrength));
            sb.append('%');
        }
        else {
            sb.append('?');
        }

        sb.append(';');

        return sb.toString();
    }

    /**
     * Returns the number formed by the trailing digits of str. It returns -1 when str is null or
     * shorter than two characters, when it has no trailing digits, or when the digits overflow an
     * int.
     */
    private static int parseTrailingInt(String str) {
      if (str == null) {
          return -1;
      }
      if (str.length() < 2) {
          return -1;
      }

      int i = str.length() - 1;
      // Walks left over digits; i ends on the last non-digit, so substring(i + 1) holds only the
      // digits.
      while ((i >= 0) && Character.isDigit(str.charAt(i))) {
        i--;
      }

      int num;
      try {
        num = Integer.parseInt(str.substring(i + 1));
      }
      catch (NumberFormatException nfe) {
        num = -1;
      }

      return num;
    }

    /**
     * This parser never sets the no-back or no-master flags.
     */
    public final boolean isNoBack() {
        return false;
    }

    public final boolean isNoMaster() {
        return false;
    }
}
