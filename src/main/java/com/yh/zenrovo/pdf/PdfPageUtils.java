/*
 * Converts PDF content read with PDFBox into the shapes an OFD writer uses: page boxes and
 * layouts, attachments, fonts, rectangles in millimetres, rotated points, link areas, image
 * suffixes and fallback fonts. Attachments are gathered from the document's embedded-files name
 * tree first and then from each page's file-attachment annotations, all funnelled through one
 * helper that either writes the bytes to a cache directory or keeps them in memory. Fonts are
 * collected recursively through page and form XObject resources, with fonts lacking embedded data
 * de-duplicated. Link areas pair each link annotation's rectangle with the text found under it by
 * a PDFTextStripperByArea, keyed by that trimmed text. Fallback font loading and font picking are
 * meant to be used together: the list's first element is treated as the primary font.
 */
package com.yh.zenrovo.pdf;

import ch.qos.logback.classic.Logger;

import com.yh.zenrovo.common.log.YHLoggerFactory;
import com.yh.zenrovo.common.util.DocumentUtils;
import com.yh.zenrovo.ofd.util.PdfOfdConverter;
import com.yh.zenrovo.ofd.util.TimeConverter;
import com.yh.zenrovo.ofd.util.UnitConverter;

import org.ofdrw.core.basicType.ST_Box;
import com.yh.zenrovo.render.Font;
import org.ofdrw.layout.PageLayout;
import org.ofdrw.layout.Rectangle;
import com.yh.zenrovo.render.Attachment;

import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.font.PDCIDFont;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType0;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1CFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.text.PDFTextStripperByArea;

/**
 * PDF页面转换工具<br>
 * 运行时需在classpath中放置字体文件simsun.ttf <br>
 */
public class PdfPageUtils {

    private static final Logger LOGGER = YHLoggerFactory.getLogger(PdfPageUtils.class);
    /**
     * Prefix of every OFD font name built in toFont, e.g. "Font_" + "SimSun" + "." + "ttf".
     */
    private static final String FONT_PREFIX = "Font_";
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2, new BasicThreadFactory.Builder().namingPattern("task-tiff-pool-%d").daemon(true).build());

    /**
     * 从Pdf中获得第一页ArtBox
     * <p>
     * 从不存在或者没有第一页的情况下返回null
     * </p>
     *
     * @param document Pdf文档
     * @return ArtBox
     */
    public static PDRectangle getFirstPageArtBox(PDDocument document) {
        // A null document and a document with zero pages both yield null rather than an exception.
        if (document == null) {
            return null;
        }
        // 判断是否有内容，如果没有则直接返回
        PDPageTree pages = document.getPages();
        if (pages.getCount() <= 0) {
            return null;
        }

        PDPage firstPage = pages.get(0);
        return firstPage.getArtBox();
    }

    /**
     * 获得应用旋转角度后的pdf页面实际尺寸.
     *
     * @param page 页面
     * @return 旋转后的pdf页面实际尺寸
     */
    public static PDRectangle getRotatedMediaBox(PDPage page) {
        if (page == null) {
            return null;
        }
        PDRectangle mediaBox = page.getMediaBox();
        PDRectangle cropBox = page.getCropBox();
        // The crop box replaces the media box only when their sizes differ; equal-sized boxes at
        // different origins still use the media box.
        if (cropBox.getWidth() != mediaBox.getWidth()
                || cropBox.getHeight() != mediaBox.getHeight()) {
            mediaBox = cropBox;
        }

        //因为pdf中任何坐标都是以LowerLeft为原点的，因此需要swap XY 坐标
        float lowerLeftX = mediaBox.getLowerLeftX();
        float lowerLeftY = mediaBox.getLowerLeftY();

        float width = mediaBox.getWidth();
        float height = mediaBox.getHeight();

        int rotation = page.getRotation();

        // A copy of the box is swapped, so the page's own crop and media boxes stay unchanged.
        if (rotation == 90 || rotation == 270) {
            mediaBox = new PDRectangle(lowerLeftX, lowerLeftY, width, height);
            //对于旋转90或270的页面，需要将页面的width和height呼唤，并且swap XY坐标
            mediaBox.setLowerLeftX(lowerLeftY);
            mediaBox.setUpperRightX(lowerLeftY + height);
            mediaBox.setLowerLeftY(lowerLeftX);
            mediaBox.setUpperRightY(lowerLeftX + width);
        }
        return mediaBox;
    }

    /**
     * 返回pdf页面的PhysicBox，根据页面的实际旋转角度修正.
     *
     * @param page 页面
     * @return 页面的PhysicBox
     */
    public static PageLayout getPageLayout(PDPage page) {
        if (page == null) {
            // A null page falls back to an A4 layout instead of failing.
            return PageLayout.A4();
        }
        PDRectangle cropBox = page.getCropBox();

        // The crop box, converted from points to millimetres, is the page size; the media box is
        // not consulted here.
        double w = UnitConverter.pointsToMm(cropBox.getWidth());
        double h = UnitConverter.pointsToMm(cropBox.getHeight());

        // 如果Page的显示角度不是90或270，则直接使用Page中的CropBox作为页面大小，否则交换宽高
        if (!(page.getRotation() == 90 || page.getRotation() == 270)) {
            return new PageLayout(w, h);
        } else {
            return new PageLayout(h, w);
        }
    }

    static PDRectangle getCropBox(PDPage page) {
        return page.getCropBox();
    }

    static PDRectangle getMediaBox(PDPage page) {
        return page.getMediaBox();
    }

    /**
     * 获得文件中的附件列表， 包括页面对象的附件以及文件附加文件列表中的附件
     *
     * @param document  文件
     * @param cachePath 附件缓存目录，目录不存在时附件数据保存在内存中
     * @return 附件列表
     */
    public static List<Attachment> getAttachments(PDDocument document, String cachePath)
            throws IOException {
        // A null document gives null, while a document without attachments gives an empty list, so
        // callers must handle both.
        if (document == null) {
            return null;
        }

        List<Attachment> attachmentList = new ArrayList<>();

        // Embedded-file tree entries are added before any page annotation attachments, and nothing
        // is de-duplicated, so a file reachable both ways appears twice.
        PDDocumentNameDictionary namesDictionary = new PDDocumentNameDictionary(document.getDocumentCatalog());
        // 从文件附加文件列表提取附件
        PDEmbeddedFilesNameTreeNode efTree = namesDictionary.getEmbeddedFiles();
        if (efTree != null) {
            collectTreeAttachments(efTree, cachePath, attachmentList);
        }

        // 从Page中提取附件
        PDPageTree pages = document.getPages();
        for (PDPage page : pages) {
            collectPageAttachments(page, cachePath, attachmentList);
        }
        return attachmentList;
    }

    private static void collectPageAttachments(PDPage page, String cachePath, List<Attachment> attachmentList) throws IOException {
        // Only file-attachment annotations are considered; links, widgets and other annotations on
        // the page are ignored.
        for (PDAnnotation annotation : page.getAnnotations()) {
            if (annotation instanceof PDAnnotationFileAttachment) {
                PDAnnotationFileAttachment annotationFileAttachment = (PDAnnotationFileAttachment) annotation;
                PDComplexFileSpecification pdfSpecification = (PDComplexFileSpecification) annotationFileAttachment.getFile();
                PDEmbeddedFile embeddedFile = getEmbeddedFile(pdfSpecification);
                // Specifications without any embedded stream, such as references to external
                // files, contribute no attachment.
                if (embeddedFile == null) {
                    continue;
                }
                addAttachment(cachePath, pdfSpecification.getFilename(), embeddedFile, attachmentList);
            }
        }
    }

    /**
     * When a node has no names map, each of its kids is walked in turn, down to any depth.
     */
    private static void collectTreeAttachments(PDNameTreeNode<PDComplexFileSpecification> namesTree, String cachePath, List<Attachment> attachmentList) throws IOException {
        // A node holding a names map is treated as a leaf and its kids are not visited.
        Map<String, PDComplexFileSpecification> childNames = namesTree.getNames();
        if (childNames != null) {
            collectNameMapAttachments(childNames, cachePath, attachmentList);
            // could be another level of kids
        } else {
            List<PDNameTreeNode<PDComplexFileSpecification>> childKids = namesTree.getKids();
            for (PDNameTreeNode<PDComplexFileSpecification> node : childKids) {
                collectTreeAttachments(node, cachePath, attachmentList);
            }
        }
    }

    private static void collectNameMapAttachments(Map<String, PDComplexFileSpecification> childNames, String cachePath, List<Attachment> attachmentList) throws IOException {
        // Map keys are ignored; the attachment name comes from the specification's filename.
        for (Map.Entry<String, PDComplexFileSpecification> stringPDComplexFileSpecificationEntry : childNames.entrySet()) {
            PDComplexFileSpecification pdfSpecification = stringPDComplexFileSpecificationEntry.getValue();
            PDEmbeddedFile embeddedFile = getEmbeddedFile(pdfSpecification);
            if (embeddedFile == null) {
                continue;
            }
            addAttachment(cachePath, pdfSpecification.getFilename(), embeddedFile, attachmentList);
        }
    }

    private static void addAttachment(String cachePath, String filename, PDEmbeddedFile embeddedFile, List<Attachment> attachmentList) throws IOException {
        Attachment attachment;
        // cachePath must not be null, since Paths.get rejects it; a path that is missing or is a
        // plain file switches to in-memory storage.
        Path path = Paths.get(cachePath);
        if (Files.exists(path) && Files.isDirectory(path)) {
            // Each cached attachment gets a fresh random file name ending in ".file" inside the
            // cache directory, so equal filenames from different attachments never collide on
            // disk.
            Path tmpPath = Paths.get(path.toAbsolutePath().toString(), DocumentUtils.randomId() + ".file");
            Files.write(tmpPath, embeddedFile.toByteArray());
            attachment = PdfOfdConverter.toAttachment(filename, tmpPath);
        } else {
            attachment = PdfOfdConverter.toAttachmentBytes(filename, filename, embeddedFile.toByteArray());
        }

        Calendar creationDate = embeddedFile.getCreationDate();
        // The creation date is optional in the embedded file's parameters; when absent the
        // attachment keeps whatever default the converter gave it.
        if (creationDate != null) {
            attachment.setCreationDate(TimeConverter.toOfdTime(creationDate.getTime()));
        }
        attachmentList.add(attachment);
    }

    private static PDEmbeddedFile getEmbeddedFile(PDComplexFileSpecification pdfSpecification) {
        PDEmbeddedFile embeddedFile = null;
        // Streams are tried in the order UF, DOS, Mac, Unix, then F, so the Unicode variant wins
        // whenever present; a null specification returns null.
        if (pdfSpecification != null) {
            embeddedFile = pdfSpecification.getEmbeddedFileUnicode();
            if (embeddedFile == null) {
                embeddedFile = pdfSpecification.getEmbeddedFileDos();
            }
            if (embeddedFile == null) {
                embeddedFile = pdfSpecification.getEmbeddedFileMac();
            }
            if (embeddedFile == null) {
                embeddedFile = pdfSpecification.getEmbeddedFileUnix();
            }
            if (embeddedFile == null) {
                embeddedFile = pdfSpecification.getEmbeddedFile();
            }
        }
        return embeddedFile;
    }

    /**
     * 从Page中提取字体信息放置到OFD结构中
     *
     * @param page PDF页面
     * @return OFD字体
     */
    public static List<Font> getFonts(PDPage page) {
        // Fonts are gathered from the page's resources and from every nested form XObject, so a
        // font used in several forms may be converted more than once.
        List<Font> fontList = new ArrayList<>();
        collectFonts(page.getResources(), fontList);
        return fontList;
    }

    private static void collectFonts(PDResources pdResources, List<Font> fontList) {
        // Form XObjects without their own resources reach this point with null and simply
        // contribute nothing.
        if (pdResources == null) {
            return;
        }
        // 获取并构建文档中使用的字体
        for (COSName fontName : pdResources.getFontNames()) {
            try {
                PDFont font = pdResources.getFont(fontName);
                // Unresolvable or nameless fonts each add a default font entry, so several such
                // fonts produce several identical defaults.
                if (font == null || font.getName() == null) {
                    fontList.add(Font.getDefault());
                    continue;
                }
                Font converted = PdfPageUtils.toFont(font);
                if (converted == null) {
                    continue;
                }

                // Fonts without embedded bytes are de-duplicated by name and subtype, while fonts
                // with embedded data are always kept because their programs may be different
                // subsets.
                if (null == converted.getFontData()) {
                    addUniqueFont(fontList, converted);
                } else {
                    fontList.add(converted);
                }
            } catch (Exception e) {
                LOGGER.warn("get font error " + e.getMessage());
                e.printStackTrace();
            }
        }
        for (COSName xObjectName : pdResources.getXObjectNames()) {
            try {
                PDXObject xObject = pdResources.getXObject(xObjectName);
                if (xObject instanceof PDFormXObject) {
                    PDFormXObject formXObject = (PDFormXObject) xObject;
                    PDResources childRes = formXObject.getResources();
                    collectFonts(childRes, fontList);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A hash code of 0 marks entries that came from non-embedded fonts, and only such entries are
     * compared, so an embedded font with the same name never blocks a non-embedded one.
     */
    private static void addUniqueFont(List<Font> fontList, Font font) {
        if (null == fontList) {
            List<Font> tmp = new ArrayList<>();
            font.setHashCode(0);
            tmp.add(font);
        } else {
            boolean isExist = false;
            for (Font existing : fontList) {
                // Matching needs both name and subtype, so TrueType and Type0 fonts sharing a name
                // are kept as separate entries.
                if (existing.getHashCode() == 0
                        && existing.getName().equals(font.getName())
                        && existing.getSubType().equals(font.getSubType())
                ) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                font.setHashCode(0);
                fontList.add(font);
            }
        }
    }

    /**
     * PDFont转换为OFD字体
     *
     * @param pdFont pdf字体
     * @return OFD字体
     */
    public static Font toFont(PDFont pdFont) throws IOException {
        // A null font converts to null, which collectFonts skips.
        if (pdFont == null) {
            return null;
        }
        Font ofdFont = null;
        boolean isEmbedded = pdFont.isEmbedded();

        // The suffix depends on the PDFBox font class; Type3 fonts and classes not listed keep an
        // empty suffix, giving a name ending in a bare dot such as "Font_X.".
        String fileSuffix = "";
        if (pdFont instanceof PDType1Font) {
            fileSuffix = "otf";
        } else if (pdFont instanceof PDTrueTypeFont) {
            fileSuffix = "cff";
        } else if (pdFont instanceof PDType0Font) {
            // For composite fonts the descendant CID font decides the suffix; both CID font kinds
            // map to "ttf".
            PDType0Font pdType0Font = (PDType0Font) pdFont;
            PDCIDFont cidFont = pdType0Font.getDescendantFont();
            if (cidFont instanceof PDCIDFontType2) {
                fileSuffix = "ttf";
            } else if (cidFont instanceof PDCIDFontType0) {
                fileSuffix = "ttf";
            }
        } else if (pdFont instanceof PDType1CFont) {
            fileSuffix = "otf";
        } else if (pdFont instanceof PDType3Font) {
            fileSuffix = "";
        }

        String fontName = pdFont.getName();
        String name = FONT_PREFIX + fontName + "." + fileSuffix;
        // Font bytes come from the descriptor's embedded program, or null when none is embedded,
        // which is what makes collectFonts treat the font as non-embedded.
        ofdFont = PdfOfdConverter.toFont(pdFont, name, getFontData(pdFont.getFontDescriptor()));

        PDFontDescriptor fd = pdFont.getFontDescriptor();
        // Style flags are copied only when a descriptor exists; standard fonts without one keep
        // the converter's defaults.
        if (fd != null) {
            ofdFont.setSerif(fd.isSerif());
            ofdFont.setBold(fd.isForceBold());
            ofdFont.setItalic(fd.isItalic());
        }

        ofdFont.setSubType(pdFont.getSubType());
        return ofdFont;
    }

    /**
     * 获得字体的文件数据
     *
     * @param fd PDF PDPFontDescriptor
     * @return 字体文件字节数据
     */
    private static byte[] getFontData(PDFontDescriptor fd) throws IOException {
        if (fd != null) {
            // FontFile (Type 1), FontFile2 (TrueType) and FontFile3 (CFF or OpenType) are tried in
            // that order, and the first present stream is used.
            PDStream file = fd.getFontFile();
            if (file == null) {
                file = fd.getFontFile2();
                if (file == null) {
                    file = fd.getFontFile3();
                }
            }
            if (file != null) {
                // A stream that cannot be decoded yields null, so a damaged font program degrades
                // to a non-embedded font instead of aborting font collection.
                try {
                    return file.toByteArray();
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }


    /**
     * 根据路径获得PDF中路径的Rectangle值，宽和高各扩展size，便于相交计算
     *
     * @param path 矩形路径
     * @param size 扩展的边长
     * @return 矩形区域单位mm
     */
    public static Rectangle getPathRectangleWithMargin(GeneralPath path, double size) {
        // Bounds are the path's axis-aligned bounding box in points; only the result is converted
        // to millimetres.
        Rectangle2D bounds2D = path.getBounds2D();
        // size is added to width and height and half of it is taken from x and y, so size 2 grows
        // a 10×5 mm box to 12×7 mm with 1 mm added on each side.
        Rectangle rectangle = new Rectangle(
                UnitConverter.pointsToMm(bounds2D.getX()) - size * 0.5,
                UnitConverter.pointsToMm(bounds2D.getY()) - size * 0.5,
                UnitConverter.pointsToMm(bounds2D.getWidth()) + size,
                UnitConverter.pointsToMm(bounds2D.getHeight()) + size);
        return rectangle;
    }

    /**
     * 根据路径获得PDF中路径的Rectangle值，矩形的边长不会被调整
     *
     * @param path 矩形路径
     * @return 矩形区域单位mm
     */
    public static Rectangle getPathRectangle(GeneralPath path) {
        // Same bounding-box conversion as the margin variant, without any enlargement.
        Rectangle2D bounds2D = path.getBounds2D();
        Rectangle rectangle = new Rectangle(
                UnitConverter.pointsToMm(bounds2D.getX()),
                UnitConverter.pointsToMm(bounds2D.getY()),
                UnitConverter.pointsToMm(bounds2D.getWidth()),
                UnitConverter.pointsToMm(bounds2D.getHeight()));
        return rectangle;
    }





    /**
     * 根据页面旋转角度，修正坐标点
     *
     * <p>
     * 原点均为左上角
     * </p>
     *
     * @param x        原坐标点x坐标
     * @param y        原坐标点y坐标
     * @param w        页面宽度 PDF元数据
     * @param h        页面高度
     * @param rotation 显示角度
     * @return 修正后的坐标点 {x,y}
     */
    public static float[] rotatePoint(float x, float y, float w, float h, int rotation) {
        float[] point = new float[2];
        // Example with w=595 and h=842: at 0 the point (100,100) becomes (100,742); at 90 the
        // coordinates swap to (100,100); at 180 x becomes 495 and y stays 100; at 270 (100,200)
        // becomes (395,742).
        switch (rotation) {
            case 0://正常，无旋转
                point[0] = x;
                point[1] = h - y;
                break;
            case 90://顺时针旋转90
                point[0] = y;
                point[1] = x;
                break;
            case 180://顺时针旋转180
                point[0] = w - x;
                point[1] = h - (h - y);
                break;
            case 270://顺时针旋转270
                point[0] = w - y;
                point[1] = h - x;
                break;
            // Any rotation other than 0, 90, 180 or 270 returns {0, 0}.
            default:
                //no-op;
        }
        return point;
    }



    public static Map<String, Map<String, Object>> getLinkAreas(PDPage page) throws IOException {
        Map<String, Map<String, Object>> linkAreas = new HashMap<>();

        // Collects only link annotations that have no action but do have a destination, so every
        // entry's "action" value is null.
        List<PDAnnotation> annotations = page.getAnnotations();

        PDFTextStripperByArea textStripperByArea = new PDFTextStripperByArea();

        int rotation=page.getRotation();
        // The rotated box is replaced by the raw media box for unrotated pages; only in that case
        // is its height used below.
        PDRectangle mediaBox = getRotatedMediaBox(page);
        if(rotation==0){
            mediaBox=page.getMediaBox();
        }


        // An initial extraction with no regions registered yet.
        textStripperByArea.extractRegions(page);
        for (int i = 0; i < annotations.size(); i++) {
            PDAnnotation annotation = annotations.get(i);
            PDAction annotationAction = getAnnotationAction(annotation);
            if (annotationAction == null) {
                if (annotation instanceof PDAnnotationLink) {
                    PDAnnotationLink link = (PDAnnotationLink) annotation;
                    try {
                        PDDestination dest = link.getDestination();
                        // Links without a destination are skipped; a destination that fails to
                        // resolve is logged and skipped as well.
                        if (dest == null) {
                            continue;
                        }
                        PDRectangle rectangle = annotation.getRectangle();
                        float x = rectangle.getLowerLeftX();
                        float y = rectangle.getUpperRightY();
                        float width = rectangle.getWidth();
                        float height = rectangle.getHeight();

                        // For unrotated pages the PDF's bottom-left Y is turned into a distance
                        // from the top, e.g. media height 842 and upper-right Y 800 give y 42; on
                        // rotated pages the raw PDF coordinates are used.
                        if(rotation==0){
                            y=mediaBox.getHeight()-y;
                        }



                        Rectangle2D.Float area = new Rectangle2D.Float(x, y, width, height);

                        // Region names are the annotation's index in the page list, so they stay
                        // distinct even when rectangles overlap.
                        textStripperByArea.addRegion(i+"", area);
                        // 区域文本只在提取时生成，新增区域后需重新提取
                        textStripperByArea.extractRegions(page);

                        // The rectangle is overwritten with the ST_Box's top-left corner and
                        // top-left plus extent, so the stored value is in the converter's box
                        // coordinates, not PDF space.
                        ST_Box stBox = PdfOfdConverter.toStBox(rectangle,false);
                        rectangle.setLowerLeftX(stBox.getTopLeftX().floatValue());
                        rectangle.setLowerLeftY(stBox.getTopLeftY().floatValue());
                        rectangle.setUpperRightX(stBox.getTopLeftX().floatValue()+stBox.getWidth().floatValue());
                        rectangle.setUpperRightY(stBox.getTopLeftY().floatValue()+stBox.getHeight().floatValue());

                        String description = textStripperByArea.getTextForRegion(i+"");

                        Map<String, Object> linkArea = new HashMap<>();
                        linkArea.put("rectangle", rectangle);
                        linkArea.put("action", annotationAction);
                        linkArea.put("destination", dest);
                        // The key is the trimmed text under the link, so two links over the same
                        // text, or two links over no text, share a key and the later one replaces
                        // the earlier.
                        linkAreas.put(description.trim(), linkArea);
                    } catch (Exception e) {
                        LOGGER.warn(e.getMessage());
                        continue;
                    }

                }
            }
        }
        return linkAreas;
    }


    /**
     * Unlike getLinkAreas, annotations that carry an action are included too, and all regions are
     * registered before a single extraction.
     */
    public static Map<String, Map<String, Object>> getAnnotationAreas(PDPage page) throws IOException {
        Map<String, Map<String, Object>> linkAreas = new HashMap<>();

        Map<Integer,PDRectangle> annotationRects=new HashMap<>();

        PDFTextStripperByArea textStripperByArea = new PDFTextStripperByArea();

        List<PDAnnotation> annotations = page.getAnnotations();
        PDRectangle mediaBox = getRotatedMediaBox(page);
        int rotation=page.getRotation();


        // First pass: decide which annotations are links, register their text regions and store
        // their converted rectangles by annotation index.
        for (int i = 0; i < annotations.size(); i++) {
            boolean isLink=false;
            PDAnnotation annotation = annotations.get(i);
            PDAction annotationAction = getAnnotationAction(annotation);
            // An annotation counts as a link either through an action or, for link annotations,
            // through a non-null destination.
            if (annotationAction == null) {
                if (annotation instanceof PDAnnotationLink) {
                    PDAnnotationLink link = (PDAnnotationLink) annotation;
                    try {
                        PDDestination dest = link.getDestination();
                        if (dest !=null) {
                            isLink=true;
                        }
                    } catch (Exception e) {
                        LOGGER.warn(e.getMessage());
                        continue;
                    }
                }
            }else {
                isLink=true;
            }
            if(isLink){
                PDRectangle rectangle = annotation.getRectangle();
                float x = rectangle.getLowerLeftX();
                float y = rectangle.getUpperRightY();
                float width = rectangle.getWidth();
                float height = rectangle.getHeight();

                // Unrotated pages flip Y against the page's media box height so the region is
                // measured from the top; other rotations keep PDF coordinates.
                if(rotation==0){
                    y=page.getMediaBox().getHeight()-y;
                }

                Rectangle2D.Float area = new Rectangle2D.Float(x, y, width, height);
                textStripperByArea.addRegion(i+"", area);

                ST_Box stBox = PdfOfdConverter.toStBox(rectangle,false);
                rectangle.setLowerLeftX(stBox.getTopLeftX().floatValue());
                rectangle.setLowerLeftY(stBox.getTopLeftY().floatValue());
                rectangle.setUpperRightX(stBox.getTopLeftX().floatValue()+stBox.getWidth().floatValue());
                rectangle.setUpperRightY(stBox.getTopLeftY().floatValue()+stBox.getHeight().floatValue());
                annotationRects.put(i,rectangle);
            }
        }

        // One extraction fills the text of every region registered in the first pass, which is why
        // text is read only in the second loop.
        textStripperByArea.extractRegions(page);

        // Second pass repeats the link test so each entry can record its action or destination;
        // the rectangle comes from the first pass by index.
        for (int i = 0; i < annotations.size(); i++) {
            boolean isLink=false;
            PDAnnotation annotation = annotations.get(i);
            PDAction annotationAction = getAnnotationAction(annotation);
            PDDestination annotationDest = null;
            if (annotationAction == null) {
                if (annotation instanceof PDAnnotationLink) {
                    PDAnnotationLink link = (PDAnnotationLink) annotation;
                    annotationDest = link.getDestination();
                    if (annotationDest !=null) {
                        isLink=true;
                    }
                }
            }else {
                isLink=true;
            }
            if(isLink){
                String description = textStripperByArea.getTextForRegion(i+"");

                Map<String, Object> linkArea = new HashMap<>();
                linkArea.put("rectangle", annotationRects.get(i));
                linkArea.put("action", annotationAction);
                linkArea.put("destination", annotationDest);
                // Keyed by trimmed region text, so links over the same text collapse to the last
                // one, as in getLinkAreas.
                linkAreas.put(description.trim(), linkArea);
            }

        }
        return linkAreas;
    }

    /**
     * 通过反射调用注释自身声明的getAction方法获取动作
     *
     * @param annotation 注释
     * @return 动作，不存在时返回null
     */
    public static PDAction getAnnotationAction(PDAnnotation annotation) {
        try {
            // getDeclaredMethod finds only a method declared on the annotation's own runtime
            // class, not an inherited one; the annotation must not be null.
            Method getActionMethod = annotation.getClass().getDeclaredMethod("getAction");
            // The return type must be exactly PDAction; a method returning a subtype is ignored
            // and yields null.
            if(!getActionMethod.getReturnType().equals(PDAction.class)){
                return null;
            }
            PDAction result=(PDAction) getActionMethod.invoke(annotation);
            if(result==null){
                return null;
            }
            return result;
        }catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e){
            return null;
        }
    }

    public static String getImageSuffix(PDImage image) throws IOException {
        // Unknown suffixes and JBIG2 become "png" and JPEG 2000 "jpx" becomes "jp2"; other
        // suffixes such as "jpg" or "tiff" pass through.
        String imageSuffix = image.getSuffix();
        if (imageSuffix == null || "jb2".equals(imageSuffix)) {
            imageSuffix = "png";
        } else if ("jpx".equals(imageSuffix)) {
            // jpx image
            imageSuffix = "jp2";
        }
        // Masks win over every other case: a masked JPEG is reported as "png", since its
        // transparency needs a format with an alpha channel.
        if (isMaskedImage(image)) {
            imageSuffix = "png";
        }
        return imageSuffix;
    }

    public static boolean isMaskedImage(PDImage image) throws IOException{
        // Only image XObjects can carry a mask here; inline images and other PDImage kinds are
        // always reported as unmasked.
        if(image instanceof PDImageXObject){
            PDImageXObject pdImageXObject =(PDImageXObject)image;
            if(pdImageXObject.getMask()!=null|| pdImageXObject.getSoftMask()!=null){
                return true;
            }
        }
        return false;
    }


    public static List<PDFont> getFallbackFonts(PDDocument document) throws IOException {
        // The OS name decides the font directory: a Windows host scans the Windows fonts folder
        // and every other system scans /usr/share/fonts.
        final String osName = System.getProperty("os.name").toLowerCase();
        String fontsDir=null;
        if (osName.startsWith("windows")) {
            fontsDir = "c:/windows/fonts";
        } else {
            fontsDir = "/usr/share/fonts";
        }

        List<PDFont> result=new ArrayList<>();
        // simsun.ttf from the classpath is loaded first, so it is always element 0, the primary
        // font that pickFontForText tries before any other.
        InputStream inputStream = PdfPageUtils.class.getClassLoader().getResourceAsStream("simsun.ttf");
        PDType0Font type0Font = PDType0Font.load(document,inputStream);
        result.add(type0Font);
        // A missing or unreadable font directory adds nothing, leaving just the bundled font.
        loadFontsFromDir(document,new File(fontsDir),result);

        return result;
    }



    public static void loadFontsFromDir(PDDocument document, File dir,List<PDFont> fonts) throws IOException {
        // listFiles returns null when dir is not a directory or cannot be read, and that case ends
        // this branch quietly.
        File[] files = dir.listFiles();
        if(files==null){
            return;
        }
        for (File file : files) {
            if(file.isDirectory()){
                loadFontsFromDir(document,file,fonts);
            }else if(file.isFile()){
                File catalinaHome = file;
                // Only names ending in ".ttf", in any letter case, are loaded; collections and
                // other font formats in the same folders are skipped.
                if (catalinaHome.getName().toLowerCase().endsWith(".ttf")) {
                    // Each font is loaded into the given document, so every file under the
                    // directory tree adds a font object to it; one unloadable file aborts the
                    // whole scan with an IOException.
                    PDType0Font type0Font = PDType0Font.load(document, catalinaHome);
                    fonts.add(type0Font);
                }
            }
        }
    }




    /**
     * The list must not be empty, since element 0 is read first; when the primary font encodes the
     * whole text it is returned at once.
     */
    public static PDFont pickFontForText(final String text,List<PDFont> fonts) throws IOException {
        try {
            fonts.get(0).encode(text);
            return fonts.get(0);
        } catch (IllegalArgumentException e) {
            // Missing glyphs
            e.printStackTrace();
            int i = 0;
            // Otherwise the result is the first font, in list order, that can encode the first
            // character; e.g. with fonts [A, B] and A lacking that character, B is returned if it
            // can encode it.
            while (i < text.length()) {
                boolean found = false;
                for (PDFont f : fonts) {
                    try {
                        String tiny = text.substring(i, i + 1);
                        f.encode(tiny);
                        int fi = i + 1;
                        // Extend the string until one not supported
                        while (fi < text.length()) {
                            String sn = text.substring(fi, fi + 1);
                            // While extending a run in a non-primary font, a WinAnsi character
                            // ends the run so plain Latin text stays with the primary font.
                            if (isWinAnsiCodePoint(sn.codePointAt(0))
                                    && f != fonts.get(0)) {
                                break;
                            }
                            try {
                                f.encode(sn);
                                fi++;
                                // good
                            } catch (IllegalArgumentException e2) {
                                // Lost
                                break;
                            }

                        }
                        String s = text.substring(i, fi);
                        i = fi;
                        found = true;
                        return f;
                    } catch (IllegalArgumentException e2) {
                        // no good
                    }
                }
                // When no font can encode the character at position i, an IllegalArgumentException
                // names that character.
                if (!found) {
                    throw new IllegalArgumentException(
                            "Could not show '" + text.charAt(i)
                                    + "' with the fonts provided");
                }
            }
        }
        // Reached only when the primary font rejects the text and the text is empty, so the loop
        // never runs.
        return null;
    }

    static boolean isWinAnsiCodePoint(int codePoint) {
        // The code point is mapped to its Adobe glyph name, e.g. 0x41 to "A", and unmapped code
        // points give ".notdef", which is never WinAnsi.
        String name = GlyphList.getAdobeGlyphList().codePointToName(codePoint);
        if (".notdef".equals(name)) {
            return false;
        }
        // True only if the glyph name is in the WinAnsi encoding, so "A" is true while a CJK
        // ideograph is false.
        return WinAnsiEncoding.INSTANCE.contains(name);
    }
}
