/*
 * Runs a background thread that batches JSON records from a shared static stack and POSTs them
 * over a GPRS HTTP connection. Producers push records with enqueueRecord or enqueue. enqueue and
 * requestFlush set the volatile flushRequested flag, and run needs that flag before it sends. A
 * pass of run sends only when the modem is registered, the 20-second spacing has passed, the stack
 * is non-empty, the reporter type is not "none" and a flush was requested. Each post pops up to
 * ten records. If the post throws, the records are pushed back in their previous order.
 */
package com.dornelia.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.IoElement;
import unnamed.Clock;
import unnamed.PriceParser;
import unnamed.DateUtil;
import unnamed.HexFormat;
import unnamed.JsonEscaper;
import unnamed.NamedValue;
import unnamed.ModemController;
import unnamed.TimeoutManager;
import unnamed.Utils;
import unnamed.Watchdog;

/**
 * Periodyczne wysylanie wartosci wejsc do serwera HTTP.
 */
public final class HttpReporter extends Thread {

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static HttpReporter instance = null;
    private boolean running = false;
    /**
     * A message is logged only when its level is at most this value; at the default 4, levels 0 to
     * 4 all pass.
     */
    public static int logLevel = 4;
    /**
     * Shared LIFO queue of ready-made JSON record strings: producers push and run pops, so the
     * newest record is sent first.
     */
    private final static Stack records = new Stack();
    /**
     * Cleared by run as soon as a send starts, so records restored after a failed post wait for
     * the next flush request.
     */
    private static volatile boolean flushRequested = false; // czy nalezy spushowac dane

    public static HttpReporter getInstance() {
        if (instance == null) {
            instance = new HttpReporter();
        }
        return instance;
    }

    /**
     * Sets running before start so the loop in run sees true on its first check; Thread.start
     * throws IllegalThreadStateException if called a second time on the same instance.
     */
    public final void startWorker() {
        running = true;

        start();

    }

    /**
     * Clearing running alone would leave the thread in its one-second sleep; interrupt wakes it,
     * run swallows the InterruptedException, and the loop then exits on the false flag.
     */
    public final void stopWorker() {
        running = false;
        interrupt();
    }

    /**
     * Level 0 messages pass for any non-negative logLevel.
     */
    private static void log(String message, int level) {
        if (HttpReporter.logLevel >= level) {
            Utils.log("@Http", message);
        }
    }

    public final void run() {
        log("Thread started", 0);
        // lastSend starts at thread start, so the first post cannot happen until the 20-second
        // spacing has passed.
        long lastSend = Clock.now();
        // Registers with the watchdog under the name reporter; each later kickClient call refers
        // to this registration.
        Watchdog.getInstance().registerClient(this, "reporter");

        // Any flush request made before the thread began is discarded.
        flushRequested = false;
        while (running) {
            try {
                sleep(1000);
                // Kicnij WD
                if (!ModemController.getInstance().isRegistered()) {
                    // Without network registration nothing is sent, but the watchdog is still
                    // kicked before the rest of the pass is skipped.
                    Watchdog.getInstance().kickClient(this, 10);
                    continue;
                }

                boolean sentRecently = false;
                // Piszemy co 20 sekund, o ile sa dane do wyslania
                sentRecently = !Clock.hasElapsed(lastSend, 20000L);
                // All four conditions must hold. With 15 records queued and a flush requested,
                // this pass sends 10, and the other 5 wait for another flush request and another
                // 20 seconds.
                if (!sentRecently && !records.isEmpty() && !DeviceConfig.reporterConfig.type.equals("none") && flushRequested) {
                    Vector popped = new Vector(); // zdjete rekordy, wracaja na stos gdy wysylka sie nie uda
                    try {
                        // Both are reset before the body is built, so a failed post also counts as
                        // an attempt and the next one waits the full spacing again.
                        flushRequested = false;
                        lastSend = Clock.now();
                        String data;

                        // Przygotuj body
                        if (DeviceConfig.reporterConfig.type.equals("gg")) {
                            // The gg body wraps the records in an object carrying version 1, the
                            // device code as sn and the reporter key as id.
                            int MAX_RECORDS = 10; // Max 10 rekordow wysylanych w jedym strzale

                            int count = records.size();
                            if (count > MAX_RECORDS) {
                                count = MAX_RECORDS;
                            }
                            StringBuffer sbuffer = new StringBuffer(2048);
                            sbuffer.append("{\n");
                            sbuffer.append("  \"version\": 1,\n");
                            sbuffer.append("  \"sn\":\"").append(JsonEscaper.escape(DeviceConfig.deviceCode)).append("\",\n");
                            sbuffer.append("  \"id\": \"").append(JsonEscaper.escape(DeviceConfig.reporterConfig.key)).append("\",\n");
                            sbuffer.append("  \"records\":\n");
                            sbuffer.append("  [\n");
                            for (int i = 0; i < count; i++) {
                                if (i != 0) {
                                    sbuffer.append(",\n");
                                }
                                // pop takes the newest record first; each popped string is also
                                // kept in popped so the catch block can restore it.
                                String s = (String) records.pop();
                                popped.addElement(s);
                                sbuffer.append(s);
                            }
                            sbuffer.append("  ]\n");
                            sbuffer.append("}\n");

                            data = sbuffer.toString();
                        } else {

                            // Other types send the records as a bare JSON array, with the same
                            // ten-record cap.
                            int MAX_RECORDS = 10; // Max 10 rekordow wysylanych w jedym strzale

                            StringBuffer sbuffer;
                            int count = records.size();

                            if (count > MAX_RECORDS) {
                                count = MAX_RECORDS;
                            }
                            String buffer = "[\n";

                            sbuffer = new StringBuffer(buffer);
                            for (int i = 0; i < count; i++) {
                                if (i != 0) {
                                    sbuffer.append(",\n");
                                }
                                String s = (String) records.pop();
                                popped.addElement(s);
                                sbuffer.append(s);
                            }
                            sbuffer.append("]\n");

                            data = sbuffer.toString();
                        }
                        // Wyslij dane

                        log(data, 4);

                        // Kicnij WD mocno i zeby posylac
                        Watchdog.getInstance().kickClient(this, 600);

                        String url;
                        // An empty configured URL means the address is built from host and port.
                        // Port 80 is left out and any other port is appended, so 8080 adds ":8080"
                        // after the host. The cml type also adds the /samples path.
                        if (DeviceConfig.reporterConfig.url.length() == 0) {
                            if (DeviceConfig.reporterConfig.port == 80) {
                                url = "http://" + DeviceConfig.reporterConfig.host;
                            } else {
                                url = "http://" + DeviceConfig.reporterConfig.host + ":" + DeviceConfig.reporterConfig.port;
                            }

                            if (DeviceConfig.reporterConfig.type.equals("cml")) {
                                url += "/samples";
                            }

                        } else {
                            // A configured URL is used unchanged, with no path added for any type.
                            url = DeviceConfig.reporterConfig.url;
                        }
                        // post throws on a connection failure or on any status other than 200;
                        // both cases land in the catch below.
                        post(url, data);

                        data = "HTTP DONE";
                        log(data, 4);
                    } catch (Exception e) {
                        log("[ EXCEPTION ] - '" + e.toString() + "'", 2);
                        e.printStackTrace();
                        // Pushing back from the last popped record to the first restores the
                        // stack. Popped r3, r2, r1 (r3 was on top) are pushed as r1, r2, r3,
                        // leaving r3 on top again.
                        for (int i = popped.size() - 1; i >= 0; i--) {
                            records.push(popped.elementAt(i));
                        }
                    }

                }
                // Dosc dlugo bez kickniecia i restart
                Watchdog.getInstance().kickClient(this, 10);
            } catch (InterruptedException ex) {
            } catch (Exception t) {
                // Other exceptions are logged and the loop goes on with the next pass; the
                // watchdog kick at the end of this pass is skipped.
                String message = "[EXCEPTION] - " + t.getMessage();
                log(message, 4);
                t.printStackTrace();
            }
        }
        log("Thread finished", 0);
    }

    /**
     * Opens a GPRS HTTP connection through the J2ME Connector, POSTs data as JSON, reads and logs
     * the response body, and only then checks the status code.
     */
    private static void post(String url, String data) throws IOException {
        // Connection options follow the URL after semicolons: the APN comes from the GPRS
        // settings, and username and password are added only when non-empty.
        String settings = "bearer_type=gprs";

        byte[] bytes = data.getBytes();
        HttpConnection conn = null;
        OutputStream os = null;
        InputStream is = null;

        settings += ";access_point=" + DeviceConfig.gprs.accessPoint;
        if (DeviceConfig.gprs.apnUser.length() > 0) {
            settings += ";username=" + DeviceConfig.gprs.apnUser;
        }
        // Haslo nie trafia do logu
        String loggedSettings = settings;
        if (DeviceConfig.gprs.apnPassword.length() > 0) {
            settings += ";password=" + DeviceConfig.gprs.apnPassword;
            loggedSettings += ";password=***";
        }

        try {
            HttpReporter.log("HTTP POST " + url + ";" + loggedSettings, 4);

            // Connector.open returns a generic Connection; for a non-HTTP URL this cast fails, and
            // the catch below reports it as IllegalArgumentException.
            conn = (HttpConnection) Connector.open(url + ";" + settings);
            conn.setRequestMethod(HttpConnection.POST);

            // User-Agent combines the device code, the device name, the product number passed
            // through HexFormat.format with 8, and the product version.
            conn.setRequestProperty("User-Agent",
                    "SEA" + "/" + DeviceConfig.deviceCode + " (" + DeviceConfig.deviceName + ";" +
                    HexFormat.format(Main.PRODUCT_NUMBER, 8) + "; rv: " + Main.PRODUCT_VERSION + ")");
            conn.setRequestProperty("Content-Type", "application/json");
            os = conn.openOutputStream();
            os.write(bytes);
            os.flush();

            // Sprawdz odpowiedz HTTP
            int responseCode = conn.getResponseCode();

            is = conn.openInputStream();
            conn.getType();
            // getLength returns -1 when the server gives no length, which selects the buffered
            // reading branch below.
            int len = (int) conn.getLength();

            log("received len = " + len, 4);
            int actual = 0;
            int bytesread = 0;
            // Without a length the body is read into a 1024-byte buffer. When the buffer fills or
            // the stream ends, the text gathered so far is logged and filling restarts at the
            // start of the buffer. Reading stops at end of stream.
            if (len <= 0) {
                byte chunk[] = new byte[1024];
                while (true) {
                    int count = is.read(chunk, actual, chunk.length - actual);

                    if (actual >= chunk.length || count < 0) {
                        log("received = " + new String(chunk, 0, actual), 4);
                        actual = 0;
                    }
                    if (count < 0) {
                        break;
                    } else {
                        actual += count;
                    }
                }
            } else {
                // With a known length the body buffer is sized exactly and filled by repeated
                // reads until len bytes have arrived.
                byte body[] = new byte[len];
                while (bytesread != len && actual != -1) {
                    actual = is.read(body, bytesread, len - bytesread);
                    bytesread += actual;
                    log("received data=" + new String(body), 4);
                }
            }
            // The status is checked only after the body is drained, so an error response is still
            // logged before the IOException is thrown.
            if (responseCode != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + responseCode);
            }

        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Not an HTTP URL");
        } finally {
            // On both success and failure, the streams are closed before the connection, each only
            // if it was opened.
            if (os != null) {
                os.close();
            }
            if (is != null) {
                is.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Dopisuje do kolejki rekord zdarzenia w formacie JSON, razem z wartosciami
     * elementow z ElementManager i danymi GSM.
     */
    public static void enqueueRecord(int eventID, String eventType, String eventPhone, String eventText) {
        Date now = new Date();
        // The record time is shifted by the modem's timezone offset in minutes: offset times
        // MSECS_PER_MIN is subtracted, so an offset of -60 moves the time forward one hour.
        Date nowWithShift = new Date(now.getTime() - (ModemController.getInstance().timezoneOffset * TimeoutManager.MSECS_PER_MIN));

        StringBuffer sbuffer;
        sbuffer = new StringBuffer(2048);

        sbuffer.append("{\n  \"sn\":\"").append(DeviceConfig.deviceCode).append("\",\n");
        sbuffer.append("  \"t\":\"").append(DateUtil.format(nowWithShift)).append("\",\n");
        // The reporter key is included as id only for the gs and gg types.
        if (DeviceConfig.reporterConfig.type.equals("gs") || DeviceConfig.reporterConfig.type.equals("gg")) {
            sbuffer.append("  \"id\": \"").append(JsonEscaper.escape(DeviceConfig.reporterConfig.key)).append("\",\n");
        }
        // Every entry inside this object ends with a comma because the GSM object is always
        // appended last, so the JSON stays well formed even when no element is done.
        sbuffer.append("  \"jason\":{\n");
        sbuffer.append("    \"type\": \"").append(JsonEscaper.escape(eventType)).append("\",\n    \"typeid\": ").append(eventID);
        sbuffer.append(",\n    \"phone\": \"").append(JsonEscaper.escape(eventPhone)).append("\",\n");
        sbuffer.append("    \"text\": \"").append(JsonEscaper.escape(eventText)).append("\",\n");
        Vector elements = ElementManager.getInstance().elements;
        Enumeration enu = elements.elements();

        while (enu.hasMoreElements()) {
            ChannelBinding binding = (ChannelBinding) enu.nextElement();
            IoElement p = binding.handler;

            // Only elements reporting done are written, each as an array of its parameter strings.
            // getParam is called with 0, 1, 2 and so on until it returns null, so an element with
            // no parameters yields an empty array.
            if (p.isDone()) {
                sbuffer.append("    \"").append(JsonEscaper.escape(binding.handler.getName())).append("\":[\n");
                String paramValue;
                for (int paramIndex = 0; (paramValue = p.getParam(paramIndex)) != null; paramIndex++) {
                    if (paramIndex != 0) {
                        sbuffer.append(",\n");
                    }
                    sbuffer.append("      \"").append(JsonEscaper.escape(paramValue)).append("\"");
                }
                sbuffer.append("\n");
                sbuffer.append("    ],\n");
            }
        }

        sbuffer.append("    \"GSM\":{\n");
        // The operator is the mobile country code concatenated with the network code.
        sbuffer.append("      \"oper\":\"").append(JsonEscaper.escape(ModemController.getInstance().mobileCountryCode + ModemController.getInstance().mobileNetworkCode)).append("\",\n");
        sbuffer.append("      \"credit\":\"").append(JsonEscaper.escape(PriceParser.getInstance().formatPrice(false))).append("\",\n");
        sbuffer.append("      \"sig\":\"").append(ModemController.getInstance().signalStrength).append("\"\n");
        sbuffer.append("    }\n");
        sbuffer.append("  }\n}");

        // The record is pushed without setting flushRequested; it is sent only after requestFlush
        // or enqueue requests a flush.
        records.push(sbuffer.toString());
    }

    /**
     * Only sets the flag; run checks it on its next pass and still honours the 20-second spacing.
     */
    public static void requestFlush() {
        flushRequested = true;
    }

    /**
     * Generowanie wpisu JSON (lista par k/v) do wyslania.
     */
    final void enqueue(LogRecord record) {
        // Only the gg reporter type gets records from this method; for any other type the record
        // is dropped.
        if (DeviceConfig.reporterConfig.type.equals("gg")) {
            int MAX_RECORDS = 20;

            // Once 20 records are queued, new ones are dropped without notice, so this method
            // never pushes the stack past 20.
            if (records.size() < MAX_RECORDS) {
                StringBuffer buffer;
                int MAX_BUFFER_SIZE = 2048;
                buffer = new StringBuffer(MAX_BUFFER_SIZE);

                // Each record is a JSON array of k/v objects, starting with the local timestamp.
                buffer.append("    [\n");

                buffer.append("      {\n");
                buffer.append("        \"k\":\"timestamp\",\n");
                buffer.append("        \"v\":\"").append(DateUtil.format(record.localTime)).append("\",\n");
                buffer.append("        \"l\":\"Time Local\"\n");
                buffer.append("      },\n");

                // The fields are merged in a fixed order: phone fields, text fields, inbound, then
                // outbound.
                Vector all = new Vector(record.phoneFields.size() + record.textFields.size() + record.inbound.size() + record.outbound.size());
                addAll(record.phoneFields, all);
                addAll(record.textFields, all);
                addAll(record.inbound, all);
                addAll(record.outbound, all);
                Enumeration enumeration = all.elements();
                while (enumeration.hasMoreElements()) {
                    NamedValue keyValue = (NamedValue) enumeration.nextElement();

                    buffer.append("      {\n");
                    buffer.append("        \"k\":\"").append(JsonEscaper.escape(keyValue.name)).append("\",\n");
                    buffer.append("        \"v\":\"").append(JsonEscaper.escape(keyValue.value)).append("\"\n");

                    // A comma follows every k/v object except the last one in the merged list.
                    if (enumeration.hasMoreElements()) {
                        buffer.append("      },\n");
                    } else {
                        buffer.append("      }\n");
                    }
                }

                buffer.append("    ]\n");

                records.push(buffer.toString());
                // Setting flushRequested here lets run send the record on its next eligible pass.
                flushRequested = true;
            }
        }
    }

    /**
     * Dodaje do wektora target wszystkie elementy z source.
     */
    private static void addAll(Vector source, Vector target) {
        // Elements keep their source order and are appended after whatever target already holds.
        Enumeration enu = source.elements();
        while (enu.hasMoreElements()) {
            target.addElement(enu.nextElement());
        }
    }
}
