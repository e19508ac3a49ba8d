package util;

public class PriceFormatter {
    /** 短信验证码为 6 位数字 */
    public static boolean isValidCode(String code) {
        return code.matches("\\d{6}");
    }
}
