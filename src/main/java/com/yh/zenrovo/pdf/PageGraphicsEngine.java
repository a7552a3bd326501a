/*
 * Converts one PDF page's content stream into a list of ContentStreamObject records for OFD
 * output, by extending PDFBox's graphics stream engine and handling its path, clip, shading,
 * image, form and glyph callbacks. Path operators build geometry in a PathBuilder. Fill, stroke
 * and shading calls then attach draw parameters, colour, clipping paths, a boundary and an OFD
 * transform to the current object and append it to the objects list. Images are uploaded through
 * ImageExtractor, placed in millimetres and turned for the page's /Rotate value. Glyphs produce no
 * objects here: each glyph's drawing order is stored under a hash of its text matrix, sharing one
 * counter with the objects, so text can be placed in order later. One of the render entry points
 * must run before any drawing callback, because each of them creates the PathBuilder.
 */
package com.yh.zenrovo.pdf;

import ch.qos.logback.classic.Logger;

import com.yh.zenrovo.common.log.YHLoggerFactory;
import com.yh.zenrovo.graphics.ContentStreamObject;
import com.yh.zenrovo.page.render.PageRenderTask;
import com.yh.zenrovo.ofd.util.PdfOfdConverter;
import com.yh.zenrovo.ofd.util.UnitConverter;
import com.yh.zenrovo.util.YHHelp;
import java.util.concurrent.atomic.AtomicInteger;
import org.ofdrw.core.basicType.ST_Array;
import org.ofdrw.core.basicType.ST_ID;
import org.ofdrw.core.graph.pathObj.AbbreviatedData;
import org.ofdrw.core.pageDescription.color.color.CT_AxialShd;
import org.ofdrw.core.pageDescription.color.color.CT_Color;
import org.ofdrw.core.pageDescription.color.color.CT_GouraudShd;
import org.ofdrw.core.pageDescription.color.color.CT_RadialShd;
import org.ofdrw.core.pageDescription.drawParam.CT_DrawParam;
import org.ofdrw.layout.Rectangle;
import com.yh.zenrovo.render.Img;
import org.ofdrw.layout.element.Position;
import com.yh.zenrovo.render.ResManager;

import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.pdfbox.contentstream.PDContentStream;
import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.PDLineDashPattern;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroupAttributes;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType2;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType3;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType4;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.PDSoftMask;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

/**
 * Handles all of the path operations for PDF to OFD conversion.
 * <p>
 * 转换PDF中路径的操作
 *
 */
public class PageGraphicsEngine extends PDFGraphicsStreamEngine {
    private static final Logger logger = YHLoggerFactory.getLogger(PageGraphicsEngine.class);
    /**
     * 转换为OFD时，图片的前缀
     */
    public static final String IMAGE_PREFIX = "Image_";
    /**
     * 页面宽
     */
    private float pageWidth;
    /**
     * 页面高
     */
    private float pageHeight;
    /**
     * 两边裁剪时的x轴偏移量
     */
    private float cropOffsetX = 0f;
    /**
     * 两边裁剪时的y轴偏移量
     */
    private float cropOffsetY = 0f;
    /**
     * 是否是注释
     */
    private boolean inAnnotation = false;
    /**
     * 注释的全局透明度
     */
    private float annotationScale = 1f;
    /**
     * 图片的数量
     */
    private final AtomicInteger imageCounter;
    /**
     * OFD的资源管理类
     */
    private final ResManager resManager;
    /**
     * Crop box from PdfPageUtils; its lower-left corner is subtracted from text matrices before
     * they are hashed in showGlyph, and with the media box it sets the crop offsets.
     */
    private PDRectangle cropBox;
    /**
     * Media box from PdfPageUtils; it sets pageWidth and pageHeight and is passed to every new
     * PathBuilder.
     */
    private PDRectangle mediaBox;
    /**
     * 页面旋转角度
     */
    private final int rotation;
    /**
     * 文本矩阵哈希值到绘制顺序号的映射
     */
    private final Map<Integer, Long> glyphOrder = new HashMap<>();
    /**
     * Clip areas saved by saveClipArea, keyed by the hashCode of the text rendering matrix of the
     * glyph that triggered the save.
     */
    private final Map<Integer, Area> clipAreas;
    /**
     * Single counter shared by showGlyph, emitPath and drawImage, so glyph order numbers and
     * object sort numbers form one drawing order starting at 1.
     */
    private final AtomicLong sequence = new AtomicLong();
    /**
     * Geometry under construction; each render entry point replaces it, and it is reset after
     * every emitted or ended path.
     */
    private PathBuilder pathBuilder;
    /**
     * Winding rule from the last clip operator, or -1 when no clip is pending; endPath consumes it
     * and sets it back to -1.
     */
    private int clipWindingRule = -1;
    /**
     * Optional render context; when it is set but holds no document, drawImage returns without
     * drawing.
     */
    private PageRenderTask context;
    /**
     * Last clipping-path list applied. updateClipPaths compares it by reference, so the crop-box
     * filter runs only when a different list appears; setting it to null makes the next update
     * take the list again.
     */
    private List<Path2D> clipPaths;
    /**
     * Object being built; moveTo creates it, or stroke, shading and image calls create it lazily,
     * and emitPath or drawImage appends it and sets it back to null.
     */
    private ContentStreamObject currentObject;
    /**
     * 存放ContentStreamObject
     */
    private final List<ContentStreamObject> objects;
    /**
     * Page matrix taken at construction; intersectPatternArea uses it as the base before the
     * pattern matrix.
     */
    private Matrix initialMatrix;
    /**
     * Marked-content nesting depth; drawing callbacks skip their work while it is above zero.
     */
    private int markedContentDepth;


    /**
     * @param page      页面信息
     * @param resources 资源管理类
     */
    public PageGraphicsEngine(final PDPage page, final ResManager resources) {
        super(page);
        resManager = resources;
        // The image counter is the AtomicInteger held by the resource manager, so image numbers
        // continue from its value and are shared with anything else using it.
        imageCounter = resources.getMaxUnitID();
        mediaBox = PdfPageUtils.getMediaBox(page);
        cropBox = PdfPageUtils.getCropBox(page);
        pageWidth = mediaBox.getWidth();
        pageHeight = mediaBox.getHeight();
        // Crop offsets are computed only when the crop box size differs from the media box. For
        // example, a 600×800 media box with crop box (50,40)-(550,740) gives cropOffsetX 50 and
        // cropOffsetY 800 − 740 = 60. If the crop box is square, the Y offset is kept at 0.
        if (cropBox.getWidth() != pageWidth ||
                cropBox.getHeight() != pageHeight) {
            cropOffsetX = cropBox.getLowerLeftX();
            if (cropBox.getWidth() == cropBox.getHeight()) {
                cropOffsetY = 0;
            } else {
                cropOffsetY = mediaBox.getHeight() - cropBox.getUpperRightY();
            }
        }
        // Page /Rotate value, used by rotateBox and added to the image angle in buildCtm.
        rotation = page.getRotation();
        this.initialMatrix = page.getMatrix();
        objects = new ArrayList<>();
        clipAreas = new HashMap<>();
    }

    public Matrix getInitialMatrix() {
        return initialMatrix;
    }

    /**
     * Render the page to the requested destination.
     */
    public void renderPage() {
        // Resets the annotation state and builds a fresh PathBuilder before processing. An
        // IOException is logged and swallowed, so the objects produced up to the failure stay in
        // the list.
        try {
            annotationScale = 1f;
            inAnnotation = false;
            pathBuilder = new PathBuilder(mediaBox, rotation);
            super.processPage(getPage());
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Render the page to the requested destination.
     */
    public void renderPageWithContext(PageRenderTask context) {
        // The context is stored before rendering so that drawImage can check it during processing.
        this.context = context;
        this.renderPage();
    }

    /**
     * Render the annotation to the document.
     *
     * @param annotation the annotation to render.
     * @throws IOException if there is an error writing to the page content.
     */
    public void renderAnnotation(final PDAnnotation annotation) throws IOException {
        annotationScale = 1f;
        renderAnnotation(annotation, annotationScale);
    }

    /**
     * Render the annotation to the document.
     *
     * @param annotation the annotation to render.
     * @param scale      注释的全局透明度
     * @throws IOException if there is an error writing to the page content.
     */
    public void renderAnnotation(final PDAnnotation annotation, final float scale) throws IOException {
        // Clears the objects list before drawing, so callers must read getObjects first if they
        // need the page objects. With inAnnotation set, emitted objects take the given scale as
        // their alpha and clip updates are skipped.
        this.objects.clear();
        annotationScale = scale;
        inAnnotation = true;
        pathBuilder = new PathBuilder(mediaBox, rotation);
        super.showAnnotation(annotation);
    }

    /**
     * Processes a nested content stream against the current page's resources, with normal alpha
     * and clipping.
     */
    public void renderContentStream(final PDContentStream contentStream) throws IOException {
        annotationScale = 1f;
        inAnnotation = false;
        pathBuilder = new PathBuilder(mediaBox, rotation);
        super.processChildStream(contentStream, getPage());
    }

    /**
     * Append a rectangle to the current path.
     *
     * @param p0 锚点1
     * @param p1 锚点2
     * @param p2 锚点3
     * @param p3 锚点4
     */
    public void appendRectangle(final Point2D p0, final Point2D p1,
                                final Point2D p2, final Point2D p3) {
        // Emits the rectangle as moveTo, three lineTo calls and closePath, so it goes through the
        // same object creation in moveTo as any other subpath.
        log(String.format("appendRectangle %.2f %.2f, %.2f %.2f, %.2f %.2f, %.2f %.2f",
                p0.getX(), p0.getY(),
                p1.getX(), p1.getY(),
                p2.getX(), p2.getY(),
                p3.getX(), p3.getY()));
        moveTo((float) p0.getX(), (float) p0.getY());
        lineTo((float) p1.getX(), (float) p1.getY());
        lineTo((float) p2.getX(), (float) p2.getY());
        lineTo((float) p3.getX(), (float) p3.getY());
        closePath();
    }

    /**
     * True only when the three points equal the page's top-left, top-right and bottom-right
     * corners exactly, compared with float equality.
     */
    private boolean isPageRectangle(final Point2D p0, final Point2D p1, final Point2D p2) {
        return p0.getX() == 0 && p0.getY() == pageHeight &&
                p1.getX() == pageWidth && p1.getY() == pageHeight &&
                p2.getX() == pageWidth && p2.getY() == 0;
    }

    /**
     * Update the current clip with the current path.
     *
     * @param windingRule The winding rule this path should be filled with.
     */
    public void clip(final int windingRule) {
        // Only records the rule. In PDF a clip operator is followed by a path-ending operator, and
        // endPath is where the builder's path is intersected with the graphics-state clip.
        log("clip: " + windingRule);
        clipWindingRule = windingRule;

        if (currentObject != null) {
            currentObject.setRule(PdfOfdConverter.toRule(windingRule));
        }
    }

    /**
     * Begin a new subpath at the given coordinates.
     *
     * @param x The x-coordinate of the point to move to
     * @param y The y-coordinate of the point to move to
     */
    public void moveTo(final float x, final float y) {
        log(String.format("moveTo %.2f %.2f", x, y));
        // Once the current object has a winding rule, which endPath sets after a clip, the next
        // subpath starts a new object and an empty path. Without this, clip geometry would become
        // part of the next drawn shape.
        if (currentObject != null && currentObject.getWindingRule() != -1) {
            currentObject = null;
            pathBuilder.reset();
        }
        pathBuilder.moveTo(x, y);
        // Only the first moveTo of a path creates the object; later subpaths of the same path
        // reuse it.
        if (currentObject == null) {
            currentObject = new ContentStreamObject();
        }
    }

    /**
     * Append a straight line segment to the current path, beginning at the
     * current point. The end point is then set as the current point.
     *
     * @param x the x-coordinate of the end point
     * @param y the y-coordinate of the end point
     */
    public void lineTo(final float x, final float y) {
        log(String.format("lineTo %.2f %.2f", x, y));
        pathBuilder.lineTo(x, y);
    }

    /**
     * Append a curved segment to the current path, beginning at the current
     * point.
     *
     * @param x1 The x-coordinate of the first control point
     * @param y1 The y-coordinate of the first control point
     * @param x2 The x-coordinate of the second control point
     * @param y2 The y-coordinate of the second control point
     * @param x3 The x-coordinate of the end point (replicated as the initial point
     *           of the next curve segment)
     * @param y3 The y-coordinate of the end point (replicated as the initial point
     *           of the next curve segment)
     */
    public void curveTo(float x1, float y1, float x2,
                        float y2, float x3, float y3) {

        // Adds a cubic Bézier segment to the builder; the logging call after it does nothing,
        // because log has an empty body.
        pathBuilder.curveTo(x1, y1, x2, y2, x3, y3);
        log(String.format("curveTo %.2f %.2f, %.2f %.2f, %.2f %.2f", x1, y1, x2, y2, x3, y3));
    }

    /**
     * Gets the path's current point.
     */
    public Point2D getCurrentPoint() {
        return pathBuilder.getCurrentPoint();
    }

    /**
     * Close the current subpath.
     */
    public void closePath() {
        // Closes the subpath in the builder only; the current object is not touched.
        pathBuilder.closePath();
        log("closePath");
    }

    /**
     * End the current path without filling or stroking it.
     */
    public void endPath() {
        log("endPath");
        // With a clip pending, the builder and the current object both get its rule. A non-empty
        // path is intersected into PDFBox's clip, and clipPaths is dropped so that the next
        // updateClip reads the new clip list.
        if (clipWindingRule != -1) {
            pathBuilder.setWindingRule(clipWindingRule);

            if (currentObject != null) {
                currentObject.setWindingRule(clipWindingRule);
            }

            if (!pathBuilder.getPathIterator(null).isDone()) {
                getGraphicsState().intersectClippingPath(pathBuilder.getPath());
            }
            clipPaths = null;
            clipWindingRule = -1;
        }

        // The reset runs in every case, so ending a path with no clip pending discards the path,
        // while the current object is kept for the next moveTo.
        pathBuilder.reset();
    }

    /**
     * Fill and then stroke the current path.
     *
     * @param windingRule The winding rule this path will use.
     * @throws IOException 表示出现了I/O故障
     */
    public void fillAndStrokePath(final int windingRule) throws IOException {
        log("fillAndStrokePath: " + windingRule);
        // A copy is taken first because fillPath ends in emitPath, which resets the builder.
        // Restoring the copy lets strokePath emit a second object with the same geometry.
        GeneralPath path = pathBuilder.copyPath();
        fillPath(windingRule);
        pathBuilder.setPath(path);
        strokePath();
    }

    /**
     * Fill any subpaths using the non-stroking color.
     *
     * @param windingRule The winding rule this path will use.
     * @throws IOException If there is an error drawing the shape.
     */
    public void fillPath(final int windingRule) throws IOException {
        log("fillPath: " + windingRule);
        // Clip paths are attached to the current object before the fill is emitted.
        updateClip();
        pathBuilder.setWindingRule(windingRule);
        Shape path;
        PDGraphicsState state = getGraphicsState();
        // For a pattern fill, the path is cut down to the shading pattern's bounding box, so the
        // filled area is no larger than the shading.
        if (state.getNonStrokingColorSpace() instanceof PDPattern) {
            Area area = new Area(pathBuilder.getPath());
            intersectPatternArea(state.getNonStrokingColor(), area);
            path = area;
        } else {
            path = pathBuilder.getPath();
        }

        final boolean isOptionalContent = isNotInMarkedContent();
        if (isOptionalContent && !path.getPathIterator(null).isDone()) {
            getFillSoftMaskColor();
        }
        // Without a current object, for example when no moveTo came first, nothing is emitted and
        // the path stays in the builder.
        if (null != currentObject) {
            currentObject.setRule(PdfOfdConverter.toRule(windingRule));
            CT_DrawParam drawParam = createDrawParam(state);
            // Sets the half-line-width offset transform and the margin boundary, unless the object
            // already has them.
            applyStrokeBounds(drawParam);
            CT_Color ctColor = PdfOfdConverter.toColor(state.getNonStrokingColor(), getCurrentPage(),
                    resManager);

            //颜色对象为空时丢弃当前对象
            if (ctColor == null) {
                currentObject = null;
                pathBuilder.reset();
                return;
            }
            drawParam.setFillColor(ctColor);
            // The fill uses the non-stroking alpha, or the annotation scale when an annotation is
            // being drawn.
            emitPath(state.getNonStrokeAlphaConstant());
        }
    }

    @Override
    public void showTransparencyGroup(PDTransparencyGroup form) throws IOException {
        // The group is processed once, at the end of this method.
        if (!isNotInMarkedContent()) {
            return;
        }

        TransparencyGroupImage transparencyGroupImage = new TransparencyGroupImage(form, this);
        BufferedImage image = transparencyGroupImage.getImage();
        if (image == null) {
            return;
        }

        updateClip();

        PDSoftMask softMask = getGraphicsState().getSoftMask();

        if (softMask != null) {
            new TexturePaint(image, new Rectangle2D.Float(0f, 0f, image.getWidth(), image.getHeight()));
            CT_Color softMaskColor = softMaskColor(softMask);
        }

        // Runs the group's own content stream through this engine, so its paths and images become
        // objects in the same list.
        processTransparencyGroup(form);
    }

    /**
     * A colour is returned only for a luminosity soft mask that has both a backdrop colour and a
     * group colour space. In that case the backdrop is converted from the group space. Every other
     * mask type, and a mask without a group, gives null.
     */
    private CT_Color softMaskColor(PDSoftMask softMask) throws IOException {
        if (softMask == null || softMask.getGroup() == null)
            return null;
        // The mask's content is not run through this engine, which would emit it as page objects.

        // luminosity: render using color
        if (COSName.LUMINOSITY.equals(softMask.getSubType()))
        {
            COSArray backdrop = softMask.getBackdropColor();
            if (backdrop != null)
            {
                PDTransparencyGroup group = softMask.getGroup();
                PDTransparencyGroupAttributes attributes = group.getGroup();
                PDColorSpace groupColorSpace = attributes.getColorSpace(group.getResources());
                if (groupColorSpace != null)
                {
                    PDColor color = new PDColor(backdrop, groupColorSpace);
                    CT_Color ctColor = PdfOfdConverter.toColor(color, getCurrentPage(), resManager);

                    return ctColor;
                }
            }
            return null;
        }

        return null;
    }

    /**
     * Both helpers read the soft mask from the current graphics state and pass it to
     * softMaskColor.
     */
    private CT_Color getSoftMaskColor() throws IOException {
        return softMaskColor(getGraphicsState().getSoftMask());
    }

    private CT_Color getFillSoftMaskColor() throws IOException {
        return softMaskColor(getGraphicsState().getSoftMask());
    }

    /**
     * Only shading patterns whose shading has a /BBox change the area. The box is mapped by the
     * initial page matrix concatenated with the pattern matrix, then intersected into the area in
     * place. Tiling patterns leave the area unchanged.
     */
    private void intersectPatternArea(PDColor color, Area area)
            throws IOException {
        if (color.getColorSpace() instanceof PDPattern) {
            PDPattern pattern = (PDPattern) color.getColorSpace();
            PDAbstractPattern abstractPattern = pattern.getPattern(color);
            if (abstractPattern instanceof PDShadingPattern) {
                PDShadingPattern shadingPattern = (PDShadingPattern) abstractPattern;
                PDShading shading = shadingPattern.getShading();
                PDRectangle shadingBbox = shading.getBBox();
                if (shadingBbox != null) {
                    Matrix patternMatrix = abstractPattern.getMatrix();
                    Matrix matrix = getInitialMatrix();
                    matrix = Matrix.concatenate(matrix, patternMatrix);
                    Area shadingBboxArea = new Area(shadingBbox.transform(matrix));
                    area.intersect(shadingBboxArea);
                }
            }
        }
    }

    /**
     * 画线的方法
     */
    public void strokePath() throws IOException {
        // Inside marked content the path is dropped without emitting anything. Otherwise a missing
        // object is created, which happens after a fill has already emitted and cleared one. A
        // null stroke colour still emits the object, only without a stroke colour.
        log("strokePath");
        if (isNotInMarkedContent()) {
            if (currentObject == null) {
                currentObject = new ContentStreamObject();
            }
            updateClip();
            PDGraphicsState state = getGraphicsState();
            CT_DrawParam drawParam = createDrawParam(state);
            applyStrokeBounds(drawParam);
            CT_Color ctColor = PdfOfdConverter.toColor(state.getStrokingColor(), getCurrentPage(), resManager);

            if (ctColor != null) {
                drawParam.setStrokeColor(ctColor);
            }
            emitPath(state.getAlphaConstant());
        } else {
            pathBuilder.reset();
        }
    }

    /**
     * 设置阴影
     */
    public void shadingFill(COSName shadingName) throws IOException {
        // Inside marked content, or when the name is missing from the resources, nothing is drawn
        // and the path is left alone.
        log("shadingFill");
        if (!isNotInMarkedContent()) {
            return;
        }
        PDShading shading = getResources().getShading(shadingName);
        if (shading == null) {
            String shadinginfo = "shading " + shadingName + " does not exist in resources dictionary";
            log(shadinginfo);
            return;
        }
        clipPaths = null;
        if (currentObject == null) {
            currentObject = new ContentStreamObject();
        }
        PDGraphicsState state = getGraphicsState();
        CT_DrawParam drawParam = createDrawParam(state);
        Matrix ctm = state.getCurrentTransformationMatrix();
        Area shadingBoundary = null;
        PDRectangle shadingBbox = shading.getBBox();
        // With a /BBox, the boundary is the box mapped by the CTM and clipped. Without one, the
        // shading's own bounds are padded by one unit and rounded outward, for example x from 10.3
        // to 20.6 becomes 9 to 22, and then clipped. With no bounds either, the boundary is the
        // whole current clip.
        if (shadingBbox != null) {
            shadingBoundary = new Area(shadingBbox.transform(ctm));
            shadingBoundary.intersect(state.getCurrentClippingPath());
        } else {
            Rectangle2D bbox = shading.getBounds(new AffineTransform(), ctm);
            if (bbox != null) {
                bbox.add(new Point2D.Double(Math.floor(bbox.getMinX() - 1.0), Math.floor(bbox.getMinY() - 1.0)));
                bbox.add(new Point2D.Double(Math.ceil(bbox.getMaxX() + 1.0), Math.ceil(bbox.getMaxY() + 1.0)));
                shadingBoundary = new Area(bbox);
                shadingBoundary.intersect(state.getCurrentClippingPath());
            } else {
                shadingBoundary = state.getCurrentClippingPath();
            }
        }
        // The shading area is already in page space after the CTM mapping, so the object gets an
        // identity transform and its boundary is taken from that area.
        GeneralPath shadGp = PathBuilder.fromShape(shadingBoundary);
        currentObject.setPathShadingArea(shadGp);
        Rectangle boundary = PdfPageUtils.getPathRectangle(shadGp);
        currentObject.setBoundary(boundary);
        double[] matrix = new double[6];
        ctm.createAffineTransform().getMatrix(matrix);
        ST_Array ctmArray = ST_Array.getInstance("1 0 0 1 0 0");
        currentObject.setCtm(ctmArray);

        // Rotation of the CTM in whole degrees from atan2(shearY, scaleY). A 90° rotation matrix
        // [0 1 -1 0] has shearY 1 and scaleY 0, which gives 90.
        int angle = (int) Math.round(Math.toDegrees(Math.atan2(ctm.getShearY(), ctm.getScaleY())));

        // Only type 3 (radial), type 2 (axial) and type 4 (free-form Gouraud) shadings are
        // converted. Any other type leaves the colour null, and the object is discarded below.
        CT_Color ctColor = null;
        // 坐标轴径向阴影
        if (shading instanceof PDShadingType3) {
            PDShadingType3 radialShading = (PDShadingType3) shading;
            CT_RadialShd ctRadialShd = PdfOfdConverter.toRadialShading(radialShading, angle, boundary);
            ctColor = new CT_Color();
            ctColor.setColor(ctRadialShd);
        } else if (shading instanceof PDShadingType2) {
            PDShadingType2 axialShading = (PDShadingType2) shading;
            CT_AxialShd ctAxialShd = PdfOfdConverter.toAxialShading(axialShading, angle, boundary);
            ctColor = new CT_Color();
            ctColor.setColor(ctAxialShd);
        } else if (shading instanceof PDShadingType4) {
            PDShadingType4 freeShading = (PDShadingType4) shading;
            CT_GouraudShd ctGouraudShd = PdfOfdConverter.toGouraudShading(freeShading, angle, boundary, ctm);
            ctColor = new CT_Color();
            ctColor.setColor(ctGouraudShd);
        }

        //阴影对象为空时丢弃当前对象
        if (ctColor == null){
            currentObject = null;
            pathBuilder.reset();
            return;
        }

        drawParam.setFillColor(ctColor);
        emitPath(state.getNonStrokeAlphaConstant());
    }

    /**
     * 对图片的操作
     *
     * @param pdImage 源pdf中的图片
     * @throws IOException 表示出现了I/O故障
     */
    public void drawImage(final PDImage pdImage) throws IOException {
        log("drawImage");
        if (!isNotInMarkedContent()) {
            return;
        }
        //如果请求了中断，则返回空
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        // The context's document is checked, so an image is not drawn when the context has no
        // document.
        if (null != context && context.getDocument() == null) {
            return;
        }
        // A null image is ignored without creating an object.
        if (null != pdImage) {
            if (currentObject == null) {
                currentObject = new ContentStreamObject();
            }
            try {
                String imageExt = PdfPageUtils.getImageSuffix(pdImage);

                // The counter is incremented before the upload, so a failed upload still uses a
                // number. A counter at 41 with suffix png gives "Image_42.png".
                String imageName = IMAGE_PREFIX + this.imageCounter.incrementAndGet() + "." + imageExt;
                ST_ID pdfId = ImageExtractor.uploadImage(pdImage, this, imageName, imageExt);
                // When the upload returns no ID, nothing is emitted and the current object stays
                // for the next drawing call.
                if (null != pdfId) {
                    if (!inAnnotation) {
                        currentObject.setGlobalAlpha(getGraphicsState().getNonStrokeAlphaConstant());
                    } else {
                        currentObject.setGlobalAlpha((double) annotationScale);
                    }
                    Img ofdImage = PdfOfdConverter.toImg(pdImage.getWidth(), pdImage.getHeight(), imageName, pdfId);
                    ofdImage.setPosition(Position.Absolute);
                    //获取坐标转换矩阵
                    Matrix mtx = this.getGraphicsState().getCurrentTransformationMatrix().clone();
                    //图片放大至原图的倍数
                    float scaleX = mtx.getScalingFactorX();
                    float scaleY = mtx.getScalingFactorY();

                    // Image rotation from rotationAngle, normalized to 0–360 degrees.
                    double angle = rotationAngle(mtx);
                    double anchorX = mtx.getTranslateX();
                    double anchorY = mtx.getTranslateY();
                    // Rounds up to a multiple of 90. For example, 45 gives ceil(0.5)·90 = 90, 0
                    // stays 0, and 300 gives 360, which falls to the default case.
                    int adjustedAngle = (int) (Math.ceil(angle / 90.0) * 90);
                    double centerX;
                    double centerY;

                    // Estimates a centre from the CTM translation and the image's scaled size for
                    // each quarter turn. In the default case a positive scaleX keeps centerX at
                    // the anchor itself.
                    switch (adjustedAngle) {
                        case 90:
                            centerX = anchorX + (scaleY / 2);
                            centerY = anchorY - (scaleX / 2);
                            break;
                        case 270:
                            centerX = anchorX - (scaleY / 2);
                            centerY = anchorY + (scaleX / 2);
                            break;
                        default:
                            centerX = anchorX + (scaleX / 2);
                            if (scaleX> 0){
                                centerX = anchorX;
                            }
                            centerY = anchorY + (scaleY / 2);
                            break;
                    }
                    // Rotates the anchor about that centre by the exact angle. At angle 0 the
                    // anchor comes back unchanged.
                    double[] rotatedCentre = rotatePoint(anchorX,anchorY,centerX,centerY, angle);
                    double baseX = rotatedCentre[0];
                    double baseY = rotatedCentre[1];
                    // The image occupies the unit square scaled by the CTM, so the absolute
                    // scaling factors, converted to millimetres, are its width and height.
                    double actualScalingFactorX = UnitConverter.pointsToMm(Math.abs(mtx.getScalingFactorX()));
                    double actualScalingFactorY = UnitConverter.pointsToMm(Math.abs(mtx.getScalingFactorY()));
                    //turn into mm
                    double actualX = UnitConverter.pointsToMm(baseX);
                    // PDF's origin is bottom-left and OFD's is top-left, so Y is flipped and then
                    // moved up by the height to reach the top edge. For a page 842 points high,
                    // baseY 100 and height 200, this is 742 points down less the 200-point height.
                    double actualY = UnitConverter.pointsToMm(this.pageHeight - baseY) - actualScalingFactorY;
                    double[] boundaryBox = YHHelp.rotatedRectBounds(actualX, actualY,
                            actualScalingFactorX, actualScalingFactorY, (int) angle);
                    // The box is rotated in place for the page's /Rotate value, so the array
                    // returned by YHHelp.rotatedRectBounds is itself updated.
                    rotateBox(boundaryBox,rotation);

                    // The box array holds x, y, width and height in that order.
                    ofdImage.setX(boundaryBox[0]).setY(boundaryBox[1])
                            .setWidth(boundaryBox[2]).setHeight(boundaryBox[3]);
                    // The image transform combines the image's own rotation and the page rotation,
                    // at millimetre scale.
                    ST_Array imgCtm = buildCtm((int) angle + rotation, actualScalingFactorX, actualScalingFactorY);
                    // For this sign combination, the first element is made positive and the X
                    // offset is cleared in the rebuilt array.
                    if (mtx.getScaleY() < 0 && mtx.getScaleX() > 0) {//如果只有scaleY是负数的话
                        Double[] imgCtmArray = imgCtm.toDouble();
                        imgCtmArray[0] = Math.abs(imgCtmArray[0]);
                        imgCtmArray[4] = 0d;
                        imgCtm = new ST_Array(imgCtmArray);
                    }
                    ofdImage.setCtm(imgCtm.expectArr(6));

                    // Clip paths are attached before the image, so the image object carries the
                    // clip that is active when it is drawn.
                    updateClip();
                    currentObject.setImage(ofdImage);

                    currentObject.setPageX(UnitConverter.pointsToMm(cropOffsetX));
                    currentObject.setPageY(UnitConverter.pointsToMm(cropOffsetY));

                    // The sort number comes from the counter shared with glyphs and paths, so
                    // images keep their place in the drawing order.
                    currentObject.setSortNum(sequence.incrementAndGet());
                    objects.add(currentObject);
                    currentObject = null;
                }
            } catch (IOException e) {
                // An I/O failure is printed and swallowed; the current object is kept and reused
                // by the next drawing call.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void showForm(PDFormXObject form) throws IOException {
        log("showForm");
        // The enclosing path is swapped for an empty one while the form runs, so the form's paths
        // don't mix with it, and it is restored afterwards. Inside marked content the form is
        // skipped.
        if (isNotInMarkedContent()) {
            GeneralPath currentPath = pathBuilder.getPath();
            pathBuilder.setPath(new GeneralPath());
            super.showForm(form);
            pathBuilder.setPath(currentPath);
        }
    }

    protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement) throws IOException {
        RenderingMode renderingMode = getGraphicsState().getTextState().getRenderingMode();
        // Clip all text.
        if (isNotInMarkedContent()) {
            if (renderingMode.isFill()) {
                updateClipPaths(textRenderingMatrix);
            }
            if (renderingMode.isStroke()) {
                updateClipPaths(textRenderingMatrix);
            }
        }
        // The glyph matrix is shifted by the crop box origin before hashing. A repeated hash
        // overwrites the earlier entry with the later sequence number. The order is recorded even
        // inside marked content.
        int matrixHash = PdfTextConverter.matrixHash(Matrix.concatenate(
                Matrix.getTranslateInstance(-cropBox.getLowerLeftX(), -cropBox.getLowerLeftY()),
                textRenderingMatrix));
        glyphOrder.put(matrixHash, sequence.incrementAndGet());
    }

    /**
     * Empty body, so glyph outlines never become path objects.
     */
    protected void showFontGlyph(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement) {

    }

    protected final void updateClip() {
        // Without a text matrix, no clip area is saved.
        updateClipPaths((Matrix) null);
    }

    protected final void updateClipPaths(Matrix textRenderingMatrix) {
        log("setClip----------");
        // Annotations carry no clip paths. An empty clip list leaves the current object's clip
        // unchanged.
        if (inAnnotation) {
            return;
        }
        List<Path2D> paths = getGraphicsState().getCurrentClippingPaths();
        if (!paths.isEmpty()) {
            if (clipPaths != paths) {
                this.clipPaths = paths;
                if (null != textRenderingMatrix) {
                    saveClipArea(textRenderingMatrix);
                }
                // 去掉与裁剪框一致的矩形裁剪路径
                this.clipPaths.removeIf(gp -> {
                    if (gp.getBounds2D().isEmpty()) {
                        return false;
                    }
                    AbbreviatedData abbreviatedData = PathConverter.toAbbreviatedData(gp);
                    if (null != abbreviatedData) {
                        return abbreviatedData.toString().split(" ").length == 13
                                && gp.getBounds2D().equals(this.getPage().getCropBox().toGeneralPath().getBounds2D());
                    }
                    return false;
                });
            }
            // The current object gets the filtered list, or the one already cached when the list
            // is unchanged.
            if (currentObject != null) {
                currentObject.setClippingPaths(clipPaths);
            }
        }
    }

    private void saveClipArea(Matrix textRenderingMatrix) {
        try {
            Area currentClippingPath = this.getGraphicsState().getCurrentClippingPath();
            // Runs only for a non-empty clip and a non-zero matrix hash. When the glyph origin,
            // with Y flipped against pageHeight, lies outside the clip's bounding box, a copy of
            // the clip is stored under the hash and the Area returned by the graphics state is
            // reset.
            if (!currentClippingPath.getPathIterator(null).isDone()) {
                int hash = textRenderingMatrix.hashCode();
                if (hash != 0) {
                    if (!currentClippingPath.getBounds2D().contains(textRenderingMatrix.getTranslateX(), pageHeight - textRenderingMatrix.getTranslateY())) {
                        clipAreas.put(hash, (Area) currentClippingPath.clone());
                        currentClippingPath.reset();
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            log(e.getMessage());
        }
    }


    public void beginMarkedContentSequence(COSName tag, COSDictionary properties) {
        log("beginMarkedContentSequence");
        if (markedContentDepth > 0) {
            markedContentDepth++;
        }
    }

    public void endMarkedContentSequence() {
        if (markedContentDepth > 0) {
            markedContentDepth--;
        }
    }


    /**
     * True while the depth is zero or below; drawing callbacks return early or drop their path
     * when it is false.
     */
    private boolean isNotInMarkedContent() {
        return markedContentDepth <= 0;
    }

    private CT_DrawParam createDrawParam(final PDGraphicsState state) {
        // The draw parameters are built only once per object, from the graphics state at the first
        // call. Line width and miter limit are converted to millimetres. Requires a non-null
        // current object.
        CT_DrawParam drawParam = currentObject.getDrawParam();
        if (null == drawParam) {
            drawParam = new CT_DrawParam();
            drawParam.setLineWidth((double) UnitConverter.pointsToMm(state.getLineWidth()));
            drawParam.setMiterLimit((double) UnitConverter.pointsToMm(state.getMiterLimit()));
            drawParam.setCap(PdfOfdConverter.toLineCap(state.getLineCap()));
            PDLineDashPattern lineDashPattern = state.getLineDashPattern();

            // A dash pattern is set only when both the scaled array and its conversion are
            // non-null. The phase is converted to millimetres along with it.
            if (lineDashPattern != null) {
                float[] dashArray = scaledDashArray(lineDashPattern);
                if (dashArray != null) {
                    ST_Array dashPattern = PdfOfdConverter.toDashArrayFromFloats(dashArray);
                    if (dashPattern != null) {
                        drawParam.setDashOffset((double) UnitConverter.pointsToMm(lineDashPattern.getPhase()));
                        drawParam.setDashPattern(dashPattern);
                    }
                }
            }
            drawParam.setJoin(PdfOfdConverter.toLineJoin(state.getLineJoin()));
            currentObject.setDrawParam(drawParam);
        }
        return drawParam;
    }

    private void applyStrokeBounds(CT_DrawParam drawParam) {
        Double lineWidth = drawParam.getLineWidth();
        // Line width here is already in millimetres; a width of 2 gives the transform "1 0 0 1 1.0
        // 1.0", a shift by half the width. An existing transform or boundary is kept.
        if (currentObject.getCtm() == null) {
            ST_Array ctm = ST_Array.getInstance(String.format("1 0 0 1 %s %s", lineWidth / 2, lineWidth / 2));
            currentObject.setCtm(ctm);
        }

        if (currentObject.getBoundary() == null) {
            final Rectangle boundary = PdfPageUtils.getPathRectangleWithMargin(pathBuilder.getPath(), lineWidth);
            currentObject.setBoundary(boundary);
        }
    }

    /**
     * Every CTM component, scale and shear included, goes through pointsToMm. The boundary is the
     * path's bounds in millimetres, with the line width added to its width and height.
     */
    private void applyFillBounds(CT_DrawParam drawParam, PDGraphicsState state) {
        Double lineWidth = drawParam.getLineWidth();
        if (currentObject.getCtm() == null) {
            Matrix ctmMtx = state.getCurrentTransformationMatrix();
            AffineTransform ctmAffineTransform = ctmMtx.createAffineTransform();
            ST_Array ctm = ST_Array.getInstance(String.format("%s %s %s %s %s %s",
                    UnitConverter.pointsToMm(ctmAffineTransform.getScaleX()),
                    UnitConverter.pointsToMm(ctmAffineTransform.getShearY()),
                    UnitConverter.pointsToMm(ctmAffineTransform.getShearX()),
                    UnitConverter.pointsToMm(ctmAffineTransform.getScaleY()),
                    UnitConverter.pointsToMm(ctmAffineTransform.getTranslateX()),
                    UnitConverter.pointsToMm(ctmAffineTransform.getTranslateY())));
            currentObject.setCtm(ctm);
        }
        if (currentObject.getBoundary() == null) {
            Rectangle2D bounds = pathBuilder.getPath().getBounds2D();
            final Rectangle boundary = new Rectangle(
                    UnitConverter.pointsToMm(bounds.getX()),
                    UnitConverter.pointsToMm(bounds.getY()),
                    UnitConverter.pointsToMm(bounds.getWidth()) + lineWidth,
                    UnitConverter.pointsToMm(bounds.getHeight()) + lineWidth);
            currentObject.setBoundary(boundary);
        }
    }

    private void emitPath(double alpha) {
        // The path is copied before the builder is reset at the end; without the copy the object
        // would share geometry that the reset clears.
        currentObject.setLinePath(pathBuilder.copyPath());
        if (!inAnnotation) {
            currentObject.setGlobalAlpha(alpha);
        } else {
            currentObject.setGlobalAlpha((double) annotationScale);
        }
        // Every emitted object records the crop offsets in millimetres, for placement on the OFD
        // page.
        currentObject.setPageX(UnitConverter.pointsToMm(cropOffsetX));
        currentObject.setPageY(UnitConverter.pointsToMm(cropOffsetY));
        currentObject.setSortNum(sequence.incrementAndGet());

        objects.add(currentObject);
        currentObject = null;
        pathBuilder.reset();
    }

    private float[] scaledDashArray(PDLineDashPattern pattern) {
        // Returns null for an empty array or any NaN or infinite entry. Otherwise each entry is
        // replaced in place by its width after transformWidth, with a floor of 0.062; for example
        // 0.01 becomes 0.062.
        float[] dashArray = pattern.getDashArray();
        int phase = pattern.getPhase();
        if (dashArray.length == 0 || Float.isInfinite(phase) || Float.isNaN(phase)) {
            return null;
        }

        for (int idx = 0; idx < dashArray.length; ++idx) {
            if (Float.isInfinite(dashArray[idx]) || Float.isNaN(dashArray[idx])) {
                return null;
            }
        }

        for (int i = 0; i < dashArray.length; i++) {
            dashArray[i] = Math.max(transformWidth(dashArray[i]), 0.062F);
        }
        return dashArray;
    }

    private float getClampedLineWidth() {
        final PDGraphicsState state = this.getGraphicsState();
        float lineWidth = transformWidth(state.getLineWidth());

        // Widths above 1000 are divided by 1000, and widths above 10000 by 10000, then truncated
        // and capped at the miter limit. For example, 25000 gives 2, and min(10, 2) is 2.
        if (lineWidth > 10000) {
            lineWidth = Math.min(state.getMiterLimit(), (int) (lineWidth / 10000));
        } else if (lineWidth > 1000) {
            lineWidth = Math.min(state.getMiterLimit(), (int) (lineWidth / 1000));
        }
        return lineWidth;
    }


    /**
     * Sine and cosine are rounded to integers, so only quarter turns rotate exactly. For angle 90,
     * scaleX 50 and scaleY 30 this gives 0 50 -30 0, then the offsets 30 0.
     */
    public ST_Array buildCtm(int angle, double scaleX, double scaleY) {
        double cosVal = Math.round(Math.cos(angle * Math.PI / 180));
        double sinVal = Math.round(Math.sin(angle * Math.PI / 180));

        ST_Array ctm = new ST_Array(scaleX * cosVal, scaleX * sinVal, scaleY * (-sinVal), scaleY * cosVal);

        double[] offset = computeOffset(angle, scaleX, scaleY);
        ctm.add(String.valueOf(offset[0]));
        ctm.add(String.valueOf(offset[1]));
        return ctm;
    }

    /**
     * Shifts the rotated unit box back so that it starts at the origin. At 90° x runs from −scaleY
     * to 0, so x is moved by scaleY. At 180° both axes move. At 270° y is moved by scaleX. Other
     * angles get no offset.
     */
    private double[] computeOffset(int angle, double scaleX, double scaleY) {
        double[] offsets = {0.0d, 0.0d};
        switch (angle) {
            case 90:
                offsets[0] = scaleY;
                break;
            case 180:
                offsets[0] = scaleX;
                offsets[1] = scaleY;
                break;
            case 270:
                offsets[1] = scaleX;
                break;
        }
        return offsets;
    }

    /**
     * Changes the box in place. For 90 and 270, width and height swap and the corner is remapped
     * against the page height or width in millimetres. For 180, the box is mirrored on both axes;
     * for example, on a page 210 mm wide, x 10 with width 50 becomes x 150. Any other value leaves
     * the box unchanged.
     */
    private double[] rotateBox(double[] originBox, int rotation) {
        switch (rotation) {
            case 90:
                double tempW = originBox[2];
                originBox[2] = originBox[3];
                originBox[3] = tempW;
                double tempX = originBox[0];
                originBox[0] = UnitConverter.pointsToMm(pageHeight) - originBox[1] - originBox[2];
                originBox[1] = tempX;
                break;
            case 180:
                originBox[0] = UnitConverter.pointsToMm(pageWidth) - originBox[0] - originBox[2];
                originBox[1] = UnitConverter.pointsToMm(pageHeight) - originBox[1] - originBox[3];
                break;
            case 270:
                double temp = originBox[2];
                originBox[2] = originBox[3];
                originBox[3] = temp;
                double oldX = originBox[0];
                originBox[0] = originBox[1];
                originBox[1] = UnitConverter.pointsToMm(pageWidth) - oldX - originBox[3];
                break;
        }
        return originBox;
    }

    /**
     * Rotates point p about centre c counterclockwise by angle degrees. The radians are held as a
     * float, so results carry float precision.
     */
    private double[] rotatePoint(double pX, double pY, double cX, double cY, double angle) {
        float rotationRadians = (float) Math.toRadians(angle);

        double newX = cX + (pX - cX) * Math.cos(rotationRadians) - (pY - cY) * Math.sin(rotationRadians);
        double newY = cY + (pX - cX) * Math.sin(rotationRadians) + (pY - cY) * Math.cos(rotationRadians);

        return new double[]{newX, newY};
    }

    /**
     * Maps any angle into [0, 360); for example −90 becomes 270 and 450 becomes 90.
     */
    private static double normalizeAngle(double angle) {
        double normalized = angle % 360;
        if (normalized < 0) {
            normalized += 360;
        }
        return normalized;
    }

    /**
     * Uses atan2(shearX, scaleY) rounded to whole degrees. A CTM of [0 1 -1 0] has shearX −1 and
     * scaleY 0, which gives −90 and normalizes to 270.
     */
    private double rotationAngle(final Matrix ctm) {
        //修正后的旋转角度
        int correctedRotation = (int) Math.round(Math.toDegrees(Math.atan2(ctm.getShearX(), ctm.getScaleY())));
        //归一化角度到0 ~ 360 范围内
        return normalizeAngle(correctedRotation);
    }

    /**
     * Empty body: messages are discarded, although callers still build the formatted strings.
     */
    private void log(String message) {

    }

    public ResManager getResManager() {
        return resManager;
    }

    /**
     * Returns the live map; later glyphs keep changing it.
     */
    public Map<Integer, Long> getGlyphOrder() {
        return glyphOrder;
    }


    public Map<Integer, Area> getClipAreas() {
        return clipAreas;
    }

    /**
     * Returns the live list; renderAnnotation clears it, and callers may change what it holds.
     */
    public List<ContentStreamObject> getObjects() {
        return objects;
    }


}
