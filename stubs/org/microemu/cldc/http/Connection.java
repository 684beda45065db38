/*
 * Opens a java.net connection for the name cut at its first ';' and serves each HttpConnection
 * call from it. The response-code, header, date and input-stream calls first connect once, through
 * the connected flag. The URL getters, request methods and openOutputStream work without
 * connecting, so request headers and the body must be set before any of those connecting calls.
 */
package org.microemu.cldc.http;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.microedition.io.HttpConnection;

import org.microemu.microedition.io.ConnectionImplementation;

/*
 * Stand-in for the module's HTTP connection (http://host[:port]/path;bearer_type=gprs;
 * access_point=...). The module opens the GPRS bearer from the ";key=value" parameters; here there
 * is no bearer, so they are dropped and the request goes through Java's HttpURLConnection, as
 * MicroEmulator's own handler of the same name does (which would send the parameters as part of
 * the path). MicroEmulator's https handler extends this class and so drops them too.
 */
public class Connection implements HttpConnection, ConnectionImplementation {

    protected URLConnection cn;
    protected boolean connected = false;
    protected static boolean allowNetworkConnection = true;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        int end = name.indexOf(';');
        cn = new URL(end < 0 ? name : name.substring(0, end)).openConnection();
        cn.setDoOutput(true);
        if (cn instanceof HttpURLConnection) {
            ((HttpURLConnection) cn).setInstanceFollowRedirects(false);
        }
        return this;
    }

    private HttpURLConnection http() {
        return (HttpURLConnection) cn;
    }

    private void connect() throws IOException {
        if (!connected) {
            cn.connect();
            connected = true;
        }
    }

    public void close() throws IOException {
        if (cn != null) {
            http().disconnect();
            cn = null;
        }
    }

    public String getURL() { return cn.getURL().toString(); }
    public String getProtocol() { return cn.getURL().getProtocol(); }
    public String getHost() { return cn.getURL().getHost(); }
    public String getFile() { return cn.getURL().getPath(); }
    public String getRef() { return cn.getURL().getRef(); }
    public String getQuery() { return cn.getURL().getQuery(); }
    public int getPort() { return cn.getURL().getPort() < 0 ? cn.getURL().getDefaultPort() : cn.getURL().getPort(); }
    public String getRequestMethod() { return http().getRequestMethod(); }
    public void setRequestMethod(String method) throws IOException { http().setRequestMethod(method); }
    public String getRequestProperty(String key) { return cn.getRequestProperty(key); }
    public void setRequestProperty(String key, String value) { cn.setRequestProperty(key, value); }
    public int getResponseCode() throws IOException { connect(); return http().getResponseCode(); }
    public String getResponseMessage() throws IOException { connect(); return http().getResponseMessage(); }
    public long getExpiration() throws IOException { connect(); return cn.getExpiration(); }
    public long getDate() throws IOException { connect(); return cn.getDate(); }
    public long getLastModified() throws IOException { connect(); return cn.getLastModified(); }
    public String getHeaderField(String name) throws IOException { connect(); return cn.getHeaderField(name); }
    public int getHeaderFieldInt(String name, int def) throws IOException { connect(); return cn.getHeaderFieldInt(name, def); }
    public long getHeaderFieldDate(String name, long def) throws IOException { connect(); return cn.getHeaderFieldDate(name, def); }
    public String getHeaderField(int n) throws IOException { connect(); return cn.getHeaderField(n); }
    public String getHeaderFieldKey(int n) throws IOException { connect(); return cn.getHeaderFieldKey(n); }
    public String getType() { return cn.getContentType(); }
    public String getEncoding() { return cn.getContentEncoding(); }
    public long getLength() { return cn.getContentLength(); }
    public InputStream openInputStream() throws IOException { connect(); return cn.getInputStream(); }
    public DataInputStream openDataInputStream() throws IOException { return new DataInputStream(openInputStream()); }
    public OutputStream openOutputStream() throws IOException { return cn.getOutputStream(); }
    public DataOutputStream openDataOutputStream() throws IOException { return new DataOutputStream(openOutputStream()); }

    public static boolean isAllowNetworkConnection() { return allowNetworkConnection; }
    public static void setAllowNetworkConnection(boolean allow) { allowNetworkConnection = allow; }
}
