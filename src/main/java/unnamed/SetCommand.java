/*
 * Handles SET <key> <value>: both tokens must be words, and the key is matched case-insensitively
 * against a fixed list. Each key writes one configuration setting, usually followed by the
 * matching apply() or save(). The reply echoes the command, key and value and ends with ok, or
 * with failure when the key is unknown, a numeric parse fails or the tokens are not words.
 * Exceptions other than NumberFormatException are not caught here. The parse state is reset at the
 * end.
 */
package unnamed;

import com.dornelia.config.ChannelManager;
import com.dornelia.config.DeviceConfig;

import java.util.Date;

public final class SetCommand extends CommandBase {
	private static final String[] setAliases = new String[] { "set", "!set" };
	private static final String[] trueValues = new String[] { "1", "zap", "on", "true" };

	public static boolean matches( String token ) {
		return containsIgnoreCase( token, setAliases );
	}

	public static void execute( ParseState st ) {
		ElString cmdToken = readToken( st );
		ElToken keyToken = readWordToken( st );
		ElToken valueToken = readWordToken( st );
		String message;
		if( keyToken instanceof ElString && valueToken instanceof ElString ) {
			String key = keyToken.getValue();
			String value = valueToken.getValue();
			Utils.log( "@Command", "key=" + key + ", value=" + value );
			boolean handled = true;
			String lowerKey = key.toLowerCase();
			try {
			// For cal1, the value "reset" sends the bare command "1"; any other value is sent
			// after a quoted note holding the current date and the sender.
			if( lowerKey.equals( "cal1" ) ) {
				String command;
				if( value.equalsIgnoreCase( "reset" ) ) {
					command = "1";
				} else {
					command = "1,a,\"" + DateUtil.format( new Date() ) + " by SMS from " + st.sender + "\"," + value;
				}
				ChannelManager.getInstance().handleCalibrationCommand( command );
			} else if( lowerKey.equals( "apn" ) ) {
				DeviceConfig.gprs.accessPoint = value;
				DeviceConfig.gprs.apply();
			} else if( lowerKey.equals( "apnuser" ) ) {
				DeviceConfig.gprs.apnUser = value;
				DeviceConfig.gprs.apply();
			} else if( lowerKey.equals( "apnpwd" ) ) {
				DeviceConfig.gprs.apnPassword = value;
				DeviceConfig.gprs.apply();
			} else if( lowerKey.equals( "cfgphone" ) ) {
				DeviceConfig.gprs.configuratorNumber = value;
				DeviceConfig.gprs.apply();
			} else if( lowerKey.equals( "cfghost" ) ) {
				DeviceConfig.gprs.configHost = value;
				DeviceConfig.gprs.apply();
			} else if( lowerKey.equals( "cfgport" ) ) {
				// A non-numeric value makes Integer.parseInt throw NumberFormatException; the
				// key then replies fail.
				DeviceConfig.gprs.configPort = Integer.parseInt( value );
				DeviceConfig.gprs.apply();
			} else if( lowerKey.equals( "cfgconnect" ) ) {
				// Any nonzero integer enables the connection; for example, "2" gives true and "0"
				// gives false. A non-numeric value fails.
				DeviceConfig.gprs.configConnect = Integer.parseInt( value ) != 0;
				DeviceConfig.gprs.apply();
			} else if( lowerKey.equals( "cml" ) ) {
				// The value counts as true only if it is one of the trueValues words, such as
				// "ON"; any other word disables without failing.
				DeviceConfig.setCmlEnabled( containsIgnoreCase( value, trueValues ) );
			} else if( lowerKey.equals( "reporter" ) ) {
				ReporterConfig conf = DeviceConfig.reporterConfig;
				if( value.equalsIgnoreCase( "gs" ) ) {
					conf.url = "http://reports.example/cmgsm2google.php";
					conf.type = "gs";
				} else if( value.equalsIgnoreCase( "gg" ) ) {
					conf.url = "https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec";
					conf.type = "gg";
				} else if( value.equalsIgnoreCase( "cml" ) ) {
					conf.type = "cml";
				} else {
					// An unrecognized reporter value still succeeds and sets type "none"; for cml,
					// the url is left as it was.
					conf.type = "none";
				}
				DeviceConfig.reporterConfig.apply();
			} else if( lowerKey.equals( "rephost" ) ) {
				DeviceConfig.reporterConfig.host = value;
				DeviceConfig.reporterConfig.apply();
			} else if( lowerKey.equals( "repport" ) ) {
				DeviceConfig.reporterConfig.port = Integer.parseInt( value );
				DeviceConfig.reporterConfig.apply();
			} else if( lowerKey.equals( "repkey" ) ) {
				DeviceConfig.reporterConfig.key = value;
				DeviceConfig.reporterConfig.apply();
			} else if( lowerKey.equals( "repurl" ) ) {
				DeviceConfig.reporterConfig.url = value.trim();
				DeviceConfig.reporterConfig.apply();
			} else if( DeviceConfig.firmwareVersion == 19017 && lowerKey.startsWith( "vip" ) ) {
				int index = Integer.parseInt( lowerKey.substring( 3 ) );
				int newValue = Integer.parseInt( value );
				DeviceConfig.vipLimits.setLimit( index, newValue );
				DeviceConfig.vipLimits.save();
			} else if( lowerKey.equals( "stdout" ) ) {
				ModemController.getInstance().writeUserware( value );
			} else if( lowerKey.equals( "factory" ) ) {
				// Only the value 1 writes the factory default; any other integer still replies ok
				// without writing.
				if( Integer.parseInt( value ) == 1 ) {
					Utils.log( "@Command", "New factory default is being written according to current configuration." );
					DeviceConfig.saveFactoryConfig();
				}
			} else if( DeviceConfig.deviceType == 7 && lowerKey.equals( "kv" ) ) {
				// The kv key applies only when deviceType is 7; if channel 3 is absent, nothing is
				// written, yet the reply is still ok.
				AnalogInput channel = (AnalogInput) ChannelManager.getInstance().channelsByIndex.get( new Integer( 3 ) );
				if( channel != null ) {
					AnalogPoint config = channel.config;
					// The parsed value plus highHysteresis becomes the new high limit. The field
					// is written only on change, as the limit times scale truncated toward zero;
					// for example, 1.5 plus 0.5 with scale 100 writes 200.
					double newValue = HexFormat.parse( value );
					newValue += config.highHysteresis;
					if( config.highLimit != newValue ) {
						config.highLimit = newValue;
						double f = config.highLimit * config.scale;
						int i = (int) f;
						Utils.log( "@ContactA", "setLimitMH() - newValue=" + newValue + ", f=" + f + ", digitsShiftPower=" + config.scale + ", i=" + i );
						DeviceConfig.writeBrickField( config.sourceIndex, i, 4 );
					}
				}
			} else {
				handled = false;
			}
			} catch( NumberFormatException e ) {
				handled = false;
			}
			if( handled ) {
				message = st.buffer + cmdToken.getValue() + " " + key + " " + value + DeviceConfig.deviceProfile.ok;
			} else {
				message = st.buffer + cmdToken.getValue() + " " + key + " " + value + DeviceConfig.deviceProfile.failure;
			}
		} else {
			Utils.log( "@Command", "Syntax error: expected SET <String> <Strinng>, but found SET " + keyToken + " " + valueToken );
			message = st.buffer + cmdToken.getValue() + DeviceConfig.deviceProfile.failure;
		}
		st.buffer = message;
		st.reset();
	}
}
