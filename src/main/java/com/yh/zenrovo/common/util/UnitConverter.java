package com.yh.zenrovo.common.util;

/**
 * 单位转换器
 *
 */
public class UnitConverter {

    // 每英寸有25.4毫米
    private static final float MM_PER_INCH = 25.4f;
    // 每英寸有72个点
    private static final float POINTS_PER_INCH = 72;
    // 默认每英寸有96个像素点
    private static final float PIXELS_PER_INCH = 96f;

    /**
     * 多少位小数
     *
     * @param value  值
     * @param places 小数位数
     * @return 经过小数位数调整后的值
     */
    public static float roundToDecimals(float value, int places)
    {
        if (places < 0)
        {
            throw new IllegalArgumentException();
        }

        // A large places value overflows the long factor and the scaled float; places 4 gives
        // factor 10000.
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (float) tmp / factor;
    }

    /**
     * 保留4位小数
     *
     * @param value 包含小数的值
     * @return 经过小数位数调整后的值
     */
    public static float roundFourDecimals(float value)
    {
        return roundToDecimals(value, 4);
    }

    /**
     * 毫米转像素
     *
     * @param mm 毫米
     * @return 像素个数
     */
    public static int mmToPixels(float mm) {
        // Uses a fixed 96 dpi; for example 25.4 mm gives 96 pixels.
        return Math.round(mm / MM_PER_INCH * PIXELS_PER_INCH);
    }

    /**
     * 像素转毫米
     *
     * @param pixel 像素个数
     * @return 毫米
     */
    public static float pixelsToMm(int pixel) {
        return roundFourDecimals(pixel / PIXELS_PER_INCH * MM_PER_INCH);
    }

    /**
     * 点转为像素
     *
     * @param points 点
     * @return 像素个数
     */
    public static int pointsToPixels(float points) {
        return Math.round(points / POINTS_PER_INCH * PIXELS_PER_INCH);
    }

    /**
     * 像素点转换为点 —— 默认分辨率96dpi
     *
     * @param pixels 像素点
     * @return 点的个数
     */
    public static float pixelsToPoints(int pixels) {
        return pixelsToPointsWithDpi(pixels, PIXELS_PER_INCH);
    }

    /**
     * 像素点转换为点
     *
     * @param dpi    扫描分辨率
     * @param pixels 像素点个数
     * @return 点的个数
     */
    public static float pixelsToPointsWithDpi(int pixels, float dpi) {
        // A dpi of zero or below falls back to 96; for example 96 pixels at 96 dpi gives 72
        // points.
        return roundFourDecimals(pixels / (dpi > 0 ? dpi : PIXELS_PER_INCH) * POINTS_PER_INCH);
    }

    /**
     * 毫米转位点
     *
     * @param mm 毫米
     * @return 点的个数
     */
    public static float mmToPoints(float mm) {
        // For example 25.4 mm gives 72 points, rounded to four decimals.
        return roundFourDecimals(mm / MM_PER_INCH * POINTS_PER_INCH);
    }

    /**
     * 点转毫米
     *
     * @param points 点的个数
     * @return 毫米
     */
    public static float pointsToMm(float points) {
        return roundFourDecimals(points / POINTS_PER_INCH* MM_PER_INCH);
    }
}
