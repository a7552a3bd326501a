/*
 * Scales images and re-encodes them, either as JPEG at a chosen quality or as a CCITT-compressed
 * one-bit TIFF when every pixel is grey. It also splits multi-frame image data into one JPEG per
 * frame. writeImage turns millimetre sizes into pixel dimensions at 96 pixels per inch and hands
 * them to writeScaled, which resizes the image, tests it for colour and picks the writer. Both
 * writers close the output stream they are given. The size helpers read pixel dimensions through
 * Commons Imaging and convert them to millimetres or points.
 */
package com.yh.zenrovo.common.util;

import com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriter;
import com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriterSpi;
import com.github.jaiimageio.plugins.tiff.TIFFImageWriteParam;
import com.yh.zenrovo.common.model.image.ImageParams;
import com.yh.zenrovo.util.YHHelp;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.imaging.ImageInfo;
import org.apache.commons.imaging.Imaging;

/**
 * 图像工具
 *
 */
public class ImageUtils {

    /**
     * 写入图像
     */
    public static void writeImage(BufferedImage bi, ImageOutputStream ios, ImageParams params) throws IOException {
        // 转为像素
        int pixelWidth = UnitConverter.mmToPixels(params.getWidth());
        // For example, a width of 210 mm becomes 210 / 25.4 * 96 = 793.7, rounded to 794 pixels. A
        // size under about 0.13 mm rounds to 0, which makes resize keep the original image.
        int pixelHeight = UnitConverter.mmToPixels(params.getHeight());
        writeScaled(bi, ios, pixelWidth, pixelHeight, params.getQuality(), params.isConvertToTiff());
    }

    /**
     * 写入缩放图像，及重压缩
     *
     * @param bi           原始图像
     * @param ios          输出流
     * @param width        目标图像的宽度
     * @param height       目标图像的高度
     * @param quality      图像质量（0-1）
     * @param convertTiff  黑白，则转为TIFF
     */
    public static void writeScaled(BufferedImage bi,
                                   ImageOutputStream ios,
                                   int width,
                                   int height,
                                   float quality,
                                   boolean convertTiff) throws IOException {
        // 调整大小
        bi = resize(bi, width, height);
        // 如果非彩色，则输出TIFF格式
        if (!isColor(bi) && convertTiff) {
            // TIFF is chosen only when both conditions hold: the resized image is grey and
            // convertTiff is true. Colour images, or any image when convertTiff is false, fall
            // through to JPEG.
            writeTiff(bi, ios);
            return;
        }

        // 输出JPG
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // 先指定压缩方式
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // 指定压缩质量
        param.setCompressionQuality(quality);
        writer.setOutput(ios);
        writer.write(null, new IIOImage(bi, null, null), param);
        // The caller's stream is closed here, so nothing more can be written to ios after this
        // method returns.
        ios.close();
        writer.dispose();
    }

    /**
     * 调整图像大小
     *
     * @param bi  图像
     * @param width  宽度
     * @param height 高度
     * @return 调整后的图像
     */
    public static BufferedImage resize(BufferedImage bi, int width, int height) {
        // A zero width or height returns the same instance unchanged rather than an RGB copy, so
        // the result may still carry alpha. Negative sizes reach the BufferedImage constructor
        // below and make it throw.
        if (width == 0 || height == 0) {
            return bi;
        }

        // TYPE_INT_RGB has no alpha channel, and the new image starts with all pixels zero, so
        // transparent areas of the source end up black.
        BufferedImage image = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        // bilinear   双线性插值
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Scales the whole source into the target rectangle, using the bilinear hint set just
        // above.
        graphics.drawImage(bi, 0, 0, width, height, null);
        graphics.dispose();
        return image;
    }

    /**
     * 将图片转为TIFF
     */
    public static void writeTiff(BufferedImage bi, ImageOutputStream ios) throws IOException {
        // 创建一张新的非彩色的图片
        BufferedImage binary = toBinaryImage(bi);
        // 输出TIFF
        ImageWriter writer = new TIFFImageWriter(new TIFFImageWriterSpi());
        TIFFImageWriteParam iwp = new TIFFImageWriteParam(Locale.CHINA);
        iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // CCITT T.4 is a fax compression for bilevel images, which is why toBinaryImage first
        // reduces the picture to one bit per pixel.
        iwp.setCompressionType("CCITT T.4");
        writer.setOutput(ios);
        writer.write(null, new IIOImage(binary, null, null), iwp);
        ios.close();
        writer.dispose();
    }

    /**
     * 获得非彩色的图片
     */
    public static BufferedImage toBinaryImage(BufferedImage origin) {
        // 复制一张新图片
        int width = origin.getWidth();
        int height = origin.getHeight();
        // TYPE_BYTE_BINARY stores one bit per pixel, so drawing the source into it maps every
        // pixel to black or white.
        BufferedImage binary = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
        Graphics g = binary.getGraphics();
        g.drawImage(origin, 0, 0, null);
        g.dispose();
        return binary;
    }

    /**
     * 判断是否为彩图
     */
    public static boolean isColor(BufferedImage image) {
        // 若非彩色，则R、G、B的值相等
        int width = image.getWidth();
        int height = image.getHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // 像素的RGB值用一个整数表示，I=((R*256)+G)*256)+B
                int pixel = image.getRGB(x, y); // 获取信息
                // getRGB returns packed ARGB, and the masks drop the alpha byte. For example,
                // 0xFF808080 gives red, green and blue all 0x80, a grey pixel.
                int red = (pixel >> 16) & 0x000000FF;
                int green = (pixel >> 8) & 0x000000FF;
                int blue = (pixel) & 0x000000FF;
                // The scan stops at the first pixel whose channels differ, so colour images
                // usually end early while fully grey images read every pixel.
                if (red!=green || green!=blue || red!=blue) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取图片像素尺寸
     *
     * @param file 图片文件
     * @return 第一个值为图像的宽，第二个值为图像的高
     */
    public static double[] getImageSize(File file) {
        try{
            // Any failure while reading, including a missing or unreadable file, is rethrown
            // unchecked with the file's absolute path in the message.
            ImageInfo imageInfo = Imaging.getImageInfo(file);
            double width = imageInfo.getWidth();
            double height = imageInfo.getHeight();
            return new double[]{width, height};
        } catch (Exception e) {
            throw new RuntimeException("获取图像【" + file.getAbsolutePath() + "】尺寸发生异常！", e);
        }
    }

    /**
     * 获取图片尺寸（由毫米换算为点）
     *
     * @param file 图片文件
     * @return 第一个值为图像的宽，第二个值为图像的高
     */
    public static double[] getImageSizeRounded(File file, int dpi) {
        double[] size = getImageSizeWithPrecision(file, dpi);
        // Millimetres become points at 72 per inch, rounded to four decimals; for example, 25.4 mm
        // gives 72.0.
        size[0] = UnitConverter.mmToPoints((float) size[0]);
        size[1] = UnitConverter.mmToPoints((float) size[1]);
        return size;
    }

    /**
     * 获取图片尺寸（mm）
     *
     * @param file 图片文件
     * @return 第一个值为图像的宽，第二个值为图像的高
     */
    public static double[] getImageSizeWithPrecision(File file, int dpi) {
        double[] size = getImageSize(file);
        // The pixel counts are converted to millimetres by YHHelp.pixelsToMillimetres at the given
        // dpi.
        size[0] = YHHelp.pixelsToMillimetres(dpi, size[0]);
        size[1] = YHHelp.pixelsToMillimetres(dpi, size[1]);
        return size;
    }


    /**
     * Decodes every frame with ImageIO and re-encodes each as JPEG, in frame order. Any exception,
     * including no reader being found for the data, discards the frames already collected and
     * returns the splitFramesFallback result instead. That fallback throws an unchecked exception
     * if it also fails.
     */
    public static List<byte[]> splitFrames(byte[] bytes) {
        List<byte[]> pages = new ArrayList<>();
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

        try {
            // 尝试使用ImageIO处理
            try (ImageInputStream iis = ImageIO.createImageInputStream(bais)) {
                ImageReader reader = ImageIO.getImageReaders(iis).next();
                reader.setInput(iis);

                // Passing true lets the reader scan the whole stream so that the frame count is
                // exact.
                int numPages = reader.getNumImages(true);
                for (int i = 0; i < numPages; i++) {
                    BufferedImage image = reader.read(i, null);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // JPEG 不支持透明通道，先转为 RGB 图像再写出
                    ImageIO.write(resize(image, image.getWidth(), image.getHeight()), "JPEG", baos);
                    pages.add(baos.toByteArray());
                    baos.close();
                    image.getGraphics().dispose();
                }
                reader.dispose();
            }
        } catch (Exception ex) {
            // 如果ImageIO失败，尝试使用Apache Commons Imaging
             pages = splitFramesFallback(bytes);
        } finally {
            try {
                bais.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return pages;
    }

    /**
     * 使用 Apache Commons Imaging 处理
     * @param bytes 图像数据
     * @return 每一帧转为JPEG后的数据
     */
    public static List<byte[]> splitFramesFallback(byte[] bytes) {
        List<byte[]> pages = new ArrayList<>();

        try {
            // 使用Apache Commons Imaging获取所有图像
            List<BufferedImage> images = Imaging.getAllBufferedImages(bytes);

            for (BufferedImage image : images) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(resize(image, image.getWidth(), image.getHeight()), "JPEG", baos);
                image.getGraphics().dispose();
                pages.add(baos.toByteArray());
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return pages;
    }

}
