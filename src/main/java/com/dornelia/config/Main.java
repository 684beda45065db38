/*
 * MIDlet entry point. startApp keeps the running instance for getInstance and launches the
 * MachineController. destroyApp prints a shutdown banner and asks the controller to stop. It then
 * waits for the controller thread to end before calling notifyDestroyed.
 */
package com.dornelia.config;

import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    public static final int PRODUCT_NUMBER = 12946965;
    public static final int PRODUCT_VERSION_H = 3;
    public static final int PRODUCT_VERSION_L = 271;
    public static final String PRODUCT_VERSION = "3.271";
    private static Main instance = null;
    private static MachineController engine;

    public void startApp() {
        // Set before launch, so ShutdownThread can reach this MIDlet through getInstance.
        instance = this;
        engine = MachineController.getInstance();
        engine.launch();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        String prefix = "@Main: ";
        System.out.println(prefix + "------------------------------------------------------------------");
        System.out.println(prefix + "--          Shutting down                                       --");
        System.out.println(prefix + "------------------------------------------------------------------");

        if (engine != null) {
            try {
                // The stop request is sent before join so that the join can return; if the wait is
                // interrupted, the reference is dropped anyway and shutdown goes on.
                MachineController.requestStop();
                engine.join();
                engine = null;
            } catch (InterruptedException ex) {
                engine = null;
                ex.printStackTrace();
            }
        }

        System.out.println("@Main: APPLICATION HALTED! ");
        notifyDestroyed();
    }

    public static Main getInstance() {
        return instance;
    }
}
