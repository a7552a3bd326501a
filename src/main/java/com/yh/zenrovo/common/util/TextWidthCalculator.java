/*
 * Estimates text width by counting single-byte characters as half of defaultFontSize and
 * multi-byte characters as a full defaultFontSize, then scaling by fontSize.
 */
package com.yh.zenrovo.common.util;

/**
 * 测量中文字体宽度
 *
 */
public class TextWidthCalculator {
    /**
     * 计算中文字体的宽度
     *
     * @param text           字符串内容
     * @param defaultFontSize 默认字体宽度
     * @param fontSize       字体大小
     */
    public static double calcTextWidth(String text, double defaultFontSize, double fontSize) {
        double width = 0;
        for (char c : text.toCharArray()) {
            // The byte count follows the platform default charset; with UTF-8, "a中" with a
            // defaultFontSize of 1 and a fontSize of 12 gives (0.5 + 1) * 12 = 18.
            byte[] bytes = String.valueOf(c).getBytes();
            if (bytes.length < 2) {
                width += defaultFontSize / 2;
            } else {
                width += defaultFontSize;
            }
        }
        return width * fontSize;
    }
}
