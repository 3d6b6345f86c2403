package com.veldevel.ocp.core.util;

import com.veldevel.ocp.common.encrypt.Encryptors;

/**
 * Decrypts contents stored encrypted with a secret key.
 */
public class CryptoUtils {

    /**
     * The content (AES, Base64 text) decrypted with the secret key.
     */
    public static String decryptToString(String content, String secretKey) {
        // A new encryptor is built on every call with the given key.
        return new Encryptors.AesEncryptor(secretKey).decrypt(content);
    }
}
