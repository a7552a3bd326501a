/*
 * Turns lists of ContentStreamObject items (images and vector paths) into OFD drawing calls. They
 * are drawn either as absolutely placed canvases on a VirtualPage or through the drawer of one
 * annotation, which may also draw extracted text. Each drawn item goes through drawImage, drawPath
 * or drawText. Each of these sets up one DrawContext (boundary, alpha, clips, transform, line and
 * colour styles), issues the draw and closes the context. Page canvases carry the object's sort
 * number, which RenderableOfdDoc uses to order page content. Image and boundary positions are
 * shifted by the object's page origin so they end up relative to the page.
 */
package com.yh.zenrovo.render;

import com.yh.zenrovo.graphics.ContentStreamObject;
import com.yh.zenrovo.graphics.TextObject;
import com.yh.zenrovo.ofd.util.ColorUtil;
import com.yh.zenrovo.ofd.util.UnitConverter;
import org.ofdrw.core.annotation.pageannot.AnnotType;
import org.ofdrw.core.basicType.ST_Array;
import org.ofdrw.core.basicType.ST_Box;
import org.ofdrw.core.graph.pathObj.AbbreviatedData;
import org.ofdrw.core.graph.pathObj.Rule;
import org.ofdrw.core.pageDescription.color.color.CT_Color;
import org.ofdrw.core.pageDescription.color.color.ColorClusterType;
import org.ofdrw.core.pageDescription.drawParam.CT_DrawParam;
import org.ofdrw.core.pageDescription.drawParam.LineCapType;
import org.ofdrw.core.pageDescription.drawParam.LineJoinType;
import org.ofdrw.core.text.TextCode;
import org.ofdrw.core.text.text.CT_Text;
import org.ofdrw.core.text.text.Direction;
import org.ofdrw.layout.Rectangle;
import org.ofdrw.layout.VirtualPage;
import org.ofdrw.layout.element.Position;
import org.ofdrw.layout.element.canvas.FontSetting;
import com.yh.zenrovo.pdf.MarkedTextExtractor;
import com.yh.zenrovo.pdf.PageGraphicsEngine;
import com.yh.zenrovo.pdf.PathConverter;
import com.yh.zenrovo.pdf.PdfTextConverter;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class PageDrawer
{
    /**
     * An object with an image becomes a canvas sized to the image. Otherwise, an object with both
     * a draw parameter and a boundary becomes a canvas sized to the boundary, and an object with
     * neither is skipped. For example, an image at x 120 on an object whose page X is 100 lands at
     * canvas X 20.
     */
    public static void addDrawItems(List<ContentStreamObject> objs, Map<String, Integer> fontLabelMap, VirtualPage vp)
    {
        for (ContentStreamObject obj : objs)
        {
            Img img = obj.getImage();

            if (null != img)
            {
                Canvas canvas = new Canvas(img.getWidth(), img.getHeight());
                // The sort number sets the paint order once RenderableOfdDoc sorts the page
                // content.
                canvas.setSortNum(obj.getSortNum());
                canvas.setPosition(Position.Absolute).setX((img.getX() - obj.getPageX() ))
                    .setY((img.getY() - obj.getPageY()));

                // Drawing waits until the page is laid out. applyBoundary is false because the
                // canvas already carries the object's position and size.
                canvas.setDrawer(ctx ->
                {
                    {
                        drawImage(new DrawContext(ctx), obj,false);
                    }
                });
                vp.add(canvas);
                // An object that carries an image is never also drawn as a path.
                continue;
            }

            CT_DrawParam drawParam = obj.getDrawParam();
            Rectangle b = obj.getBoundary();

            if (drawParam != null && b != null)
            { // Path 对象
                Canvas canvas = new Canvas(b.getWidth(), b.getHeight());
                canvas.setSortNum(obj.getSortNum());
                canvas.setPosition(Position.Absolute).setX(b.getX()-obj.getPageX()).setY(b.getY()-obj.getPageY());
                canvas.setDrawer((context) ->
                {
                    {
                        drawPath(new DrawContext(context), obj,false);
                    }
                });
                vp.add(canvas);
            }
        }
    }

    /**
     * 创建页面批注
     */
    public static Annotation createPageAnnotation(List<ContentStreamObject> objs,PageGraphicsEngine engine)
    {
        // With no extractor, only images and paths are drawn and no text.
        return createAnnotation(objs, null, AnnotType.Path, engine);
    }
    /**
     * The annotation's drawer paints every object into one shared context. It then converts and
     * draws the extractor's text, group by group, when an extractor is given. Each object sets its
     * own boundary (applyBoundary true) because the annotation is a single drawing area, not one
     * canvas per object.
     */
    public static Annotation createAnnotation(List<ContentStreamObject> objs, MarkedTextExtractor extractor, AnnotType type, PageGraphicsEngine engine)
    {
        Annotation annot = new Annotation();
        annot.setType(type);
        // The objects are copied into a new list, so later changes to the caller's list do not
        // change what the deferred drawer paints.
        var drawList = new ArrayList<>(objs);
        annot.setDrawer((canvasContext) ->
        {
            DrawContext context = new DrawContext(canvasContext);
            if (!drawList.isEmpty())
            {

                for (ContentStreamObject obj : drawList)
                {
                    Img img = obj.getImage();
                    if (img != null)
                    {
                        drawImage(context, obj, true);
                        continue;
                    }

                    CT_DrawParam drawParam = obj.getDrawParam();
                    Rectangle b = obj.getBoundary();
                    if (drawParam != null && b != null)
                    { // Path 对象
                        drawPath(context, obj, true);
                    }
                }
            }
            if (extractor != null)
            {
                Map fonts = extractor.getFonts();
                // Text is converted only when the drawer runs. An IOException is rethrown
                // unchecked because the forEach callback cannot throw checked exceptions.
                extractor.getTextGroups().forEach((pdPage, texts) ->
                {
                    try {
                        List<TextObject> textObjects = PdfTextConverter.convertTexts(engine, pdPage, texts, fonts,false);
                        for (TextObject obj : textObjects)
                        {
                            // No clip area is passed, so extractor text is never clipped here.
                            drawText(context,null, obj);
                        }
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });

            }
        });
        return annot;
    }

    /**
     * 创建矢量文本和图像批注内容
     *
     * @param context 签章批注绘制上下文
     * @param clipArea 文本修改区域裁剪路径
     * @param textObject 文本对象
     */
    public static void drawText(DrawContext context, Area clipArea, TextObject textObject)
        throws IOException
    {
        CT_Text text = textObject.getText();
        // 强制跟随 文本修改中修改后的矢量文本和图像的布局，
        context.setBoundary(text.getBoundary());
        // Font
        Font font = textObject.getFont();
        FontSetting fontSetting = new FontSetting(text.getSize(), font);
        fontSetting.setItalic(text.getItalic());
        // Italic comes from the text's own flag or from a font name containing "Italic". The name
        // check can only switch italic on, never off.
        if (font.getName().contains("Italic"))
        {
            fontSetting.setItalic(true);
        }
        // The weight's string form is parsed as an integer. An empty string leaves the font
        // setting's weight untouched.
        String weight = text.getWeight().toString();

        if (!StringUtils.isEmpty(weight))
        {
            fontSetting.setFontWeight(Integer.parseInt(weight));
        }

        Direction charDirection = text.getCharDirection();

        if (null != charDirection)
        {
            // Character and reading directions are passed as integers parsed from their string
            // form, and only when they are present.
            fontSetting.setCharDirection(Integer.parseInt(charDirection.toString()));
        }

        Direction readDirection = text.getReadDirection();

        if (null != readDirection)
        {
            fontSetting.setReadDirection(Integer.parseInt(readDirection.toString()));
        }

        context.setFont(fontSetting);
        //设置填充颜色
        if (text.getFill())
        {
            CT_Color fillColor = text.getFillColor();
            if (null != fillColor)
            {
                // A colour without a colour cluster is handed over as component values converted
                // by ColorUtil. A colour with a cluster is passed on as is.
                if (null == fillColor.getColor())
                {
                    context.setFillColor(ColorUtil.colorToInts(fillColor));
                }
                else
                {
                    context.setFillColor(fillColor.getColor());
                }

                // Alpha is read on a 0 to 255 scale and mapped to 0 to 1, so 128 gives about
                // 0.502.
                context.setGlobalAlpha(fillColor.getAlpha().intValue() / 255.0D);
            }

        }
        //设置笔画颜色
        if (text.getStroke())
        {
            CT_Color strokeColor = text.getStrokeColor();
            if (strokeColor != null)
            {
                if (null == strokeColor.getColor())
                {
                    context.setStrokeColor(ColorUtil.colorToInts(strokeColor));
                }
                else
                {
                    context.setStrokeColor(strokeColor.getColor());
                }

                // When both fill and stroke are set, this stroke alpha replaces the fill alpha set
                // above, since both write the same global alpha.
                context.setGlobalAlpha(strokeColor.getAlpha().intValue() / 255.0D);
            }
        }

        context.setLineWidth(text.getLineWidth());
        context.setMiterLimit(text.getMiterLimit());

        context.setLineCap(text.getCap());

        ST_Array dashPattern = text.getDashPattern();

        if (null != dashPattern)
        {
            context.setLineDash(dashPattern.toDouble());
        }

        context.setLineJoin(text.getJoin());

        // toBox measures the clip box from the boundary set at the start of this method, so that
        // boundary must already be in place here.
        if (null != clipArea)
        {
            AbbreviatedData abbreviatedData = PathConverter.toAbbreviatedData(clipArea);

            if (abbreviatedData != null)
            {
                context
                    .addClip(abbreviatedData, toBox(context, clipArea.getBounds2D()), null);
            }
        }

        ST_Array ctm = text.getCTM();

        if (null != ctm)
        {
            Double[] matrix = ctm.toDouble();
            // The six CTM entries are passed to setTransform in array order.
            context.setTransform(matrix[0], matrix[1], matrix[2], matrix[3], matrix[4], matrix[5]);
        }

        // Only the first TextCode is drawn. Its content and start point are drawn together with
        // its deltas and with the object's glyphs and horizontal scale.
        TextCode textCode = text.getTextCodes().get(0);
        context
            .fillText(textCode.getContent(), textCode.getX(), textCode.getY(), textCode.getDeltaX(), textCode.getDeltaY(), textObject.getGlyphs(), textObject.getHScale());
        // Every draw method closes the context when done, including the shared annotation context
        // between objects.
        context.close();
    }

    /**
     * Returns at once when the object has no image. Alpha is always applied, unlike in drawPath.
     * Each clipping path is added with the object's fill rule, and the image's CTM, when present,
     * places the resource named by image name and resource ID.
     */
    private static void drawImage(DrawContext context, ContentStreamObject obj,boolean applyBoundary)
        throws IOException
    {
        Img img = obj.getImage();
        if (img == null)
        {
            return;
        }

        if (applyBoundary)
        {
            //批注跟随 文本修改中修改后的矢量文本和图像的布局，
            context.setBoundary(img.getX() - obj.getPageX(), img.getY()-obj.getPageY(), img.getWidth(), img.getHeight());
        }

        context.setGlobalAlpha(obj.getGlobalAlpha());

        // clip
        if (!obj.getClippingPaths().isEmpty())
        {
            for (Path2D p2d : obj.getClippingPaths())
            {
                // toBox reads the context's current boundary. With applyBoundary false, it relies
                // on the boundary the context already holds.
                ST_Box boundary = toBox(context, p2d.getBounds2D());
                AbbreviatedData d = PathConverter.toAbbreviatedData(p2d);

                // A clipping path that cannot be converted adds no clip.
                if (d != null)
                {
                    context.addClip(d, boundary, obj.getRule());
                }
            }
        }

        double[] ctm = img.getCtm();
        if (ctm != null)
        {
            context.setTransform(ctm[0], ctm[1], ctm[2], ctm[3], ctm[4], ctm[5]);
        }

        context.drawImage(img.getImageName(), img.getResID());
        context.close();
    }

    /**
     * Sets up the context in a fixed order: transform, boundary, alpha, clips, path data, line
     * style, fill rule, then stroke and fill, and finally closes it. The boundary and draw
     * parameter are dereferenced without checks; both callers test them first.
     */
    private static void drawPath(DrawContext context, ContentStreamObject obj,boolean applyBoundary)
    {
        context.setCTM(obj.getCtm());
        // 边界
        Rectangle b = obj.getBoundary();
        double x = b.getX();
        double y = b.getY();

        CT_DrawParam drawParam = obj.getDrawParam();
        Rule rule = obj.getRule();
        if (applyBoundary)
        {
            context.setBoundary(x - obj.getPageX(),y-obj.getPageY(), b.getWidth(), b.getHeight());
        }

        // 设置默认透明度
        double a = obj.getGlobalAlpha();
        // An alpha of exactly 1.0 is not written, leaving the context's alpha as it is.
        if (a != 1.D)
        {
            context.setGlobalAlpha(a);
        }

        // clip
        if (!obj.getClippingPaths().isEmpty())
        {
            for (Path2D p2d : obj.getClippingPaths())
            {

                // A clipping path with empty bounds hides the whole object. The context is made
                // invisible, the clips added so far are cleared, and the remaining clipping paths
                // are ignored.
                if (p2d.getBounds2D().isEmpty())
                {
                    context.invisible();
                    context.clearClip();
                    break;
                }

                AbbreviatedData d = PathConverter.toAbbreviatedData(p2d);
                if (d != null)
                {
                    context.addClip(d, toBox(context, p2d.getBounds2D()), obj.getRule());
                }
            }
        }



        //线条路径被填充的区域设置,可以设置多个填充区域。只针对线条矢量对象
        AbbreviatedData linePath = PathConverter.toAbbreviatedData(obj.getLinePath());
        // Both the line path and the shading area call setAbbreviatedData. When both exist, the
        // shading area call comes second.
        if (linePath != null)
        {
            context.setAbbreviatedData(linePath);
        }

        //区域十六色、轴向、径向等填充的区域设置,可以设置多个区域。其它矢量对象通用
        if (obj.getPathShadingArea() != null)
        {
            AbbreviatedData shadingArea = PathConverter.toAbbreviatedData(obj.getPathShadingArea());
            if (shadingArea != null)
            {
                context.setAbbreviatedData(shadingArea);
            }
        }

        LineCapType lineCap = drawParam.getCap();
        // Butt caps are not passed on; only other cap types reach the context.
        if (lineCap != null && lineCap != LineCapType.Butt)
        {
            context.setLineCap(lineCap);
        }

        LineJoinType lineJoin = drawParam.getJoin();

        // The miter limit is read only when the join is absent or Miter, the join type that uses
        // it.
        if (null != lineJoin && lineJoin != LineJoinType.Miter)
        {
            context.setLineJoin(lineJoin);
        }
        else
        {
            Double miterLimit = drawParam.getMiterLimit();

            if (null != miterLimit)
            {
                Double roundedMiterLimit = UnitConverter.roundTo4(miterLimit);

                // The limit is compared after UnitConverter.roundTo4. A result equal to 3.528 is
                // not written; any other value is.
                if (roundedMiterLimit != 3.528D)
                {
                    context.setMiterLimit(roundedMiterLimit);
                }
            }
        }

        ST_Array dashPattern = drawParam.getDashPattern();

        if (null != dashPattern)
        {
            Double dashOffset = drawParam.getDashOffset();

            if (null != dashOffset)
            {
                // The dash offset is passed with the pattern only when the draw parameter has one.
                context.setLineDash(dashOffset, dashPattern.toDouble());
            }
            else
            {
                context.setLineDash(dashPattern.toDouble());
            }
        }
        context.setRule(rule);

        CT_Color strokeColor = drawParam.getStrokeColor();

        if (null != strokeColor )
        {
            // Stroke is requested only when the stroke colour has a component value array. A
            // colour given only as a cluster requests no stroke. Values 255, 0, 0 become the int
            // array {255, 0, 0}.
            ST_Array value = strokeColor.getValue();
            if (null!=value)
            {
                Integer[] integers = value.toInt();
                if (null != integers)
                {
                    Stream<Integer> intStream = Arrays.stream(integers);
                    int[] ints = intStream.mapToInt(Integer::valueOf).toArray();
                    context.setStrokeColor(ints);
                    context.stroke();

                    Double lineWidth = drawParam.getLineWidth();
                    if (null != lineWidth)
                    {
                        context.setLineWidth(lineWidth);
                    }

                }
            }

        }
        CT_Color fillColor = drawParam.getFillColor();

        // Fill uses the colour cluster first and falls back to component values. fill is requested
        // whenever a fill colour exists, even if neither source yields a colour.
        if (null != fillColor)
        {
            ColorClusterType color = fillColor.getColor();

            if (null != color)
            {
                context.setFillColor(color);
            } else
            {
                ST_Array value = fillColor.getValue();
                if (null != value)
                {
                    Integer[] values = value.toInt();
                    if (null != values)
                    {
                        Stream<Integer> intStream = Arrays.stream(values);
                        int[] ints = intStream.mapToInt(Integer::valueOf).toArray();
                        context.setFillColor(ints);
                    }
                }
            }
            context.fill();
        }

        // With neither colour present, the context is told explicitly to neither fill nor stroke.
        if (null == fillColor && null == strokeColor)
        {
            context.noFillAndStroke();
        }
        context.close();
    }

    /**
     * Converts a rectangle in points into a box in millimetres whose origin is the boundary's
     * top-left. For example, an X that converts to 30 mm with a boundary top-left X of 10 mm gives
     * a box X of 20 mm. Width and height are converted without any offset.
     */
    private static ST_Box toBox(DrawContext context, Rectangle2D p2d)
    {
        ST_Box boundary = context.getBoundary();
        return new ST_Box(UnitConverter.pointsToMm(p2d.getX()) - boundary.getTopLeftX(), UnitConverter
            .pointsToMm(p2d.getY()) - boundary.getTopLeftY(), UnitConverter.pointsToMm(p2d.getWidth()), UnitConverter
            .pointsToMm(p2d.getHeight()));
    }


    /**
     * Returns false for a null or empty list; otherwise returns whether the list holds the boxed
     * value.
     */
    public static boolean containsInt(int value, List<Integer> intList) {
        if (intList == null || intList.isEmpty()){
            return false;
        }
        else {
            return intList.contains(value);
        }
    }
}
