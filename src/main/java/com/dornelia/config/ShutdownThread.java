/*
 * Thread that, when run, destroys the application unconditionally through Main's instance.
 */
package com.dornelia.config;

final class ShutdownThread extends Thread {

    ShutdownThread(ConfiguratorThread configurator) {
    }

    public final void run() {
        Main.getInstance().destroyApp(true);
    }
}
