/*
 * Adds text and image watermarks to the first document of an OFD package, either as annotation
 * files or merged into each page's content. The constructor parses the document root, and
 * processPages does the rest. It seeds an ID counter from MaxUnitID and registers one font or
 * image resource per watermark. For each page it builds one appearance per watermark that applies
 * to that page, then writes the page or annotation XML. Finally it writes back the document with
 * the raised MaxUnitID and finishes and closes the output stream. Every object created draws its
 * ID from the same counter, so IDs stay unique within the document.
 */
package com.yh.zenrovo.process.ofd.combine;

import com.yh.zenrovo.common.ofd.xml.JaxbUtil;
import com.yh.zenrovo.common.util.DocumentUtils;
import com.yh.zenrovo.common.util.StringUtils2;
import com.yh.zenrovo.common.enums.Align;
import com.yh.zenrovo.common.model.watermark.ImageWatermark;
import com.yh.zenrovo.common.model.watermark.TextWatermark;
import com.yh.zenrovo.common.model.watermark.Watermark;
import com.yh.zenrovo.ofdspec.Annotations;
import com.yh.zenrovo.ofdspec.CTColor;
import com.yh.zenrovo.ofdspec.CTPageBlock;
import com.yh.zenrovo.ofdspec.CTPattern;
import com.yh.zenrovo.ofdspec.Document;
import com.yh.zenrovo.ofdspec.Page;
import com.yh.zenrovo.ofdspec.PageAnnot;
import com.yh.zenrovo.ofdspec.Pages;
import com.yh.zenrovo.ofdspec.Res;
import com.yh.zenrovo.ofdspec.TextCode;
import com.yh.zenrovo.util.YHHelp;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.IOUtils;

/**
 * Single-pass writer: processPages finishes and closes the output stream it was given, so each
 * instance serves one call of addAsAnnotations or applyToPages.
 */
public class WatermarkWriter extends OfdProcessBase {

    /**
     * Index passed to getDocRoot; 0 selects the first document in the package.
     */
    private final int docIndex = 0;
    /**
     * Shared ID source for resources, annotations, appearances and drawing objects; created in
     * processPages, so every builder below depends on that method having run first.
     */
    private AtomicInteger unitIdCounter;
    /**
     * 水印的资源ID列表
     */
    private List<Integer> watermarkIds = new ArrayList<>();
    /**
     * Receives the packaged result; closed at the end of processPages.
     */
    private OutputStream output;
    private List<Watermark> watermarks;
    /**
     * Parsed document root; mutated (annotations entry, resource lists, MaxUnitID) and written
     * back to docPath.
     */
    private Document document;
    private String docPath;

    /**
     * Reads the document root eagerly, so a malformed package fails here rather than in a later
     * call.
     */
    public WatermarkWriter(String path, Object pathOrBytes, OutputStream output, List<Watermark> watermarks) {
        super(path, pathOrBytes);
        this.output = output;
        this.watermarks = watermarks;
        docPath = getDocRoot(docIndex);
        document = readXmlFile(docPath, Document.class);
    }

    /**
     * Watermarks become page annotations in separate files listed in the Annotations index; page
     * content files stay untouched.
     */
    public void addAsAnnotations() throws Exception {
        processPages(false);
    }

    /**
     * Watermark objects are merged into each page's body layer; the Annotations index is neither
     * read nor created.
     */
    public void applyToPages() throws Exception {
        processPages(true);
    }

    private void processPages(boolean inPage) throws Exception {
        // Starting from the stored MaxUnitID means every ID issued below is above any ID already
        // in the document.
        unitIdCounter = new AtomicInteger((int) document.getCommonData().getMaxUnitID());
        String annotationsPath = document.getAnnotations();
        Annotations annotations = null;
        // Annotation mode needs an index: the existing one is loaded, or a new one is created next
        // to the document root and referenced by a relative name.
        if (!inPage) {
            if (null != annotationsPath) {
                annotationsPath = YHHelp.resolvePath(annotationsPath, docPath);
                annotations = readXmlFile(annotationsPath, Annotations.class);
            } else {
                annotations = new Annotations();
                annotationsPath = YHHelp.parentDirectory(docPath) + "/Annotations.xml";
                document.setAnnotations("Annotations.xml");
            }
        }
        Pages pages = document.getPages();
        // A document without pages is rejected before any resource files are written.
        if (null == pages || null == pages.getPage() || pages.getPage().size() < 1) {
            throw new RuntimeException("OFD文档结构有误，文档不存在任何页面！");
        }

        //嵌入资源
        registerResources();

        List<Pages.Page> pageList = pages.getPage();
        for (int i = 0; i < pageList.size(); i++) {
            //检查是否有物理盒子
            String physicalBox = document.getCommonData().getPageArea().getPhysicalBox();
            //处理盒子
            Pages.Page pageItem = pageList.get(i);
            String xmlFilePath = YHHelp.resolvePath(pageItem.getBaseLoc(), docPath);
            Page pageObject = JaxbUtil.unmarshalBytes(readBytes(xmlFilePath), Page.class);
            if (null == pageObject) {
                throw new RuntimeException("OFD文档结构有误，页面【" + xmlFilePath + "】不存在！");
            }
            if (null != pageObject.getArea() && null != pageObject.getArea().getPhysicalBox()) {
                physicalBox = pageObject.getArea().getPhysicalBox();
            }
            // PhysicalBox is "x y width height"; for "0 0 210 297", width is 210 and height 297.
            double pageWidth = Double.parseDouble(physicalBox.split(" ")[2]);
            double pageHeight = Double.parseDouble(physicalBox.split(" ")[3]);
            // Collects this page's watermark annotations; in page mode it only carries their
            // appearances to the body layer.
            PageAnnot pageAnnotations = new PageAnnot();
            for (int j = 0; j < watermarks.size(); j++) {
                Watermark wm = watermarks.get(j);
                String[] watermarkPages = wm.getPages();
                // Page filters are one-based, so page index i is tested as i + 1; a null filter
                // applies the watermark to every page.
                if (null != watermarkPages && !DocumentUtils.parsePageNumbers(watermarkPages).contains(i + 1)) {
                    continue;
                }
                PageAnnot.Annot annot = new PageAnnot.Annot();
                // Each annotation consumes an ID even in page mode, where the annotation itself is
                // never written.
                annot.setID(unitIdCounter.incrementAndGet());
                annot.setCreator("YH OFDConvert");
                annot.setType("Watermark");
                // Relies on the alignment of watermarkIds with watermarks set up in
                // registerResources.
                int watermarkID = watermarkIds.get(j);
                PageAnnot.Annot.Appearance appearance;
                // Any watermark that is not a TextWatermark is built as an image and cast to
                // ImageWatermark inside buildImageAppearance.
                if (wm instanceof TextWatermark) {
                    appearance = buildTextAppearance(wm, watermarkID, pageWidth, pageHeight);
                } else {
                    appearance = buildImageAppearance(wm, watermarkID, pageWidth, pageHeight);
                }
                annot.setAppearance(appearance);
                pageAnnotations.getAnnot().add(annot);
            }
            // Pages with no applicable watermark get neither a rewritten page file nor an
            // annotation file.
            if (pageAnnotations.getAnnot().size() > 0) {
                if (inPage) {
                    // A page without Content is left unchanged in page mode.
                    if (null != pageObject.getContent()) {
                        for (PageAnnot.Annot annot : pageAnnotations.getAnnot()) {
                            // Targets the first layer typed "body", compared case-insensitively;
                            // if none exists, a new untyped layer is appended and receives the
                            // objects.
                            List<Page.Content.Layer> bodyLayers = pageObject.getContent().getLayer().stream().filter(layer -> "body".equalsIgnoreCase(layer.getType())).collect(Collectors.toList());
                            Page.Content.Layer layer;
                            if (bodyLayers.size() < 1) {
                                layer = new Page.Content.Layer();
                                pageObject.getContent().getLayer().add(layer);
                            } else {
                                layer = bodyLayers.get(0);
                            }
                            layer.getChildren().addAll(annot.getAppearance().getChildren());
                        }
                        // The page XML is rewritten once, after all watermark objects for the page
                        // have been added.
                        writeFile(xmlFilePath, JaxbUtil.marshal(pageObject));
                    }
                } else {
                    AtomicInteger annotationIndex = new AtomicInteger(0);
                    // Existing annotation files for the same page ID decide the next file number,
                    // so earlier annotation files are not overwritten.
                    if (null != annotations.getPage()) {
                        List<String> annotLocs = new ArrayList<>();
                        for (final Annotations.Page annotPage : annotations.getPageListByPageID(pageItem.getID())) {
                            annotLocs.add(annotPage.getFileLoc());
                        }
                        annotationIndex = DocumentUtils.findMaxSuffixIndex(annotLocs);
                    }
                    // The folder uses the zero-based page index while the file number continues
                    // the page's series; a first watermark on page index 0 gives
                    // Annots/Page_0/Annotation_1.xml.
                    String annotRelativePath = "Annots/Page_" + i + "/Annotation_" + annotationIndex.incrementAndGet() + ".xml";
                    String annotPath = YHHelp.resolvePath(annotRelativePath, docPath);
                    Annotations.Page annotationPage = new Annotations.Page();
                    annotationPage.setPageID(pageItem.getID());
                    annotationPage.setFileLoc(annotRelativePath);
                    // Registering the new file in the index links the annotation file to the page
                    // by page ID.
                    annotations.getPage().add(annotationPage);
                    writeFile(annotPath, JaxbUtil.marshal(pageAnnotations));
                }
            }
        }
        // Persisting the final counter lets later edits continue numbering above every ID issued
        // here.
        document.getCommonData().setMaxUnitID(unitIdCounter.get());
        writeFile(docPath, JaxbUtil.marshal(document));
        if (!inPage) {
            writeFile(annotationsPath, JaxbUtil.marshal(annotations));
        }
        // Finishing happens after all XML writes, so the packaged output includes every file
        // written above.
        finishOutput(output);
        releaseResources();
        IOUtils.closeQuietly(output);
    }

    /**
     * Builds a single text object sized from the content. Non-repeating output is placed by
     * alignment and offset; repeating output starts at the origin. buildAppearance then wraps it
     * alone or as a pattern tile.
     */
    private PageAnnot.Annot.Appearance buildTextAppearance(Watermark wm, int watermarkID, double pageWidth, double pageHeight) {

        CTPageBlock.TextObject textObject = new CTPageBlock.TextObject();
        textObject.setID(unitIdCounter.incrementAndGet());
        TextWatermark twm = (TextWatermark) wm;
        double fontSize = twm.getFontSize();
        // parseHexColor yields RGB for the fill colour and a fourth value used as the object's
        // alpha.
        int[] rgba = DocumentUtils.parseHexColor(twm.getColor());
        CTColor ctColor = new CTColor();
        ctColor.setValue(rgba[0] + " " + rgba[1] + " " + rgba[2]);
        textObject.setAlpha(rgba[3]);
        TextCode textCode = new TextCode();
        String[] deltaX = new String[twm.getContent().length()];
        char[] chars = twm.getContent().toCharArray();
        double textWidth = 0d;
        // Glyph advances: characters that encode to fewer than two bytes in the platform default
        // charset count as half the font size. At size 12, "AB中" gives advances 6, 6 and 12 and a
        // text width of 24 under UTF-8.
        for (int ii = 0; ii < twm.getContent().length(); ii++) {
            // 单字节字符按半个字宽计算
            double realFontSize = fontSize;
            if (String.valueOf(chars[ii]).getBytes().length < 2) {
                realFontSize = fontSize / 2d;
            }
            deltaX[ii] = YHHelp.round(realFontSize, 4) + "";
            textWidth += YHHelp.round(realFontSize, 4);
        }

        double textHeight = fontSize;
        String deltaXs = String.join(" ", deltaX);
        textCode.setDeltaX(deltaXs);

        // Y is the font size times 0.879, rounded to four places; size 20 gives 17.58.
        textCode.setY(YHHelp.round(fontSize * 0.879, 4));

        textCode.setValue(twm.getContent());

        // A null alignment offset means X and Y are used as absolute coordinates; otherwise they
        // are added to the computed offset.
        Double alignXOffset = DocumentUtils.alignOffset(twm.getAlignX(), textWidth, pageWidth);
        Double alignYOffset = DocumentUtils.alignOffset(twm.getAlignY(), fontSize, pageHeight);
        Double fx = null == alignXOffset ? twm.getX() : (alignXOffset + twm.getX());
        Double fy = null == alignYOffset ? twm.getY() : (alignYOffset + twm.getY());
        // With repeat, X and Y serve as tile spacing in buildAppearance, so the object itself is
        // anchored at 0,0.
        if (twm.getRepeat()) {
            fx = 0d;
            fy = 0d;
        }
        String boundary = fx + " " + fy + " " + textWidth + " " + textHeight;
        textObject.setFont(watermarkID);
        textObject.setFillColor(ctColor);
        textObject.setFill(true);
        textObject.setBoundary(boundary);
        // Identity CTM for the unrotated case; the rotation branch below replaces it.
        textObject.setCTM("1 0 0 1 0 0");
        textObject.setSize(textHeight);
        textObject.getChildren().add(textCode);
        // Rotation swaps the boundary for the bounding box of the rotated text and sets a CTM that
        // rotates the glyphs inside that box.
        if (twm.getRotate() != 0) {
            double angle = YHHelp.normalizeAngle(twm.getRotate());
            // The normalised angle is truncated to whole degrees for the bounds, while the matrix
            // below uses the normalised value converted to radians.
            double[] rect = YHHelp.rotatedRectBounds(fx, fy, textWidth, textHeight, (int) angle);
            double rotatedWidth = rect[2];
            double rotatedHeight = rect[3];
            boundary = rect[0] + " " + rect[1] + " " + rotatedWidth + " " + rotatedHeight;
            textObject.setBoundary(boundary);

            angle = Math.toRadians(angle);

            Double[] matrix = YHHelp.affineRotationMatrix(angle, rotatedWidth, rotatedHeight, textWidth, textHeight);
            textObject.setCTM(matrix[0] + " " + matrix[1] + " " + matrix[2] + " " + matrix[3] + " " + matrix[4] + " " + matrix[5]);


        }
        // The watermark's X and Y are passed as tile margins, which buildAppearance uses only when
        // repeat is on.
        return buildAppearance(textObject, pageWidth, pageHeight, twm.getX(), twm.getY(), twm.getRepeat());
    }

    /**
     * Image counterpart of buildTextAppearance: the size comes straight from the watermark, and
     * the object refers to the image resource registered for it.
     */
    private PageAnnot.Annot.Appearance buildImageAppearance(final Watermark wm, final int watermarkID, double pageWidth, double pageHeight) {
        ImageWatermark iwm = (ImageWatermark) wm;
        final double imageWidth = iwm.getWidth();
        final double imageHeight = iwm.getHeight();
        Double alignXOffset = DocumentUtils.alignOffset(iwm.getAlignX(), imageWidth, pageWidth);
        Double alignYOffset = DocumentUtils.alignOffset(iwm.getAlignY(), imageHeight, pageHeight);
        Double fx = null == alignXOffset ? iwm.getX() : (alignXOffset + iwm.getX());
        Double fy = null == alignYOffset ? iwm.getY() : (alignYOffset + iwm.getY());
        if (iwm.getRepeat()) {
            fx = 0d;
            fy = 0d;
        }
        String boundary = fx + " " + fy + " " + imageWidth + " " + imageHeight;


        CTPageBlock.ImageObject imageObject = new CTPageBlock.ImageObject();
        imageObject.setID(unitIdCounter.incrementAndGet());
        imageObject.setResourceID(watermarkID);
        // Scales the image's unit space to imageWidth by imageHeight; e.g. 100 by 50 gives "100 0
        // 0 50 0 0".
        imageObject.setCTM(imageWidth + " 0 0 " + imageHeight + " 0 0");
        imageObject.setBoundary(boundary);
        imageObject.setAlpha(iwm.getAlpha());
        // Same rotation handling as the text path, but using rotationMatrix, which takes the place
        // of the scaling CTM above.
        if (iwm.getRotate() != 0) {
            double angle = YHHelp.normalizeAngle(iwm.getRotate());
            double[] rect = YHHelp.rotatedRectBounds(fx, fy, imageWidth, imageHeight, (int) angle);
            double rotatedWidth = rect[2];
            double rotatedHeight = rect[3];
            boundary = rect[0] + " " + rect[1] + " " + rotatedWidth + " " + rotatedHeight;
            imageObject.setBoundary(boundary);
            angle = Math.toRadians(angle);

            Double[] matrix = YHHelp.rotationMatrix(angle, rotatedWidth, rotatedHeight, imageWidth, imageHeight);
            imageObject.setCTM(matrix[0] + " " + matrix[1] + " " + matrix[2] + " " + matrix[3] + " " + matrix[4] + " " + matrix[5]);
        }
        return buildAppearance(imageObject, pageWidth, pageHeight, iwm.getX(), iwm.getY(), iwm.getRepeat());
    }

    /**
     * Wraps a drawing object in a page-sized appearance. Without repeat the object is added as is.
     * With repeat it becomes the cell of a tiling pattern that fills a rectangle path covering the
     * page.
     */
    private PageAnnot.Annot.Appearance buildAppearance(Object obj, double pageWidth, double pageHeight, double marginX, double marginY, boolean repeat) {
        PageAnnot.Annot.Appearance appearance = new PageAnnot.Annot.Appearance();
        appearance.setBoundary(DocumentUtils.joinValues(0, 0, pageWidth, pageHeight));
        appearance.setID((long) unitIdCounter.incrementAndGet());
        if (!repeat) {
            appearance.getChildren().add(obj);
        } else {
            String boundary;
            if (obj instanceof CTPageBlock.TextObject) {
                boundary = ((CTPageBlock.TextObject) obj).getBoundary();
            } else {
                boundary = ((CTPageBlock.ImageObject) obj).getBoundary();
            }
            // 平铺填充
            String[] imgBoundary = boundary.split(" ");
            double fillX = Double.parseDouble(imgBoundary[0]);
            double fillY = Double.parseDouble(imgBoundary[1]);
            double boxWidth = Double.parseDouble(imgBoundary[2]);
            double boxHeight = Double.parseDouble(imgBoundary[3]);

            double patternX = fillX;
            double patternY = fillY;
            double patternWidth = pageWidth;
            double patternHeight = pageHeight;
            // A positive start is pulled left by one cell plus margin, and a negative start widens
            // the region, so the left edge is covered. Example: cell 100, margin 20 and start 15
            // give a region start of -105 and a width of pageWidth + 120.
            if (patternX > 0) {
                patternX -= boxWidth + marginX;
                patternWidth += boxWidth + marginX;
            } else if (patternX < 0) {
                patternWidth += boxWidth + marginX;
            }
            // Vertically only a negative start is handled, by extending the height by one cell
            // plus margin.
            if (patternY < 0) {
                patternHeight += boxHeight + marginY;
            }
            CTPageBlock.PathObject border = new CTPageBlock.PathObject();
            border.setBoundary(DocumentUtils.joinValues(patternX, patternY, patternWidth, patternHeight));
            border.setID(unitIdCounter.incrementAndGet());
            border.setFill(true);
            border.setStroke(false);
            border.setFillColor(new CTColor());
            border.getFillColor().setPattern(new CTPattern());
            CTPattern pattern = border.getFillColor().getPattern();
            pattern.setCellContent(new CTPattern.CellContent());
            pattern.setWidth(boxWidth);
            pattern.setHeight(boxHeight);
            // Step is cell size plus margin; with zero margin no step is set and the pattern's
            // default spacing applies.
            if (marginX != 0) {
                pattern.setXStep(boxWidth + marginX);
            }
            if (marginY != 0) {
                pattern.setYStep(boxHeight + marginY);
            }
            pattern.getCellContent().getChildren().add(obj);

            // Inside the cell, content is positioned relative to the cell, so the object's
            // boundary is reset to 0,0 while keeping its size.
            if (obj instanceof CTPageBlock.TextObject) {
                CTPageBlock.TextObject textObject = (CTPageBlock.TextObject) obj;
                String[] split = textObject.getBoundary().split(" ");
                textObject.setBoundary(DocumentUtils.joinValues(0, 0, split[2], split[3]));
            } else {
                CTPageBlock.ImageObject imageObject = (CTPageBlock.ImageObject) obj;
                String[] split = imageObject.getBoundary().split(" ");
                imageObject.setBoundary(DocumentUtils.joinValues(0, 0, split[2], split[3]));
            }
            // Abbreviated path for a rectangle from 0,0 to patternWidth, patternHeight that the
            // pattern fill paints.
            StringBuilder rectData = new StringBuilder();
            rectData.append("M 0 0 L ");
            rectData.append(patternWidth).append(" 0 L ")
                    .append(patternWidth).append(" ").append(patternHeight).append(" L 0 ").append(patternHeight);
            border.setAbbreviatedData(rectData.toString());
            appearance.getChildren().add(border);
        }
        return appearance;
    }

    /**
     * Emits explicit text tiles instead of a pattern. Each glyph advance is scaled by the
     * word-space factor, the box can be rotated, and copies are laid out in a grid that runs one
     * tile past the page edges.
     */
    private PageAnnot.Annot.Appearance buildTextTiles(final Watermark watermark, final int watermarkID, double pageWidth, double pageHeight) {
        TextWatermark textWatermark = (TextWatermark) watermark;
        String content = textWatermark.getContent();
        double size = textWatermark.getFontSize(); //实际字体大小
        TextCode textCode = new TextCode(); //水印的内容
        Double[] xs = new Double[content.length()];
        char[] chars = content.toCharArray();
        //设置字距稀疏
        double wordSpace = textWatermark.getWordSpace();
        for (int ii = 0; ii < content.length(); ii++) {
            double realSize = size;
            if (String.valueOf(chars[ii]).getBytes().length < 2) {
                realSize = size / 2d;
            }
            // Same half-width rule as buildTextAppearance, then multiplied by wordSpace; at size
            // 10 with factor 1.5, "A" advances 7.5.
            xs[ii] = realSize * wordSpace;
        }
        textCode.setDeltaX(DocumentUtils.joinValues(xs)); //X方向偏移量
        textCode.setValue(content); //内容
        textCode.setX(0.0);
        textCode.setY(size * 0.879);

        CTColor fillColor = new CTColor();
        CTPageBlock.TextObject textObject = new CTPageBlock.TextObject();
        textObject.setID(unitIdCounter.incrementAndGet());
        int[] rgba = DocumentUtils.parseHexColor(textWatermark.getColor());
        fillColor.setValue(DocumentUtils.joinValues(rgba[0], rgba[1], rgba[2]));
        textObject.setAlpha(rgba[3]);
        textObject.setFont(watermarkID);
        textObject.setFill(true);
        textObject.setSize(size); //字号大小
        textObject.setFillColor(fillColor);

        textObject.getChildren().add(textCode);

        double boundaryWidth = 0, boundaryHeight = size;
        for (double charWidth : xs) {
            boundaryWidth += charWidth;
        }
        // In repeat mode X and Y are added to the box as gaps between tiles instead of only being
        // used as a position.
        if (textWatermark.getRepeat()) { //添加容器填充并扩大范围
            boundaryWidth += textWatermark.getX();
            boundaryHeight += textWatermark.getY();
        }
        Double alignXOffset = DocumentUtils.alignOffset(textWatermark.getAlignX(), boundaryWidth, pageWidth);
        Double alignYOffset = DocumentUtils.alignOffset(textWatermark.getAlignY(), boundaryHeight, pageHeight);
        Double fx = (null == alignXOffset) ? textWatermark.getX() : (textWatermark.getX() + alignXOffset);
        Double fy = (null == alignYOffset) ? textWatermark.getY() : (textWatermark.getY() + alignYOffset);
        //计算旋转后的边框
        double[] rect = YHHelp.rotatedRectBounds(fx, fy, boundaryWidth, boundaryHeight, (int) YHHelp.normalizeAngle(textWatermark.getRotate()));
        // A positive explicit width or height overrides the rotated bounding box for the tile
        // boundary.
        double boxWidth = (textWatermark.getWidth() > 0) ? textWatermark.getWidth() : rect[2];
        double boxHeight = (textWatermark.getHeight() > 0) ? textWatermark.getHeight() : rect[3];

        double angle = YHHelp.normalizeAngle(textWatermark.getRotate());
        angle = Math.toRadians(angle);
        Double[] matrix = YHHelp.affineRotationMatrix(angle, rect[2], rect[3], boundaryWidth, boundaryHeight);
        textObject.setCTM(DocumentUtils.joinValues(matrix));


        PageAnnot.Annot.Appearance appearance = new PageAnnot.Annot.Appearance();
        appearance.setBoundary(DocumentUtils.joinValues(0, 0, pageWidth, pageHeight));
        appearance.setID((long) unitIdCounter.incrementAndGet());
        if (textWatermark.getRepeat()) { //平铺水印
            double startX = rect[0];
            double startY = rect[1];
            // A positive start is moved back one tile width so the first column covers the left
            // edge.
            if (startX > 0) {
                startX -= rect[2];
            }
            // 行
            for (double y = startY; y <= pageHeight +rect[3]; y += rect[3]) {
                // 列
                for (double x = startX; x <= pageWidth + rect[2]; x += rect[2]) {
                    CTPageBlock.TextObject tile = new CTPageBlock.TextObject();
                    tile.setAlpha(rgba[3]);
                    tile.setFont(watermarkID);
                    tile.setFill(true);
                    tile.setSize(size);
                    tile.setFillColor(fillColor);
                    // Every tile receives the same TextCode and CTColor instances and the same
                    // matrix, so the tiles differ only in ID and boundary.
                    tile.getChildren().add(textCode);
                    tile.setCTM(DocumentUtils.joinValues(matrix));
                    tile.setID(unitIdCounter.incrementAndGet());
                    tile.setBoundary(DocumentUtils.joinValues(x, y, boxWidth, boxHeight));
                    appearance.getChildren().add(tile);
                }
            }
        } else { //单独水印,固定位置
            textObject.setBoundary(DocumentUtils.joinValues(rect[0], rect[1], boxWidth, boxHeight));
            appearance.getChildren().add(textObject);
        }
        return appearance;
    }

    /**
     * Image version of buildTextTiles: the image box is rotated and then placed once, or repeated
     * in a grid bounded by the page size.
     */
    private PageAnnot.Annot.Appearance buildImageTiles(final Watermark watermark, final int watermarkID, double pageWidth, double pageHeight) {


        ImageWatermark iwm = (ImageWatermark) watermark;
        double imageWidth  = iwm.getWidth();
        double imageHeight = iwm.getHeight();
        PageAnnot.Annot.Appearance appearance = new PageAnnot.Annot.Appearance();
        appearance.setID((long) unitIdCounter.incrementAndGet());
        appearance.setBoundary(DocumentUtils.joinValues(0, 0, pageWidth, pageHeight));
        CTPageBlock.ImageObject imageObject = new CTPageBlock.ImageObject();
        imageObject.setID(unitIdCounter.incrementAndGet());
        imageObject.setResourceID(watermarkID);
        imageObject.setAlpha(iwm.getAlpha());

        Double alignXOffset = DocumentUtils.alignOffset(iwm.getAlignX(), iwm.getWidth(), pageWidth);
        Double alignYOffset = DocumentUtils.alignOffset(iwm.getAlignY(), iwm.getHeight(), pageHeight);
        Double fx = (null == alignXOffset) ? iwm.getX() : (iwm.getX() + alignXOffset);
        Double fy = (null == alignYOffset) ? iwm.getY() : (iwm.getY() + alignYOffset);
        double angle = Math.toRadians(YHHelp.normalizeAngle(iwm.getRotate()));
        double[] rect = YHHelp.rotatedRectBounds(fx, fy, imageWidth, imageHeight, (int) YHHelp.normalizeAngle(iwm.getRotate()));
        Double[] matrix = YHHelp.rotationMatrix(angle, rect[2], rect[3], imageWidth, imageHeight);
        imageObject.setCTM(DocumentUtils.joinValues(matrix));
        boolean single = iwm.getAlignX().equals(Align.ABSOLUTE) && iwm.getAlignY().equals(Align.ABSOLUTE);
        if (iwm.getRepeat()) { //平铺水印
            double startX = rect[0];
            double startY = rect[1];
            if (startX > 0) {
                startX -= rect[2];
            }

            // Unlike the text grid, rows and columns stop at the page size itself, not one tile
            // beyond it.
            for (double y = startY; y <= pageHeight; y += rect[3]) {
                for (double x = startX; x <= pageWidth; x += rect[2]) {
                    CTPageBlock.ImageObject tile = new CTPageBlock.ImageObject();
                    tile.setCTM(DocumentUtils.joinValues(matrix));
                    tile.setAlpha(iwm.getAlpha());
                    tile.setID(unitIdCounter.incrementAndGet());
                    tile.setBoundary(DocumentUtils.joinValues(x, y, rect[2], rect[3]));
                    tile.setResourceID(watermarkID);
                    appearance.getChildren().add(tile);
                }
            }
        } else { //单独水印,固定位置
            imageObject.setBoundary(DocumentUtils.joinValues(rect[0], rect[1], rect[2], rect[3]));
            appearance.getChildren().add(imageObject);
        }
        return appearance;
    }

    /**
     * Creates one font or image resource per watermark and then appends the current counter to
     * watermarkIds. This keeps entry j aligned with watermark j even for a type that creates
     * nothing.
     */
    private void registerResources() {
        Res.Fonts fonts = new Res.Fonts();
        Res.MultiMedias multiMedias = new Res.MultiMedias();
        for (Watermark wm : this.watermarks) {
            if (wm instanceof TextWatermark) {
                String fontName = ((TextWatermark) wm).getFontName();
                Res.Fonts.Font f = new Res.Fonts.Font();
                // Fonts are declared by name only, with the family set to the same name; no font
                // file is embedded.
                f.setID(unitIdCounter.incrementAndGet());
                f.setFontName(fontName);
                f.setFamilyName(fontName);
                fonts.getFont().add(f);
            } else if (wm instanceof ImageWatermark) {
                ImageWatermark.ImageData imageData = ((ImageWatermark) wm).getImageData();
                // Image watermarks need bytes and a non-blank format; otherwise the run stops
                // before any page is touched.
                if (
                        null == imageData || null == imageData.getImageBytes() || StringUtils2.isBlank(imageData.getFormat())

                ) {
                    throw new RuntimeException("图像水印数据有误，未设置图像数据或图像后缀！");
                }
                Res.MultiMedias.MultiMedia multiMedia = new Res.MultiMedias.MultiMedia();
                multiMedia.setID(unitIdCounter.incrementAndGet());
                multiMedia.setFormat(imageData.getFormat());
                multiMedia.setType("Image");
                // The file name combines the resource ID with the lower-cased format; ID 57 with
                // format PNG ends in _57.png and is written under Res beside the document root.
                String mediaName = "YH_Img_" + multiMedia.getID() + "." + imageData.getFormat().toLowerCase();
                writeFile(YHHelp.resolvePath("Res/" + mediaName, docPath), imageData.getImageBytes());
                multiMedia.setMediaFile(mediaName);
                multiMedias.getMultiMedia().add(multiMedia);
            }
            this.watermarkIds.add(unitIdCounter.get());
        }
        {
            // Fonts go into a new PublicRes file and images into a new DocumentRes file; each is
            // numbered one past the index derived from the existing list and is appended to it.
            if (fonts.getFont().size() > 0) {
                AtomicInteger publicResIndex = DocumentUtils.findMaxSuffixIndex(document.getCommonData().getPublicRes());
                Res res = new Res();
                // BaseLoc "Res" makes the resource's media file names resolve inside the Res
                // folder that the images were written to.
                res.setBaseLoc("Res");
                res.getChildren().add(fonts);
                String resPath = "PublicRes_" + publicResIndex.incrementAndGet() + ".xml";
                String path = YHHelp.resolvePath(resPath, docPath);
                document.getCommonData().getPublicRes().add(resPath);
                writeFile(path, JaxbUtil.marshal(res));
            }
            if (multiMedias.getMultiMedia().size() > 0) {
                AtomicInteger documentResIndex = DocumentUtils.findMaxSuffixIndex(document.getCommonData().getDocumentRes());
                Res res = new Res();
                res.setBaseLoc("Res");
                res.getChildren().add(multiMedias);
                String resPath = "DocumentRes_" + documentResIndex.incrementAndGet() + ".xml";
                String path = YHHelp.resolvePath(resPath, docPath);
                document.getCommonData().getDocumentRes().add(resPath);
                writeFile(path, JaxbUtil.marshal(res));
            }
        }
    }
}
