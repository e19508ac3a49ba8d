/*
 * Static helpers that format money, rounded percentages and the current time, and that check SMS
 * codes, mobile numbers and email addresses. String.matches must match the whole string, so no
 * anchors are needed.
 */
package util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PriceFormatter {
    /** 短信验证码为 6 位数字 */
    public static boolean isValidCode(String code) {
        return code.matches("\\d{6}");
    }

    /** 金额保留两位小数 */
    public static String format(double price) {
        // Locale.US keeps a dot as the decimal mark on any device; for example 5 gives "5.00".
        return String.format(Locale.US, "%.2f", price);
    }

    /** 百分数取整，如正确率 */
    public static String formatDecimal(Double value) {
        // Unboxes the value, so null throws; 66.5 rounds to "67".
        return String.valueOf(Math.round(value));
    }

    public static String formatNow(String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date());
    }

    /** 手机号：1 开头的 11 位数字 */
    public static boolean isMobile(String text) {
        return text.matches("1\\d{10}");
    }

    public static boolean isEmail(String text) {
        return text.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }
}
