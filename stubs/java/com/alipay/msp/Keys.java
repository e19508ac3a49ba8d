/* Stand-in for the Alipay SDK demo's merchant keys (set by the app from the server's pay parameters). */
package com.alipay.msp;

public class Keys {
    public static String PRIVATE;
    public static String PUBLIC;
}
