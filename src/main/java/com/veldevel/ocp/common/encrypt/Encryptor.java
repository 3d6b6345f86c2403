package com.veldevel.ocp.common.encrypt;

/**
 * Turns text into its stored form and back.
 */
public interface Encryptor {

    /**
     * Implementations must round-trip: decrypt(encrypt(x)) equals x.
     */
    String encrypt(String plainText);

    String decrypt(String cipherText);
}
