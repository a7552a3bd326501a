/*
 * Collects the state of one page object through chained setters and writes it out on close() as
 * one ofdrw page object. Exactly one kind is written, in this order of precedence: an image if a
 * resource ID was set, otherwise text if fillText was called, otherwise a path if path data was
 * set. Graphic state shared by all three kinds (boundary, CTM, clips, alpha, line style) is added
 * in apply, and reset then clears everything except the boundary. The page block, the object ID
 * counter and the resource manager are read from the wrapped ofdrw context, so new IDs follow on
 * from objects that ofdrw itself writes on the same page.
 */
package com.yh.zenrovo.render;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.ofdrw.core.basicStructure.pageObj.layer.block.CT_PageBlock;
import org.ofdrw.core.basicStructure.pageObj.layer.block.ImageObject;
import org.ofdrw.core.basicStructure.pageObj.layer.block.PathObject;
import org.ofdrw.core.basicStructure.pageObj.layer.block.TextObject;
import org.ofdrw.core.basicType.ST_Array;
import org.ofdrw.core.basicType.ST_Box;
import org.ofdrw.core.basicType.ST_ID;
import org.ofdrw.core.basicType.ST_RefID;
import org.ofdrw.core.graph.pathObj.AbbreviatedData;
import org.ofdrw.core.graph.pathObj.CT_Path;
import org.ofdrw.core.graph.pathObj.Rule;
import org.ofdrw.core.pageDescription.CT_GraphicUnit;
import org.ofdrw.core.pageDescription.clips.Area;
import org.ofdrw.core.pageDescription.clips.CT_Clip;
import org.ofdrw.core.pageDescription.clips.Clips;
import org.ofdrw.core.pageDescription.color.color.CT_Color;
import org.ofdrw.core.pageDescription.color.color.ColorClusterType;
import org.ofdrw.core.pageDescription.drawParam.LineCapType;
import org.ofdrw.core.pageDescription.drawParam.LineJoinType;
import org.ofdrw.core.text.CT_CGTransform;
import org.ofdrw.core.text.TextCode;
import org.ofdrw.core.text.text.Weight;
import org.ofdrw.layout.element.canvas.FontSetting;

/**
 * 绘制上下文：记录一个页面对象的边界、变换、裁剪、线型、颜色，以及图像资源ID或文字，
 * close 时以 ofdrw 的页面对象（PathObject / ImageObject / TextObject）写入画布所在的页块，随后可绘制下一个对象。
 * <p>
 * ofdrw 的画布上下文只能按路径、图像文件和字符串绘制，不能按资源ID、字形索引或逐对象裁剪绘制，
 * 因此从它取得页块、边界、对象ID计数器和资源管理器后由本类生成页面对象。
 */
public class DrawContext {

    /**
     * Page block that close() appends each finished object to.
     */
    private final CT_PageBlock container;

    /**
     * The same counter object as the ofdrw context's. Each close() takes the next value, even when
     * nothing is set and no object is written.
     */
    private final AtomicInteger maxUnitID;

    private final org.ofdrw.layout.engine.ResManager resManager;

    /**
     * Starts as the ofdrw context's boundary. reset() does not clear it, so later objects keep it
     * until setBoundary is called again.
     */
    private ST_Box boundary;

    private ST_Array ctm;

    private Clips clips;

    /**
     * Only invisible() sets this to false, and only reset() sets it back to true.
     */
    private boolean visible = true;

    private Double globalAlpha;

    private AbbreviatedData abbreviatedData;

    private Rule rule;

    private CT_Color strokeColor;

    private CT_Color fillColor;

    /**
     * Used directly by path objects. Text is stroked only when this flag is set and a stroke
     * colour is also present.
     */
    private boolean stroke;

    /**
     * Used only by path objects; text decides whether to fill from the fill colour and the stroke
     * flag instead.
     */
    private boolean fill;

    private Double lineWidth;

    private LineCapType lineCap;

    private LineJoinType lineJoin;

    private Double miterLimit;

    private Double dashOffset;

    private Double[] dashPattern;

    private FontSetting font;

    private ST_ID imageId;

    private TextCode textCode;

    /**
     * Glyph indices for the whole text string; they are written only when both this array and the
     * content are non-empty.
     */
    private ST_Array glyphs;

    private Double hScale;

    /**
     * @param canvasContext ofdrw 为画布或批注创建的绘制上下文
     */
    public DrawContext(org.ofdrw.layout.element.canvas.DrawContext canvasContext) {
        // Field names must match the private fields of the ofdrw DrawContext. If any name is
        // absent, construction fails with IllegalStateException.
        this.container = (CT_PageBlock) field(canvasContext, "container");
        this.boundary = (ST_Box) field(canvasContext, "boundary");
        this.maxUnitID = (AtomicInteger) field(canvasContext, "maxUnitID");
        this.resManager = (org.ofdrw.layout.engine.ResManager) field(canvasContext, "resManager");
    }

    private static Object field(Object target, String name) {
        try {
            // getDeclaredField only finds fields declared on that exact class, not on its
            // superclasses.
            Field field = org.ofdrw.layout.element.canvas.DrawContext.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("无法读取画布绘制上下文", e);
        }
    }

    public ST_Box getBoundary() {
        return boundary;
    }

    public DrawContext setBoundary(ST_Box boundary) {
        this.boundary = boundary;
        return this;
    }

    public DrawContext setBoundary(double x, double y, double width, double height) {
        return setBoundary(new ST_Box(x, y, width, height));
    }

    public DrawContext setCTM(ST_Array ctm) {
        this.ctm = ctm;
        return this;
    }

    public DrawContext setTransform(double a, double b, double c, double d, double e, double f) {
        return setCTM(new ST_Array(a, b, c, d, e, f));
    }

    /**
     * 增加一个裁剪区（boundary 为裁剪路径相对于对象边界的位置）
     */
    public DrawContext addClip(AbbreviatedData data, ST_Box boundary, Rule rule) {
        // The boundary goes on the clip path itself. The rule is set only when it is non-null,
        // otherwise the path keeps its default.
        CT_Path path = new CT_Path().setAbbreviatedData(data);
        path.setBoundary(boundary);
        if (null != rule) {
            path.setRule(rule);
        }
        // Each call adds a separate CT_Clip to the same Clips, so calling it twice gives the
        // object two clip entries.
        if (null == clips) {
            clips = new Clips();
        }
        clips.addClip(new CT_Clip().addArea(new Area().setClipObj(path)));
        return this;
    }

    public DrawContext clearClip() {
        // Replaces the collection instead of emptying it, so an object already written keeps the
        // Clips it was given.
        clips = null;
        return this;
    }

    /**
     * 对象不可见（裁剪区为空时）
     */
    public DrawContext invisible() {
        visible = false;
        return this;
    }

    public DrawContext setGlobalAlpha(Double alpha) {
        this.globalAlpha = alpha;
        return this;
    }

    public DrawContext setAbbreviatedData(AbbreviatedData data) {
        this.abbreviatedData = data;
        return this;
    }

    public DrawContext setRule(Rule rule) {
        this.rule = rule;
        return this;
    }

    public DrawContext setStrokeColor(int[] rgb) {
        this.strokeColor = CT_Color.rgb(rgb);
        return this;
    }

    public DrawContext setStrokeColor(ColorClusterType color) {
        this.strokeColor = new CT_Color(color);
        return this;
    }

    public DrawContext setFillColor(int[] rgb) {
        this.fillColor = CT_Color.rgb(rgb);
        return this;
    }

    public DrawContext setFillColor(ColorClusterType color) {
        this.fillColor = new CT_Color(color);
        return this;
    }

    public DrawContext stroke() {
        this.stroke = true;
        return this;
    }

    public DrawContext fill() {
        this.fill = true;
        return this;
    }

    public DrawContext noFillAndStroke() {
        this.stroke = false;
        this.fill = false;
        return this;
    }

    public DrawContext setLineWidth(Double lineWidth) {
        this.lineWidth = lineWidth;
        return this;
    }

    public DrawContext setLineCap(LineCapType lineCap) {
        this.lineCap = lineCap;
        return this;
    }

    public DrawContext setLineJoin(LineJoinType lineJoin) {
        this.lineJoin = lineJoin;
        return this;
    }

    public DrawContext setMiterLimit(Double miterLimit) {
        this.miterLimit = miterLimit;
        return this;
    }

    public DrawContext setLineDash(Double offset, Double[] pattern) {
        this.dashOffset = offset;
        this.dashPattern = pattern;
        return this;
    }

    public DrawContext setLineDash(Double... pattern) {
        // Passes a null offset, so apply writes the pattern but no DashOffset.
        return setLineDash(null, pattern);
    }

    public DrawContext setFont(FontSetting font) {
        this.font = font;
        return this;
    }

    /**
     * 绘制已加入文档资源的图像
     */
    public DrawContext drawImage(String imageName, ST_ID resourceId) {
        // Only the resource ID is kept; the image must already have been added to the document's
        // resources.
        this.imageId = resourceId;
        return this;
    }

    /**
     * 绘制文字（可带字形索引与横向缩放）
     */
    public DrawContext fillText(String content, Double x, Double y, ST_Array deltaX, ST_Array deltaY, ST_Array glyphs, Double hScale) {
        // Replaces any earlier text. Only the last fillText before close() is written.
        this.textCode = new TextCode().setContent(content).setX(x).setY(y);
        if (null != deltaX) {
            textCode.setDeltaX(deltaX);
        }
        if (null != deltaY) {
            textCode.setDeltaY(deltaY);
        }
        this.glyphs = glyphs;
        this.hScale = hScale;
        return this;
    }

    /**
     * 写出当前对象并清空对象状态
     */
    public void close() {
        // The ID is drawn before the kind is chosen, so one value is used up per close() call.
        ST_ID id = new ST_ID(maxUnitID.incrementAndGet());
        if (null != imageId) {
            ImageObject image = new ImageObject(id);
            image.setResourceID(new ST_RefID(imageId));
            container.addPageBlock(apply(image));
        } else if (null != textCode) {
            TextObject text = new TextObject(id);
            try {
                // A font must have been set with setFont before closing a text object, because its
                // font, size, style and weight are read here. The resource manager returns the ID
                // of the font resource to reference.
                text.setFont(new ST_RefID(resManager.addFont(font.getFont())));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            text.setSize(font.getFontSize());
            if (font.isItalic()) {
                text.setItalic(true);
            }
            // Weight 400 is the default and is left out. For example, 700 is written as Weight
            // "700".
            if (null != font.getFontWeight() && font.getFontWeight() != 400) {
                text.setWeight(Weight.getInstance(String.valueOf(font.getFontWeight())));
            }
            if (null != hScale && hScale != 1d) {
                text.setHScale(hScale);
            }
            // Text is filled when a fill colour is given or when it is not stroked. Plain text
            // with no colours is therefore filled, and stroke-only text without a fill colour is
            // not.
            text.setFill(null != fillColor || !stroke);
            if (null != fillColor) {
                text.setFillColor(fillColor);
            }
            if (stroke && null != strokeColor) {
                text.setStroke(true);
                text.setStrokeColor(strokeColor);
            }
            // One transform maps the whole string to the glyph list. For example, content "AB"
            // with glyphs [12 34] gives CodePosition 0, CodeCount 2 and GlyphCount 2.
            if (null != glyphs && glyphs.size() > 0 && !textCode.getContent().isEmpty()) {
                text.addCGTransform(new CT_CGTransform().setCodePosition(0).setCodeCount(textCode.getContent().length())
                        .setGlyphCount(glyphs.size()).setGlyphs(glyphs));
            }
            text.addTextCode(textCode);
            container.addPageBlock(apply(text));
        } else if (null != abbreviatedData) {
            PathObject path = new PathObject(id);
            path.setAbbreviatedData(abbreviatedData);
            path.setStroke(stroke);
            path.setFill(fill);
            if (null != rule) {
                path.setRule(rule);
            }
            if (null != strokeColor) {
                path.setStrokeColor(strokeColor);
            }
            if (null != fillColor) {
                path.setFillColor(fillColor);
            }
            container.addPageBlock(apply(path));
        }
        // Runs after every close(), including one that wrote nothing.
        reset();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private <T extends CT_GraphicUnit> T apply(T unit) {
        unit.setBoundary(boundary);
        if (null != ctm) {
            unit.setCTM(ctm);
        }
        if (!visible) {
            unit.setVisible(false);
        }
        // Alpha is only written below 1 and is scaled to 0–255. For example, 0.5 becomes
        // round(127.5) = 128.
        if (null != globalAlpha && globalAlpha < 1d) {
            unit.setAlpha((int) Math.round(globalAlpha * 255));
        }
        if (null != lineWidth) {
            unit.setLineWidth(lineWidth);
        }
        if (null != lineCap) {
            unit.setCap(lineCap);
        }
        if (null != lineJoin) {
            unit.setJoin(lineJoin);
        }
        if (null != miterLimit) {
            unit.setMiterLimit(miterLimit);
        }
        if (null != dashPattern) {
            unit.setDashPattern(new ST_Array((Object[]) dashPattern));
            // The offset is written only together with a pattern.
            if (null != dashOffset) {
                unit.setDashOffset(dashOffset);
            }
        }
        if (null != clips) {
            unit.setClips(clips);
        }
        return unit;
    }

    /**
     * The boundary, container, counter and resource manager are kept, so the same context can
     * write the next object on the same page block.
     */
    private void reset() {
        ctm = null;
        clips = null;
        visible = true;
        globalAlpha = null;
        abbreviatedData = null;
        rule = null;
        strokeColor = null;
        fillColor = null;
        stroke = false;
        fill = false;
        lineWidth = null;
        lineCap = null;
        lineJoin = null;
        miterLimit = null;
        dashOffset = null;
        dashPattern = null;
        font = null;
        imageId = null;
        textCode = null;
        glyphs = null;
        hScale = null;
    }
}
