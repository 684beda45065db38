/*
 * Two-method contract for objects that can be started and stopped.
 */
package com.dornelia.config;

public interface Startable {

    void start();

    void stop();

}
