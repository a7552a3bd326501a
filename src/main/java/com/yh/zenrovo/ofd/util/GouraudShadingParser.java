/*
 * Turns a PDF type 4 shading (a free-form mesh of Gouraud-shaded triangles) into an OFD
 * CT_GouraudShd. parseMesh checks the decode ranges, then walks the shading stream as a sequence
 * of edge flags and vertices. It decodes each vertex with readVertex, inherited from the PDFBox
 * shading class, using the page matrix and transform. addVertex converts each vertex to a point in
 * millimetres with an RGB color and appends it to the result. The vertex objects come back
 * untyped, so their fields are read by name through vertexField.
 */
package com.yh.zenrovo.ofd.util;

import ch.qos.logback.classic.Logger;

import com.yh.zenrovo.common.log.YHLoggerFactory;
import org.ofdrw.core.pageDescription.color.color.CT_Color;
import org.ofdrw.core.pageDescription.color.color.CT_GouraudShd;
import org.ofdrw.core.pageDescription.color.color.EdgeFlag;
import org.ofdrw.core.pageDescription.color.color.Point;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.EOFException;
import java.io.IOException;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.common.PDRange;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType4;
import org.apache.pdfbox.util.Matrix;

/**
 * 类型4 自由形式的小三角彩色渐变
 */
public class GouraudShadingParser extends PDShadingType4 {
    /**
     * Shared by every parser instance; logs flags that break the expected vertex sequence and an
     * empty stream.
     */
    private static final Logger log = YHLoggerFactory.getLogger(GouraudShadingParser.class);

    /**
     * The dictionary must be a stream for parseMesh to produce anything; otherwise parseMesh
     * returns null.
     */
    public GouraudShadingParser(COSDictionary dictionary) {
        super(dictionary);
    }

    /**
     * 自由形式的小三角彩色渐变
     */
    public CT_GouraudShd parseMesh(AffineTransform at, Matrix matrix) throws IOException {
        CT_GouraudShd shd = new CT_GouraudShd();
        // Width in bits of each edge flag in the stream; it is read before every vertex.
        int bitsPerFlag = getBitsPerFlag();
        COSDictionary cosShading = getCOSObject();
        if (!(cosShading instanceof COSStream)) {
            return null;
        }

        // 取坐标参数的范围值
        PDRange rangeX = getDecodeForParameter(0);
        // Decode parameters 0 and 1 map raw x and y values onto coordinate ranges; without either
        // one the mesh cannot be placed, so null is returned.
        PDRange rangeY = getDecodeForParameter(1);
        if (rangeX == null || rangeY == null) {
            return null;
        }
        // A range whose min equals its max would decode every x or every y to a single value, so
        // such a mesh is dropped.
        if (Float.compare(rangeX.getMin(), rangeX.getMax()) == 0 ||
                Float.compare(rangeY.getMin(), rangeY.getMax()) == 0) {
            return null;
        }
        // Color ranges follow x and y in the decode array, so an RGB shading reads parameters 2, 3
        // and 4; unlike x and y, a missing one is an error, not a null result.
        PDRange[] colRange = new PDRange[getNumberOfColorComponents()];
        for (int i = 0; i < colRange.length; i++) {
            colRange[i] = getDecodeForParameter(2 + i);
            if (colRange[i] == null) {
                throw new IOException("Range missing in shading /Decode entry");
            }
        }
        // 坐标的最大取值
        long maxSrcCoord = (long) Math.pow(2, getBitsPerCoordinate()) - 1;
        // 最大取值范围：像素分量的色彩空间格式（如RGB-256，CYMK-256）
        long maxSrcColor = (long) Math.pow(2, getBitsPerComponent()) - 1;

        // The instanceof test above makes this cast safe to perform.
        COSStream cosStream = (COSStream) cosShading;
        // 输入流
        ImageInputStream input = new MemoryCacheImageInputStream(cosStream.createInputStream());

        // The finally block closes the input on EOF, on an IOException from readVertex, and on
        // normal exit.
        try {
            // 从调色信息中读取顶点
            byte flag = 0;
            // 第一步：读取标志位
            try {
                // Only the low two bits are kept, so flag is always 0–3; a stream that ends here
                // leaves flag at 0, and the first readVertex then hits EOF and ends the loop.
                flag = (byte) (input.readBits(bitsPerFlag) & 3);
            } catch (EOFException ex) {
                log.error(ex.getMessage());
            }
            boolean eofFound = false;
            // The loop only ends at end of stream; every flag reads on, so the stream is always
            // consumed.
            while (!eofFound) {
                try {
                    // Each case reads the flag for the next vertex before breaking, so the next
                    // loop pass always starts with a fresh flag.
                    switch (flag) {
                        case 0:
                            // Flag 0 starts a free-standing triangle of three vertices in a row.
                            // The flag before the second vertex is kept and checked. The flag
                            // before the third is read and not kept.
                            Object vertex1 = readVertex(input, maxSrcCoord, maxSrcColor, rangeX, rangeY,
                                    colRange, matrix, at);
                            // 重新读取下一个标志位，判断是否有其他顶点
                            flag = (byte) (input.readBits(bitsPerFlag) & 3);
                            if (flag != 0) {
                                log.error("bad triangle: " + flag);
                            }
                            // Each point is added with whatever value flag holds at that moment,
                            // which becomes its OFD edge flag.
                            this.addVertex(shd, vertex1, flag);
                            Object vertex2 = readVertex(input, maxSrcCoord, maxSrcColor, rangeX, rangeY, colRange,
                                    matrix, at);
                            // Consumes the third vertex's flag bits only to keep the stream
                            // aligned; flag keeps the second vertex's value.
                            input.readBits(bitsPerFlag);
                            if (flag != 0) {
                                log.error("bad triangle: " + flag);
                            }
                            this.addVertex(shd, vertex2, flag);
                            Object vertex3 = readVertex(input, maxSrcCoord, maxSrcColor, rangeX, rangeY, colRange,
                                    matrix, at);
                            this.addVertex(shd, vertex3, flag);
                            flag = (byte) (input.readBits(bitsPerFlag) & 3);
                            break;
                        case 1:
                        // Flags 1 and 2 carry one vertex each, and the flag is passed through
                        // unchanged as the point's edge flag.
                        case 2:
                            // 新顶点与上一个三角形的两个顶点组成新的三角形
                            Object vertex = readVertex(input, maxSrcCoord, maxSrcColor, rangeX, rangeY, colRange,
                                    matrix, at);
                            this.addVertex(shd, vertex, flag);
                            flag = (byte) (input.readBits(bitsPerFlag) & 3);
                            break;
                        // After masking, only 3 reaches this branch; no vertex is read, and
                        // parsing moves on to the next flag.
                        default:
                            log.warn("bad flag: " + flag);
                            flag = (byte) (input.readBits(bitsPerFlag) & 3);
                    }
                } catch (EOFException ex) {
                    // Any EOF, before a flag or in the middle of a vertex, ends parsing; points
                    // already added stay in shd and are returned.
                    eofFound = true;
                }
            }
        } finally {
            // Closing the image stream here releases its memory cache once parsing stops.
            input.close();
        }
        return shd;
    }

    /**
     * 添加顶点
     * @param shd 渐变背景
     * @param vertex 顶点
     * @param flag 边标志
     */
    private void addVertex(CT_GouraudShd shd, Object vertex, byte flag) throws IOException {
        // The flag digit, 0, 1 or 2, selects the matching EdgeFlag instance.
        Point point = new Point();
        point.setEdgeFlag(EdgeFlag.getInstance(String.valueOf(flag)));

        // 点坐标转换为毫米
        Point2D point2D = (Point2D) ((Point2D) vertexField(vertex, "point")).clone();
        // The point is cloned first so the vertex's own Point2D is not touched; x = 72 pt becomes
        // 25.4016 mm.
        point.setX(UnitConverter.pointsToMm(point2D.getX()));
        point.setY(UnitConverter.pointsToMm(point2D.getY()));
        // colors色彩值是0-1之间，先转换为0-255
        float[] flots = ((float[]) vertexField(vertex, "color")).clone();
        // 带函数的渐变先由函数求出颜色，再由色彩空间（灰度、CMYK 等）转为 RGB
        if (null != getFunction()) {
            // With a function, the vertex holds function input values rather than colors, so the
            // function runs before the color-space conversion.
            flots = evalFunction(flots);
        }
        // After conversion, flots is expected to hold at least three components in the 0–1 range.
        flots = getColorSpace().toRGB(flots);
        int[] colors = new int[flots.length];
        // Each channel is truncated after scaling, so 0.5 gives 127; the components are then
        // stored as an OFD RGB color.
        colors[0] = (int) (flots[0] * 255);
        colors[1] = (int) (flots[1] * 255);
        colors[2] = (int) (flots[2] * 255);
        point.setColor(CT_Color.rgb(colors));
        shd.addPoint(point);
    }

    /**
     * PDFBox 的顶点类型不公开，按字段名读取其坐标与颜色
     */
    private static Object vertexField(Object vertex, String name) {
        // getDeclaredField looks only at the vertex's own class, not its superclasses; a missing
        // field or denied access becomes an unchecked IllegalStateException.
        try {
            java.lang.reflect.Field field = vertex.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(vertex);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
