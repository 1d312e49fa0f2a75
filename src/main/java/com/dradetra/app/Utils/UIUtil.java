package com.dradetra.app.Utils;

public class UIUtil {

    private static final long MIN_CLICK_INTERVAL = 800;

    private static long lastClickTime;
    private static boolean clicked;

    /**
     * True when called again within 800 ms of the previous call. Every call counts as the new
     * previous call.
     */
    public static synchronized boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long delta = time - lastClickTime;
        boolean fast = clicked && delta >= 0 && delta < MIN_CLICK_INTERVAL;
        lastClickTime = time;
        clicked = true;
        return fast;
    }
}
