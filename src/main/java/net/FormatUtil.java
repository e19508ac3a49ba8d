package net;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers for click debouncing and for price and date text.
 */
public class FormatUtil {
    private static long lastClickTime;

    /** 距上次调用不到 1 秒即为连续点击 */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        // One timestamp is shared by all callers and is updated even when the click is fast, so
        // taps every 600 ms stay fast; the first call is never fast.
        boolean fast = now - lastClickTime < 1000;
        lastClickTime = now;
        return fast;
    }

    /** 价格保留两位小数 */
    public static String formatPrice(double price) {
        // The US locale keeps the dot as the separator; 3.456 gives 3.46.
        return String.format(Locale.US, "%.2f", price);
    }

    /** 毫秒时间转为 yyyy-MM-dd */
    public static String formatDate(long time) {
        // Uses the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time));
    }
}
