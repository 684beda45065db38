package com.dornelia.config;

/**
 * Raised for protocol errors that carry only a message.
 */
final class ProtocolException extends Exception {

    /** Set while the configurator transfers a configuration, files or firmware. */
    static boolean suspended;

    public ProtocolException(String s) {
        super(s);
    }

    static void setSuspended(boolean value) {
        suspended = value;
    }
}
