package com.dornelia.config;

/**
 * Raised for protocol errors that carry only a message.
 */
final class ProtocolException extends Exception {

    public ProtocolException(String s) {
        super(s);
    }
}
