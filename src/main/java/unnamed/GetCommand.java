/*
 * Answers a GET request by reading a key after the command token and matching it
 * case-insensitively against a chain of configuration settings. A found value is appended to
 * state.buffer after the command and key, ending with the OK suffix. An unknown key, a failed
 * lookup or a non-word parameter appends the syntax-error suffix instead. state.reset() runs at
 * the end on both paths.
 */
package unnamed;

import com.dornelia.config.ChannelManager;
import com.dornelia.config.DeviceConfig;

/**
 * Get a configuration variable value.
 */
public final class GetCommand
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
            String key,lowerKey;

		// readWordToken joins adjacent string, number and hash tokens, so "cal1" or "vip3" arrives
		// as one ElString; any other token is a syntax error.
		ElToken parameter = readWordToken( state );
		if ( parameter instanceof ElString ) {
                    key=parameter.getValue();
                    // The lowered key drives matching, while the original key is echoed in the
                    // reply.
                    lowerKey=key.toLowerCase();
                    String value;

                if (lowerKey.equals("cal1")) {

                    CalibrationData cal = (CalibrationData) ChannelManager.getInstance().calibrations
                        .get( ChannelManager.channel1 );
                    value = cal != null && cal.line.length() != 0 ? cal.line : "<none>";

		} else if (lowerKey.equals("apn")) {
       
                    value = DeviceConfig.gprs.accessPoint;

		} else if (lowerKey.equals("apnuser")) {
       
                    value = DeviceConfig.gprs.apnUser;

		} else if (lowerKey.equals("apnpwd")) {
       
                    value = DeviceConfig.gprs.apnPassword;

		} else if (lowerKey.equals("cfgphone")) {
       
                    value = DeviceConfig.gprs.configuratorNumber;

		} else if (lowerKey.equals("cfghost")) {
       
                    value = DeviceConfig.gprs.configHost;

		} else if (lowerKey.equals("cfgport")) {
       
                    value = Integer.toString(DeviceConfig.gprs.configPort);

		} else if (lowerKey.equals("cfgconnect")) {
       
                    // Boolean settings are reported as 1 or 0.
                    value = (DeviceConfig.gprs.configConnect? "1" : "0");

		} else if (lowerKey.equals("cml")) {
       
                    value = (DeviceConfig.cmlConfig.isEnabled()? "1" : "0");
		     
                    
		} else if (lowerKey.equals("reporter")) {
                    value = DeviceConfig.reporterConfig.type;
		   
		} else if (lowerKey.equals("rephost")) {
                    value = DeviceConfig.reporterConfig.host;
		   
		} else if (lowerKey.equals("repport")) {
                    value = Integer.toString(DeviceConfig.reporterConfig.port);
		   
		} else if (lowerKey.equals("repkey")) {
                    // heslo sa neukazuje
                    value = "<hidden>";
		   
		} else if (lowerKey.equals("repurl")) {
                    value = DeviceConfig.reporterConfig.url;
		 
		} else if (DeviceConfig.firmwareVersion == 19017 && lowerKey.startsWith("vip")) {
		    try {
			int index = Integer.parseInt( lowerKey.substring( 3 ) );
			value = Long.toString( DeviceConfig.vipLimits.getLimit( index ) );
		    } catch ( NumberFormatException e ) {
			value = null;
		    }
                    
		} else if (lowerKey.equals("config")) {
                    value = DeviceConfig.getDescription();
                    
		} else if (lowerKey.equals("ports")) {
		
                    // Reads the Java ME system property listing comm ports; if the platform does
                    // not define it, the result is null and a syntax error is reported.
                    value = System.getProperty( "microedition.commports" );

		} else if (DeviceConfig.deviceType == 7 && lowerKey.equals("kv")) {
                    // Only for deviceType 7: the channel at index 3 is read, and the reply is its
                    // high limit minus its high hysteresis, e.g. 80.0 - 5.0 gives 75.0; an absent
                    // channel gives null.
                    AnalogInput kv = (AnalogInput) ChannelManager.getInstance().channelsByIndex.get( new Integer( 3 ) );
		    if (kv != null) value = Double.toString( kv.config.highLimit - kv.config.highHysteresis );
		    else value = null;
                } else value = null;

			Utils.log( "@Command", "key=" + key + ", value="
			                     + (lowerKey.equals( "apnpwd" ) ? "<hidden>" : value) );

			// A null value, whether from an unknown key or a failed lookup, produces the command
			// and key followed by the syntax-error suffix.
			if ( value != null ) {
				state.buffer += commandElement.getValue() + " " + key + " "
				                + value + DeviceConfig.deviceProfile.ok;

			} else {
				state.buffer += commandElement.getValue() + " " + key + DeviceConfig.deviceProfile.syntaxError;
			}

		} else {
			Utils.log( "@Command", "Syntax error: expected GET <String>, but found GET "
			                     + parameter );
			state.buffer += commandElement.getValue() + DeviceConfig.deviceProfile.syntaxError;
		}

		state.reset();
	}


	private static final String[] keywords = new String[] {
		"get", "!get"
	};

}
