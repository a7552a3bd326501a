/*
 * Converts one PDF page into OFD content and is meant to run on its own thread. run checks the
 * document, then renderPage builds a PageGraphicsEngine for the page. In vector mode it adds the
 * page's shapes to the VirtualPage; in raster mode it renders the page to JPEG bytes. Text is
 * always added as positioned canvases, made invisible in raster mode. Annotations and link areas
 * go into maps shared with the caller, and finally docContext.parsePage turns the VirtualPage into
 * the result Page. state moves from NEW to RUNNING to DONE or FAILED, and closeDocument makes a
 * task that has not yet run fail at once.
 */
package com.yh.zenrovo.page.render;

import ch.qos.logback.classic.Logger;

import com.yh.zenrovo.common.log.YHLoggerFactory;
import com.yh.zenrovo.graphics.ContentStreamObject;
import com.yh.zenrovo.graphics.TextObject;
import com.yh.zenrovo.ofd.util.PdfOfdConverter;
import org.ofdrw.core.basicStructure.pageObj.Page;
import org.ofdrw.core.basicType.ST_Box;
import org.ofdrw.core.basicType.ST_ID;
import org.ofdrw.core.pageDescription.color.color.CT_Color;
import org.ofdrw.core.pageDescription.drawParam.CT_DrawParam;
import org.ofdrw.core.text.TextCode;
import org.ofdrw.core.text.text.CT_Text;
import com.yh.zenrovo.render.Font;
import org.ofdrw.layout.VirtualPage;
import com.yh.zenrovo.render.Annotation;
import org.ofdrw.layout.element.Position;
import com.yh.zenrovo.render.Canvas;
import com.yh.zenrovo.render.DrawContext;
import com.yh.zenrovo.pdf.MarkedTextExtractor;
import com.yh.zenrovo.pdf.PageGraphicsEngine;
import com.yh.zenrovo.pdf.PdfPageUtils;
import com.yh.zenrovo.pdf.PdfTextConverter;
import com.yh.zenrovo.pdf.TextStateCollector;
import com.yh.zenrovo.render.PageDrawer;
import com.yh.zenrovo.render.RenderableOfdDoc;

import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * @Description: PDF页面转换任务
 */
public class PageRenderTask implements Runnable {
    /**
     * Values of state; getState lets a caller poll whether the task has started, finished or
     * failed.
     */
    public static final int STATE_NEW = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_DONE = 2;
    public static final int STATE_FAILED = 3;
    //状态
    private int state = STATE_NEW;
    /**
     * Zero-based page index, used both for PDF rendering and for the zero-based link map key.
     */
    private int pageIndex;
    private final PDPage page;
    private VirtualPage virtualPage;
    private final Map<String, Font> fonts;
    private PDDocument document;
    private RenderableOfdDoc docContext;
    /**
     * Shared with the caller and written by addAnnotations: annotations are keyed by page index +
     * 1, link areas by the zero-based index.
     */
    private Map<Integer, List<Annotation>> annotationsByPage;
    private Map<Integer, Map<String, Map<String, Object>>> linkInfoByPage;
    /**
     * Set and read only through its accessors; run never changes it.
     */
    private boolean rendered = false;
    /**
     * Stays null until run completes without an exception.
     */
    private Page result;

    /**
     * 是否仅以图片模式生成OFD
     */
    private boolean rasterMode = false;

    /**
     * 图片分辨率
     */
    private float dpi = 96;

    /**
     * 页面渲染器
     */
    private PDFRenderer renderer;

    /**
     * 获取日志对象
     */
    private static final Logger logger = YHLoggerFactory.getLogger(PageRenderTask.class);

    /**
     * 图片内容
     */
    private byte[] imageBytes;

    /**
     * Readable at any time, including while run is still working.
     */
    public int getState() {
        return state;
    }

    /**
     * 页面流转换器
     *
     * @param pageIndex       页面索引
     * @param page            页面
     * @param virtualPage     虚拟页面
     * @param fonts           字体列表
     * @param document        当前文档
     * @param docContext      DOC虚拟器
     * @param linkInfoByPage  每页的连接信息
     * @param annotationsByPage  每页的页面注解信息
     * @param rasterMode      是否仅以图片模式生成OFD
     * @param dpi             图片精度
     */
    public PageRenderTask(int pageIndex,
                          PDPage page, VirtualPage virtualPage, Map<String, Font> fonts, PDDocument document,
                          RenderableOfdDoc docContext, Map<Integer, Map<String, Map<String, Object>>> linkInfoByPage,
                          Map<Integer, List<Annotation>> annotationsByPage, boolean rasterMode, float dpi) {
        this.pageIndex = pageIndex;
        this.page = page;
        this.virtualPage = virtualPage;
        this.fonts = fonts;
        this.document = document;
        this.docContext = docContext;
        this.annotationsByPage = annotationsByPage;
        this.linkInfoByPage = linkInfoByPage;
        this.rasterMode = rasterMode;
        // The resolution can only be raised above 96: a request for 72 keeps 96, while 150 is used
        // as given.
        if (dpi > this.dpi) {
            this.dpi = dpi;
        }
        //若只生成图片OFD则创建页面渲染器，否则无需创建
        if (rasterMode) {
            // The renderer is used only in raster mode, so it is created only then.
            renderer = new PDFRenderer(document);
        }
    }

    /**
     * Sets only page and fonts; document stays null, so run marks such a task failed at once,
     * while collectFonts still works.
     */
    public PageRenderTask(final PDPage page, final Map<String, Font> fonts) {
        super();
        this.page = page;
        this.fonts = fonts;
    }

    /**
     * Any exception from rendering or parsing is logged and leaves state at FAILED and result
     * null.
     */
    @Override
    public void run() {
        try {
            //document被关闭后，表示任务已经超时，直接跳出
            if (null == document) {
                // A null document means closeDocument was called before the task started, so no
                // page work is done.
                this.state = STATE_FAILED;
                logger.debug("任务已超时，pdf文档已被关闭，跳出run");
                return;
            }
            this.state = STATE_RUNNING;

            //转换页面
            this.renderPage(this.page, this.pageIndex, this.virtualPage, this.fonts);

            // Runs even when renderPage returned early because of an interrupt or a just-closed
            // document, parsing whatever the VirtualPage holds.
            this.result = this.docContext.parsePage(this.virtualPage, this.pageIndex);
            // 更新转换结果
            this.state = STATE_DONE;
        } catch (Exception e) {
            logger.error("处理页面【" + pageIndex + "】异常！", e);
            e.printStackTrace();
            this.state = STATE_FAILED;
        }
    }

    /**
     * 收集页面中的字体信息
     */
    public void collectFonts(PDPage page, Map<String, Font> fonts) {
        // Merges the page's fonts into the shared map under the key name_subType_hashCode, for
        // example "SimSun_TrueType_0" for a font with hash 0.
        if (page == null) return;
        List<Font> fontList = PdfPageUtils.getFonts(page);
        if (!fontList.isEmpty()) {
            for (Font font : fontList) {
                String key = font.getName() + "_" + font.getSubType() + "_" + font.getHashCode();
                boolean exists = false;
                for (Map.Entry<String, Font> entry : fonts.entrySet()) {
                    Font existFont = entry.getValue();
                    // 判断已解析的字体中是否存在字体，若存在且已有字体数据更短就替换
                    if (existFont.getHashCode() == font.getHashCode() && font.getHashCode() != 0) {
                        exists = true;
                        if (existFont.getFontData() != null && font.getFontData() != null) {
                            if (existFont.getFontData().length < font.getFontData().length) {
                                // The three-argument replace only takes effect when the new font's
                                // key currently maps to that exact existing font.
                                fonts.replace(key, existFont, font);
                            }
                        }
                    } else {
                        // With hash 0, a font is a duplicate when an existing font has the same
                        // name and subtype, which means the keys match.
                        if (font.getHashCode() == 0) {
                            // 判断已提取的字体中是否存在字体，若存在就不再添加
                            String existKey = existFont.getName() + "_" + existFont.getSubType() + "_" + font.getHashCode();
                            if (existKey.equals(key)) {
                                exists = true;
                            }
                        }
                    }
                }
                // Every existing entry is scanned before this test, so only fonts that match none
                // of them are added.
                if (!exists) {
                    fonts.put(key, font);
                }
            }
        }
    }

    /**
     * 页面流转换器
     *
     * @param page        待转换的页面
     * @param pageNum     页面编号
     * @param virtualPage 虚拟页面
     * @param fonts       字体列表
     */
    public void renderPage(PDPage page, int pageNum, VirtualPage virtualPage, Map<String, Font> fonts) throws IOException {
        //检查线程是否中断
        if (Thread.currentThread().isInterrupted() || null == document) {
            // An interrupted thread or a closed document skips all page work without changing
            // state; run still goes on to parse the page.
            logger.debug("页面渲染不再运行，因为任务已超时，pdf已被关闭，直接返回");
            return;
        }
        //生成页图
        PageGraphicsEngine pageGraphicsEngine = new PageGraphicsEngine(page, docContext.getResManager());
        //调用render方法，生成操作图形对象
        pageGraphicsEngine.renderPageWithContext(this);
        ////////////////////生成图形/////////////////////
        if (!rasterMode) {
            //添加形状(使用：生成OFD)
            this.addShapes(page, virtualPage, pageGraphicsEngine);
        } else {
            // Raster mode renders the whole page to a JPEG at the chosen resolution, and text is
            // still added below as invisible canvases.
            BufferedImage image = null;
            try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                // renderImageWithDPI takes a zero-based page index, so pageNum must be zero-based
                // here.
                image = renderer.renderImageWithDPI(pageNum, dpi, ImageType.RGB);
                ImageIO.write(image, "jpg", stream);
                // Kept for getImageBytes; if rendering or encoding fails, the error is printed and
                // imageBytes stays null.
                imageBytes = stream.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != image) {
                    // Disposes of a graphics context obtained from the rendered image once the
                    // bytes have been written.
                    image.getGraphics().dispose();
                }
            }
        }
        ////////////////////文本处理/////////////////////
        // 添加文字
        this.addTextBoxes(pageNum, fonts, pageGraphicsEngine);
        ////////////////////获取注解信息/////////////////////
        if (!rasterMode) {
            // 添加注解
            this.addAnnotations(page, pageNum, pageGraphicsEngine);
        }
        //释放资源
        pageGraphicsEngine = null;
    }

    /**
     * 添加文本框
     *
     * @param pageNum             页面索引
     * @param fonts               字体
     * @param pageGraphicsEngine  页面渲染器
     */
    private void addTextBoxes(int pageNum, Map<String, Font> fonts, PageGraphicsEngine pageGraphicsEngine) throws IOException {
        // Collects the text positions of this page from the document and groups them with their
        // paths; each group becomes one or more TextObjects.
        TextStateCollector collector = new TextStateCollector(document, pageNum);
        collector.getPositionStates().forEach((positions, paths) -> {
            try {
                // 生成文本
                List<TextObject> textObjects = PdfTextConverter.convertTexts(pageGraphicsEngine, positions, paths, fonts, false);
                // Each text object becomes its own canvas, so the document's text is added one
                // object at a time.
                for (TextObject textObject : textObjects) {
                    // 若生成纯图片版OFD，设置文本为透明
                    if (rasterMode) {
                        // In raster mode the text is neither filled nor stroked, so it adds no
                        // visible marks over the page image.
                        textObject.getText().setFill(false);
                        textObject.getText().setFillColor(CT_Color.rgb(255, 255, 255));
                        textObject.getText().setStroke(false);
                        textObject.getText().setStrokeColor(CT_Color.rgb(255, 255, 255));
                    }
                    // The first clip area found among the text's rendering-mode hash codes is
                    // used; if none is found, null is passed to the drawer.
                    Area clipArea = null;
                    for (int mode : textObject.getRenderingModeHashCode()) {
                        clipArea = pageGraphicsEngine.getClipAreas().get(mode);
                        if (clipArea != null) {
                            break;
                        }
                    }
                    addTextElement(textObject, clipArea);
                }
            } catch (IOException e) {
                // The lambda cannot throw checked exceptions, so an IOException is wrapped; it
                // escapes renderPage, and run marks the task failed.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * 添加文字
     *
     * @param textObject 页面文字对象
     * @param clipArea   表示从路径获得的形状边界的 Area 对象
     */
    private void addTextElement(TextObject textObject, Area clipArea) {
        // Only the first text code is checked, and text whose content trims to empty adds no
        // canvas.
        CT_Text text = textObject.getText();
        // 跳过空文字
        TextCode textCode = text.getTextCodes().get(0);
        if (textCode.getContent().trim().isEmpty()) {
            return;
        }
        ST_Box box = text.getBoundary();
        // The canvas takes the text boundary's size and absolute top-left position, so the text
        // draws in the same place as on the PDF page.
        Canvas canvas = (Canvas) new Canvas(
                box.getWidth(),
                box.getHeight())
                .setPosition(Position.Absolute)
                .setX(box.getTopLeftX())
                .setY(box.getTopLeftY());
        // The sort number carries the text's stacking order among the page's drawn objects.
        canvas.setSortNum(textObject.getSortNum());
        // clipArea and textObject are captured and used only when the canvas's drawer is later
        // invoked.
        canvas.setDrawer(context -> PageDrawer.drawText(new DrawContext(context), clipArea, textObject));
        virtualPage.add(canvas);
    }

    private void addShapes(PDPage page, VirtualPage virtualPage, PageGraphicsEngine pageGraphicsEngine) throws IOException {
        // The engine's drawn objects are passed as a raw List, with null as the second argument to
        // addDrawItems.
        List shapes = pageGraphicsEngine.getObjects();
        if (!shapes.isEmpty()) {
            PageDrawer.addDrawItems(shapes, null, virtualPage);
        }
    }


    private void addAnnotations(PDPage page, int pageNum, PageGraphicsEngine pageGraphicsEngine) throws IOException {
        // Link annotations and all other annotations are handled separately.
        List<PDAnnotation> annotations = page.getAnnotations();
        if (annotations != null && !annotations.isEmpty()) {
            MarkedTextExtractor extractor = new MarkedTextExtractor();
            List<Annotation> annotationList = new ArrayList<>();
            for (PDAnnotation annotation : annotations) {
                if (annotation instanceof PDAnnotationLink) {
                    // For every link annotation the link areas of the whole page are gathered
                    // again and stored under the same zero-based key, so the last result stays.
                    Map<String, Map<String, Object>> linkAreas = PdfPageUtils.getLinkAreas(page);
                    linkInfoByPage.put(pageNum, linkAreas);
                } else {
                    // 注释外观中的文字由提取器收集后随注释绘制
                    extractor.extractPage(page);
                    // The extractor first reads the page, then the annotation, before the
                    // annotation is converted.
                    extractor.extractAnnotation(annotation);
                    Annotation converted = PdfOfdConverter.toAnnotation(annotation, pageGraphicsEngine, extractor);
                    annotationList.add(converted);
                }
            }
            if (!annotationList.isEmpty()) {
                // Stored under the one-based page number, so page index 0 is stored under key 1;
                // pages whose annotations are all links add no entry.
                annotationsByPage.put(pageNum + 1, annotationList);
            }
        }
    }

    /**
     * Gives each non-null draw parameter the next ID from the resource manager's shared counter
     * and registers it there.
     */
    private void applyDrawParams(List<ContentStreamObject> infos) {
        if (!infos.isEmpty()) {
            for (ContentStreamObject info : infos) {
                CT_DrawParam drawParam = info.getDrawParam();
                if (drawParam != null) {
                    ST_ID gId = new ST_ID(docContext.getResManager().getMaxUnitID().incrementAndGet());
                    drawParam.setID(gId);
                    docContext.getResManager().addDrawParam(drawParam);
                }
            }
        }
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public Page getResult() {
        return result;
    }

    public boolean getRendered() {
        return rendered;
    }

    public void setRendered(boolean rendered) {
        this.rendered = rendered;
    }

    /**
     * 关闭pdf文档
     */
    public void closeDocument() {
        // Only clears this task's reference; a task that has not started then fails in run, and
        // renderPage stops before doing work.
        this.document = null;
    }

    /**
     * 获取pdf文档对象
     */
    public PDDocument getDocument() {
        return this.document;
    }

    /**
     * 获取图片内容（仅图片模式生成OFD会有）
     */
    public byte[] getImageBytes() {
        // Null unless raster mode was on and the JPEG was written successfully.
        return imageBytes;
    }

}
