/*
 * Converts colors between packed RGB ints, OFD CT_Color values and float components in the 0–1
 * range.
 */
package com.yh.zenrovo.ofd.util;

import org.ofdrw.core.basicType.ST_Array;
import org.ofdrw.core.pageDescription.color.color.CT_Color;

import java.util.Arrays;

/**
 * 颜色工具类
 */
public class ColorUtil {

    /**
     * Splits a packed 0xRRGGBB value into its three bytes, red first; 0x336699 gives [51, 102,
     * 153], and any alpha bits above bit 23 are dropped.
     */
    public static int[] rgbToComponents(int rgb) {
        int[] array = new int[3];
        array[0] = ((rgb >> 16) & 0xFF);
        array[1] = ((rgb >> 8) & 0xFF);
        array[2] = (rgb & 0xFF);
        return array;
    }

    public static int[] colorToInts(CT_Color color) {
        ST_Array array = color.getValue();
        if (array != null) {
            Integer[] ints = array.toInt();
            return Arrays.stream(ints).mapToInt(Integer::valueOf).toArray();
        }
        // A color with no value array gives null, not an empty array.
        return null;
    }

    public static CT_Color floatsToColor(float[] floats) {
        if (floats.length > 0) {
            int[] ints = new int[floats.length];
            for (int i = 0; i < floats.length; i++) {
                // Each component is scaled by 255 and truncated, so 0.5 becomes 127 and 1.0
                // becomes 255; an empty array yields null.
                ints[i] = (int) (floats[i] * 255);
            }
            return CT_Color.rgb(ints);
        }
        return null;
    }

}
