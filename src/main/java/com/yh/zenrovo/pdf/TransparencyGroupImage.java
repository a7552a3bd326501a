package com.yh.zenrovo.pdf;

import ch.qos.logback.classic.Logger;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.util.Matrix;

import com.yh.zenrovo.common.log.YHLoggerFactory;

/**
 * 透明组初始化
 */
public final class TransparencyGroupImage
{
    
    private static final Logger LOG = YHLoggerFactory.getLogger(TransparencyGroupImage.class);

    /**
     * 透明组图像
     * <p>
     * 如果透明组被完全裁剪（不可见），则为null
     */
    private final BufferedImage image;

    /**
     * 透明组在页面上的包围框的“媒体框”坐标中矩形
     * <p>
     * 如果图像为null，则为null，这意味着透明组不可见
     */
    private final PDRectangle bounds;

    /**
     * 图像区域左边缘的X坐标
     */
    private final int minX;

    /**
     * 图像区域下边缘的Y坐标
     */
    private final int minY;

    /**
     * 图像区域右边缘的X坐标
     */
    private final int maxX;

    /**
     * 图像区域顶边的Y坐标
     */
    private final int maxY;

    /**
     * 图像宽度（以像素为单位）
     */
    private final int width;

    /**
     * 图像高度（以像素为单位）
     */
    private final int height;

    /**
     * 创建新的透明度对象
     * 
     * @param form             透明组
     * @param pageGraphicsEngine             页面引擎
     * @throws IOException 如果从流中读取时出错
     */
    public TransparencyGroupImage(PDTransparencyGroup form, PageGraphicsEngine pageGraphicsEngine) throws IOException
    {
        
        // calculate bbox of group in absolute coordinates

        PDGraphicsState currentState = pageGraphicsEngine.getGraphicsState();

        // The group's own matrix is concatenated with the current transformation so the BBox lands
        // in page device space before clipping.
        Matrix ctm = Matrix.concatenate(currentState.getCurrentTransformationMatrix(),
                form.getMatrix());

        PDRectangle bbox = form.getBBox();
        if (bbox == null)
        {
            LOG.warn("transparency group ignored because BBox is null");
            // A missing BBox becomes an empty rectangle, so the area below is empty and the group
            // takes the fully clipped branch.
            bbox = new PDRectangle();
        }
        GeneralPath transformedBox = bbox.transform(ctm);
        Area area = new Area(transformedBox);

        // intersect with clipping area
        if (currentState.getCurrentClippingPaths().size() != 0)
        {
            // Only intersected when at least one clipping path exists; with none the whole
            // transformed BBox is kept.
            area.intersect(currentState.getCurrentClippingPath());
        }

        Rectangle2D clipRect = area.getBounds2D();
        // An empty intersection means nothing is visible: image and bounds are null and every
        // extent is zero, so callers must check getImage() for null.
        if (clipRect.isEmpty())
        {
            // the whole image is clipped
            image = null;
            bounds = null;
            minX = 0;
            minY = 0;
            maxX = 0;
            maxY = 0;
            width = 0;
            height = 0;
            return;
        }

        // Bounds keep the real clipped box in page coordinates; the raster below is sized from
        // the same box.
        bounds = new PDRectangle((float) clipRect.getX(), (float) clipRect.getY(), (float) clipRect.getWidth(),
                (float) clipRect.getHeight());

        // Each max gets one extra pixel so that the whole clipped box is covered.
        minX = (int) Math.floor(clipRect.getMinX());
        minY = (int) Math.floor(clipRect.getMinY());
        maxX = (int) Math.floor(clipRect.getMaxX()) + 1;
        maxY = (int) Math.floor(clipRect.getMaxY()) + 1;

        // Width and height include the extra pixel added to each max.
        width = maxX - minX;
        height = maxY - minY;

        // color or grayscale image?
        PDColorSpace colSpace = form.getGroup().getColorSpace(form.getResources());
        // Gray groups get a two-band gray plus alpha raster; everything else gets an ARGB image.
        if (isGrayColorSpace(colSpace))
        {
            // grayscale color space: create gray image with alpha channel
            image = createImage(width, height);
        }
        else
        {
            // color image with alpha channel: create transparent image
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
    }

    /**
     * Builds a byte-interleaved gray image with alpha; the parameters shadow the fields of the
     * same names.
     */
    private BufferedImage createImage(int width, int height)
    {
        int w = width;
        int h = height;

        // one byte gray and one byte alpha per pixel
        int[] bandOffset = new int[] { 1, 0 };
        int numComponents = bandOffset.length;
        ComponentColorModel colourModel = new ComponentColorModel(ColorSpace.getInstance(
                ColorSpace.CS_GRAY), true, false, ComponentColorModel.TRANSLUCENT,
                DataBuffer.TYPE_BYTE);

        // Scanline stride is w times 2 bytes and pixel stride 2; for 3 by 2 pixels the buffer
        // holds 12 bytes. Band offsets put gray in byte 1 and alpha in byte 0.
        WritableRaster writableRaster =
                Raster.createInterleavedRaster(new DataBufferByte(w * h * numComponents), w, h,
                        w * numComponents, numComponents, bandOffset, new Point(0, 0));

        return new BufferedImage(colourModel, writableRaster, false, null);
    }
    
    /**
     * An ICC-based space counts as gray only when its alternate is DeviceGray; a failure reading
     * the alternate yields false and is ignored.
     */
    private boolean isGrayColorSpace(PDColorSpace colSpace) {
		if (colSpace instanceof PDDeviceGray) {
            return true;
        }
        if (colSpace instanceof PDICCBased) {
			try {
				return ((PDICCBased) colSpace).getAlternateColorSpace() instanceof PDDeviceGray;
			} catch (IOException e) {
			}
        }
		return false;
	}

	BufferedImage getImage()
    {
        return image;
    }

    PDRectangle getBounds()
    {
        return bounds;
    }
    
    /**
     * 获取默认页面尺寸
     * @return 页面尺寸
     */
    public Rectangle2D getDefaultPageSize() {
    	// A fixed 210 by 297 rectangle, independent of the group.
    	return new Rectangle(0, 0, 210, 297);
    }
    
}
