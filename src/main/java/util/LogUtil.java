/*
 * Thin wrappers over android.util.Log. d and log forward to debug, and error forwards to e. Every
 * message passes through String.valueOf, so a null message is logged as the text null.
 */
package util;

import android.util.Log;

/** 日志：debug/d/log/i 为调试信息，e/error 为错误 */
public class LogUtil {
    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }
}
