package com.valletra.hoh3.util;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption with a key digested (SHA-256) from a key string. The output is a random IV
 * followed by the authenticated cipher text, so decrypting with another key throws instead of
 * returning garbage.
 */
public class Encrypter {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * A 12-byte IV, drawn fresh for each call, so the same key never reuses an IV.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public static byte[] encrypt(byte[] data, String key) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, createKey(key), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(data);

        // The output is the 12-byte IV followed by the cipher text, which ends in a 16-byte tag.
        // Example: 5 data bytes give 12 + 5 + 16 = 33.
        byte[] result = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    public static byte[] decrypt(byte[] data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV comes from the first 12 bytes. Input shorter than 28 bytes cannot hold an IV and
        // a tag, and throws.
        cipher.init(Cipher.DECRYPT_MODE, createKey(key), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    private static SecretKeySpec createKey(String key) throws Exception {
        // Any string yields a 32-byte digest, so the key is always AES-256.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        return new SecretKeySpec(digest, "AES");
    }
}
