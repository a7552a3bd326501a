/*
 * Encrypts and decrypts with AES in ECB mode with PKCS5 padding, using the password string's bytes
 * directly as the key. The text entry points encrypt the UTF-8 bytes and Base64-encode the result.
 * The matching decrypt methods Base64-decode, decrypt and rebuild UTF-8 text, while the byte-array
 * variants skip the text and Base64 steps. Each call builds its own Cipher, so calls share no
 * state and may run concurrently.
 */
package com.yh.zenrovo.util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class AESUtil {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding"; // 默认的加密算法

    // Base64 编码
    private static String encodeBase64(byte[] bytes) {
        return Base64.encodeBase64String(bytes);
    }

    private static byte[] decodeBase64(String base64Code) throws Exception {
        // Empty or null input gives null rather than an empty array; both public Base64 decrypt
        // paths test for emptiness first, so this null never reaches the cipher.
        return StringUtils.isEmpty(base64Code) ? null : Base64.decodeBase64(base64Code);
    }

    private static byte[] encryptToBytes(String content, String password) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(password.getBytes());
        generator.init(128, random);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The password's bytes, in the platform default charset, are the AES key, so they must
        // number 16, 24 or 32, or init throws InvalidKeyException.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(password.getBytes(), "AES"));
        // PKCS5 padding always adds 1 to 16 bytes: 5 bytes of UTF-8 become 16 bytes of ciphertext,
        // and exactly 16 become 32.
        return cipher.doFinal(content.getBytes("utf-8"));
    }

    /**
     * Byte-array form of the same encryption, with the same key-length rule and the same padding
     * growth.
     */
    public static byte[] encrypt(byte[] content, String password) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(password.getBytes());
        generator.init(128, random);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(password.getBytes(), "AES"));
        return cipher.doFinal(content);
    }

    public static String encryptToBase64(String content, String password) throws Exception {
        byte[] bytes = encryptToBytes(content, password);
        return encodeBase64(bytes);
    }

    private static String decryptToString(byte[] content, String password) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(password.getBytes());
        generator.init(128, random);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(password.getBytes(), "AES"));
        // Input whose length is not a multiple of 16 makes doFinal throw
        // IllegalBlockSizeException; a wrong key normally fails the padding check with
        // BadPaddingException.
        byte[] original = cipher.doFinal(content);
        return new String(original, StandardCharsets.UTF_8);
    }

    public static byte[] decrypt(byte[] content, String password) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(password.getBytes());
        generator.init(128, random);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(password.getBytes(), "AES"));
        return cipher.doFinal(content);
    }

    /**
     * Empty or null text returns null before any Base64 or cipher work.
     */
    public static byte[] decryptFromBase64ToBytes(String content, String password) throws Exception {
        if (StringUtils.isEmpty(content))
            return null;
        return decrypt(decodeBase64(content), password);
    }

    public static String decryptFromBase64ToString(String content, String password) throws Exception {
        if (StringUtils.isEmpty(content))
            return null;
        return decryptToString(decodeBase64(content), password);
    }

    /**
     * Reads a whole file as Base64 text in the platform charset, decrypts it with a fixed key and
     * prints the plain text.
     */
    public static void main(String[] args) throws Exception {
        var t = decryptFromBase64ToString(new String(Files.readAllBytes(Paths.get("D:/新建 文本文档.txt"))), "YOUR-16-BYTE-KEY");
        System.out.println(t);
    }

}
