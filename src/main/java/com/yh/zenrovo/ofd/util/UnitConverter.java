/*
 * Converts lengths between PDF points, millimetres and inches; conversions from points to
 * millimetres are rounded to four decimal places.
 */
package com.yh.zenrovo.ofd.util;

/**
 * 单位转换器
 */
public class UnitConverter {

    /**
     * 点数/英寸
     */
    private static final float POINTS_PER_INCH = 72;
    /**
     * 点数/毫米
     */
    public static final float POINTS_PER_MM = 2.8346457F;

    /**
     * 将PDF中的点转换为毫米
     */
    public static double pointsToMm(double value) {
        // Multiplies by 0.3528 mm per point, then rounds, so 72 pt gives 25.4016 and 10 pt gives
        // 3.528.
        return roundTo4(value * 0.3528);
    }

    /**
     * 将PDF中的点转换为毫米
     */
    public static float pointsToMm(float value) {
        return (float) roundTo4(value * 0.3528);
    }

    /** 四舍五入刻度（4位小数） */
    private static final int ROUND_SCALE  = 10000;
    /**
     * 将浮点值四舍五入到 4 位小数
     */
    public static double roundTo4(double value) {
        // Scales by 10000, rounds with Math.round (halves go up), then scales back; 1.23456 gives
        // 1.2346.
        return (double) (Math.round(value * ROUND_SCALE )) / ROUND_SCALE ;
    }

    /**
     * 将毫米转换为点
     */
    public static float mmToPoints(float value) {
        // Not rounded: 10 mm gives 28.346457 pt.
        return value * POINTS_PER_MM;
    }

    /**
     * 将点转换为英寸
     */
    public static float pointsToInches(float value) {
        // 144 pt gives 2 inches.
        return value / POINTS_PER_INCH;
    }


}
