/*
 * Drives a serial-attached slave controller from one background thread through an integer state
 * machine held in state. The machine advances one case per loop pass, so restart, reset and
 * slot-timeout checks run between every step. After opening the port and reading the slave's info,
 * run picks one of three branches by product number: a polling round that reads and writes each
 * bus-type-4 element of the shared registries, an analog-only loop, or a networked mode that
 * exchanges I/O, supervises connectivity and publishes queued MQTT bodies. Other threads steer the
 * loop only through flags set by requestReset, publishMulti and the configuration callback. Slot
 * timestamps refreshed by resetSlot are checked by pollSlots, which marks a silent channel's
 * elements and posts events on its transitions.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * getInstance hands out one lazily created instance, and onConfigChangedPhaseB flags that instance
 * rather than this one. The constructor is public, so a separately constructed object would not
 * receive that restart flag.
 */
public final class SlaveProtocolThread extends Thread implements com.dornelia.config.ConfigListener {

    /**
     * Verbosity threshold shared by every instance and pushed to the current EspClient by
     * setLogLevel. log prints a message only when this is at least the message's level, so level 0
     * messages show unless it is negative, and per-element traces need 5 or more.
     */
    public static int logLevel = 4;
    /**
     * Created on the first getInstance call and never cleared, so isInstantiated stays true once
     * any caller has asked for it.
     */
    private static SlaveProtocolThread instance = null;
    /**
     * Client on the currently open port. It is created each time the loop opens the port and set
     * to null by closeConnection, which also makes the loop reopen the port on its next pass.
     */
    private static EspClient espClient;

    /**
     * Current step of the machine in run. The numbering groups the phases: 0 and 110-112 start up,
     * 150-900 form one polling round, 2000-2004 the firmware download, 3000-3002 the analog loop,
     * 4000-4006 networked mode, 9950-9952 idle and 9990 reconnect. Any value without a case falls
     * back to 0.
     */
    private int state;
    /**
     * Loop condition of run, true from startRunning until stopRunning. It also decides whether a
     * configuration change asks for a restart.
     */
    private boolean running = false;
    private CommConnection commConnection = null;
    /**
     * Set by the configuration callback or by a protocol mismatch in state 150. It is consumed at
     * the top of the next pass, which sends the machine to 110.
     */
    private boolean restartRequested;
    /**
     * Set by requestReset outside networked mode, or by the first faulty info read, and consumed
     * at the top of a pass, which sends the machine to 2000. It is checked after restartRequested,
     * so when both are set the firmware path wins.
     */
    private boolean resetRequested;
    /**
     * Set by requestReset in networked mode and consumed in state 4004, which then reads the
     * update status once before polling it.
     */
    private boolean pendingUpdate;
    /**
     * Copied from bit 2 of the output state returned by each I/O exchange in networked mode.
     */
    public boolean hasBackupPower;
    /**
     * Bit 0 of that same output state. Together with hasBackupPower it picks the value written to
     * slot 9 and decides whether state 4003 refreshes the connectivity timer.
     */
    private boolean hasPowerInput;
    /**
     * Bit 1 of that output state. A clear bit makes state 4002 restart the machine, so the
     * configuration is written again.
     */
    private boolean configured;

    /**
     * Serial settings handed to EspClient.configure. These initial values match the fallback
     * parseSerialConfig uses after an exception, whereas a successful parse starts from 115200, 8
     * and 0. parityMode uses 0 for none, 1 for odd and 2 for even.
     */
    private int baudRate = 19200;
    private int bitsPerChar = 8;
    private int parityMode = 2;

    /**
     * Iterators are kept in fields because each round step consumes only one element per loop
     * pass, and each phase replaces them when it starts. listEntries serves two phases: it holds
     * the channel Vectors in 401 and then the registry values in 501.
     */
    private Enumeration registerEntries;
    private Enumeration boolEntries;
    private Enumeration listEntries;
    /**
     * One DeviceState per entry of DeviceConfig.serials, indexed by the channelIndex of element
     * keys and rebuilt in state 110. Until then it holds a single null entry, which
     * checkSlotTimeout skips.
     */
    private DeviceState[] slaveSlots = new DeviceState[1];
    /**
     * Set only in state 111, true when info selects the networked branch. While it is false,
     * publishMulti does nothing and requestReset asks for the firmware path instead of an update
     * check.
     */
    private boolean esp32Mode;
    /**
     * Analog types requested in state 3001. channelTypeA goes with the first input, which feeds
     * channel4 on newer versions, and channelTypeB with the second. setChannelType fills them from
     * the channel4 and channel3 keys.
     */
    private int channelTypeB = 1;
    private int channelTypeA = 1;
    /**
     * Version reported by the last info read in state 111. State 3001 compares it against a fixed
     * threshold to choose the channel mapping.
     */
    private long productVersion;

    /**
     * Last known state of outputs 5 (input1) and 6 (input2), and whether each changed locally
     * since the slave last echoed it. State 4001 builds the dout byte from them and reconciles
     * them against the slave's reply.
     */
    private boolean input1State;
    private boolean input1Changed;
    private boolean input2State;
    private boolean input2Changed;

    /**
     * Message queued by publishMulti for state 4005. The pending flag is set after topic and body,
     * and a second call before 4005 runs replaces the first message.
     */
    private String mqttTopic = "?";
    private String mqttBody = "?";
    private boolean mqttPending = false;
    /**
     * Time of the last configuration write, or of the last cycle that reported both power flags.
     * State 4003 measures its connectivity timeouts from this value.
     */
    private long lastWifiTime = -1L;
    /**
     * Masks sent in the previous exchange. They start at -1, which no computed mask equals, so the
     * first exchange always triggers refreshInputs.
     */
    private int lastInputMask;
    private int lastDinMask;

    /**
     * Leaves the machine in state 0 and every other setting at its field default; nothing runs
     * until startRunning.
     */
    public SlaveProtocolThread() {
        this.input1State = false;
        this.input1Changed = false;
        this.input2State = false;
        this.input2Changed = false;
        this.hasPowerInput = false;
        this.hasBackupPower = false;
        this.lastInputMask = -1;
        this.lastDinMask = -1;
        this.state = 0;
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static SlaveProtocolThread getInstance() {
        if (instance == null) {
            instance = new SlaveProtocolThread();
        }
        return instance;
    }

    public static boolean isInstantiated() {
        return instance != null;
    }

    /**
     * running is set before start, so the loop condition already holds when run begins.
     */
    public final void startRunning() {
        this.running = true;
        start();
    }

    /**
     * running is cleared first and the thread is then interrupted, which wakes it from any sleep.
     * run catches the InterruptedException, tests running again and leaves the loop, then closes
     * once more and unregisters the listener.
     */
    public final void stopRunning() {
        this.running = false;
        closeConnection();
        interrupt();
    }

    /**
     * Writes under the fixed tag when the shared threshold reaches minLevel. For example, with
     * logLevel 4, minLevel 5 traces are dropped and minLevel 0 messages print.
     */
    private static void log(String text, int minLevel) {
        if (logLevel >= minLevel) {
            Utils.log("@ProtoProxy", text);
        }
    }

    /**
     * Also forwards the level to the client that exists at the moment of the call, so both sides
     * filter alike.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
        if (espClient != null) {
            espClient.logLevel = level;
        }
    }

    /**
     * Body of the thread. Each pass opens the port if needed, applies pending restart or reset
     * requests and polls slot timeouts every 2000 Clock units, then runs exactly one switch case
     * that sets the next state. Buffers for info, status, analog data, packets, addresses, I/O and
     * update results are allocated once here and refilled by EspClient calls. Slave and connection
     * errors retry the same state, an interrupt only tests running again, and any other exception
     * leads to a reconnect.
     */
    public final void run() {
        long now;
        int index;
        DeviceInfo info = new DeviceInfo();
        SlaveStatus status = new SlaveStatus();
        AnalogReadings analog = new AnalogReadings();
        // Count of bus-type-4 elements attempted in the current round. A count of zero at the end
        // of a round sends the machine to idle.
        int activity = 0;
        // True when variant 21 reports bit 0 of its comm status clear. It is set at the start of a
        // round and withholds results for that whole round.
        boolean stopped = false;
        // Sequence number passed to each I/O exchange and incremented once per exchange.
        int ioCounter = 0;
        DataInputStream firmwareStream = null;
        int firmwareSize = 0;
        int firmwareOffset = 0;
        int blockSize = 0;
        // Firmware and MQTT transfers both move at most 128 bytes per call. This buffer holds one
        // firmware block and is resent unchanged on retries.
        byte[] buffer = new byte[128];
        int retryCount = 0;
        boolean firmwareFailed = false;
        FileConnection firmwareFile = null;
        // Lets a faulty info read trigger the firmware path only once per thread run; later faulty
        // reads in state 111 continue normally.
        boolean firstBoot = true;
        this.restartRequested = false;
        this.resetRequested = false;
        this.pendingUpdate = false;
        this.esp32Mode = false;
        this.mqttPending = false;
        this.commConnection = null;
        // Start of the current 2000-unit slot-poll interval.
        long lastSlotPoll = Clock.now();
        ElementPacket packet = new ElementPacket();
        ElementAddress address = new ElementAddress();
        IoState ioState = new IoState();
        UpdateState updateState = new UpdateState();
        // Registers for configuration callbacks; run unregisters once the loop ends.
        com.dornelia.config.DeviceConfig.registerListener(this);
        while (this.running) {
            try {
                try {
                    try {
                        // A null connection means this is the first pass or closeConnection has
                        // run. A successful open starts a new client and restarts at state 0,
                        // while a failed open goes to 9990, which waits 5 seconds before the next
                        // attempt.
                        if (this.commConnection == null) {
                            try {
                                String uri = "comm:COM0;baudrate=115200;bitsperchar=8;stopbits=1;parity=none;autocts=off;autorts=off";
                                log(new StringBuffer().append("Opening COM port - ").append(uri).toString(), 4);
                                // Mode 3 is Connector.READ_WRITE, and true asks for timeout
                                // exceptions.
                                this.commConnection = (CommConnection) Connector.open(uri, 3, true);
                                espClient = new EspClient(this.commConnection);
                                espClient.start();
                                this.state = 0;
                            } catch (IOException ex) {
                                log("[ERROR] - COM port open failed", 4);
                                this.state = 9990;
                            }
                        }
                        // A restart goes to 110 rather than 0, which skips only the init log.
                        if (this.restartRequested) {
                            log("restarting ...", 0);
                            this.state = 110;
                            this.restartRequested = false;
                        }
                        if (this.resetRequested) {
                            this.state = 2000;
                            this.resetRequested = false;
                        }
                        // Slot timeouts are checked in every state, including the firmware and
                        // networked branches, at most once per 2000 units.
                        if (Clock.hasElapsed(lastSlotPoll, 2000L)) {
                            lastSlotPoll = Clock.now();
                            pollSlots();
                        }
                        // Every case assigns the next state and ends with continue. Each pass
                        // therefore does one step, and the checks above run between steps.
                        switch (this.state) {
                            case 0:
                                log("Init state", 0);
                                this.state = 110;
                                continue;
                            case 110:
                                now = Clock.now();
                                // Slots are rebuilt from the current serial list, each timestamped
                                // now, so no slot times out right after a restart.
                                this.slaveSlots = new DeviceState[com.dornelia.config.DeviceConfig.serials.size()];
                                for (index = 0; index < this.slaveSlots.length; ++index) {
                                    this.slaveSlots[index] = new DeviceState(this, (ConnectionOwner) com.dornelia.config.DeviceConfig.serials.elementAt(index));
                                    this.slaveSlots[index].lastTimestamp = now;
                                }
                                ++this.state;
                                continue;
                            case 111:
                                // A faulty first reading sets resetRequested. The continue leaves
                                // state at 111, but the reset check at the top of the next pass
                                // replaces it with 2000.
                                espClient.readInfo(info);
                                log(new StringBuffer().append("info, productNumber=0x").append(HexFormat.toHex(info.productNumber, 8)).append(" productVersion=0x").append(HexFormat.toHex(info.productVersion, 8)).append(" hwVariant=").append(info.hwVariant).append(" first=").append(firstBoot).toString(), 0);
                                this.productVersion = info.productVersion;
                                if (info.isFault() && firstBoot) {
                                    firstBoot = false;
                                    this.resetRequested = true;
                                    continue;
                                }
                                // The client's stop is called before any of the three branches
                                // proceeds.
                                espClient.stop();
                                if (info.productNumber == 12945458L) {
                                    this.esp32Mode = false;
                                    this.state = 3000;
                                    continue;
                                }
                                if (info.productNumber == 12951665L) {
                                    this.esp32Mode = true;
                                    this.state = 4000;
                                    continue;
                                }
                                // A product number matching neither known value leads to 112,
                                // which configures the slave protocol named in the local
                                // configuration.
                                ++this.state;
                                continue;
                            case 112:
                                parseSerialConfig(com.dornelia.config.DeviceConfig.localConfig.serialConfig);
                                // Timeouts are converted from seconds to int milliseconds with
                                // truncation: 1.5 s gives 1500, and 0.0004 s gives 0.
                                espClient.configure(com.dornelia.config.DeviceConfig.localConfig.slaveProtocol, this.baudRate, this.bitsPerChar, this.parityMode, 0, (int) (com.dornelia.config.DeviceConfig.general.timeoutSeconds * 1000.0), (int) (com.dornelia.config.DeviceConfig.general.roundSeconds * 1000.0), com.dornelia.config.DeviceConfig.localConfig.paramA, com.dornelia.config.DeviceConfig.localConfig.paramB);
                                this.state = 150;
                                continue;
                            case 150:
                                if (logLevel >= 5) {
                                    log("Round begin", 5);
                                }
                                try {
                                    // status is reused across rounds. If this read throws, the
                                    // protocol check below compares whatever the object already
                                    // holds.
                                    espClient.readStatus(status);
                                    if (logLevel >= 5) {
                                        Utils.log("@ProtoProxy", new StringBuffer().append("STATE - comm=").append(status.comm).append(", protocol=").append(status.protocol).append(", uptime=").append(status.uptime).toString());
                                    }
                                    // Only variant 21 can stop a round; for every other protocol
                                    // stopped is false.
                                    stopped = isVariant21() ? (status.comm & 1) == 0 : false;
                                } catch (SlaveException ex) {
                                    Utils.log("@ProtoProxy", new StringBuffer().append("[ EXCEPTION ] - '").append(ex.getMessage()).toString());
                                }
                                // A protocol mismatch restarts from 110 on the next pass, after
                                // this state has already moved on to 200.
                                if (status.protocol != com.dornelia.config.DeviceConfig.localConfig.slaveProtocol) {
                                    Utils.log("@ProtoProxy", "[ WARNING ] - slave protocol is different -> slave reset");
                                    this.restartRequested = true;
                                }
                                // activity starts at zero for each round.
                                activity = 0;
                                this.state = 200;
                                continue;
                            case 200:
                                // Phase 200 reads digital inputs: state 201 handles one element
                                // per pass, then 202 moves on to the output phase.
                                this.registerEntries = com.dornelia.config.DigitalInputManager.getInstance().elementsByIndex.elements();
                                ++this.state;
                                continue;
                            case 201:
                                if (this.registerEntries.hasMoreElements()) {
                                    DelayedBinaryOutput digitalInput = (DelayedBinaryOutput) this.registerEntries.nextElement();
                                    // Only elements with key kind 4 belong to this protocol. Other
                                    // kinds are skipped without consuming any activity. For kind 4
                                    // the key index selects the serial owner, and that owner's
                                    // address is used on the bus.
                                    if (digitalInput.config.source.busType == 4) {
                                        ConnectionOwner serialConfig = (ConnectionOwner) com.dornelia.config.DeviceConfig.serials.elementAt(digitalInput.config.source.channelIndex);
                                        // activity counts attempts, so a read that throws still
                                        // keeps the round out of idle.
                                        ++activity;
                                        try {
                                            address.set(serialConfig.address, digitalInput.config.source.kind, digitalInput.config.source.index);
                                            espClient.readElement(address, packet);
                                            // While stopped, the read still goes out, but its
                                            // result is dropped and the slot timestamp is not
                                            // refreshed, so the slot can time out.
                                            if (!stopped) {
                                                digitalInput.update(packet.valid, null);
                                                resetSlot(digitalInput.config.source);
                                            }
                                            if (logLevel >= 5) {
                                                Utils.log("@ProtoProxy", new StringBuffer().append("X[").append(digitalInput.config.name).append("] get(adr=").append(address.toString()).append(")=").append(packet.valid).append(stopped ? " COMM FAIL" : "").toString());
                                            }
                                        } catch (Exception ex) {
                                            // A failed element is traced only at level 5. The
                                            // round continues with the next element, and this
                                            // element's slot is not refreshed.
                                            if (logLevel >= 5) {
                                                Utils.log("@ProtoProxy", new StringBuffer().append("X[").append(digitalInput.config.name).append("] get(adr=").append(address.toString()).append(")=error msg=").append(ex.getMessage()).toString());
                                            }
                                        }
                                    }
                                    continue;
                                } else {
                                    ++this.state;
                                    continue;
                                }
                            case 202:
                                this.state = 300;
                                continue;
                            case 300:
                                // Phase 300 writes each enabled bus-type-4 output's isOn state.
                                this.boolEntries = com.dornelia.config.AnalogOutputManager.getInstance().elementsByIndex.elements();
                                ++this.state;
                                continue;
                            case 301:
                                if (this.boolEntries.hasMoreElements()) {
                                    OutputElement busOutput = (OutputElement) this.boolEntries.nextElement();
                                    if (busOutput.config.source.busType == 4) {
                                        ConnectionOwner owner = (ConnectionOwner) com.dornelia.config.DeviceConfig.serials.elementAt(busOutput.config.source.channelIndex);
                                        // A disabled output has nothing to send, so it is skipped
                                        // without counting as activity.
                                        if (busOutput.isDisabled()) {
                                            continue;
                                        }
                                        ++activity;
                                        // Sampled once before the call, so the trace logs exactly
                                        // the value that was sent.
                                        boolean value = busOutput.isOn();
                                        try {
                                            address.set(owner.address, busOutput.config.source.kind, busOutput.config.source.index);
                                            espClient.writeElement(address, value, packet);
                                            if (!stopped) {
                                                // setRange(0, -1) follows a successful write. The
                                                // output is then left alone until it is no longer
                                                // disabled.
                                                busOutput.setRange(0, -1);
                                                resetSlot(busOutput.config.source);
                                            }
                                            if (logLevel >= 5) {
                                                Utils.log("@ProtoProxy", new StringBuffer().append("Y[").append(busOutput.config.name).append("] set(el ").append(address.toString()).append(", value=").append(value).append(")").append(stopped ? " COMM FAIL" : "").toString());
                                            }
                                        } catch (Exception ex) {
                                            if (logLevel >= 5) {
                                                Utils.log("@ProtoProxy", new StringBuffer().append("Y[").append(busOutput.config.name).append("] set(el ").append(address.toString()).append(", value=").append(value).append(")=error msg=").append(ex.getMessage()).toString());
                                            }
                                        }
                                    }
                                    continue;
                                } else {
                                    ++this.state;
                                    continue;
                                }
                            case 302:
                                this.state = 400;
                                continue;
                            case 400:
                                // handlersByAddress yields one Vector per address; only its first
                                // handler is read for that address.
                                this.listEntries = com.dornelia.config.ChannelManager.getInstance().handlersByAddress.elements();
                                ++this.state;
                                continue;
                            case 401:
                                if (this.listEntries.hasMoreElements()) {
                                    Vector vector = (Vector) this.listEntries.nextElement();
                                    AnalogInput channelEntry = (AnalogInput) vector.elementAt(0);
                                    if (channelEntry.config.source.busType == 4) {
                                        ConnectionOwner owner = (ConnectionOwner) com.dornelia.config.DeviceConfig.serials.elementAt(channelEntry.config.source.channelIndex);
                                        ++activity;
                                        try {
                                            address.set(owner.address, channelEntry.config.source.kind, channelEntry.config.source.index);
                                            espClient.readElement(address, packet);
                                            if (!stopped) {
                                                // The raw packet data is stored through
                                                // ChannelManager, keyed by the element's source
                                                // rather than by the handler object.
                                                com.dornelia.config.ChannelManager.getInstance().setRawValue(channelEntry.config.source, packet.data);
                                                resetSlot(channelEntry.config.source);
                                            }
                                            if (logLevel >= 5) {
                                                Utils.log("@ProtoProxy", new StringBuffer().append("A[").append(channelEntry.config.name).append("] get(el ").append(address.toString()).append(")=").append(packet.dataHex()).append(stopped ? " COMM FAIL" : "").toString());
                                            }
                                        } catch (Exception ex) {
                                            if (logLevel >= 5) {
                                                Utils.log("@ProtoProxy", new StringBuffer().append("A[").append(channelEntry.config.name).append("] get(el ").append(address.toString()).append(")=error msg=").append(ex.getMessage()).toString());
                                            }
                                        }
                                    }
                                    continue;
                                } else {
                                    ++this.state;
                                    continue;
                                }
                            case 402:
                                this.state = 500;
                                continue;
                            case 500:
                                // Phase 500 writes each enabled registry value as its scaled
                                // integer, in the same way as the output phase.
                                this.listEntries = com.dornelia.config.ValueRegistry.getInstance().values.elements();
                                ++this.state;
                                continue;
                            case 501:
                                if (this.listEntries.hasMoreElements()) {
                                    ChannelEntry constValue = (ChannelEntry) this.listEntries.nextElement();
                                    if (constValue.config.source.busType == 4) {
                                        ConnectionOwner owner = (ConnectionOwner) com.dornelia.config.DeviceConfig.serials.elementAt(constValue.config.source.channelIndex);
                                        if (constValue.isDisabled()) {
                                            continue;
                                        }
                                        ++activity;
                                        // getScaledInt is read once, so the same number is both
                                        // written and traced.
                                        long scaledValue = constValue.getScaledInt();
                                        try {
                                            address.set(owner.address, constValue.config.source.kind, constValue.config.source.index);
                                            espClient.writeElement(address, scaledValue, packet);
                                            if (!stopped) {
                                                constValue.setRange(0, -1);
                                                resetSlot(constValue.config.source);
                                            }
                                            if (logLevel >= 5) {
                                                Utils.log("@ProtoProxy", new StringBuffer().append("B[").append(constValue.config.name).append("] set(el ").append(address.toString()).append(", value=").append(scaledValue).append(") ").append(stopped ? " COMM FAIL" : "").toString());
                                            }
                                        } catch (Exception ex) {
                                            if (logLevel >= 5) {
                                                Utils.log("@ProtoProxy", new StringBuffer().append("B[").append(constValue.config.name).append("] set(el ").append(address.toString()).append(", value=").append(scaledValue).append(")=error msg=").append(ex.getMessage()).toString());
                                            }
                                        }
                                    }
                                    continue;
                                } else {
                                    ++this.state;
                                    continue;
                                }
                            case 502:
                                this.state = 900;
                                continue;
                            // End of round: a one-second sleep comes before the activity check, so
                            // even an empty round waits before going idle.
                            case 900:
                                if (logLevel >= 5) {
                                    log(new StringBuffer().append("Round end, wait ").append(1000L).append(" ms").toString(), 5);
                                }
                                sleep(1000L);
                                // A round that touched no bus-type-4 element of any kind leaves
                                // polling for idle. Otherwise the next round starts at 150 with a
                                // fresh status read.
                                if (activity == 0) {
                                    this.state = 9950;
                                    continue;
                                }
                                this.state = 150;
                                continue;
                            // Entry to the firmware path. Each pass here closes leftovers, reopens
                            // the image file and reads info, and it moves to 2001 only when info
                            // reports isFault. Otherwise it calls requestBootloader and stays in
                            // 2000, so the whole sequence repeats on the next pass.
                            case 2000:
                                Utils.log("@ProtoProxy", "Entering bootloader ...");
                                // The stream and file that an earlier pass opened are closed first.
                                if (firmwareStream != null) {
                                    firmwareStream.close();
                                }
                                if (firmwareFile != null) {
                                    firmwareFile.close();
                                }
                                // The image is opened from a fixed file URL; if the file is
                                // missing, the update is abandoned and the machine restarts from
                                // 0.
                                firmwareFile = (FileConnection) Connector.open("file:///A:/firmware-slavems.xbin", Connector.READ_WRITE);
                                if (!firmwareFile.exists()) {
                                    Utils.log("@ProtoProxy", "[ ERROR ] - File with firmware not found! (file:///A:/firmware-slavems.xbin)");
                                    this.state = 0;
                                    continue;
                                }
                                // The long file size is narrowed to int, and the block loop
                                // compares offsets against that int.
                                firmwareSize = (int) firmwareFile.fileSize();
                                espClient.readInfo(info);
                                log(new StringBuffer().append("info, productNumber=0x").append(HexFormat.toHex(info.productNumber, 8)).append(" productVersion=0x").append(HexFormat.toHex(info.productVersion, 8)).append(" hwVariant=").append(info.hwVariant).toString(), 0);
                                if (info.isFault()) {
                                    ++this.state;
                                    continue;
                                }
                                espClient.requestBootloader();
                                continue;
                            case 2001:
                                Utils.log("@ProtoProxy", new StringBuffer().append("Slave firmware update BEGIN, file='file:///A:/firmware-slavems.xbin' size=0x").append(HexFormat.toHex(firmwareSize, 8)).toString());
                                // Streaming starts at offset 0 with the retry counter and the
                                // failure flag cleared.
                                firmwareStream = firmwareFile.openDataInputStream();
                                firmwareOffset = 0;
                                retryCount = 0;
                                firmwareFailed = false;
                                ++this.state;
                                continue;
                            case 2002:
                                // State 2002 loads the next block, 2003 sends it and 2004
                                // finishes. A 300-byte image, for example, goes out as 128, 128
                                // and 44 bytes at offsets 0, 128 and 256; at offset 300 the
                                // machine skips 2003 and jumps to 2004.
                                if (firmwareOffset >= firmwareSize) {
                                    this.state += 2;
                                    continue;
                                }
                                blockSize = firmwareSize - firmwareOffset;
                                if (blockSize > 128) {
                                    blockSize = 128;
                                }
                                // The block is filled completely; an end of stream before that
                                // throws.
                                firmwareStream.readFully(buffer, 0, blockSize);
                                ++this.state;
                                continue;
                            case 2003:
                                try {
                                    // Progress is logged every 4096 bytes, which is every 32 full
                                    // blocks, whatever the logLevel.
                                    if (firmwareOffset % 4096 == 0) {
                                        Utils.log("@ProtoProxy", new StringBuffer().append("block fwpos=0x").append(HexFormat.toHex(firmwareOffset, 8)).append("/0x").append(HexFormat.toHex(firmwareSize, 8)).toString());
                                    }
                                    if (logLevel >= 5) {
                                        if (retryCount == 0) {
                                            Utils.log("@ProtoProxy", new StringBuffer().append("block fwpos=0x").append(HexFormat.toHex(firmwareOffset, 8)).append(" fwlen=0x").append(HexFormat.toHex(blockSize, 2)).toString());
                                        } else {
                                            Utils.log("@ProtoProxy", new StringBuffer().append("block fwpos=0x").append(HexFormat.toHex(firmwareOffset, 8)).append(" fwlen=0x").append(HexFormat.toHex(blockSize, 2)).append(" #").append(retryCount + 1).toString());
                                        }
                                    }
                                    // On success the offset moves past the block, and the machine
                                    // returns to 2002 for the next one.
                                    espClient.writeFirmware(firmwareOffset, buffer, 0, blockSize);
                                    firmwareOffset += blockSize;
                                    retryCount = 0;
                                    --this.state;
                                    continue;
                                } catch (ProtocolException ex) {
                                    Utils.log("@ProtoProxy", new StringBuffer().append("block fwpos=0x").append(HexFormat.toHex(firmwareOffset, 8)).append(" fwlen=0x").append(HexFormat.toHex(blockSize, 2)).append(" #").append(retryCount + 1).toString());
                                    ++retryCount;
                                    if (retryCount > 3) {
                                        firmwareFailed = true;
                                        ++this.state;
                                    }
                                    continue;
                                }
                            case 2004:
                                try {
                                    Utils.log("@ProtoProxy", new StringBuffer().append("block fwpos=0x").append(HexFormat.toHex(firmwareOffset, 8)).append("/0x").append(HexFormat.toHex(firmwareSize, 8)).toString());
                                    // endFirmware receives 0 after a failed transfer and the fixed
                                    // non-zero constant otherwise. An error here is only logged,
                                    // and the closes below still run.
                                    espClient.endFirmware(firmwareFailed ? 0 : -1538695657);
                                    Utils.log("@ProtoProxy", "Slave firmware update END - result=OK");
                                } catch (ProtocolException ex) {
                                    Utils.log("@ProtoProxy", "Slave firmware update END - result=ERROR");
                                }
                                firmwareStream.close();
                                firmwareFile.close();
                                // The machine goes back to 110, so slots are rebuilt and the
                                // slave's fresh info chooses the branch again.
                                this.state = 110;
                                continue;
                            case 3000:
                                ++this.state;
                                continue;
                            // Analog loop: once per second it reads both inputs with the requested
                            // types. A SlaveException is logged, and the loop carries on.
                            case 3001:
                                try {
                                    int requestedType1;
                                    int requestedType2;
                                    requestedType1 = this.channelTypeA;
                                    requestedType2 = this.channelTypeB;
                                    espClient.readAnalog(requestedType1, requestedType2, analog);
                                    if (logLevel >= 5) {
                                        log(new StringBuffer().append("aa, ain1(A4)=").append(analog.ain1Value).append(" (f 0x").append(HexFormat.toHex(analog.ain1Flags, 2)).append(" t ").append(requestedType1).append("->").append(analog.ain1Type).append(") ain2(A3)=").append(analog.ain2Value).append(" (f 0x").append(HexFormat.toHex(analog.ain2Flags, 2)).append(" t ").append(requestedType2).append("->").append(analog.ain2Type).append(")").toString(), 4);
                                    }
                                    // At or above the version threshold, the first input feeds
                                    // channel4 with flags and the second feeds channel3. Below it,
                                    // the first feeds channel3 and the second channel4, without
                                    // flags. A reading is stored only when the type the slave
                                    // reports equals the requested type.
                                    if (this.productVersion >= 84344832L) {
                                        if (analog.ain1Type == requestedType1) {
                                            com.dornelia.config.ChannelManager.getInstance().setValue(com.dornelia.config.ChannelManager.channel4, analog.ain1Value, analog.ain1Flags);
                                        }
                                        if (analog.ain2Type == requestedType2) {
                                            com.dornelia.config.ChannelManager.getInstance().setValue(com.dornelia.config.ChannelManager.channel3, analog.ain2Value, analog.ain2Flags);
                                        }
                                    } else {
                                        if (analog.ain1Type == requestedType1) {
                                            com.dornelia.config.ChannelManager.getInstance().setValue(com.dornelia.config.ChannelManager.channel3, analog.ain1Value);
                                        }
                                        if (analog.ain2Type == requestedType2) {
                                            com.dornelia.config.ChannelManager.getInstance().setValue(com.dornelia.config.ChannelManager.channel4, analog.ain2Value);
                                        }
                                    }
                                } catch (SlaveException ex) {
                                    log(new StringBuffer().append("[ EXCEPTION ] - '").append(ex.getMessage()).toString(), 4);
                                }
                                ++this.state;
                                continue;
                            case 3002:
                                sleep(1000L);
                                this.state = 3001;
                                continue;
                            // Networked mode starts here: each setting is written, applyConfig
                            // commits them, and the connectivity timer starts.
                            case 4000:
                                log("Writing configuration.", 4);
                                espClient.setParam("enable", com.dornelia.config.DeviceConfig.cmlConfig.isEnabled());
                                espClient.setParam("host", com.dornelia.config.DeviceConfig.cmlConfig.host);
                                // protocol 1 maps to ssl, and every other value maps to tcp.
                                if (com.dornelia.config.DeviceConfig.cmlConfig.protocol == 1) {
                                    espClient.setParam("protocol", "ssl");
                                } else {
                                    espClient.setParam("protocol", "tcp");
                                }
                                espClient.setParam("port", com.dornelia.config.DeviceConfig.cmlConfig.port);
                                // A non-empty access token is sent as the username in place of the
                                // MQTT username. password, lwt and lwm are always sent empty.
                                if (com.dornelia.config.DeviceConfig.accessToken.length() > 0) {
                                    espClient.setParam("username", com.dornelia.config.DeviceConfig.accessToken);
                                } else {
                                    espClient.setParam("username", com.dornelia.config.DeviceConfig.mqttConfig.username);
                                }
                                espClient.setParam("password", "");
                                espClient.setParam("client_id", com.dornelia.config.DeviceConfig.deviceCode);
                                espClient.setParam("interval", com.dornelia.config.DeviceConfig.cmlConfig.interval);
                                // keep_alive is twice the interval; an interval of 30 gives 60.
                                espClient.setParam("keep_alive", 2 * com.dornelia.config.DeviceConfig.cmlConfig.interval);
                                espClient.setParam("lwt", "");
                                espClient.setParam("lwm", "");
                                espClient.applyConfig();
                                this.lastWifiTime = Clock.now();
                                ++this.state;
                                continue;
                            case 4001:
                                // Bit 0 of inputMask is the default digital input, and bits 0 and
                                // 1 of dinMask are inputs 1 and 2. An absent element leaves its
                                // bit clear.
                                int inputMask = 0;
                                DelayedBinaryOutput defaultInput = com.dornelia.config.DigitalInputManager.getDefaultElement();
                                if (defaultInput != null && defaultInput.isOn()) {
                                    inputMask |= 1;
                                }
                                int dinMask = 0;
                                DelayedBinaryOutput input1 = (DelayedBinaryOutput) com.dornelia.config.DigitalInputManager.getInstance().elementsByIndex.get(new Integer(1));
                                if (input1 != null && input1.isOn()) {
                                    dinMask |= 1;
                                }
                                DelayedBinaryOutput input2 = (DelayedBinaryOutput) com.dornelia.config.DigitalInputManager.getInstance().elementsByIndex.get(new Integer(2));
                                if (input2 != null && input2.isOn()) {
                                    dinMask |= 2;
                                }
                                // A missing analog channel is sent as NaN rather than zero.
                                AnalogInput analog3 = (AnalogInput) com.dornelia.config.ChannelManager.getInstance().channelsByIndex.get(new Integer(3));
                                float a3 = Float.NaN;
                                if (analog3 != null) {
                                    a3 = (float) analog3.filteredValue;
                                }
                                AnalogInput analog4 = (AnalogInput) com.dornelia.config.ChannelManager.getInstance().channelsByIndex.get(new Integer(4));
                                float a4 = Float.NaN;
                                if (analog4 != null) {
                                    a4 = (float) analog4.filteredValue;
                                }
                                // Outputs 5 and 6 are the two outputs mirrored to and from the
                                // slave.
                                OutputElement outputElement = (OutputElement) com.dornelia.config.AnalogOutputManager.getInstance().elementsByIndex.get(new Integer(5));
                                boolean doutState = false;
                                if (outputElement != null) {
                                    doutState = outputElement.isOn();
                                }
                                OutputElement output6 = (OutputElement) com.dornelia.config.AnalogOutputManager.getInstance().elementsByIndex.get(new Integer(6));
                                boolean output6State = false;
                                if (output6 != null) {
                                    output6State = output6.isOn();
                                }
                                // The load reading is converted to a percentage before it is sent
                                // as battery.
                                float loadValue = SlaveThread.create().getLoad();
                                float battery = com.dornelia.config.StatusDispatcher.voltageToPercent(loadValue);
                                // A difference between the output's current state and the last
                                // known state is recorded as a local change. The flag stays set
                                // until the slave echoes the same state.
                                if (doutState != this.input1State) {
                                    this.input1Changed = true;
                                }
                                this.input1State = doutState;
                                if (output6State != this.input2State) {
                                    this.input2Changed = true;
                                }
                                this.input2State = output6State;
                                // bits 0/2: output states, bits 1/3: locally changed flags
                                int dout = 0 | (this.input1State ? 1 : 0) | (this.input1Changed ? 2 : 0) | (this.input2State ? 4 : 0) | (this.input2Changed ? 8 : 0);

                                if (logLevel >= 5) {
                                    Utils.log("@ProtoProxy", new StringBuffer().append("IOq - iin=").append(HexFormat.toHex(inputMask, 2)).append("  dout=").append(HexFormat.toHex(dout, 2)).append(" din=").append(HexFormat.toHex(dinMask, 2)).append(" a3=").append(a3).append(" a4=").append(a4).append(" bat=").append(battery).toString());
                                }

                                // ioCounter is passed and then incremented, so exchanges carry 0,
                                // 1, 2 and so on, and the reply fills ioState. As a dout example,
                                // output 5 just switched on with output 6 still off gives 1|2 =
                                // 0x03.
                                espClient.exchangeIo(inputMask, dinMask, dout, a3, a4, battery, ioCounter++, ioState, ModemController.getInstance().signalStrength);
                                int respValue = ioState.dout;
                                boolean respOut1 = (respValue & 1) != 0;
                                boolean respChg1 = (respValue & 2) != 0;
                                // Reply bit 0 is the slave's view of output 5, and bit 1 is its
                                // change flag. Agreement acknowledges any local change and clears
                                // the flag. Disagreement with the change flag set adopts the
                                // slave's state and switches output 5. Disagreement without it
                                // keeps the local state, which is sent again next cycle.
                                if (this.input1State == respOut1) {
                                    if (this.input1Changed) {
                                        this.input1Changed = false;
                                    }
                                } else if (respChg1) {
                                    this.input1State = respOut1;
                                    // A MessageException from switching is ignored. The output
                                    // then keeps its old state, which the next cycle sees as a
                                    // difference and reports as a local change.
                                    try {
                                        if (this.input1State) {
                                            com.dornelia.config.AnalogOutputManager.getInstance().turnOn(5);
                                        } else {
                                            com.dornelia.config.AnalogOutputManager.getInstance().turnOff(5);
                                        }
                                    } catch (MessageException ex) {
                                    }
                                }
                                // Output 6 is reconciled the same way, using reply bits 2 and 3.
                                boolean respOut2 = (respValue & 4) != 0;
                                boolean respChg2 = (respValue & 8) != 0;
                                if (this.input2State == respOut2) {
                                    if (this.input2Changed) {
                                        this.input2Changed = false;
                                    }
                                } else if (respChg2) {
                                    this.input2State = respOut2;
                                    try {
                                        if (this.input2State) {
                                            com.dornelia.config.AnalogOutputManager.getInstance().turnOn(6);
                                        } else {
                                            com.dornelia.config.AnalogOutputManager.getInstance().turnOff(6);
                                        }
                                    } catch (MessageException ex) {
                                    }
                                }
                                if (logLevel >= 5) {
                                    Utils.log("@ProtoProxy", new StringBuffer().append("IOr - iout=").append(HexFormat.toHex(ioState.outputState, 2)).append(" dout=").append(HexFormat.toHex(ioState.dout, 2)).append(" rtc=").append(HexFormat.toHex(ioState.rtc, 8)).append(" uptime=").append(ioState.upTime).append(" btState=").append(ioState.btState).toString());
                                }
                                // outputState bits: 0 is power input, 1 is configured, 2 is backup
                                // power.
                                this.hasPowerInput = (ioState.outputState & 1) != 0;
                                this.configured = (ioState.outputState & 2) != 0;
                                this.hasBackupPower = (ioState.outputState & 4) != 0;
                                // Slot 9 gets 3 for power without backup, 1 for both, and 0 when
                                // there is no power input. Slot 10 gets 3 when btState bit 1 or 2
                                // is set, 1 when only bit 0 is set, and 0 otherwise.
                                if (this.hasPowerInput && !this.hasBackupPower) {
                                    SlaveThread.create().setValue(9, 3);
                                } else if (this.hasPowerInput && this.hasBackupPower) {
                                    SlaveThread.create().setValue(9, 1);
                                } else {
                                    SlaveThread.create().setValue(9, 0);
                                }
                                if ((ioState.btState & 6) != 0) {
                                    SlaveThread.create().setValue(10, 3);
                                } else if ((ioState.btState & 1) == 1) {
                                    SlaveThread.create().setValue(10, 1);
                                } else {
                                    SlaveThread.create().setValue(10, 0);
                                }
                                // refreshInputs is requested only when either mask differs from
                                // the previous exchange.
                                if (this.lastInputMask != inputMask || this.lastDinMask != dinMask) {
                                    this.lastInputMask = inputMask;
                                    this.lastDinMask = dinMask;
                                    espClient.refreshInputs();
                                }
                                ++this.state;
                                continue;
                            case 4002:
                                // A slave that no longer reports itself configured sends the
                                // machine back to 0, which rereads info and writes the
                                // configuration again in 4000.
                                if (this.configured) {
                                    ++this.state;
                                } else {
                                    Utils.log("@ProtoProxy", "esp32 - configuration lost -> reinit");
                                    this.state = 0;
                                }
                                continue;
                            case 4003:
                                // Connectivity watchdog. Both power flags refresh the timer.
                                // Otherwise the slave is restarted after 120000 Clock units when
                                // btState bit 1 or 2 is set, and after 60000 when neither is,
                                // counted from the last refresh or configuration write. For
                                // example, with no power input and neither bit set, 60001 units
                                // after state 4000 trigger a restart.
                                boolean hasPowerInput = this.hasPowerInput;
                                boolean hasBackupPower = this.hasBackupPower;
                                boolean wifiOnline = (ioState.btState & 6) != 0;
                                boolean restartNeeded = false;
                                if (hasPowerInput && hasBackupPower) {
                                    this.lastWifiTime = Clock.now();
                                } else if (wifiOnline) {
                                    if (Clock.hasElapsed(this.lastWifiTime, 120000L)) {
                                        restartNeeded = true;
                                    }
                                } else {
                                    if (Clock.hasElapsed(this.lastWifiTime, 60000L)) {
                                        restartNeeded = true;
                                    }
                                }
                                // A restart goes through state 0, so info is read again and the
                                // configuration is rewritten before I/O resumes.
                                if (restartNeeded) {
                                    Utils.log("@ProtoProxy", "esp32 - too long without wifi and mqtt -> restart");
                                    espClient.restart();
                                    this.state = 0;
                                } else {
                                    ++this.state;
                                }
                                continue;
                            case 4004:
                                // readUpdate runs once per request. pollUpdate then runs every
                                // cycle, and bit 0x80 in its flags restarts both the slave and the
                                // machine.
                                if (this.pendingUpdate) {
                                    this.pendingUpdate = false;
                                    espClient.readUpdate(updateState);
                                    Utils.log("@ProtoProxy", new StringBuffer().append("esp32 update start - state=").append(updateState.getState()).append(" detail1=").append(HexFormat.toHex(updateState.detail1, 2)).append(" detail2=").append(HexFormat.toHex(updateState.detail2, 2)).toString());
                                }
                                espClient.pollUpdate(updateState);
                                log(new StringBuffer().append("esp32 update - state=").append(updateState.getState()).append(" detail1=").append(HexFormat.toHex(updateState.detail1, 2)).append(" detail2=").append(HexFormat.toHex(updateState.detail2, 2)).toString(), 5);
                                if ((updateState.flags & 0x80) != 0) {
                                    espClient.restart();
                                    this.state = 0;
                                } else {
                                    ++this.state;
                                }
                                continue;
                            case 4005:
                                // The pending flag is cleared before the length check, so a body
                                // over 2048 characters is dropped. The thrown Exception reaches
                                // the general handler, which reconnects through 9990.
                                if (this.mqttPending) {
                                    this.mqttPending = false;
                                    if (this.mqttBody.length() > 2048) {
                                        throw new Exception(new StringBuffer().append("sMqttPublishBody too long. ").append(this.mqttBody.length()).append(" > 2048").toString());
                                    }
                                    // getBytes uses the platform default encoding, and the chunks
                                    // and the published length count those bytes.
                                    byte[] bodyBytes = this.mqttBody.getBytes();
                                    int offset = 0;
                                    // The body goes out in 128-byte chunks at matching buffer
                                    // offsets. For example, 300 bytes are written as 128 at 0, 128
                                    // at 128 and 44 at 256, and publishMqtt then sends 300 bytes
                                    // from offset 0 under the topic. An empty body writes no chunk
                                    // and publishes length 0.
                                    while (offset < bodyBytes.length) {
                                        int chunkSize = 128;
                                        if (bodyBytes.length - offset < 128) {
                                            chunkSize = bodyBytes.length - offset;
                                        }
                                        log("esp32 CMD_MQBFR_WRITE()", 5);
                                        espClient.writeBuffer(offset, bodyBytes, offset, chunkSize);
                                        offset += 128;
                                    }
                                    log(new StringBuffer().append("esp32 CMD_MQBFR_WRITE(topic=").append(this.mqttTopic).append(")").toString(), 5);
                                    // Publishing happens only after every chunk is in the buffer.
                                    espClient.publishMqtt(0, bodyBytes.length, this.mqttTopic);
                                }
                                ++this.state;
                                continue;
                            case 4006:
                                // A one-second cycle leads back to the I/O exchange in 4001.
                                sleep(1000L);
                                this.state = 4001;
                                continue;
                            case 9950:
                                // Idle: the slave is reconfigured with protocol 0 and the same
                                // serial settings. Its status is then read every 5 seconds until a
                                // restart or reset request leaves this loop.
                                espClient.stop();
                                parseSerialConfig(com.dornelia.config.DeviceConfig.localConfig.serialConfig);
                                espClient.configure(0, this.baudRate, this.bitsPerChar, this.parityMode, 0, (int) (com.dornelia.config.DeviceConfig.general.timeoutSeconds * 1000.0), (int) (com.dornelia.config.DeviceConfig.general.roundSeconds * 1000.0), com.dornelia.config.DeviceConfig.localConfig.paramA, com.dornelia.config.DeviceConfig.localConfig.paramB);
                                ++this.state;
                                continue;
                            case 9951:
                                try {
                                    espClient.readStatus(status);
                                    if (logLevel >= 5) {
                                        Utils.log("@ProtoProxy", new StringBuffer().append("IDLE STATE - comm=").append(status.comm).append(", protocol=").append(status.protocol).append(", uptime=").append(status.uptime).toString());
                                    }
                                } catch (SlaveException ex) {
                                    log(new StringBuffer().append("[ EXCEPTION ] - '").append(ex.getMessage()).toString(), 4);
                                }
                                ++this.state;
                                continue;
                            case 9952:
                                sleep(5000L);
                                this.state = 9951;
                                continue;
                            case 9990:
                                // Reconnect: the client and connection are dropped, the thread
                                // waits 5 seconds, and the null connection makes the next pass
                                // reopen the port.
                                closeConnection();
                                sleep(5000L);
                                this.state = 0;
                                continue;
                            // Any state without a case of its own restarts at 0.
                            default:
                                this.state = 0;
                                continue;
                        }
                    } catch (SlaveException ex) {
                        // Slave failures leave state unchanged, so the failed step is retried on
                        // the next pass without delay.
                        log(new StringBuffer().append("[ EXCEPTION ] - '").append(ex.getMessage()).toString(), 4);
                    }
                } catch (ConnectionException ex) {
                    // Connection failures are handled the same way: logged, with the state left
                    // for a retry.
                    log(new StringBuffer().append("[ EXCEPTION ] - '").append(ex.getMessage()).toString(), 4);
                }
            } catch (InterruptedException ex) {
                // Interrupts, such as one from stopRunning during a sleep, only return to the loop
                // test; state is unchanged.
                continue;
            } catch (Exception ex) {
                // Any other exception logs the state, waits a second and forces a reconnect
                // through 9990.
                log(new StringBuffer().append("[ EXCEPTION ] - '").append(ex.toString()).append("';machine=").append(this.state).toString(), 2);
                try {
                    sleep(1000L);
                } catch (InterruptedException interrupted) {
                    interrupted.printStackTrace();
                }
                ex.printStackTrace();
                this.state = 9990;
            }
        }
        // Runs once the loop ends: the port is released and configuration callbacks stop.
        closeConnection();
        com.dornelia.config.DeviceConfig.unregisterListener(this);
        log("Thread finished.", 4);
    }

    /**
     * Called after a successful element exchange while the round is not stopped. It refreshes the
     * slot's timestamp, posts 11008 plus the slot index if the slot had timed out (state 1), and
     * then marks the slot alive (0). The key's channelIndex must lie within slaveSlots.
     */
    private void resetSlot(CalibrationKey key) {
        int index = key.channelIndex;
        this.slaveSlots[index].lastTimestamp = Clock.now();
        if (this.slaveSlots[index].state == 1) {
            try { com.dornelia.config.EventDispatcher.getInstance().postEvent(11008 + index); } catch (InterruptedException e) { }
        }
        this.slaveSlots[index].state = 0;
    }

    /**
     * Runs every 2000 units from run. Variant 21 checks only slot 0; other protocols check slots 1
     * to length-1, leaving slot 0 unchecked.
     */
    private void pollSlots() {
        if (isVariant21()) {
            checkSlotTimeout(0, this.slaveSlots[0]);
        } else {
            for (int index = 1; index < this.slaveSlots.length; ++index) {
                checkSlotTimeout(index, this.slaveSlots[index]);
            }
        }
    }

    /**
     * Only slots in state 0 or -1 are checked; a timed-out slot stays at 1 until resetSlot revives
     * it. The limit is owner.timeout times 100 Clock units, so a timeout of 30 allows 3000 units
     * since the last success.
     */
    private void checkSlotTimeout(int slotIndex, DeviceState slot) {
        if (slot == null) return;
        if (slot.state == 0 || slot.state == -1) {
            ConnectionOwner config = slot.owner;
            if (Clock.now() - slot.lastTimestamp > config.timeout * 100) {
                // Only the change from live (0) posts 10752 plus the slot index; a slot at -1
                // becomes 1 without an event.
                if (slot.state == 0) {
                    try { com.dornelia.config.EventDispatcher.getInstance().postEvent(10752 + slotIndex); } catch (InterruptedException e) { }
                }
                slot.state = 1;
                Enumeration input;
                DelayedBinaryOutput digitalInput;
                // When the slot times out, every bus-type-4 element on this channel in all four
                // registries gets setStart(129, -1).
                for (input = com.dornelia.config.DigitalInputManager.getInstance().elementsByIndex.elements(); input.hasMoreElements(); ) {
                    digitalInput = (DelayedBinaryOutput) input.nextElement();
                    if (digitalInput.config.source.channelIndex == slotIndex && digitalInput.config.source.busType == 4) {
                        digitalInput.setStart(129, -1);
                    }
                }
                Enumeration output;
                OutputElement outputElement;
                for (output = com.dornelia.config.AnalogOutputManager.getInstance().elementsByIndex.elements(); output.hasMoreElements(); ) {
                    outputElement = (OutputElement) output.nextElement();
                    if (outputElement.config.source.channelIndex == slotIndex && outputElement.config.source.busType == 4) {
                        outputElement.setStart(129, -1);
                    }
                }
                Enumeration channel;
                AnalogInput channelEntry;
                for (channel = com.dornelia.config.ChannelManager.getInstance().channelsByIndex.elements(); channel.hasMoreElements(); ) {
                    channelEntry = (AnalogInput) channel.nextElement();
                    if (channelEntry.config.source.channelIndex == slotIndex && channelEntry.config.source.busType == 4) {
                        channelEntry.setStart(129, -1);
                    }
                }
                Enumeration value;
                ChannelEntry entry;
                for (value = com.dornelia.config.ValueRegistry.getInstance().values.elements(); value.hasMoreElements(); ) {
                    entry = (ChannelEntry) value.nextElement();
                    if (entry.config.source.channelIndex == slotIndex && entry.config.source.busType == 4) {
                        entry.setStart(129, -1);
                    }
                }
            }
        }
    }

    /**
     * Leaves commConnection null, so the next loop pass reopens the port and creates a new client.
     */
    private void closeConnection() {
        if (espClient != null) {
            espClient.close();
            espClient = null;
        }
        this.commConnection = null;
    }

    /**
     * Routes a reset request by mode. Networked mode queues an update check for 4004; any other
     * mode takes the firmware path at the top of the next pass.
     */
    public final void requestReset() {
        if (this.esp32Mode) {
            this.pendingUpdate = true;
        } else {
            this.resetRequested = true;
        }
    }

    /**
     * Resets to 115200, 8 bits and no parity, then applies name=value tokens separated by ';'.
     * Names match without regard to case, unknown names are ignored, and later tokens override
     * earlier ones. A blank string keeps the reset values. Any exception, such as from a
     * non-numeric baudrate or a null string, replaces all three with 19200, 8 and even parity. For
     * example, baudrate=9600;parity=odd gives 9600, 8 and 1.
     */
    private void parseSerialConfig(String config) {
        this.baudRate = 115200;
        this.bitsPerChar = 8;
        this.parityMode = 0;
        try {
            String msg = config.trim();
            if (msg.length() == 0) {
                return;
            }
            Vector params = HexFormat.split(msg, ';');
            Enumeration tokens = params.elements();
            while (tokens.hasMoreElements()) {
                String token = (String) tokens.nextElement();
                Vector pair = HexFormat.split(token, '=');
                String name = (String) pair.elementAt(0);
                String value = (String) pair.elementAt(1);
                if (name.equalsIgnoreCase("baudrate")) {
                    this.baudRate = Integer.parseInt(value);
                } else if (name.equalsIgnoreCase("bitsperchar")) {
                    this.bitsPerChar = Integer.parseInt(value);
                } else if (name.equalsIgnoreCase("parity")) {
                    // Any parity other than even or odd, including none, maps to 0.
                    if (value.equalsIgnoreCase("even")) {
                        this.parityMode = 2;
                    } else if (value.equalsIgnoreCase("odd")) {
                        this.parityMode = 1;
                    } else {
                        this.parityMode = 0;
                    }
                }
            }
        } catch (Exception ex) {
            Utils.log("@ProtoProxy", new StringBuffer().append("[EXCEPTION] - ").append(ex.getMessage()).toString());
            this.baudRate = 19200;
            this.bitsPerChar = 8;
            this.parityMode = 2;
        }
    }

    /**
     * Protocol 21 is the only one whose status can stop a round and whose slot 0 is polled.
     */
    private static boolean isVariant21() {
        return com.dornelia.config.DeviceConfig.localConfig.slaveProtocol == 21;
    }

    /**
     * Builds a JSON-RPC 2.0 request with method multi that carries flags, text, the event id and
     * the target entries as users, then queues it for state 4005. Outside networked mode the call
     * does nothing. The request id and the topic suffix come from two separate nextMessageId
     * calls.
     */
    public final void publishMulti(Vector target, String text, ActionEntry flags, ActionList eventInfo) {
        if (!this.esp32Mode) {
            return;
        }
        JsonValue root = JsonValue.createObject();
        root.putString("jsonrpc", "2.0");
        root.putString("method", "multi");
        JsonValue params = JsonValue.createObject();
        params.putDouble("flags", flags.flags);
        params.putString("text", text);
        params.putDouble("eventid", eventInfo.id);
        JsonValue users = JsonValue.createArray();
        Enumeration phones = target.elements();
        while (phones.hasMoreElements()) {
            users.addString((String) phones.nextElement());
        }
        params.put("users", users);
        root.put("params", params);
        root.putDouble("id", com.dornelia.config.MqttService.getInstance().nextMessageId());
        this.mqttTopic = new StringBuffer().append(com.dornelia.config.MqttService.rpcRequestTopic).append(com.dornelia.config.MqttService.getInstance().nextMessageId()).toString();
        this.mqttBody = root.toString();
        this.mqttPending = true;
    }

    /**
     * Keys other than channel3 and channel4 are ignored. The new type is requested from the next
     * analog read in state 3001.
     */
    public final void setChannelType(CalibrationKey key, int theType) {
        if (key.equals(com.dornelia.config.ChannelManager.channel3)) {
            this.channelTypeB = theType;
        } else if (key.equals(com.dornelia.config.ChannelManager.channel4)) {
            this.channelTypeA = theType;
        }
    }

    /**
     * This phase needs no work here.
     */
    public final void onConfigChangedPhaseA() {
    }

    /**
     * Flags a restart on the shared instance only while running. The loop picks it up on its next
     * pass and rebuilds from 110.
     */
    public final void onConfigChangedPhaseB() {
        if (this.running) {
            SlaveProtocolThread.getInstance().restartRequested = true;
        }
    }

    /**
     * This phase needs no work here either.
     */
    public final void onConfigChangedPhaseC() {
    }
}
