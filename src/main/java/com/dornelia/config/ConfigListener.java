package com.dornelia.config;

//Interface for configuration change handler
public interface ConfigListener
{
    /**
     * Phases run in order A, B, C on every listener; A stops activity, B builds tables, C links
     * elements across managers.
     */
    void onConfigChangedPhaseA();

    void onConfigChangedPhaseB();

    void onConfigChangedPhaseC();
}
