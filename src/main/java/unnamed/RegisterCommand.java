package unnamed;

import com.dornelia.config.DeviceConfig;

/**
 * Perform self-registration of device.
 */
public final class RegisterCommand
	extends CommandBase
{

	/**
	 * Return true if the given command name matches the command.
	 * @param name the command name
	 * @return true if matches, false if not
	 */
	public static boolean matches(String name) {
		return containsIgnoreCase( name, keywords );
	}


	/**
	 * Execute the command.
	 * @param state the parser state, will be either completed or an error
	 *    message appended to it after execution
	 */
	public static void execute(ParseState state) {

		ElString commandElement = readToken( state );
		ElToken parameter = readNonSpaceToken( state );

		// Both number and string codes are accepted; on error it returns without a reset.
		if ( !(parameter instanceof ElNumber || parameter instanceof ElString) ) {
			Utils.log( "@Command",
				"Syntax error: expected <code> but found '" + parameter.toString() + "'!" );

			state.buffer += commandElement.getValue() + " "
			                + DeviceConfig.deviceProfile.registerSyntaxError;
			state.cursor--;
			return;
		}

		String code = parameter.getValue();

		Utils.log( "@Command", "CommandRegister(code=" + code + ")" );
		// The ok reply is written before the SMS is queued, so it does not confirm delivery.
		state.buffer += DeviceConfig.deviceProfile.registerOk;

			SmsMessage sms = new SmsMessage();
			sms.address = DeviceConfig.gprs.configuratorNumber;
			// The reply SMS carries the device code, the given code and the session token, sent to
			// the config phone.
			sms.text = "REGISTERRESP " + DeviceConfig.deviceCode + " " + code + " " + state.sender;
			sms.messageType = 0;
			ModemController.getInstance().enqueueSms( sms );
	}


	private static final String[] keywords = new String[] {
		"register", "!register"
	};

}
