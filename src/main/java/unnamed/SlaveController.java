/*
 * Runs a polling thread that keeps a serial link to a slave board and drives it through a numeric
 * state machine. The `run` loop opens COM1 when no connection exists, checks the slave's product
 * info, and can flash firmware to it block by block from a file. Once the slave is accepted, the
 * loop exchanges output flags and slot values with it once a second and publishes the inputs it
 * gets back to the digital-input, analog-output and channel managers. Other threads change output
 * state, analog channel types or request a firmware update through the public methods, which share
 * fields with the loop.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import com.dornelia.config.AnalogOutputManager;
import com.dornelia.config.ChannelManager;
import com.dornelia.config.DeviceConfig;
import com.dornelia.config.DigitalInputManager;

public class SlaveController extends SlaveThread
{
	private CommConnection commConnection = null;
	
	/**
	 * Current step: 0 init, 110 and 111 service check, 2000 to 2004 firmware update, 3000 to 3002
	 * running, 9990 recovery; unknown values fall back to 0.
	 */
	private int state;
	private boolean paused;
	/**
	 * Checked at the top of every loop pass and cleared there, so a request from `init` or from a
	 * faulty first check takes effect on the next pass.
	 */
	private boolean bootloaderRequested;
	private boolean initialized;
	
	private CommandSession slaveLink;
	
	private boolean dOutput; // actual output state
	private boolean dOutputPending; // output change is pending
	private boolean eOutput; // actual output state
	private boolean eOutputPending; // output change is pending
	
	protected boolean bit6;
	protected boolean bit6Copy;
	protected boolean bit7;
	protected boolean bit7Copy;
	
	/**
	 * Analog channel types sent to the slave; `handleRequest` changes them and the running step
	 * only accepts readings whose reported type matches.
	 */
	private int type1 = 2;
	private int type2 = 2;
	/**
	 * Stays -1 until the first successful I/O exchange.
	 */
	private float batteryVoltage = -1;
	
	
	private long productVersion = -1;
	private long productNumber = -1;

	public SlaveController()
	{
		this.dOutput = false;
		this.dOutputPending = false;
		this.eOutput = false;
		this.eOutputPending = false;
	}
	
	public void run()
	{	
		DeviceInfo info = new DeviceInfo();
		IoState io = new IoState();
		int errorCount = 0;
		
		// Firmware update	
		DataInputStream is = null;	
		int firmwareLen = 0;
		int fwOff = 0;
		int fwLen = 0;
		byte[] fwBuff = new byte[128];		
		int fwRetryCnt = 0;
		boolean fwFwFailed = false;
		FileConnection commandListFC = null;
		// Allows only one automatic update for a faulty slave; after that a fault no longer
		// redirects to the bootloader.
		boolean firstPass = true;

		paused = false;
		bootloaderRequested = false;
		initialized = false;
		commConnection = null;
		
		while (running)
		{
			try
			{
				if (commConnection == null)
				{
					try 
					{
						String param = "comm:COM1;baudrate=115200;bitsperchar=8;stopbits=1;parity=none;autocts=off;autorts=off";
						log("Opening COM port - "+param, 4);
						// A failed open goes to 9990, which waits 5 s and starts again from 0,
						// reopening the port.
						commConnection = (CommConnection)Connector.open(param, Connector.READ_WRITE, true);				
						slaveLink =  new CommandSession(commConnection);
						slaveLink.startSession();
						state = 0;
					}
					catch (IOException e)
					{
						log("[ERROR] - COM port open failed", 4);
						state = 9990;
					}
				}
				
				// Force bootloader mode?
				if (bootloaderRequested)
				{
					state = 2000;				
					bootloaderRequested = false;
				}
				
				switch (state)
				{
					case 0: // init
					{
						log("Init state", 0);
						errorCount = 0;
						state = 110; // try service, firmware update
						break;
					}
					case 110: // slave service
					{
						state++;
						break;
					}
					case 111:
					{
						slaveLink.readInfo(info);
						log("info, productNumber=0x"+HexFormat.toHex(info.productNumber, 8)+
								" productVersion=0x"+HexFormat.toHex(info.productVersion, 8)+
								" hwVariant="+info.hwVariant+
								" first="+firstPass,
							0);
						productVersion = info.productVersion;
						productNumber = info.productNumber;
						// The state stays 111 here; the raised flag moves it to 2000 at the start
						// of the next pass.
						if (info.isFault() && firstPass)
						{	// first pass, firmware is in fault, trying update 
							firstPass = false;
							bootloaderRequested = true;
							break;
						}
						
						// An unknown product keeps the state at 111, so the info is read again
						// each second until an accepted product number appears.
						if ((info.productNumber != 0x00C5A018) && (info.productNumber != 0x00C5A01C))
						{
							log("Wrong SLAVE product number. Expected 0x00C5A018", 2);
							sleep(1000);
							break;
						}
						
						state = 3000;
						break;
					}
					case 2000: // firmware update
					{
						Utils.log("@Slave", "Entering bootloader ...");
						// This step can run several times while the slave is being forced into its
						// bootloader, so anything left open by an earlier pass is closed before
						// the file is reopened.
						if (is != null)
						{ // the stream and file an earlier pass opened
							is.close();
						}
						if (commandListFC != null)
						{
							commandListFC.close();
						}
						commandListFC = (FileConnection)Connector.open("file:///A:/firmware/firmware-slavedin.xbin", Connector.READ_WRITE);
						if (!commandListFC.exists())
						{ // slave untouched -> go to service
							Utils.log("@Slave", "[ ERROR ] - File with firmware not found! (file:///A:/firmware/firmware-slavedin.xbin)");
							state = 0;							
							break;
						}

						firmwareLen = (int)commandListFC.fileSize();
						
						slaveLink.readInfo(info);
						log("info, productNumber=0x"+HexFormat.toHex(info.productNumber, 8)+
								" productVersion=0x"+HexFormat.toHex(info.productVersion, 8)+
								" hwVariant="+info.hwVariant,
							0);
						
						// After `sendService` the state stays 2000 and the whole step repeats
						// until the slave reports a fault, which here is taken as bootloader mode.
						if (!info.isFault()) // in case that it is not in bootloader mode force it
						{
							slaveLink.sendService();
						}
						else
						{
							state += 1;
						}
						break;
					}
					case 2001:
					{
						Utils.log("@Slave", "Slave firmware update "+
							"BEGIN, file='file:///A:/firmware/firmware-slavedin.xbin' size=0x"+HexFormat.toHex(firmwareLen, 8));
										
						is = commandListFC.openDataInputStream();
						fwOff = 0;
						fwRetryCnt = 0;
						fwFwFailed = false;
						state += 1;
						break;
					}
					case 2002:
					{						
						if (fwOff < firmwareLen)
						{	// read next block
							// Each block is at most 128 bytes, for example a 300-byte file goes
							// out as 128, 128 and 44 bytes.
							fwLen = firmwareLen - fwOff;
							if (fwLen > 128)
							{
								fwLen = 128;
							}
							// The block is filled completely; an end of stream before that throws.
							is.readFully(fwBuff, 0, fwLen);
							state = 2003;
						}
						else
						{	// send "reset command"
							state = 2004;
						}
						break;
					}
					case 2003:
					{
						try
						{							
							// Offsets advance by 128, so this progress line appears every 32
							// blocks; a retried block at such an offset logs it again.
							if ((fwOff % 4096) == 0)
								Utils.log("@Slave", "block fwpos=0x"+HexFormat.toHex(fwOff, 8)+"/0x"+HexFormat.toHex(firmwareLen, 8));
							
							if (logLevel >= 5)
							{
								if (fwRetryCnt == 0)
									Utils.log("@Slave", "block fwpos=0x" + HexFormat.toHex(fwOff, 8)+" fwlen=0x"+HexFormat.toHex(fwLen, 2));
								else
									Utils.log("@Slave", "block fwpos=0x" + HexFormat.toHex(fwOff, 8)+" fwlen=0x"+HexFormat.toHex(fwLen, 2)+" #"+(fwRetryCnt+1));
							}
							
							slaveLink.i2cWrite(fwOff, fwBuff, 0, fwLen);
							// next block
							fwOff += fwLen;
							fwRetryCnt = 0; // next block
							// Returns to 2002 to read the next block; on failure the state stays
							// 2003 and the same buffer is sent again.
							state -= 1;
						}
						catch (ProtocolException e)
						{
							Utils.log("@Slave", "block fwpos=0x"+HexFormat.toHex(fwOff, 8)+" fwlen=0x"+HexFormat.toHex(fwLen, 2)+" #"+(fwRetryCnt+1));
							fwRetryCnt++;
							// Counts failures on this block: the fourth failure gives up and moves
							// on to the reset with the failed flag set.
							if (fwRetryCnt > 3)
							{
								state += 1;
								fwFwFailed = true;
							}
						}
						break;
					}
					case 2004:
					{ // reset device
						try
						{ // send last offset
							Utils.log("@Slave", "block fwpos=0x"+HexFormat.toHex(fwOff, 8)+"/0x"+HexFormat.toHex(firmwareLen, 8));
							// A failed transfer sends 0 instead of the constant, so the reset
							// carries whether every block was written.
							slaveLink.sendReset((fwFwFailed?0:0xA4495E17));
							Utils.log("@Slave", "Slave firmware update END - result=OK");
						}
						catch (ProtocolException e)
						{
							Utils.log("@Slave", "Slave firmware update END - result=ERROR");
						}
						is.close();
						commandListFC.close();
						// Back to the service check; with `firstPass` already false, a slave that
						// still reports a fault is not flashed again automatically.
						state = 110; // continue with service
						break;
					}
					case 3000: // running mode
					{
						state += 1;
						break;
					}
					case 3001: // running mode
					{					
						// update output
						int flags = 0;
						// Bits 0 to 3 carry D and E output values and their pending flags; bits 6
						// and 7 of the last argument echo the input bits read on the previous
						// cycle.
						flags |= ((dOutput)?1:0);
						flags |= ((dOutputPending)?2:0);
						flags |= ((eOutput)?4:0);
						flags |= ((eOutputPending)?8:0);
						slaveLink.readIo(flags, type1, type2, slots[1].getValue(), slots[8].getValue(), slots[9].getValue(), slots[0].getValue(), slots[10].getValue(), slots[2].getValue(), slots[3].getValue(), slots[6].getValue(), slots[7].getValue(), slots[4].getValue(), slots[5].getValue(), ((bit6)?0x40:0)|((bit7)?0x80:0), io);
						
						if (logLevel >= 4)
						{
							log( 
								"io, iin=" + HexFormat.toHex(io.iin, 2) +
								" din=" + HexFormat.toHex(io.din, 2) +
								" dout=" + HexFormat.toHex(io.dout, 2) +
								" upTime=" + io.upTime +
								" X1Count=" + io.x1Count +
								" X2Count=" + io.x2Count, 4);
							log(
								"io, a1=" + io.analog1+"(typ "+type1+"->"+io.analog1Type+")"+
								" a2=" + io.analog2 + "(typ "+type2+"->"+io.analog2Type+")"+
								" vbatt=" + io.batteryVoltage +
								" vin=" + io.inputVoltage +
								" temp=" + io.temperature,
								4);
						}
						this.bit6 = (io.iin&0x40) == 0x40;
						this.bit7 = (io.iin&0x80) == 0x80;
						copyBits();
						
						// digital output driver
						boolean outDRequested = (io.dout & 1) != 0;
						boolean outDRequestChange = (io.dout & 2) != 0;
						
						// When the slave reports the same D value as held here, a pending change
						// is acknowledged. Example: `handleToggle` sets D on with pending, flags
						// are 3, the slave answers dout bit 0 set, so pending is cleared.
						if (this.dOutput == outDRequested)
						{
							if (this.dOutputPending)
							{
								this.dOutputPending = false;
							}
						}
						else
						{							
							// The slave's value wins only when it marks its own change (bit 1);
							// otherwise the local value and pending flag stay and are sent again
							// next cycle.
							if (outDRequestChange)
							{
								this.dOutput = outDRequested;									
								AnalogOutputManager.getInstance().setState(AnalogOutputManager.ANALOG_5, outDRequested);
							}
						}
						boolean outERequested = (io.dout & 4) != 0;
						boolean outERequestChange = (io.dout & 8) != 0;
						if (this.eOutput == outERequested)
						{
							if (this.eOutputPending)
							{
								this.eOutputPending = false;
							}														
						}
						else
						{
							if (outERequestChange)
							{
								this.eOutput = outERequested;
								AnalogOutputManager.getInstance().setState(AnalogOutputManager.ANALOG_6, outERequested);
							}								
						}
						
						// set digital inputs
						DigitalInputManager.getInstance().setState(DigitalInputManager.PORT_1, (io.din & 0x01) != 0, io.x1Count);
						DigitalInputManager.getInstance().setState(DigitalInputManager.PORT_2, (io.din & 0x02) != 0, io.x2Count);
						DigitalInputManager.getInstance().setState(DigitalInputManager.PORT_0, (io.iin & 0x01) != 0);
						
						// analog inputs
						if ((DeviceConfig.deviceType == 19) || (DeviceConfig.deviceType == 20))
						{
							// Readings taken before the slave has switched to the requested type
							// are dropped.
							if (io.analog1Type == type1)
							{
								ChannelManager.getInstance().setValue(ChannelManager.channel3, io.analog1);
							}
							if (io.analog2Type == type2)
							{
								ChannelManager.getInstance().setValue(ChannelManager.channel4, io.analog2);
							}
						}
						ChannelManager.getInstance().setValue(ChannelManager.channel0, io.inputVoltage);
						batteryVoltage = io.batteryVoltage;
						
						state += 1;
						break;
					}
					case 3002: // running mode, wait
					{						
						sleep(1000);
						state = 3001;
						break;
					}
					case 9990: // Master COM failed ... recovering
					{
						// The flow after a failed open or an unexpected exception: drop the link,
						// wait 5 s, then init, where the null connection causes a reopen.
						closeLink();
						sleep(5000);
						state = 0;
						break;
					}
					default: // Not implemented
					{
						state = 0;
						break;
					}
				}
			}
			catch (InterruptedException e)
			{
			}
			catch (ReplyTimeoutException ex)
			{
				log("[ EXCEPTION ] - '" + ex.getMessage(), 4);
				// The failing step is repeated; the count is reset only in state 0, so the 21st
				// timeout since then starts recovery.
				errorCount++;
				if (errorCount > 20)
				{
					state = 9990;
				}
			}
			catch (Exception e)
			{
				log("[ EXCEPTION ] - '" + e.toString() + "';machine=" + state, 2);
				e.printStackTrace();
				try
				{
					sleep(1000);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
				state = 9990;
			}
		}
		closeLink();
		log("Thread finished.", 4);
	}

	/**
	 * Clearing both references makes the next loop pass open a new port and session.
	 */
	private void closeLink()
	{
		if (slaveLink != null)
		{
			slaveLink.stopSession();
			slaveLink = null;
		}
		commConnection = null;
	}
	
	public final float getLoad()
	{
		return batteryVoltage;
	}
	
	/**
	 * Both values are read only while a session exists; `productNumber` starts at -1, so before
	 * the first info read the text is "master: ?/?".
	 */
	public final String getVersionInfo()
	{
		String result = "";
		long ver = -1;
		long prod = -1;
		if (slaveLink != null)
		{
			ver = productVersion;
			prod = productNumber;
		}
		
		if (prod >= 0)
		{
			result += "master: "
				+ ((ver >> 24) & 0x0ff) + "."
				+ ((ver >> 16) & 0x0ff) + "." 
				+ ((ver >> 8) & 0x0ff) + "."
				+ ((ver) & 0x0ff)
				+ "/"
				+
				HexFormat.toHexByte(((int)prod)>>24) +
				HexFormat.toHexByte(((int)prod)>>16) +
				HexFormat.toHexByte(((int)prod)>>8)+
				HexFormat.toHexByte((int)prod);
		}
		else
		{
			result += "master: ?/?";
		}
		return result;
	}

	public final void init()
	{
		// The running loop picks this up on its next pass and switches to state 2000.
		bootloaderRequested = true;		
	}
	
	public final void handleCommand(int transactionId)
	{
		log("[ ERROR ] - Sleep is not implemented on this HW.", 4);
	}	
	
	/**
	 * The type reaches the slave on the next I/O exchange. Mapping: 0 to 4, 10 to 3, 20 to 2, 30
	 * to 5, 31 to 6, and any other value to 2. Keys other than channel 3 and channel 4 are
	 * ignored.
	 */
	public final void handleRequest(CalibrationKey calibrationKey, int type)
	{
		// map the configured analog type to the slave channel type
		int out = 2;
		switch (type)
		{
			case 0:
				out = 4;
				break;
			case 10:
				out = 3;
				break;
			case 20:
				out = 2;
				break;
			case 30:
				out = 5;
				break;
			case 31:
				out = 6;
				break;
		}
		
		if (calibrationKey.equals(ChannelManager.channel3))
		{
			this.type1 = out;
		}
		else if (calibrationKey.equals(ChannelManager.channel4))
		{
			this.type2 = out;
		}		
	}

	public final void handleFrame(CalibrationKey calibrationKey, int frame)
	{	
	}
		
	protected CalibrationKey getOutputDKey()
	{
		return AnalogOutputManager.ANALOG_5;
	}
	
	protected CalibrationKey getOutputEKey()
	{
		return AnalogOutputManager.ANALOG_6;
	}
	
	public final void handleToggle(CalibrationKey calibrationKey, boolean value)
	{
		// A new value is stored with its pending flag, so it is sent with the change bit until the
		// slave reports the same value. Any thread waiting on `lock` is notified.
		if (calibrationKey.equals(getOutputDKey()))
		{
			if (value != this.dOutput)
			{
				this.dOutput = value;
				this.dOutputPending = true;
				synchronized (this.lock) 
				{
					this.lock.notify();
				}
			}
		}
		else if (calibrationKey.equals(getOutputEKey()))
		{
			if (value != this.eOutput)
			{
				this.eOutput = value;
				this.eOutputPending = true;
				synchronized (this.lock) 
				{
					this.lock.notify();
				}
			}
		}
	}
	
	/**
	 * Keeps a second copy of the two input bits read in the latest I/O exchange.
	 */
	protected void copyBits()
	{
		this.bit6Copy = this.bit6;
		this.bit7Copy = this.bit7;
	}
}
