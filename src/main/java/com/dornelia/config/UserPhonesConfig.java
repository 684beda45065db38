/*
 * Loads six lists of phone-number strings from the keys HS, HE, LE, LS, BE and BS; WellController
 * registers each list with one level event.
 */
package com.dornelia.config;

import java.util.Vector;

import unnamed.JsonValue;

final class UserPhonesConfig {

    public Vector highStartUsers = new Vector();
    public Vector highEndUsers = new Vector();
    public Vector lowEndUsers = new Vector();
    public Vector lowStartUsers = new Vector();
    public Vector bandEndUsers = new Vector();
    public Vector bandStartUsers = new Vector();

    public UserPhonesConfig(WellController w, JsonValue v) {
        loadUserList(v, "HS", highStartUsers);
        loadUserList(v, "HE", highEndUsers);
        loadUserList(v, "LE", lowEndUsers);
        loadUserList(v, "LS", lowStartUsers);
        loadUserList(v, "BE", bandEndUsers);
        loadUserList(v, "BS", bandStartUsers);
    }

    private static void loadUserList(JsonValue v, String name, Vector phoneNumbers) {
        // A missing "userphones" section (v null) leaves every list empty.
        JsonValue val = JsonValue.get(v, name);

        phoneNumbers.removeAllElements();
        if (val != null) {
            int size = val.size();
            for (int i = 0; i < size; i++) {
                // Items are stored in array order, duplicates included; WellController reuses or
                // creates one user per number.
                phoneNumbers.addElement(val.getItem(i).asString());
            }
        }
    }
}
