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
            String param,result1;

		ElToken parameter = readWordToken( state );
		if ( parameter instanceof ElString ) {
                    param=parameter.getValue();
                    // The original spelling is kept for the echoed key, while the lowercase copy
                    // is used for matching.
                    result1 = param;
                    param=param.toLowerCase();
                    String result= param;

                if (result.equals("cal1")) {

                    CalibrationData cal = (CalibrationData) ChannelManager.getInstance().calibrations
                        .get( ChannelManager.channel1 );
                    result = cal != null && cal.line.length() != 0 ? cal.line : "<none>";

		} else if (result.equals("apn")) {
       
                    result = DeviceConfig.gprs.accessPoint;

		} else if (result.equals("apnuser")) {
       
                    result = DeviceConfig.gprs.apnUser;

		} else if (result.equals("apnpwd")) {
       
                    result = DeviceConfig.gprs.apnPassword;

		} else if (result.equals("cfgphone")) {
       
                    result = DeviceConfig.gprs.configuratorNumber;

		} else if (result.equals("cfghost")) {
       
                    result = DeviceConfig.gprs.configHost;

		} else if (result.equals("cfgport")) {
       
                    result = Integer.toString(DeviceConfig.gprs.configPort);

		} else if (result.equals("cfgconnect")) {
       
                    result = (DeviceConfig.gprs.configConnect? "1" : "0");

		} else if (result.equals("cml")) {
       
                    result = (DeviceConfig.cmlConfig.isEnabled()? "1" : "0");
		     
                    
		} else if (result.equals("reporter")) {
                    result = DeviceConfig.ioConfig.type;
		   
		} else if (result.equals("rephost")) {
                    result = DeviceConfig.ioConfig.host;
		   
		} else if (result.equals("repport")) {
                    result = Integer.toString(DeviceConfig.ioConfig.port);
		   
		} else if (result.equals("repkey")) {
                    // heslo sa neukazuje
                    result = "<hidden>";
		   
		} else if (result.equals("repurl")) {
                    result = DeviceConfig.ioConfig.url;
		 
		} else if (DeviceConfig.firmwareVersion == 19017 && result.startsWith("vip")) {
		    try {
			int index = Integer.parseInt( result.substring( 3 ) );
			result = Long.toString( DeviceConfig.vipLimits.getLimit( index ) );
		    } catch ( NumberFormatException e ) {
			result = null;
		    }
                    
		} else if (result.equals("config")) {
                    result = DeviceConfig.getDescription();
                    
		} else if (result.equals("ports")) {
		
                    result = System.getProperty( "microedition.commports" );

		} else if (DeviceConfig.deviceType == 7 && result.equals("kv")) {
                    AnalogInput kv = (AnalogInput) ChannelManager.getInstance().channelsByIndex.get( new Integer( 3 ) );
		    if (kv != null) result = Double.toString( kv.config.highLimit - kv.config.highHysteresis );
		    else result = null;
                } else result = null;

                String key=result1, value = result;

			// The APN password is masked in the log but still sent in the reply.
			Utils.log( "@Command", "key=" + key + ", value="
			                     + (param.equals( "apnpwd" ) ? "<hidden>" : value) );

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
