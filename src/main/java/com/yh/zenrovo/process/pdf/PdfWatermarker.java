/*
 * Draws a text or image watermark onto chosen pages of a loaded PDF, either once at an aligned
 * position or tiled over the whole page. addWatermark parses the page list and prepares the image
 * or font, then opens an appending content stream per page for drawText or drawImage. Both drawing
 * methods set transparency, convert millimetres to points, take the bounds of the rotated box and
 * place each copy through createMatrix. The font, image and page list stay in fields between
 * calls.
 */
package com.yh.zenrovo.process.pdf;

import com.yh.zenrovo.common.model.watermark.ImageWatermark;
import com.yh.zenrovo.common.model.watermark.TextWatermark;
import com.yh.zenrovo.common.model.watermark.Watermark;
import com.yh.zenrovo.common.util.DocumentUtils;
import com.yh.zenrovo.common.util.FontManager;
import com.yh.zenrovo.common.util.TextWidthCalculator;
import com.yh.zenrovo.util.YHHelp;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于ApacheBox 类库的pdf 水印处理类
 */
public class PdfWatermarker extends PdfDocumentHolder {
    /**
     * 日志记录
     */
    private static final Logger logger = LoggerFactory.getLogger(PdfWatermarker.class);

    /**
     * 毫米对应的磅数
     */
    public static final float POINTS_PER_MM = 2.8346457F;

    /**
     * 水印图像对象
     */
    private PDImageXObject imageObject = null;

    /**
     * 水印文字使用字体
     */
    private PDFont font = null;

    /**
     * 文档页数
     */
    private final int pageCount;

    /**
     * 设置的的目标水印页面
     */
    private List<Integer> pages;

    /**
     * 默认字体
     */
    private final TrueTypeFont defaultFont = FontManager.getInstance().getSimSunFont();

    public PdfWatermarker(String pdfPath) throws IOException {
        super(pdfPath);
        // Read once here, the page count later bounds the page loop in addWatermark.
        this.pageCount = this.document.getPages().getCount();
    }

    /**
     * 根据文字水印信息向pdf内容流写入水印
     *
     * @param text         水印信息
     * @param contentStream pdf内容流编辑类
     * @param mediaBox      页面盒子对象
     * @param font          字体对象
     */
    private void drawText(TextWatermark text, PDPageContentStream contentStream,
                          PDRectangle mediaBox, PDFont font) {
        try {
            PDExtendedGraphicsState graphicsState = new PDExtendedGraphicsState();
            // Entries 0 to 2 of the parsed colour serve as red, green and blue and entry 3 as
            // opacity, each divided by 255 into the 0 to 1 range.
            int[] color = DocumentUtils.parseHexColor(text.getColor());
            graphicsState.setAlphaSourceFlag(true);
            graphicsState.setNonStrokingAlphaConstant(color[3] / 255F);
            contentStream.setGraphicsStateParameters(graphicsState);
            //设置画笔颜色
            contentStream.setNonStrokingColor(color[0] / 255F, color[1] / 255F, color[2] / 255F);

            //计算文字占用尺寸
            String content = text.getContent();
            // 10 mm becomes about 28.35 points, since a point is 1/72 inch and an inch is 25.4 mm.
            double fontSize = text.getFontSize() * POINTS_PER_MM;
            contentStream.setFont(font, (float) fontSize);
            float mediaWidth = mediaBox.getWidth();
            float mediaHeight = mediaBox.getHeight();

            //处理字间距
            double wordSpace = text.getWordSpace();
            // Spacing is half the gap between spaced and plain size. With a 28.35 point font and a
            // factor of 1.2, it is 0.5 times 5.67, about 2.83 points; a factor of 1 adds none.
            contentStream.setCharacterSpacing((float) (0.5 * (fontSize * wordSpace - fontSize)));
            //计算实际字符占用尺寸（宽度受字间距影响）
            double textWidth = TextWidthCalculator.calcTextWidth(content, fontSize, wordSpace);

            //设置水印占用基准宽度
            double watermarkHeightBase = fontSize;

            //特殊处理平铺状态时的宽度计算规则
            if (text.getRepeat()) {
                // When tiling, the x and y gaps widen the text box, so each tile cell includes its
                // spacing.
                textWidth += text.getX() * POINTS_PER_MM;
                watermarkHeightBase += text.getY() * POINTS_PER_MM;
            }

            // Entries 2 and 3 of the result are used as width and height of the box after
            // rotation.
            double[] textMediaBox = YHHelp.rotatedRectBounds(0, 0, textWidth, watermarkHeightBase,
                    (int) YHHelp.normalizeAngle(text.getRotate()));

            //设置水印占用盒子尺寸
            //获取水印占用矩形宽度高度
            double watermarkTextWidth = text.getWidth() > 0 ? text.getWidth() * POINTS_PER_MM : textMediaBox[2];
            // A positive width or height in millimetres replaces the rotated bounds as cell size;
            // zero or less keeps the computed size.
            double watermarkHeight = text.getHeight() > 0 ? text.getHeight() * POINTS_PER_MM : textMediaBox[3];

            // The angle is negated before conversion to radians, and the matrix uses both the
            // rotated bounds and the unrotated text size.
            Double[] matrix = PdfLayoutUtil.affineTransform(Math.toRadians(-YHHelp.normalizeAngle(text.getRotate())),
                    textMediaBox[2], textMediaBox[3], textWidth, watermarkHeightBase);

            if (text.getRepeat()) {
                //按间距输出平铺型水印固定
                contentStream.beginText();
                // Rows start half a text height above the top and step down one cell until two
                // cells below the bottom. Each row starts half a cell left of the page and runs
                // two text widths past the right edge, so rotated copies reach the corners.
                double yStartBase = mediaHeight + watermarkHeightBase / 2.0;
                double yStart = yStartBase;
                double xStart;
                while (yStart >= (-2 * watermarkHeight)) {
                    xStart = -watermarkTextWidth / 2.0;
                    while (xStart <= (mediaWidth+2*textWidth)) {
                        contentStream.setTextMatrix(createMatrix((float) xStart, (float) yStart, matrix));
                        contentStream.showText(content);
                        xStart += watermarkTextWidth;
                    }
                    yStart = yStart-watermarkHeight;
                }
                contentStream.endText();
            } else {
                /*-----------------计算文字X，Y坐标-----------------*/
                float xStart = (float) PdfLayoutUtil.horizontalOffset(text.getAlignX(),
                        text.getX() * POINTS_PER_MM,watermarkTextWidth, mediaWidth);
                // Each axis combines alignment, offset in points, cell size and page size into one
                // position.
                float offsetY = (float) PdfLayoutUtil.verticalOffset(text.getAlignY(),
                        text.getY() * POINTS_PER_MM, watermarkHeight, mediaHeight);
                contentStream.beginText();
                contentStream.setTextMatrix(createMatrix(xStart,offsetY,matrix));
                contentStream.showText(content);
                contentStream.endText();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void drawImage(ImageWatermark image, PDPageContentStream contentStream, PDRectangle mediaBox, PDImageXObject imageXObject) {
    	try {
        	PDExtendedGraphicsState graphicsState = new PDExtendedGraphicsState();
    		// Opacity is the alpha value over 255, and the Multiply blend mode darkens the page
    		// beneath instead of covering it.
    		graphicsState.setNonStrokingAlphaConstant(image.getAlpha() / 255F);
    		graphicsState.setAlphaSourceFlag(true);
            graphicsState.getCOSObject().setItem(COSName.BM, COSName.MULTIPLY);
    		contentStream.setGraphicsStateParameters(graphicsState);

            float mediaHeight = mediaBox.getHeight();
            float mediaWidth = mediaBox.getWidth();
            double imgWidth = POINTS_PER_MM * image.getWidth();
            double imgHeight = POINTS_PER_MM * image.getHeight();

    		double[] imgBox = YHHelp.rotatedRectBounds(0, 0, imgWidth, imgHeight, (int) YHHelp.normalizeAngle(image.getRotate()));
    		// The matrix is built before tiling widens the bounds, so gaps change only spacing,
    		// not rotation.
    		Double[] matrix = PdfLayoutUtil.rotationMatrix(
                    Math.toRadians(-YHHelp.normalizeAngle(image.getRotate())),
                    imgBox[2], imgBox[3], imgWidth, imgHeight);

            if(image.getRepeat()) {
            	//平铺状态下带入x，y数值
                imgBox[2] = imgBox[2] + image.getX() * POINTS_PER_MM;
                // Tile rows step down by the rotated height plus the y gap.
                imgBox[3] = imgBox[3] + image.getY() * POINTS_PER_MM;
                // Rows start one cell above the top and step down until two image heights below
                // the bottom. Each row begins one cell left of the page and runs two image widths
                // past the right edge.
                float baseY = (float) imgBox[3] + mediaHeight;
                float y = baseY;

                while (y >= (-2*imgHeight)) {
                    float x = (float) -imgBox[2];
                    while (x <= (mediaWidth + 2 * imgWidth)) {
                        contentStream.drawImage(imageXObject, createMatrix(x, y, matrix));
                        x = (float) (x + imgBox[2]);
                    }
                    y = (float) (y - imgBox[3]);
                }
            } else {
                float offsetX = (float) PdfLayoutUtil.horizontalOffset(image.getAlignX(),
                        image.getX() * POINTS_PER_MM, imgBox[2], mediaWidth);
                float offsetY = (float) PdfLayoutUtil.verticalOffset(image.getAlignY(),
                        image.getY() * POINTS_PER_MM,imgBox[3], mediaHeight);
                contentStream.drawImage(imageXObject, createMatrix(offsetX, offsetY, matrix));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 生成自适应变化的空间矩阵
     *
     * @param xStart 起始点X坐标
     * @param yStart 起始点Y坐标
     * @param matrix 文字坐标转换矩阵
     * @return 平移后的变换矩阵
     */
    private Matrix createMatrix(float xStart, float yStart, Double[] matrix) {
    	// AffineTransform takes scale-x, shear-y, shear-x, scale-y, translate-x and translate-y in
    	// that order, so the position adds only to entries 4 and 5. A translation of 5, 0 with a
    	// start of 100, 200 places the copy at 105, 200.
    	return new Matrix(new AffineTransform(matrix[0], matrix[1], matrix[2],
                matrix[3], matrix[4]+xStart, matrix[5]+yStart));
	}

	public void addWatermark(Watermark watermark) {
        //1.首先更新水印关联的页面
        try {

	        if(watermark instanceof ImageWatermark) {
	        	ImageWatermark imageWatermark = (ImageWatermark) watermark;
	        	// Page indices are parsed against the page count and kept in the pages field for
	        	// the loop below.
	        	this.pages = PdfLayoutUtil.parsePageArray(imageWatermark.getPages(), this.document.getNumberOfPages());
                ImageWatermark.ImageData imgData = imageWatermark.getImageData();
                if (imgData == null) {
                    throw new RuntimeException("\u56fe\u7247\u6570\u636e\u4e0d\u80fd\u4e3a\u7a7a!");
                }
	            this.imageObject = PDImageXObject.createFromByteArray(this.document,imgData.getImageBytes(),
                        System.currentTimeMillis() + "." + imgData.getFormat());
            }
	        if(watermark instanceof TextWatermark) {
	        	TextWatermark textWatermark = (TextWatermark)watermark;
	        	this.pages = PdfLayoutUtil.parsePageArray(textWatermark.getPages(), this.document.getNumberOfPages());
	            //2.开始提取水印字体信息
	            if (textWatermark.getFontFile() != null) {
	            	InputStream fontFile = textWatermark.getFontFile();
	                // A font stream takes precedence over a font name. It is parsed as TrueType
	                // and loaded with subset embedding.
	                this.font = PDType0Font.load(this.document, new TTFParser().parse(fontFile), true);
	            } else if (textWatermark.getFontName() != null) {
	                // Names are looked up in lower case. A name not found leaves the font field as
	                // it is.
	                String fontPath = FontManager.getInstance().findFontFile(textWatermark.getFontName().toLowerCase());
	                if (fontPath != null) {
	                	// Font collection files are read as a collection and their first font is used,
	                	// the one the font was registered under; other font files are loaded directly
	                	// from disk.
	                	if (fontPath.toLowerCase().endsWith(".ttc") || fontPath.toLowerCase().endsWith(".otc")) {
	                		TrueTypeFont[] first = new TrueTypeFont[1];
	                		new TrueTypeCollection(new File(fontPath)).processAllFonts(ttf -> {
	                			// Only the first font passed to the callback is kept.
	                			if (null == first[0]) first[0] = ttf;
	                		});
	                		this.font = PDType0Font.load(this.document, first[0], true);
						} else {
							this.font = PDType0Font.load(this.document, new File(fontPath));
						}
	                }
	            }
            }
            // The font field persists across calls, so a text watermark without a usable font
            // reuses an earlier one. The default is loaded only when no font was ever set, image
            // watermarks included.
            if (this.font == null) {
                this.font = PDType0Font.load(this.document, defaultFont, true);
            }
        } catch (IOException ioException) {
            logger.error(ioException.getMessage());
        } finally {
            // After a logged IOException, finally still guarantees a font, turning a failure to
            // load the default into a RuntimeException.
            if (this.font == null) {
                try {
                    this.font = PDType0Font.load(this.document, defaultFont, true);
                } catch (IOException ioException) {
                    throw new RuntimeException(ioException);
                }
            }
        }

        //遍历所有的需要设置的页面进行设置
        for (Integer pageIndex : pages) {
            // Indices are zero-based for getPage. The loop stops at the first index not below the
            // page count, skipping any indices after it.
            if (this.pageCount <= pageIndex) {
                return;
            }
            try {
                //获取指定页面
                PDPage page = this.document.getPage(pageIndex);
                // The stream appends after existing content, is compressed, and resets the
                // graphics state first, so the page's own transformations do not move the
                // watermark.
                PDPageContentStream contentStream = new PDPageContentStream(this.document, page,
                        PDPageContentStream.AppendMode.APPEND, true, true);
                if (watermark instanceof ImageWatermark) {
                    drawImage((ImageWatermark) watermark, contentStream, page.getMediaBox(), this.imageObject);
                }
                if (watermark instanceof TextWatermark) {
                    drawText((TextWatermark) watermark, contentStream, page.getMediaBox(),this.font);
                }
                // An IOException while opening or closing one page's stream is printed, and the
                // loop goes on with the next page.
                contentStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
