/*
 * Checked exception that carries only a message text.
 */
package com.dornelia.config;

public final class ConfigException extends Exception {

    public ConfigException(String message) {
        super(message);
    }
}
