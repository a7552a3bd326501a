/*
 * Static helpers for placing content on a page. They work out alignment offsets both in PDF's
 * bottom-up coordinates and in top-down anchor coordinates, turn 1-based page selections into
 * 0-based indexes, and build 2D matrices that rotate a box about its center. The functions are
 * pure and share nothing but a logger.
 */
package com.yh.zenrovo.process.pdf;

import com.yh.zenrovo.common.enums.Align;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.yh.zenrovo.common.util.DocumentUtils;

public class PdfLayoutUtil {

    private static final Logger log = LoggerFactory.getLogger(PdfLayoutUtil.class);


    /**
     * Aligns along x; unlisted values use the given offset. CENTER with width 100 in 600 gives
     * 250.
     */
    public static double horizontalOffset(Align align, double offset, double width, double absWidth) {
        switch (align) {
            case LEFT:
                return 0.0;
            case RIGHT:
                return absWidth - width;
            case CENTER:
                return (absWidth - width) / 2.0;
            default:
                return offset;
        }
    }

    /**
     * Measures y up from the bottom, as PDF does. The default case reads offset as a distance from
     * the top, so absHeight 800, height 50 and offset 100 give 650.
     */
    public static double verticalOffset(Align align, double offset, double height, float absHeight) {
        switch (align) {
            case TOP:
                return absHeight - height;
            case MIDDLE:
                return (absHeight - height) / 2.0;
            case BOTTOM:
                return 0D;
            default:
                return absHeight - height - offset;
        }
    }

    public static double horizontalAnchorOffset(Align align, double offset, double width, double absWidth) {
        switch (align) {
            case LEFT:
                return 0.0;
            case RIGHT:
                return absWidth - width;
            case CENTER:
                return (absWidth - width) / 2.0;
            default:
                return offset;
        }
    }

    /**
     * Measures from the top edge, so TOP gives 0 and BOTTOM gives absHeight - height, the reverse
     * of verticalOffset.
     */
    public static double verticalAnchorOffset(Align align, double offset, double height, double absHeight) {
        switch (align) {
            case TOP:
                return 0.0;
            case MIDDLE:
                return (absHeight - height) / 2.0;
            case BOTTOM:
                return absHeight - height;
            default:
                return offset;
        }
    }


    /**
     * Null selects every index from 0 to totalPages-1. Otherwise 1-based numbers become 0-based
     * and values below 1 clamp to 0, so "3" gives 2 and "0" gives 0.
     */
    public static List<Integer> parsePageRange(String pages, int totalPages) {
        List<Integer> pageNumbers = new ArrayList<>();
        if (pages == null) {
            for (int i = 0; i < totalPages; i++) {
                pageNumbers.add(i);
            }
            return pageNumbers;
        }
        return DocumentUtils.parseNumberSegment(pages).stream().map(p -> p < 1 ? 0 : --p).collect(Collectors.toList());
    }


    /**
     * Works like parsePageRange but takes page tokens as an array.
     */
    public static List<Integer> parsePageArray(String[] pages, int totalPages) {
        List<Integer> pageNumbers = new ArrayList<>();
        if (pages == null) {
            for (int i = 0; i < totalPages; i++) {
                pageNumbers.add(i);
            }
            return pageNumbers;
        }
        return DocumentUtils.parsePageNumbers(pages).stream().map(p -> p < 1 ? 0 : --p).collect(Collectors.toList());
    }


    /**
     * Returns PDF matrix entries a b c d e f. It scales a unit square to the target size, rotates
     * it by angle in radians about its center, and centers it over the source box. At angle 0, a
     * 100x100 source and a 60x40 target give e = 20 and f = 30.
     */
    public static Double[] rotationMatrix(double angle, double sourceWidth, double sourceHeight, double targetWidth, double targetHeight) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        Double[] matrix = new Double[]{targetWidth * cos, targetWidth * sin, targetHeight * -sin, targetHeight * cos, 0d, 0d};
        matrix[4] = (targetWidth * (1d - cos) + targetHeight * sin) / 2d - (targetWidth - sourceWidth) / 2d;
        matrix[5] = (targetHeight * (1d - cos) - targetWidth * sin) / 2d + (sourceHeight - targetHeight) / 2d;
        return matrix;
    }


    /**
     * Same rotation and centering as rotationMatrix but without scaling to the target size. At
     * angle 0 with the same sizes it gives [1, 0, 0, 1, 20, 30]. ShearY comes before shearX to
     * match PDF's b and c order.
     */
    public static Double[] affineTransform(double angle, double sourceWidth, double sourceHeight, double targetWidth, double targetHeight) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        AffineTransform affine = new AffineTransform();
        affine.translate(-(targetWidth - sourceWidth) / 2d, (sourceHeight - targetHeight) / 2d);
        affine.rotate(angle);
        Double[] transform = new Double[]{affine.getScaleX(), affine.getShearY(), affine.getShearX(), affine.getScaleY(),
                affine.getTranslateX() + (targetWidth * (1d - cos) + targetHeight * sin) / 2d,
                affine.getTranslateY() + (targetHeight * (1d - cos) - targetWidth * sin) / 2d};
        return transform;
    }



    /**
     * Serves both axes. Any value not listed keeps start at 0, so absSize 200, size 50, origin 10
     * and CENTER give 85.
     */
    public static float alignedPosition(float absSize, float size, float origin, Align position) {
        float start = 0;
        switch (position) {
            case LEFT:
            case TOP:
                start = 0;
                break;
            case CENTER:
            case MIDDLE:
                start = (absSize - size) / 2f;
                break;
            case RIGHT:
            case BOTTOM:
                start = absSize - size;
                break;
        }
        return start + origin;
    }
}
