/*
 * Turns image data text into a digest string by passing its UTF-8 bytes to YHHelp.md5HexOfBytes.
 */
package com.yh.zenrovo.util;

import java.nio.charset.StandardCharsets;

/**
 * 图像数据摘要（用于资源文件名）
 */
public class ImageHashUtil {

    public static String imageHash(String imageData) {
        return YHHelp.md5HexOfBytes(imageData.getBytes(StandardCharsets.UTF_8));
    }
}
