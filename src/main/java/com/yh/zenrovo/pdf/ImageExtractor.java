/*
 * Turns PDFBox images met while rendering a page into encoded bytes and registers them as OFD
 * image resources through the engine's ResManager. uploadImage handles stencil masks first: when
 * the fill colour is not a pattern, getStencilPaint and toPaint reduce that colour to an AWT
 * Paint, the mask is painted with it and the result is stored in the requested format. Every other
 * image, and any stencil for which no paint is found, goes to uploadImageWithManager. That method
 * deduplicates by the image's hash code and then calls encodeImage, which picks a JPEG, JPEG 2000,
 * grayscale TIFF or generic ImageIO writer by the format string and strips the EXIF orientation
 * from the result.
 */
package com.yh.zenrovo.pdf;

import ch.qos.logback.classic.Logger;

import org.ofdrw.core.basicType.ST_ID;
import com.yh.zenrovo.render.ResManager;
import com.yh.zenrovo.common.log.YHLoggerFactory;
import com.yh.zenrovo.ofd.util.GraphicsUtil;
import com.yh.zenrovo.ofd.util.OfdUtils;

import java.awt.Color;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.color.PDSeparation;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.graphics.state.PDSoftMask;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;

/**
 * 图片提取器
 */
public class ImageExtractor {
    /**
     * Log instance.
     */
    private static final Logger LOG = YHLoggerFactory.getLogger(ImageExtractor.class);

    /**
     * JPEG (DCT) 过滤器名称
     */
    private final static List<String> DCT_FILTERS = Arrays.asList(COSName.DCT_DECODE.getName(),
            COSName.DCT_DECODE_ABBREVIATION.getName());

    /**
     * JPEG 2000 (jpx) 过滤器名称
     */
    private final static List<String> JPX_FILTERS = Arrays.asList(COSName.JPX_DECODE.getName());
    
    /**
     * Returns the OFD resource ID for one image, or null when uploadImageWithManager cannot encode
     * it; stencils whose fill colour space is a pattern skip recolouring and take the plain path.
     */
    public static ST_ID uploadImage(PDImage pdImage, PageGraphicsEngine engine, String fileName, String imgFormat) throws IOException {
    	// ofd资源管理器
        ResManager resManager = engine.getResManager();

        // 添加蒙板 - 当前渲染状态的非描边颜色
        if (pdImage.isStencil()
                && !(engine.getGraphicsState().getNonStrokingColor().getColorSpace() instanceof PDPattern)) {
            try {
                Paint paint = getStencilPaint(engine);
                // Pattern colours were excluded above, so a null here can only come from a soft
                // mask with a group; the stencil is then stored without recolouring.
                if (paint == null) {
                    // use original image
                    return uploadImageWithManager(
                    		pdImage, resManager, fileName, imgFormat);
                }

                // Renders the stencil mask filled with the resolved paint, so the stored image
                // already carries the fill colour.
                BufferedImage bImage = pdImage.getStencilImage(paint);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIOUtil.writeImage(bImage, imgFormat, baos);
                // Closing a ByteArrayOutputStream has no effect, so toByteArray below still
                // returns the written bytes; no hash key is passed to addImage, so the duplicate
                // lookup in uploadImageWithManager does not cover recoloured stencils.
                IOUtils.closeQuietly(baos);

                // 添加图片到ofd中
                return resManager.addImage(fileName, baos.toByteArray());
            } catch (IOException e) {
                // Failures while painting or writing the stencil reach callers as an unchecked
                // RuntimeException rather than the declared IOException.
                throw new RuntimeException(e);
            }
        } else {
            return uploadImageWithManager(
            		pdImage, resManager, fileName, imgFormat);
        }
    }
    
    
    public static ST_ID uploadImageWithManager(PDImage pdImage, ResManager resManager, String fileName,
            String format) throws IOException {
        // The PDImage's hashCode, as a decimal string, is the duplicate key: a hash of 12345 is
        // looked up as "12345", and a hit returns the stored ID without encoding again.
        int imageHash = pdImage.hashCode();
        
        // 检查该图片是否已经被加入过了
        ST_ID stId = resManager.getImageId(String.valueOf(imageHash));
        if (stId != null) {
            return stId;
        }
        // Passing false lets encodeJpeg re-encode JPEGs whose colour space is not gray, RGB or ICC
        // based instead of copying them.
        byte[] bs = encodeImage(pdImage, format, false); // 编码pdf图片
        if (bs != null) {
            return resManager.addImage(fileName, String.valueOf(imageHash), bs);
        }else {
        	// Reached when the image could not be decoded, so callers must accept a null ID.
        	return null;
		}
    }
    
    /**
     * Dispatch uses exact lower-case strings: "jpg" and "jp2" keep or re-encode compressed data,
     * "tiff" takes the TIFF path only when the colour space equals DeviceGray, and anything else,
     * including "tiff" for colour images, goes through encodeImageAs.
     */
    public static byte[] encodeImage(PDImage pdImage, String format, boolean directJpeg) throws IOException {
    	// 2 JPEG类型 特殊处理，先判断
        byte[] data;
        if ("jpg".equals(format)) {
            data = encodeJpeg(pdImage, directJpeg);
        } else if ("jp2".equals(format)) {
        	data = encodeJpeg2000(pdImage, directJpeg);
        }else if ("tiff".equals(format) && pdImage.getColorSpace().equals(PDDeviceGray.INSTANCE)) {
			// Grayscale TIFF output is converted to ABGR and has its background whitened before
			// writing.
			data = encodeTiff(pdImage);
        }else {
        	// 3 其他普通类型图片
            data = encodeImageAs(pdImage, format);
        }
        // Only encodeTiff and encodeImageAs return null, when PDImage.getImage yields nothing; the
        // JPEG paths return an array that may be empty.
        if (data != null) {
			return OfdUtils.stripOrientationExif(data);	// 去除图片的orientation方向
		}
        return null;
    }
    
    /**
     * Jpeg 图像编码
     * <p>
     * 非灰度、非RGB、非ICC颜色空间的图片需要解码后重新编码，否则直接复制原始数据
     * 
     * @param pdImage image
     * @param directJpeg 是否直接复制原始JPEG数据
     * @return jpg image bytes
     * @throws IOException if the output could not be written
     */
    private static byte[] encodeJpeg(PDImage pdImage, boolean directJpeg) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // With directJpeg true the raw stream is copied whatever the colour space; with false, a
        // DeviceCMYK JPEG, for example, is decoded and rewritten at quality 0.85, while a
        // DeviceRGB one is copied.
        String colorSpaceName = pdImage.getColorSpace().getName();
        /*
         * PDDeviceRGB 格式为红绿蓝图像
         * PDDeviceGray 格式为灰度图
         * 当图片格式为这两种格式的jpeg时，可以直接复制
         */
        if (!directJpeg && !PDDeviceGray.INSTANCE.getName().equals(colorSpaceName) 
        		&& !PDDeviceRGB.INSTANCE.getName().equals(colorSpaceName)
                && !(pdImage.getColorSpace() instanceof PDICCBased)) {
            // 必须首先解码和重新编码！
            BufferedImage image = pdImage.getImage();
            // An undecodable image writes nothing, so an empty array is returned rather than null.
            if (image != null) {
                writeJpeg(image, baos);
            }
        } else {
            // 直接复制原始JPEG数据
            InputStream iis = pdImage.createInputStream(DCT_FILTERS);
            IOUtils.copy(iis, baos);
            IOUtils.closeQuietly(iis);
        }
        IOUtils.closeQuietly(baos);
        return baos.toByteArray();
    }
    
    /**
     * jpeg2000 图像编码
     * 
     * @param pdImage image
     * @param directJpeg 是否直接复制原始JPEG 2000数据
     * @return jpg image bytes
     * @throws IOException if the output could not be written
     */
    private static byte[] encodeJpeg2000(PDImage pdImage, boolean directJpeg) throws IOException {
        // Unlike encodeJpeg, ICC-based images are not exempt here: with directJpeg false they are
        // decoded and re-encoded.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String colorSpaceName = pdImage.getColorSpace().getName();
        /*
         * PDDeviceRGB 格式为红绿蓝图像
         * PDDeviceGray 格式为灰度图
         * 当图片格式为这两种格式的jpeg时，可以直接复制
         */
        if (!directJpeg && !PDDeviceGray.INSTANCE.getName().equals(colorSpaceName)
                && !PDDeviceRGB.INSTANCE.getName().equals(colorSpaceName)) {
            // 必须首先解码和重新编码！
            BufferedImage image = pdImage.getImage();
            if (image != null) {
                writeImageFormat(image, "jpeg2000", baos);
            }
        } else {
            // 直接复制原始数据
            InputStream iis = pdImage.createInputStream(JPX_FILTERS);
            IOUtils.copy(iis, baos);
            IOUtils.closeQuietly(iis);
        }
        IOUtils.closeQuietly(baos);
        return baos.toByteArray();
    }
    
    /**
     * Tiff image编码
     * 
     * @param pdImage Image
     * @return tiff image bytes
     * @throws IOException if the output could not be written
     */
    private static byte[] encodeTiff(PDImage pdImage) throws IOException {
        BufferedImage image = pdImage.getImage();
        if (image == null) {
			return null;
		}
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int width = image.getWidth(); // 原图宽
        int height = image.getHeight(); // 原图高
        // Each pixel is copied through getRGB and setRGB, which converts whatever type PDFBox
        // decoded, such as a byte gray raster, into 4-byte ABGR with alpha; this costs
        // width×height calls.
        BufferedImage btificed = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
        for (int widthi = 0; widthi < width; widthi++) { // 遍历所有像素
            for (int heighti = 0; heighti < height; heighti++) {
            	btificed.setRGB(widthi, heighti, image.getRGB(widthi, heighti));
            }
        }
        BufferedImage whitened = GraphicsUtil.whitenBackground(btificed);	// 背景白化
        writeImageFormat(whitened, "tiff", baos);
        IOUtils.closeQuietly(baos);
        return baos.toByteArray();
    }

    /**
     * 获取图片编码后的二进制数组
     * 
     * @param pdImage Image
     * @return 编码后的文件二进制数组
     * @throws IOException if the output could not be written
     */
    private static byte[] encodeImageAs(PDImage pdImage, String imageFormat) throws IOException {
        // Null when the image cannot be decoded; the format is passed straight to ImageIOUtil, for
        // example "png".
        BufferedImage image = pdImage.getImage();
        if (image == null) {
			return null;
		}
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeImageFormat(image, imageFormat, baos);
        IOUtils.closeQuietly(baos);
        return baos.toByteArray();
    }

    /**
     * 以 72 dpi、0.85 的质量写出 jpeg 图像
     * 
     * @param baseImage 图像
     * @param out 输出流
     * @throws IOException if the output could not be written
     */
    private static void writeJpeg(BufferedImage baseImage, OutputStream out) throws IOException {
        ImageIOUtil.writeImage(baseImage, "jpg", out, 72, 0.85f);
    }

    private static void writeImageFormat(BufferedImage baseImage, String imageFormat, ByteArrayOutputStream baos) throws IOException {
    	ImageIOUtil.writeImage(baseImage, imageFormat, baos);
    }

    /**
     * 返回图片蒙板的绘制颜色
     * <p>
     * 存在软蒙板时返回null
     * 
     * @param engine 页面引擎
     * @return java.awt.Color
     * @throws IOException due to error
     */
    public static Paint getStencilPaint(PageGraphicsEngine engine) throws IOException {
        // A soft mask counts only when it has a transparency group; returning null then makes
        // uploadImage store the stencil without recolouring.
        PDSoftMask softMask = engine.getGraphicsState().getSoftMask();
        if (softMask != null && softMask.getGroup() != null) {
            return null;
        }

        // Stencil masks in PDF are painted with the fill colour, which is the non-stroking colour.
        PDColor color = engine.getGraphicsState().getNonStrokingColor();
        return toPaint(color);
    }

    /**
     * 返回从给定 PDColor 获取的绘制
     *
     * @param pdColor PDColor
     * @return java.awt.Color
     * @throws IOException due to error
     */
    public static Paint toPaint(PDColor pdColor) throws IOException
    {
        // A Separation colourant named "None" paints nothing, so it maps to fully transparent
        // black.
        PDColorSpace colorSpace = pdColor.getColorSpace();
        // 0 颜色空间是否为 Separation 且 颜色名称为None
        if (colorSpace instanceof PDSeparation && "None".equals(((PDSeparation) colorSpace).getColorantName())) {
        	// 全透明
        	return new Color(0, 0, 0, 0);
		}
        
        // 1 图片类型判断
        Paint paint;
        if (!(colorSpace instanceof PDPattern)) {	// 是否为Pattern标识的图片类型
            // Components are converted to RGB by the colour space and each channel is clamped: a
            // computed 1.02 becomes 1.0 and -0.01 becomes 0 before an opaque Color is built.
            float[] numbers = pdColor.getComponents();
            float[] rgb = colorSpace.toRGB(numbers);
            paint = new Color(clampUnit(rgb[0]), clampUnit(rgb[1]), clampUnit(rgb[2]));
        }else {
            // Pattern colours give no single Paint: tiling patterns return null, as do shading
            // patterns that have a shading; only a shading pattern whose shading is missing yields
            // transparent black.
            PDAbstractPattern pattern = ((PDPattern)colorSpace).getPattern(pdColor);
            if (pattern instanceof PDTilingPattern) {
            	if (((PDTilingPattern) pattern).getPaintType() == PDTilingPattern.PAINT_COLORED) {
                }
                return null;
            }else {
    			if (((PDShadingPattern)pattern).getShading() == null) {
    				LOG.error("shadingPattern is null, will be filled with transparency");
                    return new Color(0, 0, 0, 0);
    			}
    			return null;
    		}
        }
        return paint;
    }

    /**
     * Keeps a value inside 0..1, the range the float Color constructor accepts; outside it that
     * constructor throws IllegalArgumentException.
     */
    private static float clampUnit(float unit) {
        return unit < 0f ? 0f : unit > 1f ? 1f : unit;
    }
}
