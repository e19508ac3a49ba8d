/*
 * Decrypts a Base64 payload laid out as a 16-byte IV followed by AES-CBC ciphertext.
 */
package net;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** 后台下发参数的解密：AES/CBC/PKCS5Padding，密钥为 key 的 SHA-256，Base64 文字的前 16 字节为 IV */
public class CryptoUtil {
    public static String decrypt(String data, String key) throws Exception {
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // SHA-256 gives a 32-byte key, so AES-256 is used whatever the length of the key text.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), "AES"),
                new IvParameterSpec(Arrays.copyOf(bytes, 16)));
        // Decrypts from byte 16 onward; a wrong key or damaged data throws here, and the exception
        // goes to the caller.
        return new String(cipher.doFinal(bytes, 16, bytes.length - 16), "UTF-8");
    }
}
