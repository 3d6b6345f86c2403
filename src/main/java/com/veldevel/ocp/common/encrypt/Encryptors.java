/*
 * Provides two Encryptor implementations through factory methods: a letter shift followed by
 * Base64, and AES keyed from a passphrase with Base64 text. Each encrypt turns text into UTF-8
 * bytes before encoding, and each decrypt undoes the same steps in reverse order, so stored text
 * must be read back by the implementation that wrote it.
 */
package com.veldevel.ocp.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryptors the server stores secrets with.
 */
public class Encryptors {

    /**
     * Decryption applies the negated shift, so encrypt and decrypt are inverses only while both
     * use this one constant.
     */
    private static final int CAESAR_SHIFT = 3;

    private static final String LEGACY_PASSPHRASE = "ocp-legacy-encryptor";

    /**
     * Letters shifted by three places, then Base64; used for keys kept in properties.
     */
    public static Encryptor caesarBase64() {
        return new Encryptor() {
            @Override
            public String encrypt(String plainText) {
                // The shift runs before Base64, so the stored text is the Base64 of the shifted
                // UTF-8; for example, "xyz" shifts to "abc" before encoding.
                return Base64.getEncoder().encodeToString(shift(plainText, CAESAR_SHIFT).getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public String decrypt(String cipherText) {
                return shift(new String(Base64.getDecoder().decode(cipherText), StandardCharsets.UTF_8), -CAESAR_SHIFT);
            }
        };
    }

    /**
     * AES with the server's built-in key, Base64 text; used for default passwords and stored
     * credentials.
     */
    public static Encryptor ocpLegacy() {
        return new AesEncryptor(LEGACY_PASSPHRASE);
    }

    private static String shift(String text, int shift) {
        StringBuilder builder = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c >= 'a' && c <= 'z') {
                // floorMod keeps the index in 0..25 for negative shifts too, so decrypting 'c'
                // gives floorMod(2 - 3, 26) = 25, which is 'z'. Only ASCII letters move; digits
                // and all other characters pass through unchanged.
                builder.append((char) ('a' + Math.floorMod(c - 'a' + shift, 26)));
            } else if (c >= 'A' && c <= 'Z') {
                builder.append((char) ('A' + Math.floorMod(c - 'A' + shift, 26)));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * AES/ECB/PKCS5Padding keyed with the first 16 bytes of the SHA-256 of a passphrase.
     */
    public static class AesEncryptor implements Encryptor {

        private final SecretKeySpec key;

        public AesEncryptor(String passphrase) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
                // SHA-256 yields 32 bytes, and keeping the first 16 gives a 128-bit AES key; the
                // same passphrase always derives the same key.
                this.key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
            } catch (GeneralSecurityException e) {
                // A missing algorithm surfaces as an unchecked exception, so the factory methods
                // need no throws clause.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String encrypt(String plainText) {
            return Base64.getEncoder().encodeToString(apply(Cipher.ENCRYPT_MODE,
                    plainText.getBytes(StandardCharsets.UTF_8)));
        }

        @Override
        public String decrypt(String cipherText) {
            return new String(apply(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
        }

        private byte[] apply(int mode, byte[] input) {
            try {
                // A new Cipher is made on every call because a Cipher holds state and is not
                // thread-safe, so one AesEncryptor can be shared between threads.
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(mode, key);
                return cipher.doFinal(input);
            } catch (GeneralSecurityException e) {
                // A wrong key or damaged ciphertext fails in doFinal with a padding error, which
                // is wrapped here. Text that is not Base64 fails earlier, in the decoder, with
                // IllegalArgumentException.
                throw new IllegalStateException("Cannot " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt"), e);
            }
        }
    }
}
