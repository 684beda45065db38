/*
 * Runs a serial master poll loop on its own thread as a numbered state machine. It parses the
 * serial settings, opens COM0 and picks a protocol poller, then repeats rounds that read digital
 * inputs, write outputs, read analog values and write registered values, one point per loop pass.
 * Each successful transfer stamps its channel, and pollChannels compares those stamps with each
 * serial's timeout to notify or cancel silent channels or request a restart. Timeouts and
 * onConfigChangedPhaseB request restarts through flags that the loop checks after every step.
 * stopPolling, restarts and error recovery all tear down through closeConnection.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;

import com.dornelia.config.AnalogOutputManager;
import com.dornelia.config.ChannelManager;
import com.dornelia.config.ConfigListener;
import com.dornelia.config.DeviceConfig;
import com.dornelia.config.DigitalInputManager;
import com.dornelia.config.EventDispatcher;
import com.dornelia.config.ValueRegistry;

/**
 * Main comm driver. Opens the COM port and polls all I/O points continuously,
 * tracking per-channel timeouts.
 */
public final class CommandContext extends Thread
        implements ConfigListener
{
    /**
     * Current step of the run() state machine: 0 init, 100 open port, 110 build channels and
     * poller, 2000 to 2600 one polling round, 9980 unknown protocol, 9990 error recovery. States
     * 2101, 2201, 2301 and 2401 repeat, handling one point per pass.
     */
    private int state;
    /**
     * Loop condition for run(). startPolling sets it and stopPolling clears it from another
     * thread, and onConfigChangedPhaseB reads it.
     */
    private boolean running;

    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    private CommConnection connection = null;
    private String connectionString;

    /**
     * Set by pollChannels on a timeout or by onConfigChangedPhaseB. run() checks it after every
     * step, closes the connection and goes back to state 0.
     */
    private boolean restartRequested;
    /**
     * Reset at each round start (state 2000) and set by onChannelDone when any point completes, so
     * inside pollChannels it tells whether at least one transfer succeeded this round.
     */
    private boolean hasPendingWrite;

    /**
     * These cursors are kept as fields because each step handles a single element and then returns
     * to the loop. Each is replaced when its phase starts (2100, 2200, 2300, 2400).
     */
    private Enumeration readItems;
    private Enumeration writeItems;
    private Enumeration getRequests;
    private Enumeration setRequests;

    /**
     * Created in state 110 from slaveProtocol and set to null by closeConnection, so it is null
     * before the port is opened and after each teardown.
     */
    private Poller protocol;

    /**
     * Indexed like DeviceConfig.serials and key.channelIndex. It is empty until state 110 fills it.
     */
    private DeviceState[] channels;

    /**
     * Serial parameters parsed from the settings in state 100. They are only passed to
     * setDelayedWrite at each round start; the port itself is opened from the settings string.
     * Parity is 0 none, 1 odd, 2 even.
     */
    private int baudRate;
    private int dataBits;
    private int parity;
    /**
     * When true, state 110 reuses the channels array instead of rebuilding it, if it still has one
     * entry per serial.
     */
    private boolean channelFailed;

    /**
     * Starts in state 0 with 9600/7/even and an empty channels array. State 100 overwrites the
     * serial fields before anything reads them.
     */
    public CommandContext()
    {
        baudRate = 9600;
        dataBits = 7;
        parity = 2;
        running = false;
        inputStream = null;
        outputStream = null;
        connection = null;
        channels = new DeviceState[0];
        state = 0;

        // "?" marks that no port is open; closeConnection resets it to the same value.
        connectionString = "?";
    }

    /**
     * Shared instance made lazily by getInstance; onConfigChangedPhaseB sets its flags through it.
     */
    private static CommandContext instance = null;

    public static CommandContext getInstance()
    {
        if (instance == null)
        {
            instance = new CommandContext();
        }
        return instance;
    }

    /**
     * Lets callers test for the instance without creating one, as getInstance would.
     */
    public static boolean hasInstance()
    {
        if (instance != null) return true;
        return false;
    }

    /**
     * Sets running before start() so the new thread finds the loop condition true. Thread.start
     * may be called only once per thread, so a stopped instance cannot be started again through
     * this method.
     */
    public final void startPolling()
    {
        running = true;
        start();
    }

    /**
     * Clears running, tears down the port and poller on the caller's thread, then interrupts the
     * poll thread so a pending round delay or 5-second pause ends at once. run() swallows the
     * InterruptedException and the loop exits.
     */
    public final void stopPolling()
    {
        running = false;
        closeConnection();
        this.interrupt();
    }

    /**
     * Log level; higher values produce more output.
     */
    private int logLevel = 3;

    /**
     * Also forwards the level to a live poller; a poller created later gets it in state 110.
     */
    public final void setLogLevel(int value)
    {
        this.logLevel = value;

        if (protocol != null) protocol.setLogLevel(value);
    }

    public final int getLogLevel()
    {
        return logLevel;
    }

    /**
     * Prints only when the configured level is at least the message level. With the default 3,
     * messages at levels 0 and 2 appear and those at 4 and 5 do not.
     */
    private void log(String message, int level)
    {
        if (this.logLevel >= level)
        {
            Utils.log("@Comm", message);
        }
    }

    /**
     * Runs the state machine until running goes false. Each loop pass runs one switch case, which
     * sets the next state and breaks, so long phases spread over many passes and the restart check
     * below runs between them.
     */
    public final void run()
    {
        long timestamp;
        long wait;
        // One packet and one address object are reused for every transfer in every round; each
        // transfer overwrites them before use.
        ElementPacket packet = new ElementPacket();
        ElementAddress temp = new ElementAddress();

        restartRequested = false;
        channelFailed = false;

        // Registered for the thread's lifetime so configuration changes reach
        // onConfigChangedPhaseB; unregistered after the loop ends.
        DeviceConfig.registerListener(this);

        while (running)
        {
            try
            {
                switch (state)
                {
                    // init
                    case 0:
                    {
                        log("Init state", 0);
                        state = 100;
                        break;
                    }
                    // open port
                    case 100:
                    {
                        /**
                         * Configuration settings
                         * baudrate=115200;bitsperchar=8;stopbits=1;parity=none;
                         */
                        String settings = DeviceConfig.localConfig.serialConfig;
                        // s is reused: first for trimming and parsing, then reset to the raw
                        // settings to build the connection string.
                        String s = settings;

                        // Values used when the settings are empty or lack a key; each recognized
                        // key overrides one field.
                        this.baudRate = 115200;
                        this.dataBits = 8;
                        this.parity = 0;

                        try
                        {
                            s = s.trim();
                            if (s.length() != 0)
                            {
                                Vector commands;
                                Vector assignments;
                                Enumeration items;
                                String key;
                                String value;

                                // Each ';'-separated entry is split on '=' into a key and a value,
                                // matched ignoring case. For
                                // "baudrate=115200;bitsperchar=8;stopbits=1;parity=none;" this
                                // gives 115200, 8 and parity 0; stopbits matches no key and is
                                // ignored.
                                commands = HexFormat.split(s, ';');
                                items = commands.elements();
                                while (items.hasMoreElements())
                                {
                                    s = (String) items.nextElement();
                                    assignments = HexFormat.split(s, '=');
                                    key = (String) assignments.elementAt(0);
                                    value = (String) assignments.elementAt(1);

                                    if (key.equalsIgnoreCase("baudrate"))
                                    {
                                        this.baudRate = java.lang.Integer.parseInt(value);
                                    }
                                    else if (key.equalsIgnoreCase("bitsperchar"))
                                    {
                                        this.dataBits = java.lang.Integer.parseInt(value);
                                    }
                                    else if (key.equalsIgnoreCase("parity"))
                                    {
                                        // Any parity word other than even or odd, such as none,
                                        // gives 0.
                                        if (value.equalsIgnoreCase("even"))
                                        {
                                            this.parity = 2;
                                        }
                                        else if (value.equalsIgnoreCase("odd"))
                                        {
                                            this.parity = 1;
                                        }
                                        else
                                        {
                                            this.parity = 0;
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            // A non-numeric value makes parseInt throw and lands here. All three
                            // fields then reset to 19200, 8 and even, replacing any values already
                            // parsed.
                            Utils.log("@Comm", "[EXCEPTION] - " + ex.getMessage());
                            this.baudRate = 19200;
                            this.dataBits = 8;
                            this.parity = 2;
                        }

                        /**
                         * Open the port for I/O operations here.
                         */
                        try
                        {
                            // Used only when the settings string is empty.
                            String defaultFormat = "baudrate=9600;bitsperchar=7;stopbits=1;parity=even;";

                            s = settings;
                            if (s.length() == 0)
                            {
                                s = defaultFormat;
                            }

                            // The settings go between the port and flow-control parts unchanged,
                            // so they must end with ';'. With the default the result is
                            // comm:COM0;baudrate=9600;bitsperchar=7;stopbits=1;parity=even;autocts=off;autorts=off.
                            connectionString = "comm:COM0;" + s + "autocts=off;autorts=off";

                            log("Opening COM port - " + connectionString, 4);

                            // The true argument asks the connection to raise timeout exceptions.
                            connection = (CommConnection) Connector.open(connectionString, Connector.READ_WRITE, true);

                            // Open InputStream and DataOutputStream
                            this.inputStream = connection.openInputStream();
                            this.outputStream = connection.openDataOutputStream();

                            state = 110;
                        }
                        catch (IOException ioe)
                        {
                            // An open failure goes to 9990, which closes anything partly opened,
                            // waits 5 seconds and restarts from state 0.
                            log("[ERROR] - COM port open failed, connection string = '" + settings + "'", 4);
                            state = 9990;
                        }
                        break;
                    }
                    // set up channels and protocol
                    case 110:
                    {
                        // Don't create device states on a re-init, unless the number of serials changed
                        if (channelFailed == false || channels.length != DeviceConfig.serials.size())
                        {
                            // One timestamp is shared by all new channel states, so their timeouts
                            // all count from the same moment.
                            timestamp = Clock.now();
                            channels = new DeviceState[DeviceConfig.serials.size()];
                            for (int i = 0; i < channels.length; i++)
                            {
                                channels[i] = new DeviceState(this, (ConnectionOwner) DeviceConfig.serials.elementAt(i));
                                channels[i].lastTimestamp = timestamp;
                            }
                        }
                        else
                        {
                            // kept states take the serials (timeouts) of the current configuration
                            for (int i = 0; i < channels.length; i++)
                            {
                                channels[i].owner = (ConnectionOwner) DeviceConfig.serials.elementAt(i);
                            }
                        }

                        /**
                         * Instantiate comms protocol here.
                         */
                        switch (DeviceConfig.localConfig.slaveProtocol)
                        {
                            // Code 10 and code 20 each choose a poller class, and both get the
                            // port streams opened in state 100.
                            case 10:
                            {
                                protocol = new FatekPoller(inputStream, outputStream);

                                // timeoutSeconds is scaled by 1000 and truncated to int, so 1.5
                                // gives 1500.
                                protocol.setResponseTimeout((int) (DeviceConfig.general.timeoutSeconds * 1000.0));
                                // The protocol gets the log level, the same as in setLogLevel.
                                protocol.setLogLevel(logLevel);
                                // The poller runs as its own thread, which closeConnection
                                // interrupts and joins. It is started before the first round so
                                // the read and write calls below can use it.
                                protocol.startPolling();

                                state = 2000;
                                break;
                            }
                            case 20:
                            {
                                protocol = new ModbusRtuPoller(inputStream, outputStream);

                                protocol.setResponseTimeout((int) (DeviceConfig.general.timeoutSeconds * 1000.0));
                                protocol.setLogLevel(logLevel);
                                protocol.startPolling();

                                state = 2000;
                                break;
                            }
                            default:
                            {
                                // Any other protocol code parks the machine in 9980 with the port
                                // still open.
                                state = 9980;
                                break;
                            }
                        }
                        break;
                    }

                    // start of a master round
                    case 2000:
                    {
                        if (logLevel >= 5) log("Master round begin", 5);

                        // create() is called a second time for the cast. The settings are passed
                        // only when it returns a BoardControlThread, and any non-zero parity
                        // becomes true.
                        if (SlaveThread.create() instanceof BoardControlThread)
                        {
                            ((BoardControlThread) SlaveThread.create()).setDelayedWrite(this.baudRate, this.dataBits, this.parity != 0);
                        }

                        // Cleared at round start so pollChannels sees only this round's successes.
                        hasPendingWrite = false;
                        state = 2100;
                        break;
                    }
                    case 2100:
                    {
                        // Phase 2100 reads digital inputs. 2100 takes the cursor, each 2101 pass
                        // handles one point, and an empty cursor moves on through 2102 to 2200.
                        readItems = DigitalInputManager.getInstance().elementsByIndex.elements();
                        state++;
                        break;
                    }
                    case 2101:
                    {
                        if (readItems.hasMoreElements() == false)
                        {
                            state++;
                            break;
                        }

                        DelayedBinaryOutput dac = (DelayedBinaryOutput) readItems.nextElement();

                        // The point's channelIndex selects its serial, whose address goes into the
                        // request together with the point's kind and index.
                        ConnectionOwner connection = (ConnectionOwner) DeviceConfig.serials.elementAt(dac.config.source.channelIndex);

                        // Only points with busType 4 are polled; other points are skipped but
                        // still take one pass.
                        if (dac.config.source.busType == 4)
                        {
                            try
                            {
                                temp.set(connection.address, dac.config.source.kind, dac.config.source.index);
                                // If readBit throws, update and onChannelDone are skipped, so the
                                // channel's timestamp stays old and its timeout keeps running.
                                protocol.readBit(temp, packet);
                                dac.update(packet.valid, null);
                                onChannelDone(dac.config.source);
                                if (logLevel >= 5)
                                {
                                    Utils.log("@Comm", "X[" + dac.config.name + "] get(adr=" + temp.toString() + ")=" + packet.valid);
                                }
                            }
                            catch (Exception ex)
                            {
                                if (logLevel >= 5)
                                {
                                    Utils.log("@Comm", "X[" + dac.config.name + "] get(adr=" + temp.toString() + ")=error msg=" + ex.getMessage());
                                }
                            }
                        }
                        break;
                    }
                    case 2102:
                    {
                        state = 2200;
                        break;
                    }

                    case 2200:
                    {
                        // Phase 2200 writes digital outputs, one per 2201 pass, in the same
                        // pattern as 2100.
                        writeItems = AnalogOutputManager.getInstance().elementsByIndex.elements();
                        state++;
                        break;
                    }
                    case 2201:
                    {
                        if (writeItems.hasMoreElements() == false)
                        {
                            state++;
                            break;
                        }

                        // we only write I/O points that are dirty
                        OutputElement dac = (OutputElement) writeItems.nextElement();

                        ConnectionOwner connection = (ConnectionOwner) DeviceConfig.serials.elementAt(dac.config.source.channelIndex);

                        boolean newValue;

                        if (dac.config.source.busType == 4)
                        {
                            // Disabled points are skipped.
                            if (dac.isDisabled() == false)
                            {
                                newValue = dac.isOn();
                                try
                                {
                                    temp.set(connection.address, dac.config.source.kind, dac.config.source.index);
                                    protocol.writeBit(temp, newValue, packet);
                                    // Reached only when writeBit returned normally; a failed write
                                    // skips this and onChannelDone.
                                    dac.setRange(0, -1);
                                    if (logLevel >= 5)
                                    {
                                        Utils.log("@Comm", "Y[" + dac.config.name + "] set(el " + temp.toString() + ", value=" + newValue + ")");
                                    }
                                    onChannelDone(dac.config.source);
                                }
                                catch (Exception ex)
                                {
                                    if (logLevel >= 5)
                                    {
                                        Utils.log("@Comm", "Y[" + dac.config.name + "] set(el " + temp.toString() + ", value=" + newValue + ")=error msg=" + ex.getMessage());
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 2202:
                    {
                        state = 2300;
                        break;
                    }
                    case 2300:
                    {
                        // Phase 2300 reads analog values. Each element is a Vector of points, and
                        // only its first point builds the request; setRawValue stores the result
                        // under that point's source key.
                        getRequests = ChannelManager.getInstance().handlersByAddress.elements();
                        state++;
                        break;
                    }
                    case 2301:
                    {
                        if (getRequests.hasMoreElements() == false)
                        {
                            state++;
                            break;
                        }
                        Vector resources = (Vector) getRequests.nextElement();

                        AnalogInput adc = (AnalogInput) resources.elementAt(0);

                        ConnectionOwner connection = (ConnectionOwner) DeviceConfig.serials.elementAt(adc.config.source.channelIndex);

                        if (adc.config.source.busType == 4)
                        {
                            try
                            {
                                temp.set(connection.address, adc.config.source.kind, adc.config.source.index);
                                protocol.readValue(temp, packet);
                                ChannelManager.getInstance().setRawValue(adc.config.source, packet.data);
                                onChannelDone(adc.config.source);
                                if (logLevel >= 5)
                                {
                                    Utils.log("@Comm", "A[" + adc.config.name + "] get(el " + temp.toString() + ")=" + packet.dataHex());
                                }
                            }
                            catch (Exception ex)
                            {
                                if (logLevel >= 5)
                                {
                                    Utils.log("@Comm", "A[" + adc.config.name + "] get(el " + temp.toString() + ")=error msg=" + ex.getMessage());
                                }
                            }
                        }
                        break;
                    }
                    case 2302:
                    {
                        state = 2400;
                        break;
                    }
                    case 2400:
                    {
                        // Phase 2400 writes registered values taken from getScaledInt, in the same
                        // pattern as 2200.
                        setRequests = ValueRegistry.getInstance().values.elements();
                        state++;
                        break;
                    }
                    case 2401:
                    {
                        if (setRequests.hasMoreElements() == false)
                        {
                            state++;
                            break;
                        }

                        ChannelEntry dac = (ChannelEntry) setRequests.nextElement();

                        ConnectionOwner connection = (ConnectionOwner) DeviceConfig.serials.elementAt(dac.config.source.channelIndex);

                        long newValue;

                        if (dac.config.source.busType == 4)
                        {
                            // if it doesn't have a value pending, don't use it.
                            if (dac.isDisabled() == false)
                            {
                                newValue = dac.getScaledInt();

                                try
                                {
                                    temp.set(connection.address, dac.config.source.kind, dac.config.source.index);
                                    protocol.writeValue(temp, newValue, packet);
                                    dac.setRange(0, -1);
                                    if (logLevel >= 5)
                                    {
                                        Utils.log("@Comm", "B[" + dac.config.name + "] set(el " + temp.toString() + ", value=" + newValue + ")");
                                    }
                                    onChannelDone(dac.config.source);
                                }
                                catch (Exception ex)
                                {
                                    if (logLevel >= 5)
                                    {
                                        Utils.log("@Comm", "B[" + dac.config.name + "] set(el " + temp.toString() + ", value=" + newValue + ")=error msg=" + ex.getMessage());
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 2402:
                    {
                        state = 2500;
                        break;
                    }
                    // check channel timeouts
                    case 2500:
                    {
                        // Runs once per round, after all four phases, so hasPendingWrite covers
                        // the whole round.
                        pollChannels();
                        state = 2600;
                        break;
                    }
                    // delay until the next round
                    case 2600:
                    {
                        // roundSeconds is scaled to milliseconds and truncated, so 0.25 gives a
                        // 250 ms pause before the next round at 2000.
                        wait = (long) (DeviceConfig.general.roundSeconds * 1000.0);
                        if (logLevel >= 5) log("Master round end, wait " + wait + " ms", 5);
                        sleep(wait);
                        state = 2000;
                        break;
                    }
                    // unknown protocol
                    case 9980:
                    {
                        // The state does not change here, so the machine waits in 9980, 5 seconds
                        // per pass, until a restart request or stopPolling ends it.
                        sleep(5000);
                        break;
                    }
                    // close port, then start over
                    case 9990:
                    {
                        // There is no break, so after the pause control falls into default, which
                        // returns to state 0 and reopens the port.
                        closeConnection();
                        sleep(5000);
                    }
                    default:
                        // Also catches any unlisted state value.
                        state = 0;
                }

                // Checked after every single step, so a timeout or config change takes effect
                // between two points rather than at the end of a round. channelFailed is left set,
                // so state 110 keeps the existing channel states after the restart (while the
                // number of serials is unchanged).
                if (restartRequested)
                {
                    // A restart rebuilds nothing here; state 0 leads back through 100 and 110.
                    log("restarting ...", 0);
                    closeConnection();

                    this.state = 0;
                    this.restartRequested = false;
                }
            }
            catch (InterruptedException ex)
            {
            }
            catch (Exception ex)
            {
                // Any other exception from a step, including poller calls outside the per-point
                // try blocks, is logged at level 2 and leads to 9990 recovery.
                log("[ EXCEPTION ] - '" + ex.toString() + "';machine=" + state, 2);
                ex.printStackTrace();
                state = 9990;
            }
        }

        // Closes on the poll thread as well; closeConnection is synchronized with the call made by
        // stopPolling.
        closeConnection();

        DeviceConfig.unregisterListener(this);

        log("Thread finished.", 4);
    }

    /**
     * Called after each successful transfer. It marks the round as having a success, stamps the
     * point's channel with the current time and sets the channel's state to 0. A channel in state
     * 3, which only pollChannels sets when it cancels a channel, first posts event 11008 plus its
     * index, so channel 2 posts 11010.
     */
    private void onChannelDone(CalibrationKey key)
    {
        hasPendingWrite = true;

        // remember when this channel last was updated
        channels[key.channelIndex].lastTimestamp = Clock.now();
        if (channels[key.channelIndex].state == 3)
        {
            try { EventDispatcher.getInstance().postEvent(11008 + key.channelIndex); } catch (InterruptedException e) { }
        }
        channels[key.channelIndex].state = 0;
    }

    /**
     * Checks every channel except index 0 once per round against its serial's timeout. On a
     * timeout in a round with a success, the channel's points are cancelled at once and it goes to
     * state 3. With no success, a restart is requested and, while channel states are kept, the
     * next round's check finishes from state 1 or 2. State 3 stays until onChannelDone resets it
     * to 0.
     */
    private void pollChannels()
    {
        int timeout;
        boolean timeoutExpired;

        // skip first item
        for (int i = 1; i < channels.length; i++)
        {
            DeviceState state = channels[i];

            ConnectionOwner owner = state.owner;
            // The serial's timeout is multiplied by 100 and compared with the time since the last
            // success, in Clock.now units. A timeout of 30 allows a gap of 3000.
            timeout = owner.timeout * 100;

            timeoutExpired = (Clock.now() - state.lastTimestamp) > timeout;

            switch (state.state)
            {
                // Same as case 0, except no 10752 event is posted.
                case -1:
                {
                    if (timeoutExpired)
                    {
                        if (hasPendingWrite)
                        {
                            cancelChannel(i);
                            state.state = 3;
                        }
                        else
                        {
                            channelFailed = true;
                            restartRequested = true;
                            state.state = 2;
                        }
                    }
                    break;
                }
                case 0:
                {
                    if (timeoutExpired)
                    {
                        // With no success at all this round, the whole link counts as failed: a
                        // restart is requested, and state 1 makes the next check notify and
                        // cancel.
                        if (hasPendingWrite == false)
                        {
                            channelFailed = true;
                            restartRequested = true;
                            state.state = 1;
                        }
                        else
                        {
                            // Other channels answered this round, so only this one is notified and
                            // its points cancelled.
                            notifyChannel(i);
                            cancelChannel(i);
                            state.state = 3;
                        }
                    }
                    break;
                }
                case 1:
                {
                    notifyChannel(i);
                    cancelChannel(i);
                    state.state = 3;
                    break;
                }
                case 2:
                {
                    cancelChannel(i);
                    state.state = 3;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Posts event 10752 plus the channel index, so channel 3 posts 10755; an interrupted post is
     * dropped.
     */
    private static void notifyChannel(int i)
    {
        try { EventDispatcher.getInstance().postEvent((10752 + i)); } catch (InterruptedException e) { }
    }

    /**
     * Mass cancel all pending transactions on the specified channel
     * this will fail pending requests.
     */
    private static void cancelChannel(int chan)
    {
        // Scans all four point collections and calls setStart(129, -1) on each point whose source
        // channelIndex matches. Analog inputs come from channelsByIndex here, not from the
        // handlersByAddress view used for reading.
        Enumeration items = DigitalInputManager.getInstance().elementsByIndex.elements();
        while (items.hasMoreElements())
        {
            DelayedBinaryOutput item = (DelayedBinaryOutput) items.nextElement();

            if (item.config.source.channelIndex == chan)
            {
                item.setStart(129, -1);
            }
        }
        items = AnalogOutputManager.getInstance().elementsByIndex.elements();
        while (items.hasMoreElements())
        {
            OutputElement item = (OutputElement) items.nextElement();

            if (item.config.source.channelIndex == chan)
            {
                item.setStart(129, -1);
            }
        }
        items = ChannelManager.getInstance().channelsByIndex.elements();
        while (items.hasMoreElements())
        {
            AnalogInput item = (AnalogInput) items.nextElement();

            if (item.config.source.channelIndex == chan)
            {
                item.setStart(129, -1);
            }
        }
        items = ValueRegistry.getInstance().values.elements();
        while (items.hasMoreElements())
        {
            ChannelEntry item = (ChannelEntry) items.nextElement();
            if (item.config.source.channelIndex == chan)
            {
                item.setStart(129, -1);
            }
        }
    }

    // Synchronized: stopPolling runs it on the caller's thread while run() may run it too.
    private synchronized void closeConnection()
    {
        // Marks the port as closed before the teardown starts.
        connectionString = "?";

        if (protocol != null)
        {
            // Asks the poller to stop before its streams are closed under it.
            protocol.stopPolling();
        }

        if (outputStream != null)
        {
            try
            {
                // Each resource is set to null only after a successful close; if close throws, the
                // field keeps its reference.
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            }
            catch (IOException ex)
            {
            }
        }
        if (inputStream != null)
        {
            try
            {
                inputStream.close();
                inputStream = null;
            }
            catch (IOException ex)
            {
            }
        }
        if (connection != null)
        {
            try
            {
                connection.close();
                connection = null;
            }
            catch (IOException ex)
            {
            }
        }
        if (protocol != null)
        {
            try
            {
                // Interrupts the poller every 500 ms until its thread ends, then joins it. If the
                // calling thread is interrupted during a pause, the trace is printed and the wait
                // continues.
                while (protocol.isAlive() == true)
                {
                    protocol.interrupt();
                    try
                    {
                        sleep(500);
                    }
                    catch (InterruptedException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                protocol.join();
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
            // Clearing it lets state 110 create a fresh poller and keeps setLogLevel from reaching
            // a stopped one.
            protocol = null;
        }
    }

    /**
     * Nothing to do in this phase; the restart is requested in phase B.
     */
    public final void onConfigChangedPhaseA()
    {

    }

    /**
     * Runs on the notifying thread. It only sets flags, and the poll thread restarts after its
     * current step with channel states kept (rebuilt when the number of serials changed). It has
     * no effect while not polling.
     */
    public final void onConfigChangedPhaseB()
    {
        if (running)
        {
            CommandContext worker = CommandContext.getInstance();
            worker.channelFailed = true;
            worker.restartRequested = true;
        }
    }

    /**
     * Nothing to do in this phase either.
     */
    public final void onConfigChangedPhaseC()
    {

    }
}
