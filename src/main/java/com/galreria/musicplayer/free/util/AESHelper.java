/*
 * Encrypts and decrypts UTF-8 strings with AES in ECB mode with PKCS5 padding. The key is the
 * first 16 bytes of the SHA-256 digest of the key text, so any key string gives a 128-bit key.
 * encrypt outputs lowercase hex, two digits per byte. decrypt parses that hex back and must be
 * given the same key text.
 */
package com.galreria.musicplayer.free.util;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short strings under a text key, as hex. It serves the licence check.
 */
public class AESHelper {

    private static SecretKeySpec keySpec(String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public static String encrypt(String key, String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec(key));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(plain.getBytes("UTF-8")))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    public static String decrypt(String key, String data) throws Exception {
        // Each byte takes two hex characters. An odd trailing character is ignored.
        byte[] bytes = new byte[data.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec(key));
        return new String(cipher.doFinal(bytes), "UTF-8");
    }
}
