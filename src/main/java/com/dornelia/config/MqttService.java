package com.dornelia.config;

import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import unnamed.ActionList;
import unnamed.ActionEntry;
import unnamed.PriceParser;
import unnamed.ModemController;
import unnamed.CommandParser;
import unnamed.SlaveThread;
import unnamed.FileUtils;
import unnamed.Clock;
import unnamed.HexFormat;
import unnamed.Watchdog;
import unnamed.JsonException;
import unnamed.StringCursor;
import unnamed.JsonValue;
import unnamed.IoElement;
import unnamed.DelayedBinaryOutput;
import unnamed.OutputElement;
import unnamed.Utils;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Worker thread that keeps the MQTT broker connection. Once a second it builds telemetry records,
 * event records and RPC responses and publishes at most one message. It also serves RPC requests
 * that arrive through the callback.
 */
public final class MqttService
        extends Thread
        implements ConfigListener, ValueListener, MqttCallback {

    private static String telemetryTopic = "v1/devices/me/telemetry";
    public static String rpcRequestTopic = "v1/devices/me/rpc/request/";
    private static String rpcResponseTopic = "v1/devices/me/rpc/response/";


    private static MqttService instance = null;

    
    private boolean running = false;

    /**
     * Set by RPC handlers, value changes and the periodic timer. The worker loop clears it and
     * turns it into one telemetry record.
     */
    private static boolean telemetryPending;

    private static boolean reconnectRequested;

    /**
     * Each of these buffers is trimmed after every add, so at most 9 entries remain; the oldest
     * are dropped first.
     */
    private static final Vector statusRecords = new Vector();
    private static final Vector pendingKeys = new Vector();
    private static final Vector eventRecords = new Vector();

    /**
     * vektor of Vectors that contain topic, text and message.
     */
    private static final Vector publishQueue = new Vector();



    private MqttClient mqttClient = null;

    /**
     * Paho's worker threads and keep-alive pings run on this pool instead of Paho's own threads and
     * java.util.Timer: under MicroEmulator the MIDlet class loader rewrites Paho's new Timer(String)
     * to its MIDletTimer, which has no such constructor, and the connection would die on CONNACK.
     */
    static final ScheduledExecutorService WORKERS = Executors.newScheduledThreadPool(10);


    private boolean pendingUpdate;

    /**
     * Used as countdown timer. Decreased every second until time out.
     */
    private int retryCountdown = 0;

    /**
     * Counter of message IDs used in JSONRPC requests and their topics.
     */
    private int messageIdCounter = 8989;
    
    
    

    public static MqttService getInstance(){
        if (instance == null){
            instance = new MqttService();
        }
        return instance;
    }



    public final void startWorker(){

        running = true;

        // start the thread
        start();
    }



    public final void stopWorker(){
        running = false;
        interrupt();
    }








    protected static void logInfo(String message) {
        MqttService.log(message, 4);
    }



    private static void log(String message, int priority) {
        if (4 >= priority) {
            Utils.log("@Cml", message);
        }
    }




    /**
     * Disconnect and close each have their own exception handling. The client reference is always
     * cleared, so the next loop pass creates a new client.
     */
    private void disconnectClient(){


        try {

            // disconnect mqtt client
            if (mqttClient != null){
                if (mqttClient.isConnected()){
                    mqttClient.disconnectForcibly(0, 1000);
                }
            }
        }
        catch (Exception ex) {
            // don't care - nothing to do in case of exception

        }
        finally {
            // close mqtt client
            try {
                if (mqttClient != null) {
                    mqttClient.close();
                }
            }
            catch (Exception ex) {
            }
            mqttClient = null;
        }

    }





    /**
     * Returns incremented message ID that is used in JSONPRC requests.
     *
     * @return next message ID
     */
    public final int nextMessageId(){
        return messageIdCounter++;
    }






    public final void run(){

        // watchdog of the running connection attempt
        ConnectionWaiter brokerWaiter = null;
        MqttConnectOptions mqttConnectOptions;
        MemoryPersistence persistence;

        StringBuffer b;

        // Create an instance of MQTT client persistence
        persistence = new MemoryPersistence();
        ModemController modem = ModemController.getInstance();


        String brokerUrl;
        brokerUrl = "?";


        long reportedAt;
        reportedAt = Clock.now();




        log("Thread started", 0);
        MqttService.telemetryPending = false;
        MqttService.reconnectRequested = false;

        boolean waiting = false;
        long lastTry = 0;

        boolean mqttEnabled;
        mqttEnabled = true;


        // register for config
        DeviceConfig.registerListener(this);
        // register for events
        EventDispatcher.getInstance().addListener(this);

        while (running) {

            try {



                // delay reconnection while the protocol proxy is active
                MachineController.getInstance();
                // While the protocol proxy is active the countdown is held at 20. The broker is
                // therefore left alone for about 20 seconds after the proxy stops.
                if (MachineController.hasBackupPower()){
                    retryCountdown = 20;
                }
                else {
                    // each second reduce retry countdown, when the time run out, retry attempt is started
                    if (retryCountdown > 0){
                        retryCountdown--;
                    }
                }


                MqttService.sleep(1000);


                if (!running){
                    break;
                }



                // When disabled or still counting down, all queued data is discarded rather than
                // kept for later. An open connection is closed when disabled, and left untouched
                // while counting down.
                if (!DeviceConfig.cmlConfig.isEnabled() || retryCountdown > 0) {
                    // MQTT is not enabled right now

                    waiting = false;

                    if (!DeviceConfig.cmlConfig.isEnabled()) {
                        disconnectClient();
                    }




                    // clear buffers
                    if (!statusRecords.isEmpty()) {
                        statusRecords.removeAllElements();
                    }

                    if (!eventRecords.isEmpty()) {
                        eventRecords.removeAllElements();
                    }

                    if (!publishQueue.isEmpty()) {
                        publishQueue.removeAllElements();
                    }

                    if (mqttEnabled) {
                        mqttEnabled = false;

                        log("MQTT Disabled.", 4);
                    }

                    continue;
                }

                // report config change
                if (!mqttEnabled) {
                    mqttEnabled = true;

                    log("MQTT Enabled.", 4);
                }




                if (DeviceConfig.cmlConfig.isPeriodic()) {
                    // The interval is in seconds; multiplying by 1000 converts it for the
                    // millisecond clock check. The same value is used as the keep-alive when
                    // connecting.
                    if (Clock.hasElapsed(reportedAt, DeviceConfig.cmlConfig.interval * 1000)) {

                        MqttService.telemetryPending = true;
                        reportedAt = Clock.now();
                    }
                }


                // Records only the keys that onValue() collected, for elements that report done.
                // The lock matches the one taken in onValue(), so a key added meanwhile is not
                // lost when the list is cleared.
                if (this.pendingUpdate){

                    JsonValue record;
                    record = JsonValue.createObject();

                    synchronized (MqttService.pendingKeys) {

                        for (int i = 0; i < MqttService.pendingKeys.size(); i++) {

                            String key = (String)MqttService.pendingKeys.elementAt(i);

                            IoElement ae;

                            ElementManager em;
                            em = ElementManager.getInstance();
                            ae = em.getByName(key);

                            if (ae != null && ae.isDone()) {
                                record.put(ae.getName(), new JsonValue(ae.getPayloadBuffer().toString()));
                            }
                        }

                        MqttService.pendingKeys.removeAllElements();
                        this.pendingUpdate = false;
                    }

                    if (record.size() > 0){
                        MqttService.log("makeEventRecord " + record.toString(), 4);

                        MqttService.statusRecords.addElement(record.toString());

                        // purge records
                        while (MqttService.statusRecords.size() >= 10) {
                            MqttService.statusRecords.removeElementAt(0);
                        }
                    }
                }





                // The record is built even when not connected. It then waits in statusRecords,
                // which holds at most 9 entries.
                if (MqttService.telemetryPending) {
                    MqttService.telemetryPending = false;

                    // create telemetry record from current state of variables
                    MqttService.publishStatusRecord();
                }









                // No broker work is done without network registration and a set clock. The client
                // is closed each second until both are true.
                if (!modem.isRegistered() || !modem.isClockSet()) {
                    disconnectClient();

                    continue;
                }



                // Here the client is disconnected, closed and dropped, and a fresh client is built
                // below.
                if (MqttService.reconnectRequested) {
                    MqttService.reconnectRequested = false;
                    if (mqttClient != null) {
                        if (mqttClient.isConnected()) {
                            try {
                                mqttClient.disconnectForcibly(0, 1000);
                            }
                            catch (MqttException ex) {
                                ex.printStackTrace();
                            }
                        }
                        try {
                            mqttClient.close();
                        }
                        catch (MqttException ex) {
                            ex.printStackTrace();
                        }
                        mqttClient = null;
                    }
                }




                // create MQTT client
                if (mqttClient == null) {
                    MqttService.log("New MQTTClient", 4);

                    // An empty host gives an empty broker URL. The connect attempt then fails and
                    // falls into the 15-second retry delay.
                    if (DeviceConfig.cmlConfig.host.length() > 0) {

                        b = new StringBuffer();

                        // Protocol 1 selects SSL; every other value uses plain TCP.
                        switch (DeviceConfig.cmlConfig.protocol) {
                            case 1: {
                                // SSL connection
                                b.append("ssl://");
                                break;
                            }



                            default: {
                                // plain TCP connection
                                b.append("tcp://");
                                break;
                            }

                        }

                        b.append(DeviceConfig.cmlConfig.host);
                        b.append(':').append(DeviceConfig.cmlConfig.port);

                        brokerUrl = b.toString();


                    }
                    else {

                        brokerUrl = "";
                    }


                    // create MQTT client
                    String clientID = DeviceConfig.deviceCode;
                    mqttClient = new MqttClient(brokerUrl, clientID, persistence, WORKERS);
                }


                // determine if thread is waiting several seconds before it will try to connect to broker again
                waiting = waiting && !Clock.hasElapsed(lastTry, 15000L);


                // check connentction to broker
                if (!mqttClient.isConnected() && !waiting) {

                    MqttService.log("Connecting to broker: " + brokerUrl, 4);

                    // create connection options
                    mqttConnectOptions = new MqttConnectOptions();

                    mqttConnectOptions.setCleanSession(true);


                    mqttConnectOptions.setKeepAliveInterval(DeviceConfig.cmlConfig.interval);


                    // access token is used as user name
                    if (DeviceConfig.accessToken.length() > 0){
                        mqttConnectOptions.setUserName(DeviceConfig.accessToken);
                    }
                    else {
                        // otherwise the configured user name is used
                        mqttConnectOptions.setUserName(DeviceConfig.mqttConfig.username);
                    }



                    // register callback responder for incoming messages, and connection breakdown events
                    mqttClient.setCallback(this);



                    // establish connection to broker
                    MqttService.log("Connecting.", 4);
                    // The waiter watches the blocking connect for 15 s. It is cleared only after
                    // connect returns. If connect throws, the finally block still sees it, marks
                    // the retry delay and closes the client.
                    brokerWaiter = new ConnectionWaiter(this, Thread.currentThread(), 15000);
                    mqttClient.connect(mqttConnectOptions);
                    brokerWaiter.release();
                    brokerWaiter = null;
                    MqttService.log("Connected.", 4);





                    // SUBSCRIBE FOR INCOMING RPC REQUESTS
                    mqttClient.subscribe(MqttService.rpcRequestTopic + "+");




                    // request the first telemetry record
                    if (DeviceConfig.cmlConfig.isPeriodic()){
                        MqttService.telemetryPending = true;
                    }


                }




                // send message to broker if pending
                if (mqttClient.isConnected() && !MqttService.statusRecords.isEmpty()) {

                    Vector record;
                    String data;
                    String topic;
                    byte[] payload;

                    // get one record from the list and get rid of it from the list
                    data = (String)MqttService.statusRecords.firstElement();
                    MqttService.statusRecords.removeElementAt(0);

                    // create message
                    topic = MqttService.telemetryTopic;

                    MqttMessage message;
                    payload = data.getBytes();
                    message = new MqttMessage(payload);
                    message.setRetained(false);
                    message.setQos(0);


                    record = new Vector();
                    record.addElement(topic);
                    record.addElement(data);
                    record.addElement(message);
                    MqttService.publishQueue.addElement(record);
                }



                // send event message to broker if pending
                if (mqttClient.isConnected() && !MqttService.eventRecords.isEmpty()) {

                    Vector record;
                    String data;
                    String topic;
                    byte[] payload;

                    // get one record from the list and get rid of it from the list
                    String[] event = (String[])MqttService.eventRecords.firstElement();
                    data = event[1];
                    MqttService.eventRecords.removeElementAt(0);

                    // create message, its topic carries the request id written in the record
                    topic = MqttService.rpcRequestTopic + event[0];

                    MqttMessage message;
                    payload = data.getBytes();
                    message = new MqttMessage(payload);
                    message.setRetained(false);
                    message.setQos(0);


                    record = new Vector();
                    record.addElement(topic);
                    // text copy of the message, used for logging
                    record.addElement(data);
                    record.addElement(message);
                    MqttService.publishQueue.addElement(record);
                }







                // send message to broker if pending
                if (mqttClient.isConnected() && !MqttService.publishQueue.isEmpty()) {

                    Vector record;
                    String topic;
                    String data;
                    MqttMessage message;

                    // get one record from the list and get rid of it from the list
                    record = (Vector)MqttService.publishQueue.firstElement();
                    MqttService.publishQueue.removeElementAt(0);

                    topic = (String)record.elementAt(0);
                    data = (String)record.elementAt(1);
                    message = (MqttMessage)record.elementAt(2);


                    // send message to broker
                    MqttService.log("Publishing " + topic + " = " + data, 4);

                    mqttClient.publish(topic, message);

                    MqttService.log("Message published", 4);
                }

            }
            catch (InterruptedException e) {

                MqttService.log("[ INTERRUPTED ]", 4);
                e.printStackTrace();

            }

            catch (MqttSecurityException ex) {

                MqttService.log("[ MQTT SECURITY EXCEPTION ]", 4);
                ex.printStackTrace();

                // After a response error the broker is left alone for about 1800 passes, roughly
                // 30 minutes.
                retryCountdown = 1800;

            }

            catch (Exception e) {

                MqttService.log("[ EXCEPTION ] - " + e.getMessage(), 4);
                e.printStackTrace();

            }
            finally {
                // connection attempt did not complete: close the client and delay the next attempt
                if (brokerWaiter != null) {
                    // Runs only when connect did not complete, because the waiter is cleared after
                    // success.
                    waiting = true;
                    lastTry = Clock.now();
                    // A connect cut short leaves Paho's attempt and socket open, and close()
                    // refuses while connecting, so the attempt is ended first.
                    try {
                        mqttClient.disconnectForcibly(0, 0, false);
                    }
                    catch (MqttException ex) {
                    }
                    disconnectClient();


                    brokerWaiter.release();
                    brokerWaiter = null;
                }

            }

        } // main thread loop




        // The final disconnect gets 1000 ms to finish and is not followed by close().
        if (mqttClient != null) {
            if (mqttClient.isConnected()){

                // disconnect mqtt client
                try {
                    mqttClient.disconnectForcibly(1000, 1000);
                }
                catch (MqttException ex) {
                    // don't care - nothing to do in case of exception
                }
                catch (Exception e) {

                    MqttService.log("[EXCEPTION] - " + e.getMessage(), 4);
                    e.printStackTrace();
                }

            }


        }


        // remove event listeners
        EventDispatcher.getInstance().removeListener(this);
        DeviceConfig.unregisterListener(this);





        MqttService.log("Thread finished", 0);
    }




    
    
    

    






    /**
     * Snapshot of every element that reports done, plus battery %, signal, credit and PWW when
     * present. It is appended to the telemetry queue.
     */
    private static void publishStatusRecord() {

        JsonValue dev;
        dev = JsonValue.createObject();

        Enumeration list;
        list = ElementManager.getInstance().elementsByName.elements();

        IoElement e;

        while (list.hasMoreElements()) {

            e = (IoElement)list.nextElement();

            if (e.isDone()) {

                dev.put(e.getName(), new JsonValue(e.getPayloadBuffer().toString()));
            }

        }


        // add all variables to object


        float v;

        // The battery percentage is rounded by formatFloat with 0 decimals, unlike the truncation
        // in the SMS status text.
        v = StatusDispatcher.voltageToPercent(SlaveThread.create().getLoad());





        // add battery indicator '%'
        dev.putString("BATT", HexFormat.formatFloat(v, 0));

        // add signal indicator
        dev.putDouble("GSMSIG", ModemController.getInstance().signalStrength);

        // add credit indicator
        dev.putString("C", PriceParser.getInstance().formatPrice(false));


        // add PWW if found
        DelayedBinaryOutput pww;
        pww = DigitalInputManager.getDefaultElement();
        if (pww != null){
            dev.put("PWW", new JsonValue(pww.getPayloadBuffer().toString()));
        }




        MqttService.log("MakeNewRecord " + dev.toString(), 4);

        // create transmission data from current state of all variables

        MqttService.statusRecords.addElement(dev.toString());

        // purge records
        while (MqttService.statusRecords.size() >= 10) {
            MqttService.statusRecords.removeElementAt(0);
        }

    }


















    










    /**
     * Queues a JSONRPC event record addressed to the given users.
     *
     * @param cloudAddresses user IDs
     * @param text event text
     * @param action the action, whose flags are sent
     * @param actionList the action list, whose id is the event id
     */
    final void publishEventRecord(Vector cloudAddresses, String text, ActionEntry action, ActionList actionList){

        JsonValue root;
        root = JsonValue.createObject();

        // VERSION
        root.putString("jsonrpc", "2.0");

        // METHOD = multiple destinations
        root.putString("method", "multi");

        // PARAMS
        JsonValue params;
        params = JsonValue.createObject();

        // put flags
        params.putDouble("flags", action.flags);

        // put text
        params.putString("text", text);

        // put eventid
        params.putString("eventid", String.valueOf(actionList.id));

        // USER IDs
        JsonValue ids;
        ids = JsonValue.createArray();
        Enumeration elem;
        elem = cloudAddresses.elements();
        while (elem.hasMoreElements()){
            ids.addString((String)elem.nextElement());
        }
        params.put("users", ids);

        root.put("params", params);

        // ID
        int id = nextMessageId();
        root.putDouble("id", id);


        String toSend;
        toSend = root.toString();

        MqttService.log("MakeNewEventRecord " + toSend, 4);


        // schedule data for broadcast
        MqttService.eventRecords.addElement(new String[] {String.valueOf(id), toSend});


        // purge records
        while (MqttService.eventRecords.size() >= 10) {
            MqttService.eventRecords.removeElementAt(0);
        }

    }









    public final void onConfigChangedPhaseA() {

        // DO NOTHING
    }

    public final void onConfigChangedPhaseB() {

        // DO NOTHING
    }

    public final void onConfigChangedPhaseC() {

        // apply changes
        MqttService.reconnectRequested = true;
        // A config change forces a reconnect and about 15 seconds of pause. Queued data is cleared
        // during that pause.
        this.retryCountdown = 15;
    }










    /**
     * Only logged. The worker loop notices the dropped connection through isConnected() and
     * reconnects.
     */
    public final void connectionLost(Throwable throwable){
        MqttService.log("Connection lost because: " + throwable, 4);
    }

    /** Nothing is done when a publish is delivered. */
    public final void deliveryComplete(IMqttDeliveryToken token){
    }







    /**
     * Handles an incoming JSONRPC request and queues the response.
     *
     * @param topic request topic, its last part is the request id
     * @param message request message
     */
    public final void messageArrived(String topic, MqttMessage message){

        try {

            // message correctness check
            if (topic == null || message == null) {
                return;
            }


            JsonValue json;
            JsonValue paramsObj;
            JsonValue result;

            JsonValue response;

            String strmethod;
            String responseTopic;
            String strMessage;

            JsonValue value; // method
            JsonValue params; // params
            String strparams;


            IoElement element;


            // disect topic
            Vector parts;
            String id;



            strMessage = new String(message.getPayload());
            MqttService.log("messageArrived '" + topic + "'-'" + strMessage + "'", 4);


            // The request id is taken as the last '/' segment of the topic and is reused for the
            // response topic.
            parts = HexFormat.splitString(topic, '/');


            // extract requests id
            id = (String)parts.lastElement();


            try {


                // parse incoming json
                StringCursor cur;
                cur = new StringCursor(strMessage);
                json = cur.readValue();

                value = JsonValue.get(json, "method");

                params = JsonValue.get(json, "params");

                if (value == null) {

                    throw new Exception("Invalid JSONRPC request, field 'method' not found.");
                }

                strmethod = value.asString();
                paramsObj = params;





                // A missing params field becomes an empty string value, so the handlers below
                // never see null.
                if (paramsObj == null){
                    paramsObj = new JsonValue("");
                }


                responseTopic = null;
                response = null;



                MqttService.log("rpc command=" + strmethod, 4);




                // ---------------------------------------------------------------------





                if (strmethod.startsWith("set")) {

                    strparams = strmethod.substring(3);

                    String elementName;
                    elementName = strparams; // set<element_name>

                    // link to elements
                    ElementManager em;
                    em = ElementManager.getInstance();



                    // SET CONFIG
                    MqttService.log("setCommand " + elementName, 4);


                    // Tasks are restarted only when parsing succeeded and stopTasksForRestart()
                    // agrees, and the config is reloaded afterwards.
                    if (elementName.equals("Cfg")){

                        // update general config
                        if (DeviceConfig.mergeJsonConfig(paramsObj)) {

                            if (DeviceConfig.stopTasksForRestart()) {
                                DeviceConfig.startWellController();
                            }

                            // reload config
                            DeviceConfig.loadConfig();
                        }
                    }





                    else if (elementName.length() >= 2 && (element = em.getByName(elementName)) != null) {

                        if (element instanceof OutputElement) {
                            MqttService.log("setCommand " + paramsObj.asString(), 4);
                            ((OutputElement)element).apply(paramsObj.asString());
                        }
                    }



                    result = JsonValue.createObject();
                    result.putString("result", "OK");
                    response = result;

                }











                // ---------------------------------------------------------------------



                else if (strmethod.equals("state")) {

                    CommandParser cp;
                    // The parameter is run as a command text with the "&0" prefix. The parser's
                    // return value is ignored, and a telemetry record follows on the next pass.
                    cp = new CommandParser("&0" + paramsObj.asString(), "!!!configurator");
                    cp.isValid();


                    MqttService.telemetryPending = true;



                    result = JsonValue.createObject();
                    result.putString("result", "OK");
                    response = result;

                }






                // ---------------------------------------------------------------------











                else if (strmethod.equals("getCfg")) {

                    result = JsonValue.createObject();
                    result.putString("result", FileUtils.readFile("file:///A:/cfg/config.json"));
                    response = result;
                }




                else if (strmethod.equals("break")) {

                    MqttService.log("breakCommand", 4);

                    // break and restart set no response, so the caller receives no reply.
                    MqttService.reconnectRequested = true;
                }
                
                
                
                
                
                else if (strmethod.equals("info")) {


                    MqttService.log("infoCommand", 4);

                    result = JsonValue.createObject();

                    JsonValue info;
                    info = JsonValue.createObject();
                    info.putDouble("productNumber", Main.PRODUCT_NUMBER);
                    info.putString("appVersion", Main.PRODUCT_VERSION);
                    info.putString("serialNumber", DeviceConfig.deviceCode);


                    result.put("result", info);
                    response = result;

                }




                else if (strmethod.equals("firmware")) {

                    MqttService.log("firmwareCommand", 4);

                    result = JsonValue.createObject();

                    EventDispatcher.getInstance();
                    EventDispatcher.writeUpdateNotice("!!!configurator");

                    result.putString("result", "STARTED");
                    response = result;

                }




                else if (strmethod.equals("restart")) {

                    MqttService.log("restartCommand " + paramsObj.toString(), 4);

                    Watchdog.resetDevice(6);
                    
                }


                else {
                    MqttService.log("[WARNING] - Unknown command '" + strmethod + "'.", 4);
                }


                // build response topic
                if (response != null) {

                    // response topic
                    responseTopic = MqttService.rpcResponseTopic + id;

                    strMessage = response.toString();

                    MqttService.log("rpcResponse '" + responseTopic + "'-'" + strMessage + "'", 4);

                    byte[] payload;
                    payload = strMessage.getBytes();
                    MqttMessage responseMessage;
                    responseMessage = new MqttMessage(payload);
                    responseMessage.setRetained(false);
                    responseMessage.setQos(0);

                    Vector v;
                    v = new Vector();
                    v.addElement(responseTopic);
                    v.addElement(strMessage);
                    v.addElement(responseMessage);
                    MqttService.publishQueue.addElement(v);

                }

            }
            catch (JsonException ex) {
                MqttService.log("[ EXCEPTION ] " + ex.getMessage(), 4);
            }
        }
        catch (Exception e) {
            
            MqttService.log("[ EXCEPTION ] " + e.getMessage(), 4);
        }
    }












    /**
     * Schedules telemetry for address changes that are reported to the broker.
     *
     * @param address changed address
     */
    public final void onValue(int address) {

        // only while connected to the broker
        MqttClient client = mqttClient;
        if (client == null || !client.isConnected()) {
            return;
        }

        int a;
        int index;

        String key;

        // The upper 7 bits select the address group and the low 9 bits give an index from 0 to
        // 511. Example: 0x1e05 gives group 0x1e00, index 5 and key "Y5".
        a = address & 0xfe00;
        index = address & 0x1ff;
        key = null;

        if (a == 0x200 || a == 0){
            MqttService.telemetryPending = true;
        }
        else {


            // flagged or reference address, report the event immediately
            if (ActionList.isFlagged(address) || a == 0x8000){
                MqttService.telemetryPending = true;
            }
            else if (
                    a == 0x1e00 ||
                    a == 0x1c00
                    ){

                key = "Y" + index;

                MqttService.telemetryPending = true;
            }
            else {
                if (
                        a == 0x4600 ||
                        a == 0x4800 ||
                        a == 0x4A00
                        ){

                    MqttService.telemetryPending = true;
                }
                else if (
                        a == 0x1800 ||
                        a == 0x1A00
                        ){

                    MqttService.telemetryPending = true;
                }
            }

        }




        if (key != null){

            // notify for update

            synchronized (MqttService.pendingKeys) {
                // Set under the same lock the worker loop uses, so the flag and the key list
                // change together.
                this.pendingUpdate = true;
                MqttService.pendingKeys.addElement(key);
            }
        }

    }






}
