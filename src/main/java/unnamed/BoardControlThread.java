/*
 * Runs a polling loop that talks to the device's second processor and exchanges outputs and inputs
 * with it on every pass. On the first pass, while no connection is open, run picks a transport
 * from DeviceConfig.deviceType. It opens either I2C port 0 or the COM1 serial port, builds one
 * board driver on its streams (plus an IO expander for some I2C types) and logs the board's
 * identification. Each later pass writes the output byte and slot values to whichever driver
 * exists, reads back its inputs, and publishes them to ChannelManager, DigitalInputManager and
 * AnalogOutputManager. It then waits up to 400 ms on lock. handleToggle, setDelayedWrite and
 * handleCommand set fields that the next pass sends, and handleToggle also wakes the wait early.
 */
package unnamed;

import com.cinterion.io.I2cBusConnection;
import com.dornelia.config.AnalogOutputManager;
import com.dornelia.config.ChannelManager;
import com.dornelia.config.DeviceConfig;
import com.dornelia.config.DigitalInputManager;
import com.dornelia.config.SerialConsoleThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * Thread for issuing requests to the second (slave) CPU on the device,
 * communicating with it over Serial or I2C.
 */
public final class BoardControlThread extends SlaveThread {

  /**
   * The open bus or port. Setup runs only while this is null, so once it is set the transport is
   * not reopened. Its two streams are shared by the board drivers built on it.
   */
  private Connection connection;
  private InputStream inputStream;
  private OutputStream outputStream;

  /**
   * Each setup pass creates one of the serial, power-board, Controller or cmgsm drivers, chosen by
   * device type. Every per-pass block below checks its own driver for null, so the blocks for the
   * others are skipped.
   */
  private SerialLink uartBoard;
  private PowerDevice i2cBoard;
  /**
   * Created only together with the I2C power board, on the same streams, for device types 2 to 5
   * and 7.
   */
  private IoExpander expanderBoard;
  private IoBoard cmgsmBoard;
  private Controller boardProtocol;

  /**
   * Bit 0 holds the wanted value of ANALOG_2. Bit 1 marks a change asked for on this side that the
   * slave has not yet confirmed. handleToggle and updateMasterInputs read and write it under lock.
   */
  private byte masterOutputState;
  /**
   * Bits 0x01, 0x02 and 0x04 mirror ANALOG_3, ANALOG_4 and ANALOG_5. Only the expander with
   * product number 0xC58E20+3 case (0xC58E23) receives it.
   */
  private byte outputCommand;

  /**
   * True while the type 7 sync counter keeps changing. It drops to false once after 30 s with no
   * change, so the affected channels are refreshed a single time.
   */
  private boolean communicationActive = false;

  /**
   * Starting at -1 makes the first sync counter read count as a change, unless the board itself
   * reports -1.
   */
  private int lastSyncValue = -1;
  private long lastSyncTime = -1;

  // Delayed write data
  private int delayedValue;
  private int delayedCount;
  private boolean delayedFlag;
  /**
   * Set by setDelayedWrite and cleared by the loop once the timer is sent, so each call leads to
   * at most one setTimer. A second call made before then overwrites the stored values.
   */
  private boolean writePending;

  /**
   * Set by handleCommand. The loop clears it and passes sleepTime on, but only to a Controller
   * board.
   */
  private boolean sleepRequested;
  private long sleepTime;

  /**
   * Create a new device instance.
   */
  public BoardControlThread() {
    // Output off with no pending request, so the first pass sends a zero output byte.
    masterOutputState = 0;
    outputCommand = 0;
    writePending = false;
  }

  public final void run() {
    Clock.now();
    // Stop and sleep requests made before the thread starts are discarded here.
    stopRequested = false;
    sleepRequested = false;

    // Forcing a null connection makes the first pass open the transport and build the drivers.
    connection = null;
    while (running) {
      try {
        // Earlier drivers are dropped first, and the serial driver's listening is stopped before
        // it is released.
        if (connection == null) {
          expanderBoard = null;
          i2cBoard = null;
          if (uartBoard != null) {
            uartBoard.stopListening();
          }
          uartBoard = null;

          // Switch depending on device type for the slave CPU
          String portName;
          // Types 1 to 5 and 7 use the power board, types 10, 11, 14, 17, 18 and 22 the
          // Controller, and types 15 and 16 the IoBoard, all on I2C. Any other type, 6 included,
          // falls to the serial default.
          switch (DeviceConfig.deviceType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
              portName = "i2c:0;baudrate=100";
              log("Opening I2C: " + portName, 0);
              connection = Connector.open(portName);

              inputStream = ((I2cBusConnection) connection).openInputStream();
              outputStream = ((I2cBusConnection) connection).openOutputStream();
              if (i2cBoard != null) {
                DeviceConfig.unregisterListener(i2cBoard);
                i2cBoard = null;
              }
              i2cBoard = new PowerDevice(inputStream, outputStream);

              // Device types with an IO expander on the I2C bus.
              if ((DeviceConfig.deviceType == 2)
                  || (DeviceConfig.deviceType == 3)
                  || (DeviceConfig.deviceType == 4)
                  || (DeviceConfig.deviceType == 5)
                  || (DeviceConfig.deviceType == 6)
                  || (DeviceConfig.deviceType == 7)) {
                // The expander shares the bus streams with the power board, so both drivers'
                // transfers use the one connection.
                expanderBoard = new IoExpander(inputStream, outputStream);
              } else {
                expanderBoard = null;
              }
              break;
            case 10:
            case 11:
            case 14:
            case 17:
            case 18:
            case 22:
              portName = "i2c:0;baudrate=100";
              log("Opening I2C: " + portName, 0);
              connection = Connector.open(portName);
              inputStream = ((I2cBusConnection) connection).openInputStream();
              outputStream = ((I2cBusConnection) connection).openOutputStream();
              boardProtocol = new Controller(inputStream, outputStream);
              break;
            case 15:
            case 16:
              portName = "i2c:0;baudrate=100";
              log("Opening I2C: " + portName, 0);
              connection = Connector.open(portName);
              inputStream = ((I2cBusConnection) connection).openInputStream();
              outputStream = ((I2cBusConnection) connection).openOutputStream();
              cmgsmBoard = new IoBoard(inputStream, outputStream);
              break;
            default:
              // Otherwise use the UART
              portName = "comm:COM1;baudrate=115200";
              log("Opening ASC1: " + portName, 0);
              // The third argument to Connector.open enables timeouts on the serial connection.
              connection = Connector.open(portName, Connector.READ_WRITE, true);

              inputStream = ((CommConnection) connection).openInputStream();
              outputStream = ((CommConnection) connection).openOutputStream();
              uartBoard = new SerialLink(inputStream, outputStream);
              // This is the only driver that is started and stopped. stopListening is called
              // before it is dropped, both at setup and at cleanup.
              uartBoard.startListening();
              break;
          }

          // Read the initial device info
          if (uartBoard != null) {
            // Identification is read once after opening. For the power board, the expander and the
            // Controller, the per-pass code below checks the read results and retries.
            uartBoard.readStatus();
            log("board.info, protoVersion=" + uartBoard.deviceType
                + " productNumber=0x" + Long.toString(uartBoard.serialNumber, 16)
                + " productVersion=0x" + Integer.toHexString(uartBoard.firmwareVersion)
                + " upTime=" + uartBoard.timestamp, 0);
          }
          if (i2cBoard != null) {
            i2cBoard.readInfo();
            log("board.info, protoVersion=" + i2cBoard.protocolVersion
                + " productNumber=0x" + Long.toString(i2cBoard.productNumber, 16)
                + " productVersion=0x" + Integer.toHexString(i2cBoard.productVersion)
                + " upTime=" + i2cBoard.upTime, 0);
          }
          if (expanderBoard != null) {
            expanderBoard.readInfo();
            log("io.info, protoVersion=" + expanderBoard.protocolVersion
                + " productNumber=0x" + Long.toString(expanderBoard.productNumber, 16)
                + " productVersion=0x" + Integer.toHexString(expanderBoard.productVersion)
                + " upTime=" + expanderBoard.upTime, 0);
          }
          if (boardProtocol != null) {
            boardProtocol.readVersion();
            log("board.info, productNumber=0x" + Long.toString(boardProtocol.majorVersion, 16)
                + " productVersion=0x" + Integer.toHexString(boardProtocol.minorVersion)
                + " hwVariant=" + boardProtocol.batteryLevel 
                + " flags=0x" + HexFormat.toHex(boardProtocol.status, 2), 0);
          }
          if (cmgsmBoard != null) {
            cmgsmBoard.readInfo();
            log("board.cmgsm, protoVersion=" + cmgsmBoard.protocolVersion
                + " productNumber=0x" + Long.toString(cmgsmBoard.productNumber, 16)
                + " productVersion=0x" + Integer.toHexString(cmgsmBoard.productVersion)
                + " upTime=" + cmgsmBoard.upTime, 0);
          }
        }

        // A stop request asks each existing driver to shut down once. The loop itself keeps
        // running and polling afterwards; only running ends it.
        if (stopRequested) {
          stopRequested = false;
          if (i2cBoard != null) {
            i2cBoard.shutdown();
          }
          if (uartBoard != null) {
            uartBoard.shutdown();
          }
          if (boardProtocol != null) {
            boardProtocol.shutdown();
          }
          if (cmgsmBoard != null) {
            cmgsmBoard.shutdown();
          }
        }

        // Only the Controller takes a sleep timeout. With any other driver the request is just
        // cleared.
        if (sleepRequested) {
          sleepRequested = false;
          if (boardProtocol != null) {
            boardProtocol.setSleepTimeout(sleepTime);
          }
        }

        {
          // Read inputs and write output of the I2C power board.
          if (i2cBoard != null) {
            // An info read that failed at setup (version still -1) is repeated until it answers.
            if (i2cBoard.protocolVersion < 0) {
              i2cBoard.readInfo();
            }
            // Sends the output byte and slots 0 to 2 to the power board, with the same trailing 10
            // on every call. The board's echo in ioStatus then settles masterOutputState.
            i2cBoard.setIo(
                masterOutputState,
                slots[0].getValue(),
                slots[1].getValue(),
                slots[2].getValue(),
                10
            );
            updateMasterInputs(i2cBoard.ioStatus);

            // Update channel data buffers
            ChannelManager.getInstance().setValue(ChannelManager.channel1,
              i2cBoard.ioInput1);
            // Before product version 0x0104, PORT_0 is forced true. From 0x0104 on, bit 1 of
            // ioMode decides: ioMode 0x03 gives true and 0x01 gives false.
            boolean state = true;
            if (i2cBoard.productVersion >= 0x0104) {
              state = (i2cBoard.ioMode & 0x02) != 0;
            }
            // Type 7 boards below product version 0x0300 leave PORT_0 untouched.
            if (DeviceConfig.deviceType != 7
                || i2cBoard.productVersion >= 0x0300) {
              DigitalInputManager.getInstance().setState(
                DigitalInputManager.PORT_0, state);
            }
            if (logLevel >= 4) {
              log("io, out=" + i2cBoard.ioStatus
                  + " A1=" + i2cBoard.ioInput1
                  + " IN=0x" + HexFormat.toHex(i2cBoard.ioMode, 2)
                  + " Vbatt=" + i2cBoard.ioInput2
                  + " Ibatt=" + i2cBoard.ioInput3
                  + " Temp=" + i2cBoard.ioInput4,
                  4);
            }
            if (DeviceConfig.deviceType == 7) {
              i2cBoard.readOhradnik();
              // A changed sync counter counts as a live link. The time and value are stored, and
              // the link is marked active.
              if (i2cBoard.ohradnikE != lastSyncValue) {
                // Poll only when the sync counter changes.
                if (i2cBoard.ohradnikC > 0) {
                  ChannelManager.getInstance().poll();
                }
                lastSyncTime = Clock.now();
                lastSyncValue = i2cBoard.ohradnikE;
                communicationActive = true;
              } else {
                // Compare maximum inactivity time.
                if (communicationActive && (Clock.now() - lastSyncTime
                      > 30000L)) {
                  // Example: the counter last changed at 100000 ms. At 130001 ms the gap of 30001
                  // exceeds 30000, so the channels are refreshed and the flag is cleared. Later
                  // passes skip this until the counter moves again.
                  log("ohradnik - lost communication", 4);
                  // No update for more than 30 seconds: consider the link dead
                  // and reset the channel data
                  communicationActive = false;
                  ChannelManager.getInstance().refresh(ChannelManager.channel3);
                  ChannelManager.getInstance().refresh(ChannelManager.channel4);
                  ChannelManager.getInstance().refresh(ChannelManager.channel6);
                  ChannelManager.getInstance().refresh(ChannelManager.channel7);
                  ChannelManager.getInstance().refresh(ChannelManager.channel9);
                }
              }
              // While the link counts as active, the values are written on every pass, not only
              // when the counter changes. Channels 3 and 4 both take ohradnikC.
              if (communicationActive) {
                ChannelManager.getInstance().setValue(ChannelManager.channel3,
                    i2cBoard.ohradnikC);
                ChannelManager.getInstance().setValue(ChannelManager.channel4,
                    i2cBoard.ohradnikC);
                ChannelManager.getInstance().setValue(ChannelManager.channel6,
                    i2cBoard.ohradnikD);
                ChannelManager.getInstance().setValue(ChannelManager.channel7,
                    i2cBoard.ohradnikB);
                ChannelManager.getInstance().setValue(ChannelManager.channel9,
                    i2cBoard.ohradnikE);
              }
              if (logLevel >= 4) {
                log("ohradnik"
                    + ", last=" + i2cBoard.ohradnikA
                    + " syncTx=" + HexFormat.toHex(i2cBoard.ohradnikE, 2)
                    + " syncTx=" + HexFormat.toHex(i2cBoard.ohradnikB, 2)
                    + " pulseAdc=" + i2cBoard.ohradnikC
                    + " battAdc=" + i2cBoard.ohradnikD,
                    4);
              }
            }
            // Measurements are read only for types 1 to 5 whose protocol version is 2 or higher.
            // Type 7 and older boards skip this.
            switch (DeviceConfig.deviceType) {
              case 1:
              case 2:
              case 3:
              case 4:
              case 5:
                if (i2cBoard.protocolVersion>=2) {
                  i2cBoard.readMeasurements();
                  // While measuring, power and energy are each published to two channels.
                  if (i2cBoard.isMeasuring()) {
                    ChannelManager.getInstance().setValue(ChannelManager.deviceChannel0, i2cBoard.voltage);
                    ChannelManager.getInstance().setValue(ChannelManager.deviceChannel1, i2cBoard.current);
                    ChannelManager.getInstance().setValue(ChannelManager.deviceChannel2, i2cBoard.power);
                    ChannelManager.getInstance().setValue(ChannelManager.channel8, i2cBoard.power);
                    ChannelManager.getInstance().setValue(ChannelManager.deviceChannel3, i2cBoard.getEnergy());
                    ChannelManager.getInstance().setValue(ChannelManager.channel10, i2cBoard.getEnergy());
                    ChannelManager.getInstance().setValue(ChannelManager.deviceChannel4, i2cBoard.powerFactor);
                    ChannelManager.getInstance().setValue(ChannelManager.deviceChannel5, i2cBoard.apparentPower);
                    ChannelManager.getInstance().setValue(ChannelManager.deviceChannel6, i2cBoard.frequency);
                  } else {
                    // When not measuring, the channels are refreshed instead. The two energy
                    // channels are kept while the board still reports positive energy, so an
                    // accumulated total is not cleared.
                    ChannelManager.getInstance().refresh(ChannelManager.deviceChannel0);
                    ChannelManager.getInstance().refresh(ChannelManager.deviceChannel1);
                    ChannelManager.getInstance().refresh(ChannelManager.deviceChannel2);
                    ChannelManager.getInstance().refresh(ChannelManager.channel8);
                    if (i2cBoard.getEnergy() <= 0.0) {
                      ChannelManager.getInstance().refresh(ChannelManager.deviceChannel3);
                      ChannelManager.getInstance().refresh(ChannelManager.channel10);
                    }
                    ChannelManager.getInstance().refresh(ChannelManager.deviceChannel4);
                    ChannelManager.getInstance().refresh(ChannelManager.deviceChannel5);
                    ChannelManager.getInstance().refresh(ChannelManager.deviceChannel6);
                  }
                }
                break;
              default:
                break;
            }
          }

          // Read inputs and write output of the UART controller.
          if (uartBoard != null) {
            // Unlike the power board, this driver gets slot 2 before slot 0, followed by 10 and 0.
            uartBoard.setOutputs(masterOutputState,
                slots[2].getValue(), slots[0].getValue(),
                10,
                0);
            // responseCount serves as the serial board's echo of the output byte.
            updateMasterInputs(uartBoard.responseCount);
            ChannelManager.getInstance().setValue(ChannelManager.channel0,
                uartBoard.counterA);
            // PORT_0 is on when counterA is 5000 or more: 4999 gives false and 5000 gives true.
            DigitalInputManager.getInstance().setState(
                DigitalInputManager.PORT_0,
                (uartBoard.counterA >= 5000));
            if (logLevel >= 4) {
              log("io, out=" + uartBoard.responseCount
                 + " vin=" + uartBoard.counterA
                 + " Vbatt=" + uartBoard.counterB
                 + " uptime" + uartBoard.timestamp
                 + " Vchg=" + uartBoard.counterC,
                 4);
            }
            // For type 6, the analog output element at index 5 is looked up on each pass. While it
            // exists and is on, a ping goes to the serial console on every pass.
            if (DeviceConfig.deviceType == 6) {
              OutputElement out = (OutputElement) AnalogOutputManager.getInstance().
                  elementsByIndex.get(new Integer(5));
              log("@Point A - dout=" + out, 4);
              if (out != null && out.isOn()) {
                SerialConsoleThread.getInstance()
                    .sendPing();
              }
            }
          }

          if (cmgsmBoard != null) {
            // The cmgsm board gets the output byte, three fixed 2s and slot 0. An ioMode reading
            // of 4200 or more turns PORT_0 on.
            cmgsmBoard.setIo(masterOutputState, 2, 2, 2, slots[0].getValue());
            updateMasterInputs(cmgsmBoard.ioStatus);
            DigitalInputManager.getInstance().setState(
                DigitalInputManager.PORT_0,
                (cmgsmBoard.ioMode >= 4200));

            if (logLevel >= 4) {
              log("cmgsm, out=" + cmgsmBoard.ioStatus
                 + " Vpwr=" + cmgsmBoard.ioMode
                 + " Ibatt=" + cmgsmBoard.ioInput1
                 + " btn=" + cmgsmBoard.ioInput2
                 + " uptime=" + cmgsmBoard.upTime,
                 4);
            }
          }

          // Read inputs and write output of the IO expander.
          if (expanderBoard != null) {
            // What the expander does depends on the product number read at setup. A number not
            // listed here leaves the expander idle.
            switch (expanderBoard.productNumber) {
              case -1:
                // Its info read failed at setup (or was never reached): repeated until it answers.
                expanderBoard.readInfo();
                break;
              case 0xC58E20:
                // Slots 3 to 7 drive the relays, and stateB and stateC go to channels 5 and 6. On
                // type 7, channel 6 was also written by the sync code earlier in the pass, so this
                // later value is the one left.
                expanderBoard.setRelays(
                    slots[3].getValue(),
                    slots[4].getValue(),
                    slots[5].getValue(),
                    slots[6].getValue(),
                    slots[7].getValue(),
                    0, 0
                );
                if (logLevel >= 4) {
                    log("exp2a, t=" + expanderBoard.stateA
                    + " A5=" + expanderBoard.stateB
                    + " A6=" + expanderBoard.stateC,
                    4);
                }
                ChannelManager.getInstance().setValue(ChannelManager.channel5,
                    expanderBoard.stateB);
                ChannelManager.getInstance().setValue(ChannelManager.channel6,
                    expanderBoard.stateC);
                break;
              case 0xC58E21:
                expanderBoard.setIo2In(
                    slots[3].getValue(),
                    slots[4].getValue(),
                    slots[5].getValue(),
                    slots[6].getValue(),
                    slots[7].getValue()
                );
                if (logLevel >= 4) {
                    log("exp2in, t=" + expanderBoard.stateA
                    + " din=" + expanderBoard.stateD,
                    4);
                }
                // Bit 0x01 of stateD sets PORT_5 and bit 0x02 sets PORT_6. Example: stateD 0x02
                // turns PORT_5 off and PORT_6 on.
                DigitalInputManager.getInstance().setState(
                    DigitalInputManager.PORT_5,
                    ((expanderBoard.stateD & 0x01) != 0));
                DigitalInputManager.getInstance().setState(
                    DigitalInputManager.PORT_6,
                    ((expanderBoard.stateD & 0x02) != 0));
                break;
              case 0xC58E22:
                expanderBoard.setIo5In(
                    slots[3].getValue(),
                    slots[4].getValue(),
                    slots[5].getValue(),
                    slots[6].getValue(),
                    slots[7].getValue()
                );
                if (logLevel >= 4) {
                    log("exp5in, t=" + expanderBoard.stateA
                    + " din=" + expanderBoard.stateD,
                    4);
                }
                // Bits 0x01 to 0x10 map in turn to PORT_5 to PORT_9. Example: stateD 0x05 turns
                // PORT_5 and PORT_7 on and the other three off.
                DigitalInputManager.getInstance().setState(
                    DigitalInputManager.PORT_5,
                    ((expanderBoard.stateD & 0x01) != 0));
                DigitalInputManager.getInstance().setState(
                    DigitalInputManager.PORT_6,
                    ((expanderBoard.stateD & 0x02) != 0));
                DigitalInputManager.getInstance().setState(
                    DigitalInputManager.PORT_7,
                    ((expanderBoard.stateD & 0x04) != 0));
                DigitalInputManager.getInstance().setState(
                    DigitalInputManager.PORT_8,
                    ((expanderBoard.stateD & 0x08) != 0));
                DigitalInputManager.getInstance().setState(
                    DigitalInputManager.PORT_9,
                    ((expanderBoard.stateD & 0x10) != 0));
                break;
              case 0xC58E23:
                // This variant also receives outputCommand, the bits handleToggle sets for
                // ANALOG_3 to ANALOG_5.
                expanderBoard.setIo3Out(
                    slots[3].getValue(),
                    slots[4].getValue(),
                    slots[5].getValue(),
                    slots[6].getValue(),
                    slots[7].getValue(),
                    outputCommand
                );
                if (logLevel >= 4) {
                    log("exp3out, t=" + expanderBoard.stateA,
                    4);
                }
                break;
              default:
                break;
            }
          }

          if (boardProtocol != null) {
            // A version read that failed at setup (still -1) is repeated until it answers.
            if (boardProtocol.minorVersion == -1) {
              boardProtocol.readVersion();
            }
            // After the output byte and a fixed 0, slots go in the order 1, 0, 2, 8, which differs
            // from the other boards.
            boardProtocol.readIo(
                masterOutputState,
                0,
                slots[1].getValue(),
                slots[0].getValue(),
                slots[2].getValue(),
                slots[8].getValue()
            );
            updateMasterInputs(boardProtocol.inputCount);
            // PORT_0 is judged on the raw timeout reading, before the conversion below: 5000 or
            // more means on.
            DigitalInputManager.getInstance().setState(
                DigitalInputManager.PORT_0,
                (boardProtocol.timeout >= 5000));

            // Firmware below 0x05040000 gets its reading rescaled around 13378, which maps to
            // 10010, at about 0.898 per unit. Example: 20000 gives about 15955.6, stored as 15955.
            // A reading of 0 gives about -2001.5, which becomes 0.
            if (boardProtocol.minorVersion < 0x05040000) {
              // Older firmware: convert the raw reading, clamped at zero
              double value = (boardProtocol.timeout - 13378.0) * 0.897857948139797 + 10010.0;
              if (value < 0.0) {
                value = 0.0;
              }
              ChannelManager.getInstance().setValue(ChannelManager.channel0,
                  (int) value);
            } else {
              ChannelManager.getInstance().setValue(ChannelManager.channel0,
                  boardProtocol.timeout);
            }

            if (logLevel >= 4) {
              // The line is built only at log level 4 or above, but it is written at level 0.
              String result = "";
              result += "dout=? ";
              if (boardProtocol != null) {
                result += "doutr=" + boardProtocol.inputCount
                    + " din=" + boardProtocol.outputCount
                    + " Vgsm=" + boardProtocol.sampleRate
                    + " Vin=" + boardProtocol.timeout
                    + " Vbus=" + boardProtocol.reserved1
                    + " Temp=" + boardProtocol.reserved2
                    + " btn=" + boardProtocol.flags
                    + " uptime=" + boardProtocol.uptime + " ";
              } else {
                  result += "<no slave connection>";
              }
              log(result, 0);
            }

            // Example: setDelayedWrite(2500, 3, true) sends setTimer(250, 6). The period is
            // divided by 10 with integer truncation, and the count gets 1 for the flag plus 2
            // more.
            if (writePending) {
              // Time to write delayed write
              writePending = false;
              boardProtocol.setTimer(
                  delayedValue/10,
                  delayedCount + (delayedFlag?1:0) + 1 + 1
              );
            }
          }

          // Sleep for a moment.
          synchronized (lock) {
            // Waiting on lock instead of sleeping lets handleToggle's notify end the pause early,
            // so an ANALOG_2 change goes out without waiting the full 400 ms. The running check
            // under the lock skips the wait once stopping has begun.
            try {
              if (running) {
                lock.wait(400L);
              }
            } catch (InterruptedException e) {
            }
          }
          Clock.now();
        }
      } catch (InterruptedException ie) {
        // Ignore.
      } catch (Exception ex) {
        // Any other exception ends only the current pass. After logging and a 1 s pause the loop
        // goes on, and setup is retried only if connection is still null.
        log("[ EXCEPTION ] - '" + ex.toString() + "'", 2);
        ex.printStackTrace();
        try {
          Thread.sleep(1000);
        } catch (Exception ex2) {
        }
      }
    }

    // Cleanup after the loop ends. The streams and connection are closed last, after the board
    // objects have been released; one that never opened is skipped.
    cmgsmBoard = null;
    boardProtocol = null;
    expanderBoard = null;


    // The power board is removed from DeviceConfig's listeners, and the serial driver is stopped,
    // before the streams close.
    if (i2cBoard != null) {
      DeviceConfig.unregisterListener(i2cBoard);
      i2cBoard = null;
    }
    if (uartBoard != null) {
      uartBoard.stopListening();
    }
    uartBoard = null;

    try {
      if (outputStream != null) {
        outputStream.close();
      }
    } catch (java.io.IOException ioe) {}

    try {
      if (inputStream != null) {
        inputStream.close();
      }
    } catch (java.io.IOException ioe) {}

    try {
      if (connection != null) {
        connection.close();
      }
    } catch (java.io.IOException ioe) {
      // Only a failure to close the connection prints a trace; stream close errors are ignored.
      ioe.printStackTrace();
    }
    log("Thread finished.", 0);
  }

  /**
   * Get the voltage reading of the current slave board, in volts.
   *
   * @return float the calculated value, or 0 if not available
   */
  public final float getLoad() {
    // The first driver present in this order supplies the value: serial, power board, then
    // Controller. Readings are in thousandths, so 12500 gives 12.5. The cmgsm board, or no board
    // at all, gives 0.
    if (uartBoard != null) {
      return uartBoard.counterB/1000.0f;
    }
    if (i2cBoard != null) {
      return i2cBoard.ioInput2/1000.0f;
    }
    if (boardProtocol != null) {
      return boardProtocol.sampleRate/1000.0f;
    }
    if (cmgsmBoard != null) {
      return 0.0f;
    }
    return 0.0f;
  }

  /**
   * Update the master inputs based on the change made in the slave board,
   * by comparing bit 0 (Value) and bit 1 (Request) with the bits in the
   * output field.
   */
  private void updateMasterInputs(int responseCount) {
      // responseCount is the slave's copy of the output byte, with the same bit 0 for value and
      // bit 1 for request as masterOutputState. The state is read and written under lock, as
      // handleToggle writes it, so a request made meanwhile is not overwritten.
      boolean bSlaveValue = (responseCount & 0x01) != 0;
      boolean fromSlave = false;
      synchronized (lock) {
      boolean bMasterValue = (masterOutputState & 0x01) != 0;
      boolean bMasterCmd = (masterOutputState & 0x02) != 0;
      boolean bSlaveCmd = (responseCount & 0x02) != 0;
      if (logLevel >= 4) {
          log("in=" + responseCount
              + " bMasterValue=" + bMasterValue
              + " bMasterCmd=" + bMasterCmd
              + " bSlaveValue=" + bSlaveValue
              + " bSlaveCmd=" + bSlaveCmd,
              4
          );
      }
      // Example: handleToggle(true) sets the state to 0x03. Once the slave echoes 0x01 the values
      // match and the state becomes 0x01, which clears the request bit. Until then the values
      // differ and, with no slave request bit, the state stays 0x03 and is sent again.
      if (bMasterValue == bSlaveValue) {
        // No change from the HW output - nothing to be done.
        masterOutputState = (byte) (responseCount & 0x01);
      } else {
        // A slave-side change wins: the state takes the slave value without a request bit, and
        // ANALOG_2 is updated once the lock is released. Example: state 0x01 with echo 0x02 gives
        // state 0 and ANALOG_2 false.
        if (bSlaveCmd) {
          // Modifications from the SLAVE side
          masterOutputState = (byte)(responseCount & 0x01);
          fromSlave = true;
        }
      }
      }
      if (fromSlave) {
          // Update the Y2 output status
          log("Setting Y2 from HW to value: " + bSlaveValue, 4);
          // Called outside the lock. A handleToggle call with this same value finds the bits
          // already equal and makes no new request.
          AnalogOutputManager.getInstance().setState(
            AnalogOutputManager.ANALOG_2, bSlaveValue);
      }
  }

  /**
   * Set a pending timer write, sent to the controller board on the next cycle.
   */
  public final void setDelayedWrite(int period, int pauseLength, boolean pattern) {
    // Only stores the values. They are sent from the loop's Controller block, so with other boards
    // the write stays pending.
    delayedValue = period;
    delayedCount = pauseLength;
    delayedFlag = pattern;
    writePending = true;
  }

  /**
   * Return the identification of the slave board and of the IO expander,
   * if present.
   * @return the version and product number of the connected boards.
   */
  public final String getVersionInfo() {
    // -1 marks "no board". Only a non-negative product number produces a version string.
    long productNumber = -1;
    int productVersion = -1;
    String result = "";
    if (i2cBoard != null) {
      productVersion = i2cBoard.productVersion;
      productNumber = i2cBoard.productNumber;
    } else if (uartBoard != null) {
      // The serial board's values are shifted into the upper bytes and passed through
      // HexFormat.normalizeId before use.
      productVersion = HexFormat.normalizeId(uartBoard.firmwareVersion << 16);
      productNumber = HexFormat.normalizeId(uartBoard.serialNumber << 8);
    } else if (boardProtocol != null) {
      productVersion = boardProtocol.minorVersion;
      productNumber = boardProtocol.majorVersion;
    } else if (cmgsmBoard != null) {
      productVersion = cmgsmBoard.productVersion;
      productNumber = cmgsmBoard.productNumber;
    }

    // Build the device name
    if (productNumber >= 0) {
      // The version prints as four dot-separated bytes, top byte first. Using >>> keeps a set top
      // bit from printing negative, so 0x01020304 prints as 1.2.3.4.
      result += "slave: ";
      // Slave
      result += (productVersion >>> 24) + "." +
                ((productVersion >> 16) & 0xFF) + "." +
                ((productVersion >> 8) & 0xFF) + "." +
                ((productVersion) & 0xFF);
      result += "/";
      result += HexFormat.toHex(productNumber, 8);
    } else {
      result += "slave: ?/?";
    }

    // Build the IO expander name
    if (expanderBoard != null) {
      // The expander's version shows only its two low bytes, so 0x0104 prints as 1.4. Its product
      // number shows as three bytes, highest first, and the cast to int is applied before each
      // shift.
      productVersion = expanderBoard.productVersion;
      productNumber = expanderBoard.productNumber;

      result += " io: ";
      // IO expander
      result += ((productVersion >> 8) & 0xFF) + "." +
                ((productVersion) & 0xFF);
      result += "/";
      result += HexFormat.byteToHex((int) productNumber >> 16);
      result += HexFormat.byteToHex((int) productNumber >> 8);
      result += HexFormat.byteToHex((int) productNumber);
    }


    return result;
  }

  /**
   * Not supported on this hardware.
   */
  public final void updateBrightness() {
  }

  /**
   * The command value is ignored. Any call asks for a five-minute sleep timeout, which the loop
   * passes to a Controller board on its next pass.
   */
  public final void handleCommand(int command) {
    log("[ ERROR ] - Sleep is not implemented on this HW.", 4);
    // Enter sleep for 5 minutes
    sleepTime = 5 * TimeoutManager.MSECS_PER_MIN;
    sleepRequested = true;
  }

  /**
   * Requests are accepted and ignored.
   */
  public final void handleRequest(CalibrationKey outputChannel, int counter) {
  }

  /**
   * No firmware update path for these boards.
   */
  public final void init() {
  }

  /**
   * Acts only on PORT_3 frames, only for device types 10, 14, 17 and 22, and only when the
   * firmware is not 0x4A54. The counter is then handed to setValue with index 8.
   */
  public final void handleFrame(CalibrationKey outputChannel, int counter) {
    // Pulse output only on controller boards, not on the 0x4A54 firmware
    if (outputChannel.equals(DigitalInputManager.PORT_3)
        && DeviceConfig.firmwareVersion != 0x4A54
        && (DeviceConfig.deviceType == 14
            || DeviceConfig.deviceType == 17
            || DeviceConfig.deviceType == 10
            || DeviceConfig.deviceType == 22)) {
      setValue(8, counter);
    }
  }

  /**
   * ANALOG_2 goes through the slave handshake in masterOutputState. ANALOG_3 to ANALOG_5 only
   * change bits of outputCommand, and other channels are ignored.
   */
  public final void handleToggle(CalibrationKey outputChannel, boolean newState) {
    boolean doItInternally = false;
    int pos = 0;
    if (outputChannel.equals(AnalogOutputManager.ANALOG_2)) {
      synchronized (lock) {
      // A request is made only when the new value differs from bit 0, so repeating the current
      // value leaves any pending request as it is. The notify wakes the loop's wait, so the new
      // byte (0x03 for on, 0x02 for off) is sent at once.
      if (newState != ((masterOutputState & 0x01) != 0)) {
        log("setDOut("+newState+")", 4);
        masterOutputState = (byte)((newState?0x01:0x00) | 0x02);
          lock.notify();
      }
      }
    } else if (outputChannel.equals(AnalogOutputManager.ANALOG_3)) {
      doItInternally = true;
      pos = 0x01;
    } else if (outputChannel.equals(AnalogOutputManager.ANALOG_4)) {
      doItInternally = true;
      pos = 0x02;
    } else if (outputChannel.equals(AnalogOutputManager.ANALOG_5)) {
      doItInternally = true;
      pos = 0x04;
    }
    // Set the bit according to the proper value
    if (doItInternally) {
        if (newState) {
            // Example: with outputCommand 0x01, turning ANALOG_4 on gives 0x03, and turning it off
            // again gives 0x01.
            outputCommand |= pos;
        } else {
            outputCommand &= (~pos);
        }
    }
  }

}
