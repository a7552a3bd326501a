/*
 * Drawing helpers for PDF output and images. writePath replays a Java2D Shape's outline into a
 * PDFBox content stream, scaling every coordinate, and then fills it, optionally also stroking it.
 * copyStream pipes one stream into another. whitenBackground returns an ARGB copy of an image
 * whose near-white pixels are almost fully transparent.
 */
package com.yh.zenrovo.ofd.util;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

/**
 * 图形工具类
 */
public class GraphicsUtil {

    public File file;



    /**
     * 将路径写入内容流并填充
     */
    public static void writePath(Shape shape,
                                 PDPageContentStream writer, float scale, boolean close) throws IOException {
        // A null transform yields the shape's own coordinates; currentSegment fills only the first
        // 2, 4 or 6 entries of coords, depending on the segment type.
        PathIterator pi = shape.getPathIterator(null);
        float[] coords = new float[6];
        // 当前点与子路径起点，二次曲线换算为三次曲线时使用
        float lastX = 0, lastY = 0, startX = 0, startY = 0;

        // lastX/lastY stay in unscaled shape units; scale is applied only when values are written,
        // so the quadratic conversion works in the same units as coords.
        while (!pi.isDone()) {
            int type = pi.currentSegment(coords);
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    writer.moveTo(coords[0] * scale, coords[1] * scale);
                    // The subpath start is remembered so that a later close moves the current
                    // point back to it, as the content stream itself does.
                    lastX = startX = coords[0];
                    lastY = startY = coords[1];
                    break;
                case PathIterator.SEG_LINETO:
                    writer.lineTo(coords[0] * scale, coords[1] * scale);
                    lastX = coords[0];
                    lastY = coords[1];
                    break;
                // For example, with current point (0,0), control (3,3) and end (6,0), the cubic
                // controls become (2,2) and (4,2), then each is multiplied by scale.
                case PathIterator.SEG_QUADTO:
                    // The quadratic control point is turned into the two cubic control points,
                    // each two thirds of the way from an end point towards it.
                    writer.curveTo((lastX + 2 * coords[0]) / 3 * scale, (lastY + 2 * coords[1]) / 3 * scale,
                            (coords[2] + 2 * coords[0]) / 3 * scale, (coords[3] + 2 * coords[1]) / 3 * scale,
                            coords[2] * scale, coords[3] * scale);
                    lastX = coords[2];
                    lastY = coords[3];
                    break;
                case PathIterator.SEG_CUBICTO:
                    writer.curveTo(coords[0] * scale, coords[1] * scale,
                            coords[2] * scale, coords[3] * scale,
                            coords[4] * scale, coords[5] * scale);
                    lastX = coords[4];
                    lastY = coords[5];
                    break;
                case PathIterator.SEG_CLOSE:
                    writer.closePath();
                    lastX = startX;
                    lastY = startY;
                    break;
                // Iterators from the standard shapes only produce the five known types, so any
                // other value aborts with an Error, not an IOException.
                default:
                    throw new Error("invalid segmentType:" + type);
            }
            pi.next();
        }

        // close only chooses between fill with stroke and fill alone; open subpaths are closed
        // only by SEG_CLOSE segments in the shape.
        if (close) {
            writer.fillAndStroke();
        } else {
            writer.fill();
        }
    }

    public Set<String> usedNames = new HashSet<>();

    /**
     * 将输入流写入输出流
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 4 KB chunks until read returns -1, writing only the bytes actually read each
        // time.
        byte[] b = new byte[1024 * 4];
        int len;
        while ((len = in.read(b)) != -1) {
            out.write(b, 0, len);
        }
        // The input is closed here, but the output is only flushed and stays open for the caller.
        in.close();
        out.flush();
    }

    /**
     * 白化图片背景（将接近白色的像素设为近乎透明）
     */
    public static BufferedImage whitenBackground(BufferedImage imageBg) {
        // 白化阈值 0~255
        int threshold = 15;
        // 读取图片
        ImageIcon imageIcon = new ImageIcon(imageBg);
        // Uses TYPE_4BYTE_ABGR so the copy has an alpha channel; the source image itself is never
        // written to.
        BufferedImage bufferedImage = new BufferedImage(
                imageIcon.getIconWidth(),
                imageIcon.getIconHeight(),
                BufferedImage.TYPE_4BYTE_ABGR);
        // 获取Graphics2D
        Graphics2D g2D = (Graphics2D) bufferedImage.getGraphics();
        // 将图片绘制到BufferedImage 上
        g2D.drawImage(imageIcon.getImage(), 0, 0, imageIcon.getImageObserver());
        // 遍历行
        for (int y = bufferedImage.getMinY(); y < bufferedImage.getHeight(); y++) {
            // 遍历列
            for (int x = bufferedImage.getMinX(); x < bufferedImage.getWidth(); x++) {
                // 获取像素
                int color = bufferedImage.getRGB(x, y);
                // 获取RGB分量
                int r = (color >> 16) & 0xff;
                int g = (color >> 8) & 0xff;
                int b = color & 0xff;
                // A pixel counts as near white only when all three channels are above 240, for
                // example 0xF5F5F5, since 255 − 245 = 10 is under 15.
                if (255 - r < threshold && 255 - g < threshold && 255 - b < threshold) {
                    // Keeps the RGB bits and sets alpha to 1 of 255, so 0xFFF5F5F5 becomes
                    // 0x01F5F5F5.
                    color = color & 0xffffff | 0x01000000;
                }
                // Every pixel is written back, those below the threshold unchanged.
                bufferedImage.setRGB(x, y, color);
            }
        }
        // 将修改加入到BufferedImage
        g2D.drawImage(bufferedImage, 0, 0, imageIcon.getImageObserver());
        // The returned image is the new ABGR copy, not the argument.
        return bufferedImage;
    }

}
