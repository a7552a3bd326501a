/*
 * Static helpers for PDF-to-OFD conversion: rounding point sizes to millimetres, replacing
 * unmapped characters, and stripping EXIF from JPEG bytes.
 */
package com.yh.zenrovo.ofd.util;

import java.io.ByteArrayOutputStream;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;

/**
 * PDF转OFD的公共方法
 */
public class OfdUtils {

    /**
     * 点转为整数毫米
     */
    public static double pointsToMmRounded(float points) {
        // Math.round gives a long that widens back to double, so a converted 25.4 becomes 25.0.
        return Math.round(UnitConverter.pointsToMm(points));
    }

    /**
     * 把无法映射的字符（\uffff）补为空格
     */
    public static String normalizeSpaces(String text) {
        return text.replace('\uffff', ' ');
    }

    /**
     * 去除JPEG图像的EXIF信息（其中的orientation会让图像被再次旋转），其它格式原样返回
     */
    public static byte[] stripOrientationExif(byte[] data) {
        // Checks for the JPEG start marker 0xFF 0xD8. Data shorter than two bytes or with any
        // other start is returned as is.
        if (data.length < 2 || (data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xD8) {
            return data;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new ExifRewriter().removeExifMetadata(data, out);
            return out.toByteArray();
        } catch (Exception e) {
            // If the rewrite fails for any reason, the original bytes are returned unchanged.
            return data;
        }
    }
}
