/*
 * Runs a thread that keeps a Paho MQTT client connected to the configured broker and publishes
 * device state. While MQTT is enabled, each one-second pass of run may build a JSON telemetry
 * snapshot into a small static buffer. It creates and connects the client once the modem is
 * registered and its clock is set. It then publishes one buffered snapshot and runs one command
 * from publishQueue. onValue queues per-point commands, messageArrived switches outputs on writes
 * to y topics, and onConfigChangedPhaseA drops the client so the next pass rebuilds it.
 */
package com.dornelia.config;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import unnamed.AnalogInput;
import unnamed.AddressUtil;
import unnamed.IoElement;
import unnamed.Clock;
import unnamed.PriceParser;
import unnamed.DelayedBinaryOutput;
import unnamed.HexFormat;
import unnamed.JsonValue;
import unnamed.ModemController;
import unnamed.MqttSettings;
import unnamed.OutputElement;
import unnamed.SlaveThread;
import unnamed.TimeoutManager;
import unnamed.Utils;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Watek obslugujacy publish/subscribe przez MQTT i na podstawie konfiguracji.
 */
public final class MqttReporter extends Thread implements ConfigListener, ValueListener, MqttCallback {

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static MqttReporter instance = null;
    private boolean running = false;
    /**
     * Telemetry snapshots waiting to be published, oldest first; the vector is static, so it
     * survives reconnects and client rebuilds.
     */
    private final static Vector statusRecords = new Vector();
    private MqttClient mqttClient = null;
    /**
     * Set when the report interval elapses or right after connecting; the next pass builds one
     * snapshot and clears it.
     */
    private static boolean isPeriodic;
    private int retryCountdown = 0;

    // Kolejka polecen publikacji ("allX", "allY", "allA", "X<n>", "Y<n>", "A<n>")
    private Stack publishQueue = new Stack();

    public static MqttReporter getInstance() {
        if (instance == null) {
            instance = new MqttReporter();
        }
        return instance;
    }

    public final void startWorker() {
        running = true;
        start();
    }

    /**
     * interrupt wakes the one-second sleep; run swallows the InterruptedException and the loop
     * exits on the false flag.
     */
    public final void stopWorker() {
        running = false;
        interrupt();
    }

    /**
     * Messages at level 4 or lower are always logged; there is no adjustable threshold here.
     */
    private static void log(String message, int level) {
        if (4 >= level) {
            Utils.log("@Mqtt", message);
        }
    }

    public final void run() {
        // The same in-memory persistence store is passed to every client this run creates.
        MemoryPersistence dataStore = new MemoryPersistence();

        ModemController modem = ModemController.getInstance();
        long lastReport = Clock.now();
        // Holds the broker URI of the current client; it stays "?" until a client is created.
        String uri = "?";

        log("Thread started", 0);
        isPeriodic = false;

        // Registering before the loop lets onConfigChangedPhaseA and onValue act on this thread's
        // client; both registrations are removed after the loop ends.
        DeviceConfig.registerListener(this);
        EventDispatcher.getInstance().addListener(this);
        while (running) {
            try {
                sleep(1000);
                // While MQTT is disabled the rest of the pass is skipped, including dropping an
                // existing client.
                if (!DeviceConfig.mqttConfig.isEnabled()) {
                    continue;
                }
                if (DeviceConfig.mqttConfig.isPeriodic()) {
                    // The interval is in seconds and converted to milliseconds, so 60 gives 60000;
                    // lastReport is also reset on each connect.
                    boolean elapsed = Clock.hasElapsed(lastReport, DeviceConfig.mqttConfig.reportIntervalSec * 1000);
                    if (elapsed) {
                        isPeriodic = true;
                        lastReport = Clock.now();
                    }
                }
                if (isPeriodic) {
                    isPeriodic = false;

                    // Snapshots are built even while disconnected, so they collect in
                    // statusRecords and are published once a connection exists.
                    JsonValue root = JsonValue.createObject();
                    Date now = new Date();
                    Date nowWithShift = new Date(now.getTime() - (ModemController.getInstance().timezoneOffset * TimeoutManager.MSECS_PER_MIN));

                    // Dodaj wszystkie DONE elementy
                    Hashtable instances = ElementManager.getInstance().elementsByName;
                    Enumeration instancesEnum = instances.elements();

                    while (instancesEnum.hasMoreElements()) {
                        IoElement p = (IoElement) instancesEnum.nextElement();

                        if (p.isDone()) {
                            // Dodaj wartosc
                            JsonValue paramValue = p.getResult(0);
                            // A done element with no first result is still listed, with an empty
                            // JsonValue.
                            if (paramValue == null) {
                                paramValue = new JsonValue();
                            }

                            root.put(p.getName(), paramValue);
                        }
                    }

                    // Dodaj wartosc baterii
                    root.putDouble("BATT", StatusDispatcher.voltageToPercent(SlaveThread.create().getLoad()));

                    // Dodaj dane GSM
                    JsonValue gsmNode = JsonValue.createObject();
                    ModemController modemController = ModemController.getInstance();
                    gsmNode.putString("OPER", modemController.mobileCountryCode + ModemController.getInstance().mobileNetworkCode);
                    gsmNode.putString("CELLID", modemController.cellId);
                    gsmNode.putString("SIG", String.valueOf(modemController.signalStrength));
                    gsmNode.putString("CELL_SERVING", modemController.smoniInfo);
                    String data = modemController.gsmInfo;
                    // gsmInfo is split on carriage returns, and each trimmed line becomes one
                    // entry of the CELL_NEIGHBOR array.
                    Vector lines = HexFormat.split(data, '\r');
                    JsonValue array = JsonValue.createArray();
                    Enumeration e = lines.elements();
                    while (e.hasMoreElements()) {
                        String line = (String) e.nextElement();
                        line = line.trim();
                        array.addString(line);
                    }
                    gsmNode.put("CELL_NEIGHBOR", array);

                    gsmNode.putString("C", PriceParser.getInstance().formatPrice(false)); // Credit
                    root.put("GSM", gsmNode);

                    // Dodaj domyslne wejscie cyfrowe jesli istnieje
                    DelayedBinaryOutput output = DigitalInputManager.getDefaultElement();
                    // PWW is added only when a default digital input exists and has a first
                    // result.
                    if (output != null && output.getResult(0) != null) {
                        root.put("PWW", output.getResult(0));
                    }

                    // Buforowanie najnowszych rekordow (mniej niz 10)
                    String message = root.toString();
                    statusRecords.addElement(message);
                    // Trimming runs while the size is 10 or more, so at most 9 snapshots are kept:
                    // adding a tenth drops the oldest.
                    while (statusRecords.size() >= 10) {
                        statusRecords.removeElementAt(0);
                    }
                }
                // Without network registration or a set clock, the client is disconnected and
                // dropped, so a fresh client is built once both conditions hold again.
                if (!modem.isRegistered() || !modem.isClockSet()) {
                    if (mqttClient != null) {
                        if (mqttClient.isConnected()) {
                            // A zero quiesce time skips waiting for in-flight work, and the
                            // disconnect itself gets 1000 ms.
                            mqttClient.disconnectForcibly(0, 1000);
                        }
                        mqttClient = null;
                    }
                    continue;
                }
                if (mqttClient == null) {
                    String message = "New MQTTClient";
                    log(message, 4);

                    MqttSettings settings = DeviceConfig.mqttConfig;
                    String brokerConnectionUri;
                    if (settings.host.length() > 0) {
                        StringBuffer sbuffer = new StringBuffer();
                        switch (settings.tlsMode) {
                            case 1:
                                sbuffer.append("ssl://");
                                break;
                            default:
                                sbuffer.append("tcp://");
                        }
                        sbuffer.append(settings.host);
                        sbuffer.append(':').append(settings.port);
                        brokerConnectionUri = sbuffer.toString();
                    } else {
                        brokerConnectionUri = "";
                    }
                    uri = brokerConnectionUri;
                    String clientId;
                    // An empty configured client id falls back to the device code.
                    if (DeviceConfig.mqttConfig.clientId.length() > 0) {
                        clientId = DeviceConfig.mqttConfig.clientId;
                    } else {
                        clientId = DeviceConfig.deviceCode;
                    }
                    mqttClient = new MqttClient(uri, clientId, dataStore, MqttService.WORKERS);
                }
                if (!mqttClient.isConnected()) {
                    String message = "Connecting to broker: " + uri;
                    log(message, 4);

                    // Resetting lastReport here counts the next periodic report from the moment of
                    // connecting.
                    lastReport = Clock.now();
                    MqttConnectOptions connectionOptions = new MqttConnectOptions();
                    // Automatic reconnect is off: each pass checks isConnected and reconnects
                    // itself, then resubscribes and republishes all points. The keep-alive equals
                    // the report interval in seconds.
                    connectionOptions.setCleanSession(true);
                    connectionOptions.setKeepAliveInterval(DeviceConfig.mqttConfig.reportIntervalSec);
                    connectionOptions.setAutomaticReconnect(false);
                    if (DeviceConfig.mqttConfig.username.length() > 0) {
                        connectionOptions.setUserName(DeviceConfig.mqttConfig.username);
                    }
                    if (DeviceConfig.mqttConfig.password.length() > 0) {
                        connectionOptions.setPassword(DeviceConfig.mqttConfig.password.toCharArray());
                    }
                    // The callback is set before connect and subscribe so that connectionLost and
                    // messageArrived reach this object.
                    mqttClient.setCallback(this);
                    mqttClient.connect(connectionOptions);

                    // Watch writes for this client
                    String writeTopics = DeviceConfig.deviceCode +
                            "/+/string";
                    // The + wildcard matches one level, so writes to any point topic of this
                    // device arrive. The device's own x, y and a publications also match this
                    // filter, and messageArrived filters them.
                    mqttClient.subscribe(writeTopics);

                    // Wystaw wszystkie przekazniki, wyjscia, weiscia
                    publishQueue.push("allX");
                    publishQueue.push("allY");
                    publishQueue.push("allA");
                    message = "Connected.";
                    log(message, 4);

                    // A periodic configuration also gets an immediate snapshot on the pass after
                    // each connect.
                    if (DeviceConfig.mqttConfig.isPeriodic()) {
                        isPeriodic = true;
                    }
                }
                // Only the oldest buffered snapshot is published in a pass.
                if (mqttClient.isConnected() && !statusRecords.isEmpty()) {
                    String payload = (String) statusRecords.firstElement();
                    statusRecords.removeElementAt(0);

                    String statusTopic;
                    // A non-empty prefix adds a leading topic level: prefix p gives p/, then the
                    // device code, then /telemetry.
                    if (DeviceConfig.mqttConfig.topicPrefix.length() > 0) {
                        statusTopic = DeviceConfig.mqttConfig.topicPrefix + "/" + DeviceConfig.deviceCode + "/" + "telemetry";
                    } else {
                        // Standardowo telemetry idzie na sngle level
                        statusTopic = DeviceConfig.deviceCode + "/telemetry";
                    }

                    MqttMessage statusMessage = new MqttMessage(payload.getBytes());
                    // Retained with QoS 0: the broker keeps the latest snapshot for new
                    // subscribers, and delivery is not confirmed.
                    statusMessage.setRetained(true);
                    statusMessage.setQos(0);
                    mqttClient.publish(statusTopic, statusMessage);

                    // Each telemetry publish also queues a full republish of the analog channels.
                    publishQueue.push("allA");
                }
                if (mqttClient.isConnected() && !publishQueue.empty()) {
                    // Only one command is handled per pass; each continue ends the pass after it.
                    String cmd = (String) publishQueue.pop();
                    int index;
                    if (cmd.equals("allX")) {
                        Hashtable inputsByIndex = DigitalInputManager.getInstance().elementsByIndex;
                        Enumeration elements = inputsByIndex.elements();
                        while (elements.hasMoreElements()) {
                            DelayedBinaryOutput input = (DelayedBinaryOutput) elements.nextElement();
                            publishDigital(input);
                        }

                        continue;
                    }
                    if (cmd.equals("allY")) {
                        Hashtable outputsByIndex = AnalogOutputManager.getInstance().elementsByIndex;
                        Enumeration elements = outputsByIndex.elements();
                        while (elements.hasMoreElements()) {
                            OutputElement outputElement = (OutputElement) elements.nextElement();
                            publishOutput(outputElement);
                        }

                        continue;
                    }
                    if (cmd.equals("allA")) {
                        Hashtable channelsByIndex = ChannelManager.getInstance().channelsByIndex;
                        Enumeration elements = channelsByIndex.elements();
                        while (elements.hasMoreElements()) {
                            AnalogInput analogInput = (AnalogInput) elements.nextElement();
                            publishAnalog(analogInput);
                        }

                        continue;
                    }

                    // Single-point commands carry the index after the letter, so X12 publishes the
                    // digital input at index 12. A command matching none of the prefixes, such as
                    // ?, is popped and dropped.
                    if (cmd.startsWith("X")) {
                        index = Integer.parseInt(cmd.substring(1));
                        publishDigital(DigitalInputManager.getInstance().getElement(index));
                        continue;
                    }
                    if (cmd.startsWith("Y")) {
                        index = Integer.parseInt(cmd.substring(1));
                        publishOutput(AnalogOutputManager.getInstance().getElement(index));
                        continue;
                    }
                    if (cmd.startsWith("A")) {
                        index = Integer.parseInt(cmd.substring(1));
                        publishAnalog(ChannelManager.getInstance().getHandler(index));
                        continue;
                    }
                }
            } catch (InterruptedException e) {
            } catch (Exception t) {
                // Any other failure, broker errors included, is logged and the thread pauses 5
                // seconds. The client is kept, so the next pass retries through isConnected.
                String message = "[EXCEPTION] - " + t.getMessage();
                log(message, 4);
                t.printStackTrace();
                try {
                    sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }// Time to exit
        // On exit a connected client gets up to 5000 ms to finish in-flight work and 5000 ms for
        // the disconnect.
        if (mqttClient != null) {
            if (mqttClient.isConnected()) {
                try {
                    mqttClient.disconnectForcibly(5000, 5000);
                } catch (MqttException ignore) {
                }
            }
        }
        EventDispatcher.getInstance().removeListener(this);
        DeviceConfig.unregisterListener(this);
        log("Thread finished", 0);
    }

    /**
     * Runs on the caller's thread: it disconnects, closes and clears the client, and the worker's
     * next pass builds a new one from the changed settings.
     */
    public final void onConfigChangedPhaseA() {
        if (mqttClient != null) {
            if (mqttClient.isConnected()) {
                try {
                    mqttClient.disconnectForcibly(0, 1000);
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
            try {
                mqttClient.close();
            } catch (MqttException e) {
                e.printStackTrace();
            }
            mqttClient = null;
        }
    }

    /**
     * Empty; reconnecting after a config change is handled by phase A together with run.
     */
    public final void onConfigChangedPhaseB() {
    }

    public final void onConfigChangedPhaseC() {
    }

    /**
     * Only logs; with automatic reconnect off, run sees isConnected false on its next pass and
     * reconnects.
     */
    public final void connectionLost(Throwable throwable) {
        String message = "Connection lost because: " + throwable;
        log(message, 4);
    }

    /** Nothing is done when a publish is delivered. */
    public final void deliveryComplete(IMqttDeliveryToken token) {
    }

    /**
     * Handles writes to topics made of the device code, y plus an index, and string. For
     * DEV/y3/string the first slash is at 3, the second at 6 and the index is "3", so output 3 is
     * switched. Payload 0 turns the output off; any other payload turns it on. Failures are
     * swallowed by the empty catch.
     */
    public final void messageArrived(String topic, MqttMessage message) {
        try {
            if (topic == null || message == null) {
                return;
            }
            String messagePayload = new String(message.getPayload());
            String subs = topic;
            int firstIndex = subs.indexOf("/");
            int secondIndex = subs.indexOf("/", firstIndex + 1);
            int indexInt = -1;
            // Rejects a topic without a slash, with nothing between the first two slashes, or
            // whose second level does not start with y. A missing second slash gives -1, which is
            // rejected too.
            if (firstIndex < 0 || secondIndex <= firstIndex + 1 || subs.charAt(firstIndex + 1) != 'y') {
                return;
            }
            String index = subs.substring(firstIndex + 2, secondIndex);
            // A y with no digits, as in DEV/y/string, makes parseInt throw; the exception is
            // swallowed and nothing is switched.
            indexInt = Integer.parseInt(index);
            if (indexInt < 0) {
                return;
            }

            // Sterowanie wyjsciem
            OutputElement outputElement = AnalogOutputManager.getInstance().getElement(indexInt);
            if (outputElement == null) {
                return;
            }
            if (messagePayload.equals("0")) {
                outputElement.turnOff();
            } else {
                outputElement.turnOn();
            }
        } catch (Exception e) {
        }
    }

    public final void onValue(int pin) {
        // Values arriving while the client is missing or disconnected are not queued; the full
        // republish after each connect covers them.
        if (mqttClient != null && mqttClient.isConnected()) {

            // The type is bits 9 to 15 and the number bits 0 to 8, so pin 0x203 has type 512 and
            // number 3 and queues X3.
            int inputtype = pin & 0xfe00;

            // Wydzielenie numeru pinu
            int pinNumber = pin & 0x1ff;
            String command = "?";

            // Type 0 or 512 queues an X command, analog pins per AddressUtil an A command, and
            // types 7680 and 7168 a Y command. Anything else leaves ?, which run later drops.
            if (inputtype == 512 || inputtype == 0) {
                command = "X" + pinNumber;
            } else if (AddressUtil.isAnalog(pin)) {
                command = "A" + pinNumber;
            } else if (inputtype == 7680 || inputtype == 7168) {
                command = "Y" + pinNumber;
            }

            // Unikaj duplikowania stanow
            int search = publishQueue.search(command);
            // search returns -1 only when the command is absent, so a point already waiting is not
            // queued twice. Publishing reads the current state when the command is popped, so one
            // entry is enough.
            if (search < 0) {
                publishQueue.push(command);
            }
        }
    }

    /**
     * Publishes 1 or 0 to the device code, /x plus the point id, then /string. The message is
     * retained so a subscriber that joins later gets the last state.
     */
    private void publishDigital(DelayedBinaryOutput instance) throws MqttException {
        String topic = DeviceConfig.deviceCode + "/x" + instance.config.pointId + "/string";
        String payload;
        if (instance.isOn()) {
            payload = "1";
        } else {
            payload = "0";
        }

        MqttMessage inputMessage = new MqttMessage(payload.getBytes());
        inputMessage.setRetained(true);
        inputMessage.setQos(0);
        mqttClient.publish(topic, inputMessage);
    }

    /**
     * Same topic layout as digital inputs with /y, the level messageArrived accepts writes on.
     */
    private void publishOutput(OutputElement element) throws MqttException {
        String topic = DeviceConfig.deviceCode + "/y" + element.config.pointId + "/string";
        String payload;
        if (element.isOn()) {
            payload = "1";
        } else {
            payload = "0";
        }

        MqttMessage inputMessage = new MqttMessage(payload.getBytes());
        inputMessage.setRetained(true);
        inputMessage.setQos(0);
        mqttClient.publish(topic, inputMessage);
    }

    /**
     * Uses /a topics and sends the channel's value text as the payload.
     */
    private void publishAnalog(AnalogInput channel) throws MqttException {
        String topic = DeviceConfig.deviceCode + "/a" + channel.config.pointId + "/string";
        String payload = channel.getValueText().toString();

        MqttMessage inputMessage = new MqttMessage(payload.getBytes());
        inputMessage.setRetained(true);
        inputMessage.setQos(0);
        mqttClient.publish(topic, inputMessage);
    }
}
