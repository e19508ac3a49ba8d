/*
 * Hashes bytes with MD5 into lowercase hex text.
 */
package cn.talnono.wxapi;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncodeUtil {
    /** MD5 摘要的十六进制小写文字 */
    public static String encode(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // Formatter treats a negative byte as unsigned, so -1 gives ff and 10 gives 0a,
                // for 32 characters in all.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so the exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
