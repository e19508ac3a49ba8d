/*
 * Static payment parameters; each one stays null until some code assigns it.
 */
package cn.talnono;

/** 微信支付的参数，由后台下发 */
public class PayConfig {
    public static String wxAppId;
    public static String wxSecret;
    public static String wxParentKey;
    public static String txParentKey;
}
