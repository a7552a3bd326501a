/*
 * Converts between raw bytes and standard Base64 text with the JDK codec; decode throws
 * IllegalArgumentException on malformed text.
 */
package com.yh.zenrovo.util.http;

import java.util.Base64;

/**
 * Base64 编码
 */
public class DataCodec {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
