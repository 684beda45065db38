/*
 * Stand-in for the Cinterion module API class com.cinterion.io.ATStringConverter
 * (conversion between Java strings and the UCS2 hex form used with AT+CSCS="UCS2").
 * Only the members the project calls.
 */
package com.cinterion.io;

import unnamed.HexFormat;

public class ATStringConverter {

    private ATStringConverter() {
    }

    /**
     * Turns each group of 4 hex digits into one char. Text that is not a whole number of
     * 4-digit hex groups is returned unchanged.
     */
    public static String UCS2Hex2Java(String hex) {
        if (hex == null || hex.length() % 4 != 0) {
            return hex;
        }
        StringBuffer sb = new StringBuffer(hex.length() / 4);
        for (int i = 0; i < hex.length(); i += 4) {
            int c = 0;
            for (int k = i; k < i + 4; k++) {
                int d = Character.digit(hex.charAt(k), 16);
                if (d < 0) {
                    return hex;
                }
                c = (c << 4) | d;
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    /** Turns each char into 4 upper-case hex digits. */
    public static String Java2UCS2Hex(String text) {
        StringBuffer sb = new StringBuffer(text.length() * 4);
        for (int i = 0; i < text.length(); i++) {
            sb.append(HexFormat.toHex(text.charAt(i), 4));
        }
        return sb.toString();
    }
}
