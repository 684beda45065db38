/*
 * Worker loop that drives a power board over one I2C connection, plus an I/O expander for device
 * types 2 to 7. run() opens the bus and builds a PowerDevice, and optionally an IoExpander, on the
 * same pair of streams. Each pass then exchanges output state with the board, publishes its
 * readings to ChannelManager and DigitalInputManager, drives the expander by its product number,
 * and waits up to 400 ms. handleToggle shares masterState with the loop under lock, and it also
 * sets slaveOutputBits, which only the 0xC58E23 expander path sends. Cleanup runs only after
 * running turns false.
 */
package unnamed;

import com.cinterion.io.I2cBusConnection;
import com.dornelia.config.AnalogOutputManager;
import com.dornelia.config.ChannelManager;
import com.dornelia.config.DeviceConfig;
import com.dornelia.config.DigitalInputManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class I2cBoardRunner extends SlaveThread {
	private Connection connection;
	private InputStream inputStream;
	private OutputStream outputStream;
	
	private PowerDevice boardProtocol;
	private IoExpander ioExpanderProtocol;
	
	/**
	 * Bit 0 is the wanted value of output ANALOG_2; bit 1 marks a request from handleToggle that
	 * the board has not yet confirmed.
	 */
	private byte masterState;
	/**
	 * Bits 0 to 2 mirror ANALOG_5 to ANALOG_7 as set by handleToggle.
	 */
	private byte slaveOutputBits;
	
	/**
	 * Set true whenever the board's sync counter moves and false after more than 30000 clock units
	 * without a change; for device type 7, channel values are published only while it is true.
	 */
	private boolean commLost = false;
	/**
	 * Starts at -1 so the first counter read always counts as a change.
	 */
	private int lastSyncCounter = -1;
	private long lastSyncTime = -1;
	
	/**
	 * Set by handleCommand and only cleared by run().
	 */
	private boolean sleepRequested;
	
	public I2cBoardRunner() {
		this.masterState = 0;
		this.slaveOutputBits = 0;
	}   
	
	/**
	 * Loops until running is false; an exception ends only the current pass, and the next pass
	 * follows after a one-second pause.
	 */
	public final void run() {
		unnamed.Clock.now();
		this.stopRequested = false;
		this.sleepRequested = false;
        this.connection = null;
        
        while (this.running) {
            try {
                // Setup runs only while connection is null; once Connector.open succeeds, later
                // passes reuse that connection and its protocol objects, including passes after an
                // exception.
                if (this.connection == null) {
                	this.ioExpanderProtocol = null;
                	this.boardProtocol = null;
                    // Builds the URL i2c:0;baudrate=100.
                    String url = new StringBuffer().append("i2c:").append(0).append(";baudrate=").append(100).toString();
                    
                    log(new StringBuffer().append("Opening I2C: ").append(url).toString(), 0);
                    
                    this.connection = Connector.open(url);
                    this.inputStream = ((I2cBusConnection)this.connection).openInputStream(); 
					this.outputStream = ((I2cBusConnection)this.connection).openOutputStream();
					
					if (this.boardProtocol != null) {
						DeviceConfig.unregisterListener(this.boardProtocol);
						this.boardProtocol = null;
					}
					
					// The board and expander protocols are built on the same input and output
					// streams.
					this.boardProtocol = new PowerDevice(this.inputStream, this.outputStream);
					
					// Only these device types get an expander; for every other type
					// ioExpanderProtocol stays null and the expander block below is skipped.
					if (DeviceConfig.deviceType == 2 ||
							DeviceConfig.deviceType == 3 ||
							DeviceConfig.deviceType == 4 ||
							DeviceConfig.deviceType == 5 ||
							DeviceConfig.deviceType == 6 ||
							DeviceConfig.deviceType == 7) {
						this.ioExpanderProtocol = new IoExpander(this.inputStream, this.outputStream);
					} else {
						this.ioExpanderProtocol = null;
					}
					
        	        if (this.boardProtocol != null) {
        	        	// The info fields logged next, and the protocolVersion and productVersion
        	        	// checks later in the loop, are read after this call.
        	        	this.boardProtocol.readInfo();
                		log(new StringBuffer().append("board.info, protoVersion=").append(boardProtocol.protocolVersion).append(" productNumber=0x").append(Long.toString(boardProtocol.productNumber, 16)).append(" productVersion=0x").append(Integer.toHexString(boardProtocol.productVersion)).append(" upTime=").append(boardProtocol.upTime).toString(), 0);
                	}
					
					if (this.ioExpanderProtocol != null) {
						this.ioExpanderProtocol.readInfo();
	        	        log(new StringBuffer().append("io.info, protoVersion=").append(this.ioExpanderProtocol.protocolVersion).append(" productNumber=0x").append(Long.toString(this.ioExpanderProtocol.productNumber, 16)).append(" productVersion=0x").append(Integer.toHexString(this.ioExpanderProtocol.productVersion)).append(" upTime=").append(this.ioExpanderProtocol.upTime).toString(), 0);
	          	}
                }

                // A stop request asks the board to shut down but keeps the loop going; only
                // running ends it.
                if (this.stopRequested) {
                    this.stopRequested = false;
                    
                    if (this.boardProtocol != null) {
                    	this.boardProtocol.shutdown();
                	}
                }
                
                if (this.sleepRequested) {
                    this.sleepRequested = false;
                }

                if (boardProtocol != null) {
                	// An info read that failed at setup (version still -1) is repeated until the
                	// board answers it.
                	if (this.boardProtocol.protocolVersion < 0) {
                		this.boardProtocol.readInfo();
                	}
                	// Sends masterState and the byte counts of slots 0 to 2; ioStatus is read
                	// right after, with bit 0 taken as the board's output value and bit 1 as its
                	// own command flag.
                	this.boardProtocol.setIo(this.masterState, slots[0].getByteCount(), slots[1].getByteCount(), slots[2].getByteCount(), 10);
                	int in = boardProtocol.ioStatus;
	                boolean bSlaveValue = (in & (1)) != 0;
	                boolean fromSlave = false;
	                // masterState is read and written under lock, as handleToggle writes it, so a
	                // request made meanwhile is not overwritten.
	                synchronized (this.lock) {
	                boolean bMasterValue = (this.masterState & (1)) != 0;
	                boolean bMasterCmd = (this.masterState & (1 << 1)) != 0;
	                boolean bSlaveCmd = (in & (1 << 1)) != 0;
	                
	                if (this.logLevel >= 4) {
	                	log(new StringBuffer().append("in=").append(in).append(" bMasterValue=").append(bMasterValue).append(" bMasterCmd=").append(bMasterCmd).append(" bSlaveValue=").append(bSlaveValue).append(" bSlaveCmd=").append(bSlaveCmd).toString(), 4);
	                }
	
	                // Example: handleToggle(true) sets masterState to 3. While the board reports
	                // in=0 with no command bit, neither branch changes it, so 3 is sent again.
	                // Once the board reports in=1, masterState becomes 1 and the request bit
	                // clears.
	                if (bMasterValue == bSlaveValue) {
	                	// Settled
	                	this.masterState = (byte)(in & (1));
	                } else {
		                // Transitioning
	                	if (bSlaveCmd) {
	                		// The board changed its output itself, so its value replaces any
	                		// pending request and is reported upward below.
	                		this.masterState = (byte)(in & (1));
	                		fromSlave = true;
	                	}
	                }                
	                }
	                // masterState already holds the board value here, so if this setState leads to
	                // handleToggle for ANALOG_2 with the same value, no new request is made.
	                if (fromSlave) {
	                		log(new StringBuffer().append("Setting Y2 from HW to value: ").append(bSlaveValue).toString(), 4);
	                		AnalogOutputManager.getInstance().setState(AnalogOutputManager.ANALOG_2, bSlaveValue);
	                }
	
	                ChannelManager.getInstance().setValue(ChannelManager.channel1, this.boardProtocol.ioInput1);
	
	                boolean v = true;
	                // Product versions from 0x0104 take the input from bit 1 of ioMode; older ones
	                // leave it true. Example: 0x0103 gives true whatever ioMode holds.
	                if (this.boardProtocol.productVersion >= (0x0100 + 0x04)) {
	                	v = ((this.boardProtocol.ioMode & (1 << 1)) != 0);
	                }
	                // For device type 7 the input is published only from product version 0x0300;
	                // every other type always publishes it.
	                if (DeviceConfig.deviceType != 7 ||
	                		this.boardProtocol.productVersion >= (0x0300 + 0x00)) {
	                	DigitalInputManager.getInstance().setState(DigitalInputManager.PORT_0, v);
	                }
	                
	                if (this.logLevel >= 4) {
	                	log(new StringBuffer().append("io, out=").append(this.boardProtocol.ioStatus).append(" A1=").append(this.boardProtocol.ioInput1).append(" IN=0x").append(unnamed.HexFormat.toHex(this.boardProtocol.ioMode, 2)).append(" Vbatt=").append(this.boardProtocol.ioInput2).append( " Ibatt=").append(this.boardProtocol.ioInput3).append( " Temp=").append(this.boardProtocol.ioInput4).toString(), 4);
	                }
	            
	                // Device type 7 reads a separate block whose E value serves as a sync counter;
	                // channels are polled and the timestamp is updated only when that counter
	                // moves.
	                if (DeviceConfig.deviceType == 7) {
		                this.boardProtocol.readOhradnik();
						if (this.boardProtocol.ohradnikE != this.lastSyncCounter) {
							// A poll is triggered only when the C reading is positive.
							if (this.boardProtocol.ohradnikC > 0) {
								ChannelManager.getInstance().poll();
							}
							
							this.lastSyncTime = unnamed.Clock.now();
							this.lastSyncCounter = this.boardProtocol.ohradnikE;
							this.commLost = true;
						} else if (this.commLost) {
							// Example: the counter last changed at 1000 and a read comes at 31001,
							// a difference of 30001. That read clears commLost and refreshes
							// channels 3, 4, 6, 7 and 8 once, and later passes skip this branch
							// until the counter moves again.
							long t = unnamed.Clock.now();
							if (t - this.lastSyncTime > 30000) {
								log("ohradnik - lost communication", 4);
								this.commLost = false;
								
								ChannelManager.getInstance().refresh(ChannelManager.channel3);
								ChannelManager.getInstance().refresh(ChannelManager.channel4);
								ChannelManager.getInstance().refresh(ChannelManager.channel6);
								ChannelManager.getInstance().refresh(ChannelManager.channel7);
								ChannelManager.getInstance().refresh(ChannelManager.channel8);
							}
						}
	
						if (this.commLost) {
		                	// Channels 3 and 4 both receive the C reading.
		                	ChannelManager.getInstance().setValue(ChannelManager.channel3, this.boardProtocol.ohradnikC);
		                	ChannelManager.getInstance().setValue(ChannelManager.channel4, this.boardProtocol.ohradnikC);
		                	ChannelManager.getInstance().setValue(ChannelManager.channel6, this.boardProtocol.ohradnikD);
		                	ChannelManager.getInstance().setValue(ChannelManager.channel7, this.boardProtocol.ohradnikB);
		                	ChannelManager.getInstance().setValue(ChannelManager.channel8, this.boardProtocol.ohradnikE);
		                }
		                
		                if (this.logLevel >= 4) {
		                	log(new StringBuffer().append("ohradnik, last=").append(this.boardProtocol.ohradnikA).append(" syncTx=").append(HexFormat.toHex(this.boardProtocol.ohradnikE, 2)).append(" syncTx=").append(HexFormat.toHex(this.boardProtocol.ohradnikB, 2)).append(" pulseAdc=").append(this.boardProtocol.ohradnikC).append(" battAdc=").append(this.boardProtocol.ohradnikD).toString(), 4);
		                }
	                } else if (this.boardProtocol.protocolVersion >= 2) {
	                	this.boardProtocol.readMeasurements();
	                	
	                	if (this.boardProtocol.isMeasuring()) {
		                	// Power and energy go both to their device channels and to channel10
		                	// and channel11.
		                	ChannelManager.getInstance().setValue(ChannelManager.deviceChannel0, this.boardProtocol.voltage);
		                	ChannelManager.getInstance().setValue(ChannelManager.deviceChannel1, this.boardProtocol.current);
		                	ChannelManager.getInstance().setValue(ChannelManager.deviceChannel2, this.boardProtocol.power);
		                	ChannelManager.getInstance().setValue(ChannelManager.channel10, this.boardProtocol.power);
		                	ChannelManager.getInstance().setValue(ChannelManager.deviceChannel3, this.boardProtocol.getEnergy());
		                	ChannelManager.getInstance().setValue(ChannelManager.channel11, this.boardProtocol.getEnergy());
		                	ChannelManager.getInstance().setValue(ChannelManager.deviceChannel4, this.boardProtocol.powerFactor);
		                	ChannelManager.getInstance().setValue(ChannelManager.deviceChannel5, this.boardProtocol.apparentPower);
		                	ChannelManager.getInstance().setValue(ChannelManager.deviceChannel6, this.boardProtocol.frequency);
	                	} else {
							// When the board is not measuring, the channels are refreshed instead
							// of set.
							ChannelManager.getInstance().refresh(ChannelManager.deviceChannel0);
							ChannelManager.getInstance().refresh(ChannelManager.deviceChannel1);
							ChannelManager.getInstance().refresh(ChannelManager.deviceChannel2);
							ChannelManager.getInstance().refresh(ChannelManager.channel10);
							// The energy channels are refreshed only when getEnergy() is zero or
							// below; a positive total leaves them untouched.
							if (this.boardProtocol.getEnergy() <= 0) {
								ChannelManager.getInstance().refresh(ChannelManager.deviceChannel3);
								ChannelManager.getInstance().refresh(ChannelManager.channel11);
							}
							ChannelManager.getInstance().refresh(ChannelManager.deviceChannel4);
							ChannelManager.getInstance().refresh(ChannelManager.deviceChannel5);
							ChannelManager.getInstance().refresh(ChannelManager.deviceChannel6);
						}
	                }
                }

                if (this.ioExpanderProtocol != null) {
	                // Each known product number selects its own call, and each call passes the
	                // byte counts of slots 3 to 7; a number not listed leaves the expander alone
	                // for this pass.
	                switch ((int)this.ioExpanderProtocol.productNumber) {
	                case -1:
	                	// Its info read failed at setup (or was never reached): repeated until it
	                	// answers.
	                	this.ioExpanderProtocol.readInfo();
	                	break;
	                case 0xC58E20:
	                	// Relay variant: states B and C go to channel5 and channel6.
	                	this.ioExpanderProtocol.setRelays(slots[3].getByteCount(), slots[4].getByteCount(), slots[5].getByteCount(), slots[6].getByteCount(), slots[7].getByteCount(), 0, 0); 
		                if (this.logLevel >= 4) {
		                	log(new StringBuffer().append("exp2a, t=").append(this.ioExpanderProtocol.stateA).append(" A5=").append(this.ioExpanderProtocol.stateB).append(" A6=").append(this.ioExpanderProtocol.stateC).toString(), 4);
		              	}

		              	ChannelManager.getInstance().setValue(ChannelManager.channel5, this.ioExpanderProtocol.stateB);
		              	ChannelManager.getInstance().setValue(ChannelManager.channel6, this.ioExpanderProtocol.stateC);
	                	break;
	                case 0xC58E21:
	                	// Two-input variant: bits 0 and 1 of stateD feed PORT_5 and PORT_6.
	                	this.ioExpanderProtocol.setIo2In(slots[3].getByteCount(), slots[4].getByteCount(), slots[5].getByteCount(), slots[6].getByteCount(), slots[7].getByteCount()); 
		                if (this.logLevel >= 4) {
		                	log(new StringBuffer().append("exp2in, t=").append(this.ioExpanderProtocol.stateA).append(" din=").append(this.ioExpanderProtocol.stateD).toString(), 4);
		              	}
	
		              	DigitalInputManager.getInstance().setState(DigitalInputManager.PORT_5, ((this.ioExpanderProtocol.stateD & (1)) != 0));
		              	DigitalInputManager.getInstance().setState(DigitalInputManager.PORT_6, ((this.ioExpanderProtocol.stateD & (1 << 1)) != 0));
	                    break;
	                case 0xC58E22:
	                    // Five-input variant: bits 0 to 4 of stateD feed PORT_5 to PORT_9 in
	                    // order.
	                    this.ioExpanderProtocol.setIo5In(slots[3].getByteCount(), slots[4].getByteCount(), slots[5].getByteCount(), slots[6].getByteCount(), slots[7].getByteCount()); 
	                    if (this.logLevel >= 4) {
		                	log(new StringBuffer().append("exp5in, t=").append(this.ioExpanderProtocol.stateA).append(" din=").append(this.ioExpanderProtocol.stateD).toString(), 4);
		              	}
	
		              	DigitalInputManager.getInstance().setState(DigitalInputManager.PORT_5, ((this.ioExpanderProtocol.stateD & (1)) != 0));
		              	DigitalInputManager.getInstance().setState(DigitalInputManager.PORT_6, ((this.ioExpanderProtocol.stateD & (1 << 1)) != 0));
		              	DigitalInputManager.getInstance().setState(DigitalInputManager.PORT_7, ((this.ioExpanderProtocol.stateD & (1 << 2)) != 0));
		              	DigitalInputManager.getInstance().setState(DigitalInputManager.PORT_8, ((this.ioExpanderProtocol.stateD & (1 << 3)) != 0));
		              	DigitalInputManager.getInstance().setState(DigitalInputManager.PORT_9, ((this.ioExpanderProtocol.stateD & (1 << 4)) != 0));                	
	                    break;
	                case 0xC58E23:
	                	// Output variant: the only path that sends slaveOutputBits.
	                	this.ioExpanderProtocol.setIo3Out(slots[3].getByteCount(), slots[4].getByteCount(), slots[5].getByteCount(), slots[6].getByteCount(), slots[7].getByteCount(), this.slaveOutputBits); 
		                if (this.logLevel >= 4) {
		                	log(new StringBuffer().append("exp3out, t=").append(this.ioExpanderProtocol.stateA).toString(), 4);
		              	}
	                    break;
	                }
                }
                
                // Waits up to 400 ms on the lock that handleToggle notifies, so a new output
                // request goes out at once; the running check avoids waiting once the loop is to
                // end.
                synchronized (this.lock) {
                    try {
                    	if (this.running) {
                    		this.lock.wait(400);
                    	}
                    } catch (InterruptedException ie) {
                    }
                }
                
                unnamed.Clock.now();
                
            } catch (Exception e) {
                // Logs the exception and pauses one second, so a failing bus is not retried in a
                // tight loop.
                log(new StringBuffer().append("[ EXCEPTION ] - '").append(e.toString()).append("'").toString(), 2);
                e.printStackTrace();
                
                try {
                    Thread.sleep(1000);
                } catch (final Exception ie) { }
            }
        }

        // Cleanup runs only once running is false. A stream or connection that never opened is
        // skipped.
        this.ioExpanderProtocol = null;
        
        // Unregisters the board protocol from DeviceConfig before dropping it.
        if (this.boardProtocol != null) {
        	DeviceConfig.unregisterListener(this.boardProtocol);
        	this.boardProtocol = null;
        }
                
        try {
            // Streams are closed before the connection they came from.
            if (this.outputStream != null) this.outputStream.close();
        } catch (IOException ioex) { }
        
        try {
            if (this.inputStream != null) this.inputStream.close();
        } catch (IOException ioex) { }
        
        try {
            if (this.connection != null) this.connection.close();
        } catch (IOException ioex) { ioex.printStackTrace(); }

        log("Thread finished.", 0);
	}
	
	/**
	 * Returns ioInput2 divided by 1000, so 12500 gives 12.5; returns 0 when no board protocol
	 * exists.
	 */
	public final float getLoad() {
		float load = 0;
		
		if (this.boardProtocol != null) {
			load = (float)this.boardProtocol.ioInput2 / 1000;
		}
		
		return load;
	}

	/**
	 * Builds slave: a.b.c.d/number from the board's four version bytes and its product number in
	 * hex of width 8, then appends io: major.minor/number when an expander exists. Example:
	 * productVersion 0x01020304 prints as 1.2.3.4.
	 */
	public final String getVersionInfo() {
		String name = "";
		int productVersion = -1;
		long productNumber = -1;
		
		if (this.boardProtocol != null) { 		
			productVersion = this.boardProtocol.productVersion;
			productNumber = this.boardProtocol.productNumber;
		}
		
		// A negative product number, including the -1 default used when no board exists, gives
		// slave: ?/?.
		if (productNumber >= 0) {
			name = new StringBuffer().append(name).append("slave: ").toString();
			// The top byte uses >>> so a version with bit 31 set still prints as 0 to 255.
			name = new StringBuffer().append(name).append(productVersion >>> 24).append(".").append((productVersion >> 16) & 0xff).append(".").append((productVersion >> 8) & 0xff).append(".").append((productVersion) & 0xff).toString();
			name = new StringBuffer().append(name).append("/").toString();
			name = name + HexFormat.toHex(productNumber, 8);
		} else {
			name = "slave: ?/?";
		}
		
		if (this.ioExpanderProtocol != null) {
			productVersion = this.ioExpanderProtocol.productVersion;
			productNumber = this.ioExpanderProtocol.productNumber;

			name = new StringBuffer().append(name).append(" io: ").toString();
			// Only the low two bytes of the expander version are shown.
			name = new StringBuffer().append(name).append(((productVersion >> 8) & 0xff)).append(".").append((productVersion) & 0xff).toString();
			name = new StringBuffer().append(name).append("/").toString();
			// Three bytes of the product number (bits 16-23, 8-15 and 0-7) are each formatted by
			// toHexByte.
			name = name + HexFormat.toHexByte((int)productNumber >> 16) + HexFormat.toHexByte((int)productNumber >> 8) + HexFormat.toHexByte((int)productNumber);
		}

		return name;

	}
	
	public final void init() {
		
	}
	
	/**
	 * aCmd is not read; every command logs the same error and sets sleepRequested.
	 */
	public final void handleCommand(int aCmd) {
		log("[ ERROR ] - Sleep is not implemented on this HW.", 4);
    	this.sleepRequested = true;
	}

	public final void handleRequest(CalibrationKey key, int value) {
	}
	
	public final void handleFrame(CalibrationKey key, int value) {
		// Acts only on PORT_3 frames when firmwareVersion is not 0x4A54 and the device type is 14,
		// 17, 10 or 22, and then passes the value to setValue with 8.
		if (key.equals(DigitalInputManager.PORT_3) && DeviceConfig.firmwareVersion != 0x4A54) {
	    	if (DeviceConfig.deviceType == 14 ||
	    			DeviceConfig.deviceType == 17 ||
	    			DeviceConfig.deviceType == 10 ||
	    			DeviceConfig.deviceType == 22) {
	    		setValue(8, value);
	    	}
		}
	}
	
	public final void handleToggle(CalibrationKey key, boolean state) {
		boolean done = false;
		int stateMask = 0;
		// ANALOG_2 reaches the board through masterState; ANALOG_5 to ANALOG_7 only set bits in
		// slaveOutputBits; other keys are ignored.
		if (key.equals(AnalogOutputManager.ANALOG_2)) {
			synchronized(this.lock) {
			// A request that matches the current bit 0 is dropped, so repeated toggles to the same
			// value send nothing new.
			if (state != ((this.masterState & (1)) != 0)) {
		        log(new StringBuffer().append("setDOut(").append(state).append(")").toString(), 4);

		        // Example: state true gives 0b11, the value plus the request bit, which run()
		        // keeps sending until the board confirms.
		        this.masterState = (byte)((state?1:0) | (1 << 1));
		            // Wakes run() from its 400 ms wait.
		            this.lock.notify();
			}
			}
		} else if (key.equals(AnalogOutputManager.ANALOG_5)) {
			done = true;
			stateMask = (1);
		} else if (key.equals(AnalogOutputManager.ANALOG_6)) {
			done = true;
			stateMask = (1 << 1);
		} else if (key.equals(AnalogOutputManager.ANALOG_7)) {
			done = true;
			stateMask = (1 << 2);
		}
		
		if (done) {
			if (state) {
				// Example: turning ANALOG_6 on sets bit 1, so slaveOutputBits 0b001 becomes 0b011.
				this.slaveOutputBits |= stateMask;
			} else {
				this.slaveOutputBits &= ~stateMask;
			}
		}
	}

}
