/*
 * Runs a background thread that serves a configurator program over one channel fixed at
 * construction: a USB serial port or a GPRS TCP socket. All protocol work happens in run(), a
 * state machine that connects and announces itself, collects CR-terminated header lines into
 * headerLines, lets parseHeader set command and bodyLength, reads the body, dispatches the
 * command, flushes pendingEvents and then waits for the next header. In USB mode the TESTMODE and
 * CONSOLE commands switch the loop to a line-based console until '#' is received. Any failure ends
 * in MS_CONN_FAILED, which closes the streams and restarts the cycle from MS_INIT. Every framed
 * reply goes through the synchronized sendFrame; other threads may call pushEvent to queue events
 * and keepAlive to send an ACK byte after 30 s of silence.
 */
package com.dornelia.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import unnamed.IoElement;
import unnamed.Clock;
import unnamed.CommandContext;
import unnamed.ConnectionOwner;
import unnamed.PriceParser;
import unnamed.DateUtil;
import unnamed.DelayedBinaryOutput;
import unnamed.FileEntry;
import unnamed.HexFormat;
import unnamed.ModemController;
import unnamed.ModemPort;
import unnamed.SlaveProtocolThread;
import unnamed.SlaveThread;
import unnamed.SmsMessage;
import unnamed.Utils;

/**
 * One instance owns at most one open connection at a time. begin() must be called once to start
 * run(), and shutdown() can stop it from another thread.
 */
public final class ConfiguratorThread
extends Thread
{
    /**
     * Used only by the console 'a' command. If setModem was never called, an 'a' line throws, and
     * the outer catch in run() then sends the machine to MS_CONN_FAILED.
     */
    private ModemPort modem = null;

    /**
     * logMessage prints a message when this value is greater than or equal to the message level.
     * With 4, levels 0 to 4 are printed and the level-5 FIRMWARE trace is suppressed.
     */
    private int logLevel = 4; // default = INFO
    /**
     * Updated by every sendFrame and by keepAlive. keepAlive compares it with the current time to
     * decide whether 30 s have passed without output.
     */
    private long lastActivityTime;

    // kluzne linky
    private Vector /* <String> */ controlLines;
    /**
     * Opened in MS_CONN and set back to null by closeStreams once it has been closed.
     */
    private InputStream inputStream = null;
    /**
     * While this is null, sendFrame returns without writing and keepAlive reports failure.
     */
    private OutputStream outputStream = null;

    /**
     * Kept only so that closeStreams can close the underlying CommConnection or SocketConnection
     * after both streams are closed.
     */
    private Connection connection = null;
    /**
     * Holds the message of the last failed connect, read or exception. It is printed by the GPRS
     * branch of MS_CONN_FAILED.
     */
    private String lastError = "?";
    /**
     * Loop condition of run(). It is set by begin() and cleared by shutdown, by ENDSESSION, by
     * QUIT and by the console 'q' command.
     */
    private boolean running = false;
    /**
     * Current machine state. It is written only by run(); keepAlive and the send methods do not
     * look at it.
     */
    private int state;
    
    /**
     * Compared only against NLT_SERIL in isUsbMode, so every other value selects the GPRS socket
     * path.
     */
    private final int mode; // NLT_SERIL = USB

    // poslaný connection string pro síťovou komunikaci
    private String connectionString = "";

    // verze protokolu posilana v HELLO
    private static final String ProtocolVer = "2";
    /**
     * Non-empty, trimmed header lines of the command being received. MS_HEADER_1 replaces it with
     * a new Vector as soon as fresh bytes are available.
     */
    private Vector headerLines; // hlavicka commandu - radka Stringu
    /**
     * Set from the first token of the first header line. MS_COMMAND upper-cases and trims it
     * before matching by prefix.
     */
    private String command; // zparsovany commnand
    /**
     * Set to 0 by parseHeader when the second token is missing or not a decimal number, and left
     * at that value when the token is negative.
     */
    private int bodyLength; // zparsovana delka body
    /**
     * Refreshed whenever MS_HEADER runs. MS_HEADER_2 uses it to abandon an unterminated header
     * after 4 s.
     */
    private long lastReadTime;
    /**
     * LIFO queue of event strings, kept at no more than 10 entries by pushEvent and emptied in
     * MS_EVENTS after every configurator command.
     */
    private final Stack pendingEvents; // fronta s udalostmi ktere se chysta odeslat Configuratorovi

    // -------------------------------------------------------------------
    private static final int NLT_SERIL = 0; // comunikuje pres seriovy port (napr. USB)
    //-------------------------------------------------------------------

    // staovy automat
    private static final int MS_INIT = 0;
    private static final int MS_CONN = 100;
    /**
     * MS_HEADER through MS_HEADER_3 must stay consecutive numbers, because MS_HEADER and
     * MS_HEADER_1 move forward with state++ and MS_HEADER_1 moves back with --state.
     */
    private static final int MS_HEADER = 200;
    private static final int MS_HEADER_1 = 201;
    private static final int MS_HEADER_2 = 202;
    private static final int MS_HEADER_3 = 203;
    /**
     * Entered only when a parsed header announces a body length between 1 and 0xfffe.
     */
    private static final int MS_BODY = 300;
    private static final int MS_COMMAND = 400;
    /**
     * Reached after each command outside console mode. It sends the queued events and then returns
     * to MS_HEADER.
     */
    private static final int MS_EVENTS = 500;
    /**
     * The console states are reached only in USB mode, through the TESTMODE or CONSOLE commands.
     */
    private static final int MS_CONSOLE_INIT = 1000;
    private static final int MS_CONSOLE = 1001;
    /**
     * Reached from any state by a failed connect, end of stream or an exception caught by the
     * outer catch. The machine always leaves it for MS_INIT after a pause.
     */
    private static final int MS_CONN_FAILED = 9990;
    /**
     * Assigned only after the loop has ended; the switch never handles it.
     */
    private static final int MS_FINISHED = 9999;
    //-------------------------------------------------------------------
    /**
     * Konstruktor objektu. Nastavi komunikacni kanal pro komunikaci s konfiguratorem.
     * @see #NLT_SERIL
     * @param createMode typ komunikcniho kanalu (<code>NLT_SERIL</code> = USB, jinak GPRS)
     */
    public ConfiguratorThread(int createMode)
    {
        super();
        // A fresh thread first passes through MS_INIT and then opens the connection in MS_CONN.
        this.state = MS_INIT;
        this.headerLines = new Vector();
        this.mode = createMode;
        this.pendingEvents = new Stack();
        // Starting the idle timer here means keepAlive sends nothing until at least 30 s after
        // construction.
        this.lastActivityTime = Clock.now();
    }

    public final void setModem(ModemPort a_Modem)
    {
        this.modem = a_Modem;
    }

    /** Odstartuje komunikacni vlakno */
    public final void begin()
    {
        // The flag must be set before start(); otherwise run() would skip its loop and finish at
        // once.
        this.running = true;
        this.start();
    }
    /** Ukonci komunikacni vlakno */
    public final void shutdown()
    {
        // The flag is cleared first so that the exception raised by a blocked read on the closed
        // streams, or by an interrupted sleep, leads to a loop check that exits instead of
        // reconnecting.
        this.running = false;
        this.closeStreams();
        this.interrupt();
    }

    /**
     * Vypise a_Messsage do konzoly.
     * @param a_Message text zpravy k vypsani
     * @param a_Level zprava se vypise pokud Config Level logovani >= a_Level
     */
    private void logMessage(String a_Message, int a_Level)
    {
        if (this.logLevel >= a_Level) {
            // The log tag depends only on the channel, so USB and TCP messages can be told apart
            // in the common log.
            if (this.isUsbMode()) {
               Utils.log("@SeaCfgUsb", a_Message);
            } else {
                Utils.log("@SeaCfgTcp", a_Message);
            }
        }
    }
    /** metoda sama o sobe provadi kompletni komunikaci s konfiguratorem, cte
     * data, parsuje, reaguje na prikazy, pise odpovedi, atd.
     */
    public final void run()
    {
        // Holds the header bytes together with any body bytes that arrived in the same read. A
        // header that fills all 16384 bytes without a line end is thrown away in MS_HEADER_2.
        final int SIZE = 16384;
        byte[] buff = new byte[SIZE];
        // Allocated for each command that has a body and cleared in MS_EVENTS, so that a following
        // command without a body finds null here.
        byte[] body = null;
        // Number of valid bytes at the start of buff, or of body while in MS_BODY. Bytes left over
        // from one command are parsed as the start of the next header.
        int read = 0;
        // Set to 1 by TESTMODE or CONSOLE and back to 0 by the console '#' command. MS_COMMAND
        // uses it to choose its next state.
        int consoleMode = 0;
        // Counts GPRS connect failures. It is only ever incremented here, so the escalation in
        // MS_CONN_FAILED stays active once it has been reached.
        int connectFailures = 0;
        // Non-null only between a FIRMWARE 'J' and the 'E' that completes the upload, an error
        // reply, a 10 s pause in the upload, or a connection failure.
        ZeepFileParser zeepParser = null;
        // Time of the latest FIRMWARE command of any kind. MS_HEADER uses it for the 10 s upload
        // timeout.
        long lastFirmwareTime = 0L;

        while (running)
        {
            try {
                switch (state)
                {
                case MS_INIT:
                    // Reset
                    this.logMessage("SeaConfigurator - init state", 0 /* Never logged */);
                    state = MS_CONN;
                    break;
                case MS_CONN: // 100 state
                {
                    try {
                        // The USB port is opened only if "USB0" appears in the
                        // microedition.commports system property. A missing port becomes an
                        // IOException, which the catch below turns into MS_CONN_FAILED.
                        if (isUsbMode()) {
                            String portName = "USB0";
                            String commPorts = System.getProperty("microedition.commports");
                            if (commPorts.indexOf(portName) < 0) {
                                throw new IOException("COM port '" + portName + "' is not available.");
                            }
                        
                            // connection string
                            this.connectionString = (new StringBuffer()).append("comm:USB0")
                                .append(";baudrate=115200")
                                .append(";autocts=on")
                                .append(";autorts=on")
                                .toString()
                                ;

                            // Passing true asks the connection to raise timeout exceptions rather
                            // than block indefinitely, as the Connector.open contract allows.
                            CommConnection cc = (CommConnection)Connector.open(connectionString, Connector.READ_WRITE, true);

                            inputStream = cc.openInputStream();
                            outputStream = cc.openDataOutputStream();
                            
                            connection = cc;
                        } else {
                            // connection string
                            String params = new StringBuffer("bearer_type=gprs")
                                .append(";access_point=")
                                .append(DeviceConfig.gprs.accessPoint)
                                .toString();

                            if (DeviceConfig.gprs.apnUser.length() > 0) {
                                params = new StringBuffer(params)
                                    .append(";username=")
                                    .append(DeviceConfig.gprs.apnUser)
                                    .toString();
                            }
                            if (DeviceConfig.gprs.apnPassword.length() > 0) {
                                params = new StringBuffer(params)
                                    .append(";password=")
                                    .append(DeviceConfig.gprs.apnPassword)
                                    .toString();
                            }

                            this.connectionString = new StringBuffer("socket://")
                                .append(DeviceConfig.gprs.configHost) // IP
                                .append(":")
                                .append(DeviceConfig.gprs.configPort) // port
                                .append(";")
                                .append(params)
                                .toString();
                            
                            // [DEBUG]
                            logMessage("ConnectionString=" + maskPassword(this.connectionString), 4);

                            SocketConnection cc = (SocketConnection)Connector.open(this.connectionString);
                            logMessage("local address=" + cc.getLocalAddress(), 4);
                            // Per the SocketConnection contract, close() will linger for up to 5 s
                            // to send data that is still queued.
                            cc.setSocketOption(SocketConnection.LINGER, 5);
                            inputStream = cc.openInputStream();
                            outputStream = cc.openDataOutputStream();
                            connection = cc;
                        }
                        
                        // The announcement differs by channel: USB writes "USB1" through
                        // writeUserware and prints the control lines, while GPRS sends the HELLO
                        // device list at once. setControlLines must have been called before a USB
                        // connect, or sendControlLines throws.
                        if (isUsbMode()) {
                            ModemController.getInstance().writeUserware("USB1");
                            
                            sendControlLines();
                        } else {
                            // [GPRS] posli hello
                            sendHello();
                        }

                        // Starting with an empty buffer makes MS_HEADER block on a fresh read.
                        read = 0;
                        state = MS_HEADER;
                    } catch (IOException ex) {
                        this.lastError = ex.getMessage();
                        state = MS_CONN_FAILED;
                    }
                    break;
                }
                case MS_HEADER:
                {
                    // hlavicka e.g. 'COMMAND 12345'
                    if (read == 0)
                        read = inputStream.read(buff, 0, buff.length);

                    this.lastReadTime = Clock.now();
                    
                    // Time out
                    if (zeepParser != null && (Clock.isElapsed(lastFirmwareTime, 10000/*ms*/))) {
                        logMessage("ZEEP - time out", 4 /* INFO */);
                        zeepParser.reset();
                        zeepParser = null;
                    }

                    // A read of 0 leaves the state unchanged, so the next pass reads again. Only
                    // -1, the end of the stream, counts as a connection failure.
                    if (read > 0)
                        state++;
                    else if (read < 0) {
                        this.lastError = "MS_HEADER+0: in.read() returned -1";
                        state = MS_CONN_FAILED;
                    }
                    break;
                }
                case MS_HEADER_1:
                {
                    // odstrani uvodni 0x05 / 0x06, na 0x05 odpovi 0x06
                    if ((buff[0] == 5)  || (buff[0] == 6))
                    {
                        if (buff[0] == 5)
                            outputStream.write(6);
                        System.arraycopy(buff, 1, buff, 0, read-1);
                        --read;
                    }

                    // If the control byte was all that arrived, read drops to 0 and the machine
                    // steps back to MS_HEADER to read again; otherwise a new header begins with an
                    // empty line list.
                    if (read > 0) {
                        headerLines = new Vector();
                        state++;
                    } else // continue reading
                        --state;
                    break;
                }
                case MS_HEADER_2:
                {
                    int offs = 0;

                    boolean found = false;

                    // are we already holding some linebreak chars?
                    for (int i=0; i<read; i++)
                    {
                        byte b = buff[i];
                        if ((b == 13) || (b == 10) || (b == 0x05) || (b == 0x06))
                        {
                            // Have the end of line mark.
                            found = true;
                            offs = i;
                            break;
                        }
                    }

                    // not have the end of line mark yet
                    if (!found)
                    {
                        /* Already too many bytes of header: they are dropped. */
                        if (read >= buff.length) {
                            read = 0;
                            state = MS_HEADER;
                            continue;
                        }

                        // After 4 s without a line end the header is restarted. Lines collected so
                        // far are lost when MS_HEADER_1 creates a new Vector, but the unterminated
                        // bytes stay in buff because read is kept.
                        long interval = Clock.now() - lastReadTime;
                        long maxTimeOut = 4000; // 4s
                        if (interval > maxTimeOut) {
                            state = MS_HEADER;
                            continue;
                        }

                        // go for another read
                        int cnt = inputStream.read(buff, read, buff.length-read);
                        read += cnt;

                        if (cnt < 0)
                        {
                            this.lastError = "MS_HEADER+2: in.read() returned -1";
                            state = MS_CONN_FAILED;
                        }
                        break;
                    }

                    // Trim the line.
                    String line = new String(buff, 0, offs);
                    String line2 = HexFormat.trimLine(line);

                    boolean lineReady = line2.length() > 0;
                    // continue skips the break and rescans the remaining bytes in the same state.
                    // For "WRITECFG 120 1\r\r" the CR at offset 14 yields the first line, and the
                    // next CR, now at offset 0, ends the header.
                    if (lineReady)
                    {
                        headerLines.addElement(line2);
                        System.arraycopy(buff, offs+1, buff, 0, read-(offs+1));
                        read -= offs + 1;

                        continue;
                    }

                    // prazdna radka ukoncuje hlavicku
                    System.arraycopy(buff, offs+1, buff, 0, read-(offs+1));
                    read -= offs + 1;

                    state++;
                    break;
                }
                case MS_HEADER_3:
                {
                    boolean ok = this.parseHeader(headerLines);
                    if (!ok) {
                        this.logMessage("Header syntax error - command ignored", 4/*INFO*/);
                        StringBuffer sb = new StringBuffer();
                        sb.append("Header syntax error - ");
                        Vector v = this.headerLines;
                        sb.append("lines=").append(v.size()).append(" ");
                        if (v.size() > 0) {
                            String line0 = (String)v.elementAt(0);
                            sb.append("line0=").append(line0.length()).append("/");
                            int offs = 0;
                            int size = line0.length() > 10 ? 10 : line0.length();
                            sb.append(HexFormat.hexDump(line0.getBytes(), offs, size));
                        }
                        this.sendText("ERROR", 1, sb.toString());
                        // read is not reset, so any bytes still buffered are treated as the start
                        // of the next header.
                        state = MS_HEADER;
                    } else {
                        if (bodyLength > 0) {
                            
                            // Accepted body lengths are 1 to 0xfffe. Body bytes already in buff
                            // are copied, and anything beyond bodyLength is dropped by capping
                            // read. If the whole body is already present, MS_BODY reads 0 bytes
                            // and continues at once.
                            if (bodyLength < 0xffff) {
                                body = new byte[bodyLength];
                                if (read > body.length)
                                    read = body.length;
                                System.arraycopy(buff, 0, body, 0, read);
                                state = MS_BODY;
                            } else {
                                this.logMessage("Body too long - command ignored", 4/*INFO*/);
                                sendText("ERROR", 1, "Section content too long");
                                state = MS_HEADER;
                            }
                        } else
                            state = MS_COMMAND;
                    }
                    break;
                }
                case MS_BODY: // 300 state
                {
                    // Reads only the missing part of the body. Completion is tested before the -1
                    // check, so a body that is already complete is dispatched even if the stream
                    // has ended.
                    int cnt = inputStream.read(body, read, body.length-read);
                    read += cnt;
                    if (read >= body.length)
                    {
                        read = 0;
                        state = MS_COMMAND;
                    }
                    else if (cnt < 0)
                    {
                        this.lastError = "MS_BODY: in.read() returned -1";
                        state = MS_CONN_FAILED;
                    }
                    break;
                }
                case MS_COMMAND: // 400 state
                {
                    // dispatch the command
                    this.command = this.command.toUpperCase().trim();

                    if (this.command.startsWith("HELLO")) // HELLO 0
                    {
                        sendHello();
                    }
                    else if (this.command.startsWith("READCFG")) // READCFG
                    {
                        byte[] cfg;
                        try {
                            // Any failure to read the active configuration is answered with an
                            // empty READCFGR body rather than an error.
                            cfg = DeviceConfig.readActiveConfig();
                        } catch (Exception ex) {
                            cfg = new byte[0];
                        }

                        ProtocolException.setSuspended(true);

                        this.logMessage("Commnand 'READCFG', rCfgBrick.length=" + cfg.length, 4);
                        this.sendWithBody("READCFGR", 1, cfg);
                        FileLogger.getInstance().addRecord(7, "CONFIGURATOR", "READCFG");
                    }
                    else if (this.command.startsWith("WRITECFG")) // WRITECFG
                    {
                        ProtocolException.setSuspended(true);
                        // The fixed reply "0\r" is sent only when parseConfig accepts the body. A
                        // rejected configuration gets no WRITECFGR reply at all.
                        String RespBody = "0\r";
                        this.logMessage("Commnand 'WRITECFG', RespBody.length=" + RespBody.length(), 4);
                        FileLogger.getInstance().addRecord(7, "CONFIGURATOR", "WRITECFG");

                        // Ulozi aktualni seznam zarizeni pro detekci zmeny
                        Vector prevDeviceList = DeviceConfig.serials;
                        // The snapshot is built from new ConnectionOwner objects, so the later
                        // comparison works on field values taken before parseConfig ran.
                        Vector devicesBefore = copyDeviceList();

                        if (DeviceConfig.parseConfig(body)) {
                            DeviceConfig.saveConfig(body);
                            DeviceConfig.lockAccess();

                            SmsLimiter.resetWindow();
                            
                            sendText("WRITECFGR", 1, RespBody);
                        }

                        // The comparison runs whether or not the configuration was accepted. A
                        // changed device list makes the unit introduce itself again with a SERIALS
                        // reply.
                        if (devicesChanged(DeviceConfig.serials, devicesBefore)) {
                            // Pri zmene seznamu zarizeni se nahlasim s HELLO
                            sendHello();
                        }
                    }
                    else if (this.command.startsWith("STATE")) // STATE {Body}
                    {
                        // Pokud prislo body, zpracuje se jako lokalne prijata SMS
                        if ((body != null) && (body.length > 0)) {
                            SmsMessage sms = new SmsMessage("!!!configurator",new String(body));
                            try {
                                // jako by to byla prijata lokalni SMS
                                StatusDispatcher.getInstance().isDelivered(sms);
                            } catch (Exception ex) {
                                this.logMessage("[EXCEPTION] - " + ex.getMessage(), 2);
                                ex.printStackTrace();
                            }
                        }

                        /* ///////////////////
                         * State request
                         * ///////////////////*/
                        Date now = new Date();
                        StringBuffer msg = new StringBuffer(300);

                        // The reply is a CR-separated block between BEGIN and END lines. This is
                        // the same layout that sendHello uses.
                        msg.append("BEGIN\r");
                        msg.append("SYSTEMV1").append("\r");
                        // Builds "GSM=<operator> <MCC><MNC>,0000,0000,0000,<signal>%". The country
                        // and network codes are appended directly after each other with no
                        // separator.
                        msg.append("GSM=").append(ModemController.getInstance().operatorName).append(' ').append(ModemController.getInstance().mobileCountryCode).append(ModemController.getInstance().mobileNetworkCode).append(",0000,0000,0000").append(
                                ",")
                                .append(ModemController.getInstance().getSignalString()).append("%").append("\r");
                        // The time is formatted with the modem's timezone offset rather than the
                        // local default.
                        msg.append("TIME=\"").append(DateUtil.format(now, ModemController.getInstance().timezoneOffset)).append("\"").append("\r");

                        // pokud je kredit ziskany
                        if (PriceParser.getInstance().isValid())
                        {
                            msg.append("KREDIT=").append(PriceParser.getInstance().formatPrice(true)).append("\r");
                        }
                        msg.append("IOSTATE").append("\r");
                        msg.append("A0=C").append("\r");
                        msg.append("A1=-").append("\r");


                        DelayedBinaryOutput input;

                        // The I0 line appears only when a default digital input exists.
                        input = DigitalInputManager.getDefaultElement();
                        if (input != null)
                            msg.append("I0=").append(input.getState()).append('\r'); 

                        // Adds one line per managed element, in the form <dial name>=<command
                        // buffer>.
                        for (Enumeration it = ElementManager.getInstance().elements.elements(); it.hasMoreElements(); ) {
                            ChannelBinding binding = (ChannelBinding)it.nextElement();
                            IoElement ahandler = binding.handler;

                            msg.append(ahandler.getDialName()).append('=').append(ahandler.getCommandBuffer()).append('\r');
                        }
                        
                        // eof
                        msg.append("END").append("\r");

                        sendText("STATE", 1, msg.toString());
                    }
                    else if (this.command.startsWith("SDCARD")) // SDCARD
                    {
                        // forceRotate runs before the subcommand is examined. A SDCARD command
                        // without a body throws in new String(body), and the outer catch then
                        // drops the connection.
                        ProtocolException.setSuspended(true);
                        String line = new String(body);

                        FileLogger.getInstance().forceRotate();
                        Vector fields = HexFormat.split(line, ' ');

                        String op = (String)fields.elementAt(0);
                        if (op.equals("R")) { // R directory offs

                            String directory = (String)fields.elementAt(1);
                            String offsetstr = (String)fields.elementAt(2);
                            // Only "/" is listed as a directory; any other path is read as a file
                            // starting at the given decimal offset.
                            if (directory.equals("/")) {
                                Vector fileList = FileLogger.getInstance().listFiles(false);

                                String records = "";
                                for (Enumeration it = fileList.elements(); it.hasMoreElements();) {
                                    FileEntry record = (FileEntry)it.nextElement();

                                    records += "F " + record.size + " " + record.modified + " " + record.name + "\r";
                                }

                                // The length field in the listing prefix is the character count of
                                // the record text, and -1 ends the reply.
                                String prefix = "r / 0 " + records.length() + " -1\r";
                                String RespBody = prefix + records;

                                this.sendText("SDCARD", 1, RespBody);
                                this.logMessage("Commnand 'SDCARD R folder', RespBody.length=" + RespBody.length(), 4);
                            } else { // dump file from SD card
                                // Sends one frame per 4096-byte block. For a fileSize of 10000 and
                                // offset 0, frames start at 0, 4096 and 8192, and only the last,
                                // whose end of 12288 is at least 10000, carries "-1". An offset at
                                // or past the end sends no frame.
                                int offs = Integer.parseInt(offsetstr);
                                int blocksize = 4096;
                                int fileSize = FileLogger.getInstance().getFileSize(directory);
                                
                                for (int pos = offs; pos < fileSize; pos += blocksize) {

                                    byte[] data = FileLogger.getInstance().readFileBytes(directory, pos, blocksize);

                                    int endpos = pos + blocksize;

                                    String eof = "1";
                                    if (endpos >= fileSize)
                                        eof = "-1";

                                    String prefix = "R " + directory + " " + pos + " " + fileSize + " " + eof + "\r";

                                    // The text prefix and the binary block go out as one frame,
                                    // whose length field is their combined byte count.
                                    this.sendFrame("SDCARD", 1, prefix, data);
                                    this.logMessage("Commnand 'SDCARD R file', RespBody.length=" + (prefix.length() + data.length) + " offset=" + pos, 4);
                                }
                            }

                        } else if (op.equals("F")) { // F
                            Throttle info = FileLogger.getInstance().getStorageStats();

                            // Builds two lines from the storage statistics, "F ..." and "C ...",
                            // each ending with -1.
                            String cmdF = "F " + info.lastReceived + " " + info.lastReceived + " " + info.lastSent + " 0 -1\r";
                            String cmdC = "C " + info.interval + " " + info.count + " -1\r";

                            String payload = cmdF + cmdC;
                            this.sendText("SDCARD", 1, payload);
                            this.logMessage("Commnand 'SDCARD F', RespBody.length=" + payload.length(), 4);
                            
                        } else if (op.equals("D")) { // D path

                            boolean deleted;
                            String status;
                            String path = (String)fields.elementAt(1);
                            deleted = FileLogger.getInstance().deleteFile(path);
                            // The status is "-1" when deleteFile reports success and "0"
                            // otherwise.
                            if (deleted)
                                status = "-1";
                            else
                                status = "0";

                            String payload = "D " + path + " " + status + "\r";
                            this.sendText("SDCARD", 1, payload);
                            this.logMessage("Commnand 'SDCARD D', RespBody.length=" + payload.length(), 4);
                            
                        } else {
                            this.sendText("SDCARD", 1, "<ERROR>");
                            this.logMessage("Commnand 'SDCARD' error, unknown subcommand=" + op, 4);
                        }
                    } else if (this.command.startsWith("FIRMWARE")) { // FIRMWARE

                        ProtocolException.setSuspended(true);

                        // "100" is returned when there is no body or when the first body byte is
                        // not 'J', 'D' or 'E'.
                        String payload = "100";
                        // Every FIRMWARE command refreshes the timestamp, so the 10 s timeout in
                        // MS_HEADER only fires when the uploads stop.
                        lastFirmwareTime = Clock.now();
                        
                        if (body != null) {
                            // An empty body maps to '~', which falls through to the default case
                            // and gets the "100" reply.
                            char ch = body.length > 0 ? (char)body[0] : '~';
                            this.logMessage("Commnand 'FIRMWARE' (" + ch + ")", 5);

                            switch (ch)
                            {
                            case 'J':
                                this.logMessage("FIRMWARE BEGIN", 4);
                                payload = "0";
                                // 'J' discards any earlier upload and starts a new parser,
                                // replying "0".
                                zeepParser = new ZeepFileParser();
                                break;

                            case 'D':
                                payload = "1";
                                // 'D' writes body[1..] into the parser and replies "1" on success.
                                // The error codes are 101 for a body shorter than 2 bytes, 102 for
                                // no preceding 'J' and 103 for a rejected write. Any error drops
                                // the parser, so later 'D' frames get 102 until a new 'J'.
                                if (body.length >= 2) {
                                    // posli segment do parseru
                                    if (zeepParser != null) {
                                        boolean written;
                                        written = zeepParser.writeBytes(body, 1/*offs*/,(body.length - 1)/*len*/);
                                        if (!written)
                                            payload = "103";
                                    } else {
                                        payload = "102"; // jeste nebylo zahajeno
                                    }
                                } else {
                                    payload = "101"; // prilis maly segment
                                }

                                if ("1".equals(payload) == false) {
                                    // loguj chybu
                                    this.logMessage("FIRMWARE ERROR " + payload, 2/*WARN*/);
                                    zeepParser = null;
                                }
                                break;

                            case 'E':
                                // 'E' is checked in this order: 110 with no parser, 111 while
                                // incomplete, 112 without a checksum byte, 113 when unsigned
                                // body[1] differs from getChecksum(), and 114 without a JAD name.
                                // "5" means the update was scheduled.
                                if (zeepParser == null) {
                                    // nebylo zahajeno
                                    payload = "110";
                                } else if (!zeepParser.isComplete()) {
                                    // firmware neni uplny
                                    payload = "111";
                                } else if (body.length >= 2) {
                                    // 1B: suma jar souboru
                                    if (HexFormat.toUnsigned(body[1]) != zeepParser.getChecksum()) {
                                        // nesedi check suma
                                        payload = "113";
                                    } else {
                                        if (zeepParser.getJadName() != null) {
                                            // provede update
                                            this.logMessage("FIRMWARE FILE '" + zeepParser.getJadName() + "'", 4);

                                            ModemController.getInstance().scheduleFirmwareUpdate(zeepParser.getJadName());
                                            // potvrdi update
                                            payload = "5";
                                        } else
                                            // nemam jar
                                            payload = "114";
                                    }
                                } else {
                                    // chybi check suma
                                    payload = "112";
                                }

                                // staci. resetni
                                zeepParser = null;

                                if ("5".equals(payload) == false) {
                                    // loguj chybu
                                    this.logMessage("FIRMWARE ERROR " + payload, 2/*WARN*/);
                                }
                                break;

                            default:
                                break;
                            }
                        }

                        // Every FIRMWARE command gets a FIRMWARER reply, including those without a
                        // body.
                        this.sendText("FIRMWARER", 1, payload);
                    } else if (!this.isUsbMode() && this.command.startsWith("ENDSESSION")) // ENDSESSION
                    {
                        // ENDSESSION is accepted only over GPRS. After the reply the loop ends,
                        // and run() then closes the streams.
                        String RespBody = "-1\r";
                        this.sendText("ENDSESSIONR", 1, RespBody);
                        this.logMessage("Commnand 'ENDSESSION'", 4);
                        running = false;
                    } else if (this.isUsbMode() && this.command.startsWith("QUIT")) // QUIT
                    {
                        // QUIT is accepted only over USB. Besides ending the loop, it starts a
                        // ShutdownThread through scheduleRestart.
                        String RespBody = "0\r";
                        this.sendText("QUIT", 1, RespBody);
                        this.logMessage("Commnand 'QUIT', RespBody.length=" + RespBody.length(), 4);
                        running = false;
                        this.scheduleRestart();
                    } else if (this.isUsbMode() && (this.command.startsWith("TESTMODE") || this.command.startsWith("CONSOLE"))) { // TESTMODE / CONSOLE
                        // The reply repeats the normalized command name. consoleMode makes the
                        // state assignment after this chain choose MS_CONSOLE_INIT.
                        consoleMode = 1;
                        state = MS_CONSOLE_INIT;
                        String RespBody = "0\r";
                        this.sendText(this.command, 1, RespBody);
                    } else
                    {
                        // This branch also handles ENDSESSION received over USB and QUIT received
                        // over GPRS.
                        this.logMessage("Unknown command '" + this.command + "'", 4);
                        this.sendText("ERROR", 1, "Unknown command '" + this.command + "'");
                    }

                    // This runs after every branch, so it overrides the state set in the TESTMODE
                    // branch with the same MS_CONSOLE_INIT.
                    state = consoleMode == 0 ? MS_EVENTS : MS_CONSOLE_INIT;
                }
                    break;
                case MS_EVENTS:
                {
                    // events
                    while (!pendingEvents.empty()) {
                        String evt = (String)pendingEvents.pop();
                        sendText("EVENT", 1, evt);
                    }
                    state = MS_HEADER;
                    body = null;
                    break;
                }
                case MS_CONSOLE_INIT: // Init console
                {
                    // The console announces itself with writeUserware("USB"); leaving it with '#'
                    // writes "USB1" again.
                    ModemController.getInstance().writeUserware("USB");
                    
                    state = MS_CONSOLE;
                    break;
                }
                case MS_CONSOLE:
                {
                    // Blocks until a whole line arrives. A typed "STATE" is handled like '#' and
                    // leaves the console. An empty line maps to '-', which prints the help text.
                    String line = readLine(inputStream).trim();
                    if (line.equalsIgnoreCase("STATE")) {
                        line = "#";
                    }

                    char first = line.length() > 0 ? line.charAt(0) : '-';
                    switch (Character.toLowerCase(first))
                    {
                    // Leaving the console clears slave flags 0, 2 and 1, restores "USB1" and then
                    // goes through MS_EVENTS back to header parsing.
                    case '#':
                    {
                        // leave configmode
                        consoleMode = 0;
                        
                        SlaveThread slave = SlaveThread.create();
                        slave.setFlag(0, false, 2);
                        slave.setFlag(2, false, 2);
                        slave.setFlag(1, false, 2);
                        ModemController.getInstance().writeUserware("USB1");
                        
                        state = MS_EVENTS;
                        break;
                    }
                    case 'a':
                        // AT command
                        if (!line.startsWith("AT") && !line.startsWith("at")) {
                            System.out.println("ERROR - AT command must begin with 'at'");
                        } else {
                            System.out.println(this.modem.sendRaw(line + "\r"));
                        }
                        break;
                    case 'd':
                        {
                            // info - write output
                            for (Enumeration it = ElementManager.getInstance().elements.elements(); it.hasMoreElements(); ) {
                                ChannelBinding binding = (ChannelBinding)it.nextElement();

                                IoElement handler = binding.handler;
                                String out = handler.getName() + " | " + handler.getSuffixBuffer().toString();
                                this.logMessage(out, 4);
                                // Each element line is followed by a 10 ms pause. An interrupt
                                // during the pause reaches the outer catch.
                                sleep(10);
                            }
                        }
                        break;
                    case 'c':
                    {
                        // config -> dump
                        String arg = line;
                        // A bare "c" dumps the whole configuration. Otherwise the text after the
                        // first letter selects the section, so "cgeneral" gives "general".
                        if (arg.length() == 1) {
                            DeviceConfig.dump();
                            break;
                        }
                        try {
                            arg = arg.substring(1).trim();
                            this.logMessage("Current configuration for '" + arg + "':", 4);
                            if (arg.equalsIgnoreCase("general")) {
                                DeviceConfig.printList(DeviceConfig.general.getEntries(), arg);
                                System.out.println("OK");
                            } else if (arg.equalsIgnoreCase("events")) {
                                DeviceConfig.printList(DeviceConfig.actionLists, "event");
                                System.out.println("OK");
                            } else {
                                // Typing "console" also lands in this case because it begins with
                                // 'c'. Dropping the first letter leaves "onsole", which is simply
                                // answered with OK.
                                if (arg.equalsIgnoreCase("onsole")) {
                                    System.out.println("OK");
                                } else {
                                    System.out.println("ERROR - unknown '" + arg + "'");
                                }
                            }
                        } catch (Exception ex) {
                            System.out.println("ERROR - " + ex.getMessage());
                            ex.printStackTrace();
                        }
                        break;
                    }
                    case 's':
                    {
                        // simulate incoming SMS
                        SmsMessage sms = new SmsMessage("!!!testmode", line.substring(1));
                        try {
                            // jako by to byla prijata lokalni SMS
                            StatusDispatcher.getInstance().isDelivered(sms);
                        } catch (Exception ex) {
                            this.logMessage("[EXCEPTION] - " + ex.getMessage(), 2);
                            ex.printStackTrace();
                        }
                        break;
                    }
                    case 'e':
                    {
                        // (e)vent - vlozi 'e256'
                        int code = -1;
                        try
                        {
                            // "e256" parses decimal 256. "e0x0101" contains "0x" after index 0, so
                            // the text from index 3, "0101", is parsed as hex 257. Only
                            // InterruptedException is caught here, so a malformed number reaches
                            // the outer catch.
                            if (line.indexOf("0x") > 0)
                                code = Integer.parseInt(line.substring(3),16);
                            else
                                code = Integer.parseInt(line.substring(1));
                            
                            EventDispatcher.getInstance().postEvent(code);
                        }
                        catch (InterruptedException e)
                        {
                            String msg = "[EXCEPTION] - Cannot insert event 0x" +
                                          Integer.toHexString(code) + " in event queue. The event is lost. " +
                                          e.getMessage();
                            this.logMessage(msg, 4);
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 'g':
                        // debug level
                        this.handleDebugCommand(line);
                        break;
                    case 'v':
                    {
                        // go to sleep
                        String msg = "Going to sleep for 5 minutes ...";
                        this.logMessage(msg, 4);
                        // Passes 300000 ms (5 × 60 × 1000), matching the five minutes in the
                        // message.
                        SlaveThread.create().handleCommand(1000 * 60 * 5);
                        break;
                    }
                    case 'l':
                    {
                        // LEDs
                        Vector parts = HexFormat.parseList(line.substring(1));
                        int ix = Integer.parseInt((String)parts.elementAt(0));
                        int flag = -1;
                        String response;
                        if (parts.size() > 1) {
                            flag = Integer.parseInt((String)parts.elementAt(1));
                        } else
                            // off
                            flag = -1;

                        // overeni maxima
                        int swCount = SlaveThread.create().getSlotCount();
                        if (ix >= swCount)
                            response = "ERROR - invalid index, available range 0.." + swCount;
                        else {
                            if (flag == -1)
                                SlaveThread.create().setFlag(ix, false, 2);
                            else
                                SlaveThread.create().setFlag(ix, true, flag);
                            response = "OK";
                        }
                        System.out.println(response);
                        break;
                    }
                    case 'f':
                    {
                        // calibration
                        ChannelManager.getInstance().handleCalibrationCommand(line.substring(1));
                        break;
                    }
                    case 'x':
                        // update firmware SlaveProtoThread
                        SlaveProtocolThread.getInstance().requestReset();
                        break;
                    case 'y':
                        // update firmware Slave
                        SlaveThread.create().init();
                        break;
                        
                    case 'q':
                        // quit
                        this.logMessage("Quit.", 0);
                        // Behaves like the QUIT command: the loop ends and a restart is scheduled.
                        running = false;
                        this.scheduleRestart();
                        break;
                    case 'w':
                    {
                        // watchdog
                        String msg = "Sending command to HW Watchdog to reset ...";
                        this.logMessage(msg, 4);
                        SlaveThread.create().markDone();
                        break;
                    }
                    case 'i':
                        // info
                        for (int i=0; i<controlLines.size(); i++) {
                            String line0 = (String)controlLines.elementAt(i);
                            this.logMessage(line0, 4);
                        }
                        break;
                    default:
                    {
                        // help
                        this.logMessage("--- HELP ------------------------------------------------", 4);
                        this.logMessage("a .. AT command, at+creg?", 4);
                        this.logMessage("c .. print configuration", 4);
                        this.logMessage("        c = whole configuration", 4);
                        this.logMessage("        cgeneral = details of general", 4);
                        this.logMessage("        cevents = details of events", 4);
                        sleep(10);
                        this.logMessage("d .. print state, d1=start auto gpio info", 4);
                        this.logMessage("e .. create an event: e256, e0x0101", 4);
                        sleep(10);
                        this.logMessage("f .. calibration write: f1,a,\"2015-12-14 15:13:00\",1630,548", 4);
                        this.logMessage("                        f1,a,\"2015-12-14 15:13:00\",1630,548,80.0,974", 4);
                        this.logMessage("                          1=idx A1, a=verze, 1630=ohm, 548=mV", 4);
                        this.logMessage("                 erase: f1", 4);
                        sleep(10);
                        this.logMessage("                 read:  f", 4);
                        this.logMessage("g .. debug level: gslave,4 = set INFO level for class Slave", 4);
                        this.logMessage("                  gelement,1,5 = set DEBUG level for A1", 4);
                        this.logMessage("                  (DEBUG=5, INFO=4, WARNING=3, ERROR=2)", 4);
                        this.logMessage("i .. system info", 4);
                        sleep(10);
                        this.logMessage("l .. LED control: l0,1 = LED GSM on; l0,0 = LED GSM off; l1=PWR; l2=OUT", 4);
                        this.logMessage("q .. switch off Java autostart and restart", 4);
                        this.logMessage("s .. simulate incoming SMS", 4);
                        this.logMessage("v .. go to sleep for 5 minutes", 4);
                        this.logMessage("w .. force HW watchdog to reset device", 4);
                        this.logMessage("x .. force ModbusProxy to update firmware", 4);
                        this.logMessage("y .. force Slave to update firmware", 4);
                        this.logMessage("# .. leave commmand mode", 4);
                        this.logMessage("---------------------------------------------------------", 4);
                        break;
                    }
                    }
                    
                    // uplny konec zpracovani
                    break;
                }
                case MS_CONN_FAILED: // 9990 state
                {
                    // A broken link always abandons any firmware upload in progress.
                    zeepParser = null;
                    
                    if (!isUsbMode()) {
                        // gprs
                        String msg = "[ERROR] - TCP connection failed to open, connection string = '" + maskPassword(this.connectionString) + "', ex=" + this.lastError;
                        this.logMessage(msg, 4);

                        // The first four GPRS failures only log and count. From the fifth on,
                        // every failure also posts event 0x1100 and waits another 10 s. The state
                        // set here is replaced by MS_INIT below.
                        if (connectFailures <= 3) {
                            ++connectFailures;
                            state = MS_CONN_FAILED;
                        } else {
                            EventDispatcher.getInstance().postEvent(0x1100);
                            sleep(1000 * 10);
                        }
                    }
                    
                    // Closing everything before the 2 s pause lets MS_CONN open a completely new
                    // connection. An interrupt during the pause is ignored, and the loop then
                    // checks running.
                    closeStreams();
                    
                    try {
                        sleep(2000);
                    } catch (InterruptedException e) { }
                    state = MS_INIT;
                    break;
                }
                default:
                    break;
                }
            } catch (Exception e) {
                String msg = "[ EXCEPTION ] - '" + e.toString() + "';machine=" + this.state;
                this.logMessage(msg, 2 /*WARN*/);
                this.logMessage("------- USB0 EXCEPTION ----------------", 2);
                e.printStackTrace();
                this.lastError = e.getMessage();
                this.state = MS_CONN_FAILED;
            }
        }
        this.state = MS_FINISHED; 
        this.closeStreams();
        this.logMessage("Thread finished.", 4 /* INFO */);
    }

    /** vrati connection string se skrytym heslem (pro logovani) */
    private static String maskPassword(String a_ConnStr)
    {
        // Hides only the first password value. For "...;access_point=x;password=abc" the result is
        // "...;access_point=x;password=***", and any parameters after the next ';' are kept.
        String key = ";password=";
        int start = a_ConnStr.indexOf(key);
        if (start < 0)
            return a_ConnStr;
        start += key.length();
        int end = a_ConnStr.indexOf(';', start);
        return a_ConnStr.substring(0, start) + "***" + (end < 0 ? "" : a_ConnStr.substring(end));
    }

    /** obsluhuje radky v hlavicce.
     * @return vraci jestli se je hlavicka v poradku
     */
    private boolean parseHeader(Vector a_lines)
    {
        // Only the first header line is used; further lines are ignored. The method returns false
        // only when there are no lines or the first line is empty after trimming.
        Vector parts = new Vector(3);

        if (a_lines.size() <= 0)
            return false;

        String line = (String)a_lines.elementAt(0);
        line = line.trim();
        if (line.length() == 0)
            return false;

        int prev = 0, space;
        // Splits on every single space. "WRITECFG  12" therefore gives the tokens "WRITECFG", ""
        // and "12"; the empty second token fails parseInt and bodyLength stays 0.
        while ((space = line.indexOf(' ', prev)) > 0) {
            parts.addElement(line.substring(prev, space));
            prev = space + 1;
        }
        parts.addElement(line.substring(prev));
        this.command = (String)parts.elementAt(0);

        this.bodyLength = 0;
        if (parts.size() >= 2) {
            try {
                this.bodyLength = Integer.parseInt((String)parts.elementAt(1));
            } catch (NumberFormatException ex) {
                // nothing to do
            }

            if (parts.size() >= 3) {
                try {
                    // The third token is parsed but its value is not stored, so it has no effect
                    // on the result.
                    Integer.parseInt((String)parts.elementAt(2));
                } catch (NumberFormatException ex) { /* nothing to do */ }
            }
        }

        return true;
    }

    /** zakonci vstupni i vystupni strem */
    private void closeStreams()
    {
        // Closes the output, the input and then the connection. Each step ignores its own
        // exception so the next one still runs, and a reference is set to null only after a
        // successful close.
        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            } catch (Exception ex) {
                ;
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
                inputStream = null;
            } catch (Exception ex) {
                ;
            }
        }
        if (connection != null) {
            try {
                connection.close();
                connection = null;
            } catch (Exception ex) {
                ;
            }
        }
    }

    /** vrati kod zarizeni (MDBxxxxx)
     */
    private static String describeDevice(ConnectionOwner device)
    {
        // For type 0xfe the two address bytes form a 16-bit number printed in decimal and padded
        // to five digits. For example, high 1 and low 2 give 258, so the code is "MDB00258". Every
        // other type yields "???00000".
        if (device.deviceType == 0xfe) {
            // MDBxxxxx
            StringBuffer code = new StringBuffer(Integer.toString((device.addressHigh << 8) | device.addressLow));
            while (code.length() < 5)
                code.insert(0, "0");
            return "MDB" + code.toString();
        } else
            return "???00000";
    }

    /**
     * Read the line using a slow, byte at a time approach.
     * @throws IOException If I/O error occures.
     * @return The line.
     */
    private static String readLine(InputStream a_Is) throws IOException
    {
        // Either CR or LF ends a line, so "q\r\n" returns "q" and then an empty line. Bytes beyond
        // 256 are read but dropped. An ENQ byte returns "#" at once and discards the partial line.
        int MAX_LINE = 256;
        int i = 0;
        byte[] line = new byte[MAX_LINE];
        for (int c = a_Is.read(); c >= 0; c = a_Is.read()) {
            boolean eol = (c == 0x0d) || (c == 0x0a);
            if (eol)
                return new String(line, 0, i);

            if (i < MAX_LINE)
                line[i++] = (byte)c;

            // ENQ -- treat as a request for "break"
            if (c == 0x05)
                return "#";
        }

        // end of stream (USB disconnected): not an empty line
        if (i == 0)
            throw new IOException("readLine: in.read() returned -1");
        return new String(line, 0, i);
    }

    /** Odesila HELLO se seznamem zarizeni */
    private void sendHello()
    {
        // Builds the SERIALS body: WMSN with the IMEI, then OSFW with manufacturer, model,
        // firmware version and an empty fourth field.
        String serials = "BEGIN" + "\r" + "WMSN=" + ModemController.getInstance().imei + "\r";
        serials += "OSFW=" + "\"" + ModemController.getInstance().manufacturer  + "\"" + "," + "\"" + ModemController.getInstance().modelName + "\"" + ","
            + "\"" + ModemController.getInstance().firmwareVersion + "\"" + "," + "\"" + "" + "\"" + "\r";
        String slaveVersion = SlaveThread.create().getVersionInfo();
        // The "0=" line describes this unit with its device code, name, product version, product
        // number as 8 hex digits and the slave version.
        serials += "0=\"" + DeviceConfig.deviceCode + "\",\"" + DeviceConfig.deviceName + "\","
            + "\"boss: " + Main.PRODUCT_VERSION + "/" + HexFormat.toHex(Main.PRODUCT_NUMBER, 8) + " " + slaveVersion + "\"," + "\"" + "A1" + "Y" + ProtocolVer + "\"," + "\"" + "0000000000000000" + "\"" + "\r";
        
        // Entry 0 of DeviceConfig.serials is skipped here; the "0=" line above uses DeviceConfig
        // instead. Each further entry is listed under its slot number.
        for (int ix=1; ix<DeviceConfig.serials.size(); ix++) {
            ConnectionOwner s = (ConnectionOwner)DeviceConfig.serials.elementAt(ix);
            serials += s.slot + "=\"" + describeDevice(s) + "\",\"MODBUS\",\"VERSION\"" + "\r";
        }

        serials += "CFG_VER" + "=" + "1;2;2;3;2;2;1;3;1;2;1;0;1;2;1;1;1" + "\r";
        serials += "END" + "\r";

        String RespBody = serials;

        this.logMessage("Commnand 'HELLO', RespBody.length=" + RespBody.length(), 4);
        sendText("SERIALS", 1, RespBody);
    }

    /** vraci kopii seznamu prirazenych zarizeni
     * @return kopie serials
     */
    private static Vector copyDeviceList()
    {
        // Creates a new ConnectionOwner for every entry, in the same order as
        // DeviceConfig.serials.
        Vector copy = new Vector(DeviceConfig.serials.size());
        for (int i = 0; i < DeviceConfig.serials.size(); i++)
            copy.addElement(new ConnectionOwner((ConnectionOwner)DeviceConfig.serials.elementAt(i)));
        return copy;
    }

    /** zjisti, zda se seznamy zarizeni lisi
     * @return true, pokud se lisi pocet nebo parametry nektereho zarizeni
     */
    private static boolean devicesChanged(Vector a_Left, Vector a_Right)
    {
        // Lists are compared position by position on type and both address bytes. The same devices
        // in a different order, or a different count, count as changed; slot numbers are not
        // compared.
        if (a_Left.size() != a_Right.size())
            return true;

        for (int i = 0; i < a_Left.size(); i++) {
            ConnectionOwner left = (ConnectionOwner)a_Left.elementAt(i);
            ConnectionOwner right = (ConnectionOwner)a_Right.elementAt(i);
            if ((left.deviceType != right.deviceType) || (left.addressHigh != right.addressHigh) || (left.addressLow != right.addressLow))
                return true;
        }
        return false;
    }
    
    private void sendWithBody(String a_Command, int a_Ix, byte[] a_Body)
    {
        // A null text part makes sendFrame send only the binary body.
        sendFrame(a_Command, a_Ix, null, a_Body);
    }

    private void sendText(String a_Command, int a_Ix, String a_Body)
    {
        // The text is encoded with String.getBytes(), which uses the platform default encoding.
        sendWithBody(a_Command, 1, a_Body.getBytes());
    }

    /**
     * Synchronized on this instance, so two sendFrame calls never interleave their bytes. The
     * frame is "<command> <length> <section>\r\r" followed by the content; sendText("QUIT", 1,
     * "0\r") sends "QUIT 2 1\r\r0\r".
     */
    private synchronized void sendFrame(String a_Command, int a_Ix, String a_Body, byte[] a_Body2)
    {
        if (outputStream == null)
            return;
        
        StringBuffer trsna = new StringBuffer(128);
        byte[] textBytes = null;
        if (a_Body != null) {
            textBytes = a_Body.getBytes();

            // format: COMMAND $20BODYLENGTH $20section $0d$0d CONTENT
            trsna.append(a_Command).append(' ').append(textBytes.length + a_Body2.length).append(' ').append(a_Ix).append('\r');
            trsna.append('\r');
        } else {
            // format: COMMAND $20BODYLENGTH $20section $0d$0d CONTENT
            trsna.append(a_Command).append(' ').append(a_Body2.length).append(' ').append(a_Ix).append('\r');
            trsna.append('\r');
        }

        try {
            outputStream.write(trsna.toString().getBytes());
            if (a_Body != null)
                outputStream.write(textBytes);
            outputStream.write(a_Body2);
            outputStream.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        lastActivityTime =  Clock.now();
    }

    /**
     * Pushes an event.
     */
    public final void pushEvent(int a_Type, String a_Type0, String a_Type1, String a_Id)
    {
        // Ids longer than 100 characters are cut to 100 and marked with " ...". The stored string
        // is "<type> <type0> <type1> <id>", and it is sent as an EVENT frame after the next
        // configurator command.
        if (a_Id.length() > 100)
        {
            a_Id = a_Id.substring(0,100) + " ...";
        }

        String eventStr = "" + a_Type + " " + a_Type0 + " " + a_Type1 + " " + a_Id;
        this.logMessage("Stacking event: " + eventStr, 4);

        pendingEvents.push(eventStr);
        // pop() removes the top of the stack, which is the entry just pushed. Once ten events are
        // waiting, each new event is therefore discarded and the older ten are kept.
        while (pendingEvents.size() > 10)
            pendingEvents.pop();
    }

    final void setControlLines(Vector a_ControlLines)
    {
        // Must be called before a USB connection opens and before the console 'i' command; both
        // read this vector without a null check.
        controlLines = a_ControlLines;
    }

    /**
     * Debug command. 
     */
    private void handleDebugCommand(String a_Cmd)
    {
        try {

            // Arguments follow the letter, as in "gslave,4" or "gelement,1,5". A bare "g" prints
            // the current levels. Any exception, such as a missing or non-numeric argument, is
            // caught and printed as ERROR.
            String args = a_Cmd.substring(1);
            Vector parts = HexFormat.parseList(args);
            // no args
            if (parts.isEmpty()) {
                
                StringBuffer buffer = new StringBuffer(200);
                // debug element logs
                for (Enumeration it = ElementManager.getInstance().elements.elements(); it.hasMoreElements(); ) {
                    ChannelBinding binding = (ChannelBinding)it.nextElement();

                    IoElement handler = binding.handler;
                    buffer.append(handler.getName()).append('=').append(handler.responseType).append(' ');
                }
                System.out.println(buffer);
                
                if (SlaveProtocolThread.isInstantiated()) {
                    System.out.println("protoproxy: " + SlaveProtocolThread.logLevel);
                }
                if (CommandContext.hasInstance()) {
                    System.out.println("comm (fatek): " + CommandContext.getInstance().getLogLevel());
                }
                System.out.println("modem: " + ModemController.getInstance().logLevel);
                System.out.println("ReporterHttp: " + HttpReporter.logLevel);
                System.out.println("Slave: " + SlaveThread.create().logLevel);
                System.out.println("OK");
                return;
            }
            
            String module = (String)parts.elementAt(0);
            if (module.equalsIgnoreCase("slave")) {
                int param = Integer.parseInt((String)parts.elementAt(1));

                SlaveThread.create().logLevel = param;
            } else if (module.equalsIgnoreCase("element")) {
                
                int elementIndex = Integer.parseInt((String)parts.elementAt(1));
                int logLevel = Integer.parseInt((String)parts.elementAt(2));
                for (Enumeration it = ElementManager.getInstance().elements.elements(); it.hasMoreElements(); ) {
                    ChannelBinding binding = (ChannelBinding)it.nextElement();
                    // Only the first element whose index matches is changed. If none matches,
                    // nothing changes and OK is still printed.
                    if (binding.index == elementIndex) {
                        IoElement element = binding.handler;
                        element.responseType = logLevel;
                        break;
                    }
                }
                
            } else if (module.equalsIgnoreCase("modem")) {
                int param = Integer.parseInt((String)parts.elementAt(1));
                ModemController.getInstance().logLevel = param;
            } else if (module.equalsIgnoreCase("reporter")) {
                int param = Integer.parseInt((String)parts.elementAt(1));
                HttpReporter.logLevel = param;
            } else if (module.equalsIgnoreCase("protoproxy") && SlaveProtocolThread.isInstantiated()) {
                int param = Integer.parseInt((String)parts.elementAt(1));
                SlaveProtocolThread.getInstance().setLogLevel(param);
            } else if ((module.equalsIgnoreCase("comm") || module.equalsIgnoreCase("modbus") || module.equalsIgnoreCase("modbusmaster"))
                    && CommandContext.hasInstance()) {

                int param = Integer.parseInt((String)parts.elementAt(1));
                CommandContext.getInstance().setLogLevel(param);

            } else {
                System.out.println("ERROR - unknown module '" + module + "'.");
                return;
            }

            System.out.println("OK");
        } catch (Exception e) {
            System.out.println("ERROR - " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private boolean isUsbMode()
    {
        // Any mode other than NLT_SERIL counts as the GPRS socket channel.
        return this.mode == NLT_SERIL;
    }

    /** Posle konfiguratoru ridici (kluzne) linky */
    private void sendControlLines()
    {
        // Each control line is printed with the "@Control: " prefix through a PrintStream wrapped
        // around the raw output stream, not through sendFrame.
        PrintStream ps = new PrintStream(outputStream);
        for (int i = 0; i < controlLines.size(); i++) {
            String kluznaLinka = (String)controlLines.elementAt(i);
            ps.println("@Control: " + kluznaLinka);
        }
        return;
    }
    /**
     * Naplanuje a provede restart.
     */
    private void scheduleRestart()
    {
        // The ShutdownThread receives this thread and is started at once; run() ends its own loop
        // through the running flag.
        new ShutdownThread(this).start();
    }

    final boolean keepAlive()
    {
        long now = Clock.now();
        // Sends a single ACK byte (0x06) only when more than 30 s have passed since the last
        // output, then restarts the timer. It returns false only when that write is due and there
        // is no stream or the write fails.
        if (now - lastActivityTime > 30000L) {
            if (outputStream == null)
                return false;
            try {
                outputStream.write(0x06); // ACK
            } catch (IOException ex) {
                return false;
            }
            lastActivityTime = now;
        }
        return true;
    }
}
