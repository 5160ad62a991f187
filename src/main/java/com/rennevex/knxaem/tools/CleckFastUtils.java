/*
 * Throttles repeated triggers app-wide with one static timestamp. A call is accepted when at least
 * MIN_DELAY_TIME ms have passed since the last accepted one.
 */
package com.rennevex.knxaem.tools;

/**
 * Guards against a second trigger arriving too soon after the last accepted one.
 */
public class CleckFastUtils {
    private static final int MIN_DELAY_TIME = 1000;
    private static long lastClickTime;

    /**
     * True when at least MIN_DELAY_TIME ms have passed since the last call that returned true.
     */
    public static synchronized boolean isNotFastClick() {
        // lastClickTime starts at 0, so the first call always passes; after an accept at 5000 ms,
        // a call at 5600 is refused and leaves the stamp alone, and a call at 6000 passes.
        long now = System.currentTimeMillis();
        if (now - lastClickTime >= MIN_DELAY_TIME) {
            lastClickTime = now;
            return true;
        }
        return false;
    }
}
