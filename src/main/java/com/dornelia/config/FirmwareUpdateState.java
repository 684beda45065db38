/*
 * Result of run()'s update check: state 0 none, 1 success, -1 failure.
 */
package com.dornelia.config;

final class FirmwareUpdateState {
    
    public int state;
    public String originator;
    public String oldVersion;
}
