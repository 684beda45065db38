package org.microemu.cldc.socket;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

/*
 * Stand-in for the module's TCP socket (socket://host:port;bearer_type=gprs;access_point=...).
 * The module opens the GPRS bearer from these parameters; here there is no bearer, so they are
 * dropped and a plain socket is opened through MicroEmulator's own SocketConnection
 * (socket://:port listens through its ServerSocketConnection). It shadows MicroEmulator's
 * handler of the same name, whose port parser fails on the parameters.
 */
public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        int end = name.indexOf(';');
        String address = name.substring("socket://".length(), end < 0 ? name.length() : end);
        int colon = address.lastIndexOf(':');
        int port = Integer.parseInt(address.substring(colon + 1));
        String host = address.substring(0, colon);
        if (host.length() > 0) {
            return new SocketConnection(host, port);
        }
        return new ServerSocketConnection(port);
    }

    public void close() throws IOException {
    }
}
