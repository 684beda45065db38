/*
 * Stand-in for the Cinterion module API com.cinterion.io.I2cBusConnection: the connection that
 * Connector.open("i2c:0;...") returns on the module. The project reads and writes the module's
 * ASCII transfer format through the two streams inherited from StreamConnection.
 */
package com.cinterion.io;

import javax.microedition.io.StreamConnection;

public interface I2cBusConnection extends StreamConnection {
}
