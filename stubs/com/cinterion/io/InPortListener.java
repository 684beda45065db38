// Stand-in for the Cinterion module API com.cinterion.io.InPortListener (Java ME GPIO input
// port listener). Called members only.
package com.cinterion.io;

public interface InPortListener {

    /** Called on the port's own thread when the value of the port changes. */
    void portValueChanged(int newPortValue);
}
