/*
 * AES helpers with an optional Base64 layer. The key is the password's bytes in the platform
 * default charset, and the cipher uses ECB mode with PKCS5 padding. Any failure is logged and the
 * method returns null.
 */
package com.brasalia.mjq.lib.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加密算法
 *
 */
public class AESUtil {


    public static String decodeFromBase64(String buffer, String password) {
        String retBuffer = null;
        try {
            byte[] buff = Base64.decode(buffer);
            buff = decode(buff, password);
            // A null from decode makes this String constructor throw, so a failed decryption also
            // yields null here.
            retBuffer = new String(buff, "utf-8");
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return retBuffer;
    }

    public static byte[] decode(byte[] buffer, String password) {
        byte[] retBuffer = null;
        // The key comes from password.getBytes(). If the encoded length is not a valid AES key
        // size, key construction or init throws, and null is returned.
        try {
            /* AES密钥得长度可以是128bit、192bit或256bit */
            SecretKeySpec mSecretKeySpec = new SecretKeySpec(password.getBytes(), "AES");
            Cipher mCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            mCipher.init(Cipher.DECRYPT_MODE, mSecretKeySpec);
            retBuffer = mCipher.doFinal(buffer);
        } catch (Exception e) {
            LogUtil.e(e);
        }

        return retBuffer;
    }

    public static byte[] encrypt(byte[] buffer, String password) {
        byte[] retBuffer = null;
        try {
            byte[] raw = password.getBytes();
            /* AES密钥得长度可以是128bit、192bit或256bit */
            SecretKeySpec mSecretKeySpec = new SecretKeySpec(raw, "AES");
            Cipher mCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            mCipher.init(Cipher.ENCRYPT_MODE, mSecretKeySpec);
            retBuffer = mCipher.doFinal(buffer);
        } catch (Exception e) {
            LogUtil.e(e);
        }

        return retBuffer;
    }

    public static String encryptWithBase64(byte[] content, String password) {
        String encodeData = null;
        try {
            byte[] data = encrypt(content, password);
            encodeData = Base64.encode(data);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return encodeData;
    }

}
