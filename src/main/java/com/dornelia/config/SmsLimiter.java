/*
 * Counts sends within a window. tryConsume opens a window on first use, or once smsWindowDays have
 * passed, and counts that call as the first; it then allows calls while the count stays within
 * smsLimit. resetWindow makes the next call open a fresh window.
 */
package com.dornelia.config;

import unnamed.Clock;
import unnamed.TimeoutManager;

public final class SmsLimiter {

    private static boolean windowOpen = false;
    private static long windowStart;
    private static int sentCount;

    static boolean tryConsume() {
        boolean windowJustExpired = false;
        if (windowOpen && Clock.hasElapsed(windowStart, DeviceConfig.general.smsWindowDays * TimeoutManager.MSECS_PER_DAY)) {
            windowOpen = false;
            windowJustExpired = true;
        }
        boolean allowed;
        if (!windowOpen) {
            windowStart = Clock.now();
            windowOpen = true;
            sentCount = 1;
            allowed = true;
        } else {
            sentCount++;
            // Example: with smsLimit 3, calls one to three are allowed and the fourth is refused,
            // while the count keeps rising until the window expires.
            allowed = sentCount <= DeviceConfig.general.smsLimit;
        }
        System.out.println((new StringBuffer()).append("@SmsLimiter: run=").append(windowOpen).append(" cnt=")
                .append(sentCount).append(" limit=").append(DeviceConfig.general.smsLimit)
                .append(" -> timeout=").append(windowJustExpired).append(" result=").append(allowed).toString());
        return allowed;
    }

    static void resetWindow() {
        windowOpen = false;
        sentCount = 0;
    }
}
