/*
 * Stands up a JDK HttpServer on a loopback port as the reporter's receiver. Its handler reads each
 * body, answers 500 to the first request and 200 afterwards, then records the method with the URI,
 * the User-Agent and the body in a shared Vector and notifies waiters. The test points the "gg"
 * reporter configuration at that server and starts the worker. It adds a file-log record, issues
 * the report command and waits for the first POST. After a second record, the second POST must
 * carry both records.
 */
package com.dornelia.config;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import unnamed.MessageParser;
import unnamed.ModemController;
import unnamed.Setup;

/**
 * The HTTP reporter: the REPORT command's record and the "gg" file-log records POSTed to a local receiver; the records
 * of a POST the receiver refuses go again with the next one.
 */
public class HttpReporterTest {

    @Test
    public void postsReportAndFileLogRecordsToTheReceiverAgainAfterARefusal() throws Exception {
        Setup.driveA();
        DeviceConfig.init();
        DeviceConfig.deviceCode = "SN13";
        // Shared between the server thread and the test thread; every access synchronizes on it,
        // and notifyAll wakes the waiting test.
        final Vector got = new Vector();
        // Port 0 lets the system pick a free port; a backlog of 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                InputStream in = x.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // The body is read to the end before any response is sent.
                for (int b; (b = in.read()) >= 0; ) {
                    body.write(b);
                }
                int status;
                synchronized (got) {
                    // The check runs before the addElement below, so the list is empty only for
                    // the first request.
                    status = got.isEmpty() ? 500 : 200; // the first POST is refused
                }
                // A content length of 2 matches the two bytes of "OK" written next.
                x.sendResponseHeaders(status, 2);
                x.getResponseBody().write("OK".getBytes());
                x.close();
                synchronized (got) {
                    got.addElement(new String[] {x.getRequestMethod() + " " + x.getRequestURI(),
                            x.getRequestHeaders().getFirst("User-Agent"), body.toString("UTF-8")});
                    got.notifyAll();
                }
            }
        });
        server.start();
        DeviceConfig.reporterConfig.type = "gg";
        DeviceConfig.reporterConfig.key = "sheet-9";
        // The URL is built from the port actually bound, and the /exec path is what post[0] is
        // checked against.
        DeviceConfig.reporterConfig.url = "http://localhost:" + server.getAddress().getPort() + "/exec";
        ModemController.getInstance().registrationStatus = 1;
        HttpReporter.getInstance().startWorker();

        FileLogger.getInstance().addRecord(3, "+48600100200", "status?");
        // The assert only requires that the "report" command is accepted; its record is the
        // "perio" entry the body checks look for.
        assertTrue(new MessageParser("report", "!!!configurator").isValid());
        String[] post;
        synchronized (got) {
            // A single timed wait, not a loop: on a timeout the list stays empty and firstElement
            // throws NoSuchElementException.
            if (got.isEmpty()) {
                got.wait(30000); // the reporter sends at most every 20 s
            }
            post = (String[]) got.firstElement();
        }
        FileLogger.getInstance().addRecord(3, "+48600100300", "next");
        String again;
        synchronized (got) {
            if (got.size() < 2) {
                got.wait(30000);
            }
            // If no second POST came, again is "", and the asserts on it fail.
            again = got.size() < 2 ? "" : ((String[]) got.elementAt(1))[2];
        }
        // The server is stopped before the asserts, so a failing assert does not leave it running.
        server.stop(0);
        // the module's bearer parameters are not part of the request
        assertEquals("POST /exec", post[0]);
        assertTrue(post[1], post[1].startsWith("SEA/SN13 ("));
        String body = post[2];
        assertTrue(body, body.indexOf("\"version\": 1") > 0 && body.indexOf("\"id\": \"sheet-9\"") > 0);
        // Matches the exact newline and four-space indent, so a change in the body's layout breaks
        // this check.
        assertTrue(body, body.indexOf("\"type\": \"perio\",\n    \"typeid\": 1") > 0);
        assertTrue(body, body.indexOf("\"v\":\"+48600100200\"") > 0);
        // the refused records are not lost: they go with the next record
        assertTrue(again, again.indexOf("\"v\":\"+48600100300\"") > 0 && again.indexOf("\"v\":\"+48600100200\"") > 0);
        assertTrue(again, again.indexOf("\"type\": \"perio\"") > 0);
    }
}
