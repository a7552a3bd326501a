/*
 * Collects fixed pages and stream-layout divs and converts them into OFD page files through the
 * layout engine. It also renders annotations onto existing pages and packages the result. Content
 * given to add and addVPage stays in this class's own lists until parseVirtualPages or parsePage
 * runs. The resource manager, each page engine and the annotation renderer all draw IDs from one
 * counter. That counter's value is written into the document's MaxUnitID after parsing and again
 * on close, and writeTo closes before it flushes and zips the directory.
 */
package com.yh.zenrovo.render;

import java.util.concurrent.atomic.AtomicInteger;
import org.ofdrw.core.basicStructure.doc.CT_PageArea;
import org.ofdrw.core.basicStructure.pageObj.Page;
import org.ofdrw.core.basicType.ST_Box;
import org.ofdrw.core.basicType.ST_Loc;
import org.ofdrw.layout.OFDDoc;
import org.ofdrw.layout.VirtualPage;
import org.ofdrw.layout.edit.Annotation;
import org.ofdrw.layout.edit.AnnotationRender;
import org.ofdrw.layout.engine.SegmentationEngine;
import org.ofdrw.layout.engine.StreamingLayoutAnalyzer;
import org.ofdrw.layout.engine.VPageParseEngine;
import org.ofdrw.pkg.container.DocDir;
import org.ofdrw.layout.element.Div;
import org.ofdrw.reader.PageInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentException;

/**
 * Adds per-page parsing and annotation rendering on top of the layout document. It keeps its own
 * page list, resource manager, annotation renderer and closed flag, and shares the document's
 * unit ID counter so that IDs numbered by the document itself (attachments) never collide.
 */
public class RenderableOfdDoc extends OFDDoc
{
    /**
     * This is the parent's field object itself, read by reflection, so taking an ID here also
     * advances the parent's count.
     */
    private final AtomicInteger unitIdCounter;

    private final ResManager resManager;

    /**
     * Stream-layout divs wait here until parseVirtualPages splits them into pages.
     */
    private final LinkedList<Div> streamQueue = new LinkedList<>();

    /**
     * Fixed pages first, followed by the pages parseVirtualPages builds from the stream queue.
     */
    private final LinkedList<VirtualPage> vPageList = new LinkedList<>();

    /**
     * Created on the first renderAnnotation call. Once it exists, the page-less checks stop
     * throwing.
     */
    private AnnotationRender annotationRender;

    /**
     * Lets close run only once, so writeTo and an explicit close can both be called.
     */
    private boolean closed = false;

    public RenderableOfdDoc(Path outPath)
    {
        // super runs first so the directory exists. The counter is read before the ResManager is
        // built, because the ResManager takes it.
        super(outPath);
        unitIdCounter = documentUnitIdCounter();
        resManager = new ResManager(getOfdDir(), getOfdDir().obtainDocDefault(), unitIdCounter);
    }

    /**
     * 文档自身的对象ID计数器（OFDDoc未公开）
     */
    private AtomicInteger documentUnitIdCounter()
    {
        try
        {
            // The name must match the parent's private field. A missing or inaccessible field
            // makes construction fail with IllegalStateException.
            Field field = OFDDoc.class.getDeclaredField("MaxUnitID");
            field.setAccessible(true);
            return (AtomicInteger) field.get(this);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("无法取得文档对象ID计数器", e);
        }
    }

    public AtomicInteger getUnitIdCounter()
    {
        return unitIdCounter;
    }

    @Override
    public ResManager getResManager()
    {
        return resManager;
    }

    @Override
    public RenderableOfdDoc add(Div item)
    {
        // Items go only to this class's queue and are laid out only by parseVirtualPages.
        streamQueue.add(item);
        return this;
    }

    @Override
    public RenderableOfdDoc addVPage(VirtualPage virtualPage)
    {
        // Stored only; nothing is converted until parseVirtualPages runs.
        vPageList.add(virtualPage);
        return this;
    }

    /**
     * Lays out queued divs, orders and converts every page, then writes the counter's value into
     * MaxUnitID so the document records the highest ID used so far.
     */
    public void parseVirtualPages()
        throws IOException
    {
        // 处理流式布局队列
        if (!streamQueue.isEmpty())
        {
            // Divs are segmented, then analysed into virtual pages, which are appended after the
            // pages already added.
            SegmentationEngine segmentationEngine = new SegmentationEngine(getPageLayout());
            StreamingLayoutAnalyzer streamingAnalyzer =
                new StreamingLayoutAnalyzer(getPageLayout());
            List<VirtualPage> vtmp = streamingAnalyzer.analyze(segmentationEngine.process(streamQueue));
            vPageList.addAll(vtmp);
        }


        // 构建文档
        if (!vPageList.isEmpty())
        {
            // 页面内容按绘制顺序号排列
            for (VirtualPage vPage : vPageList)
            {
                // Canvases sort by their sort number, and any other div counts as 0. List.sort is
                // stable, so equal keys keep insertion order: sort numbers 5, a plain div and 2
                // end up as the div, then 2, then 5.
                vPage.getContent().sort(Comparator.comparingLong(div -> div instanceof Canvas ? ((Canvas) div).getSortNum() : 0L));
            }
            // 逐页转换
            DocDir defaultDoc = getOfdDir().obtainDocDefault();
            VPageParseEngine vPageParseEngine = new VPageParseEngine(getPageLayout(), defaultDoc, resManager, unitIdCounter);
            vPageParseEngine.process(vPageList);
        }
        else if (annotationRender == null && getReader() == null)
        {
            // Having no pages is an error only when there is also no reader and no annotation
            // renderer to work on existing content.
            throw new IllegalStateException(
                "OFD文档中没有页面，无法生成OFD文档");
        }

        // 更新最大ID
        getOfdDocument().getCommonData().setMaxUnitID(unitIdCounter.get());
    }


    /**
     * Converts one virtual page; the engine appends it after the pages converted so far, and its
     * content is returned. A null page returns null when a reader or annotation renderer exists,
     * and throws otherwise. The resource manager is not thread-safe, so conversions run one at a
     * time.
     */
    public synchronized Page parsePage(VirtualPage vp, int pageIdx) throws IOException {
        // Each call builds a fresh engine for a single page.
        if (vp != null) {

            // 逐页转换
            DocDir defaultDoc = getOfdDir().obtainDocDefault();
            VPageParseEngine vPageParseEngine = new VPageParseEngine(getPageLayout(), defaultDoc, resManager, unitIdCounter);
            vPageParseEngine.process(Collections.singletonList(vp));
            try {
                // The converted page is read as the last entry of the document's page list, which
                // depends on process appending it there.
                return defaultDoc.getPages().getByIndex(getOfdDocument().getPages().getPages().size() - 1).getContent();
            } catch (DocumentException e) {
                throw new IOException(e);
            }
        } else if (annotationRender == null && getReader() == null) {
            throw new IllegalStateException(
                "OFD文档中没有页面，无法生成OFD文档");
        } else return null;
    }


    /**
     * The engine creates each page directory when it converts the page, so only the page
     * container is made here.
     */
    public void prebuildPages(int page_count)
    {
        getOfdDir().obtainDocDefault().obtainPages();
    }

    /**
     * 关闭文档（关闭OFDReader流）
     *
     * @throws IOException IO异常
     */
    @Override
    public void close()
        throws IOException
    {
        // A second call returns at once, so the reader is not closed twice.
        if (closed)
        {
            return;
        }
        // MaxUnitID is written again below so that IDs taken after parseVirtualPages, such as by
        // annotation rendering, are recorded.
        closed = true;

        // 更新最大ID
        getOfdDocument().getCommonData().setMaxUnitID(unitIdCounter.get());

        // 关闭读取器
        if (getReader() != null)
        {
            getReader().close();
        }
    }


    /**
     * 写入到输出流（并关闭输出流）
     *
     * @param out 输出流
     * @throws IOException IO异常
     */
    public void writeTo(OutputStream out)
        throws IOException
    {
        try
        {
            // close runs first, so MaxUnitID is current before the directory is flushed and zipped
            // into out.
            close();

            // 重打包输出文件
            getOfdDir().flush();
            getOfdDir().jar(out);
        }
        finally
        {
            // The stream is closed quietly even when packaging fails.
            if (null != out)
            {
                IOUtils.closeQuietly(out);
            }
        }
    }


    /**
     * 清除目录缓存文件
     */
    public void cleanDir()
    {
        if (getOfdDir() != null) {
            getOfdDir().clean();
        }
    }



    /**
     * 渲染批注
     * 解析Annotation内容，生成对应的矢量或图像内容。
     *
     * @param pageNum    页号（从1开始计数，例如：封面为第1页）
     * @param annotation 批注内容
     * @return 批注渲染后的文档
     * @throws IOException 解析发生错误时，抛出的异常
     */
    public RenderableOfdDoc renderAnnotation(int pageNum, Annotation annotation)
            throws IOException {
        if(annotation == null){
            return this;
        }
        // Created lazily and reused for every later annotation.
        if(annotationRender == null){
            annotationRender = new AnnotationRender(getOfdDir().obtainDocDefault(), resManager, unitIdCounter);
        }
        PageInfo pageInfo = getPageInfo(pageNum);
        // 未指定区域的批注使用整个页面作为外观区域
        ST_Box boundary = annotation.getBoundary();
        // A missing boundary, or one with zero width or height, becomes the full physical page box
        // from 0, 0. A page of 210 by 297 gives the box 0, 0, 210, 297.
        if (null == boundary || boundary.getWidth() == 0 || boundary.getHeight() == 0) {
            annotation.setBoundary(new ST_Box(0d, 0d, pageInfo.getSize().getWidth(), pageInfo.getSize().getHeight()));
        }
        annotationRender.render(pageInfo, annotation);

        return this;
    }


    public PageInfo getPageInfo(int pageNum) {
        // Page numbers are 1-based: 0 or less throws, and so does a number past the last page
        // reference. Page 3 reads index 2.
        if(pageNum <= 0){
            throw new NumberFormatException("页码(pageNum)不能小于0: " + pageNum);
        }

        try {
            int pageIdx = pageNum - 1;
            // 取得页引用信息
            List<org.ofdrw.core.basicStructure.pageTree.Page> pageRefs = getOfdDocument().getPages().getPages();
            // 校验页码范围
            if(pageIdx >= pageRefs.size()){
                throw new NumberFormatException(pageNum + "超过最大页码:" + pageRefs.size());
            }
            // 获得页面对应文件相对于OFD文档的路径
            ST_Loc pageRelativeLoc = pageRefs.get(pageIdx).getBaseLoc();
            // 获取页内容对象
            Page pageObj = getOfdDir()
                .obtainDocDefault().getPages().getByIndex(pageIdx)
                .getContent();

            // 再次获取页内容对象，放入PageInfo
            Page pageObj_ori = getOfdDir()
                .obtainDocDefault().getPages().getByIndex(pageIdx)
                .getContent();

            // 获取页面物理大小
            CT_PageArea pageArea = pageObj.getArea();
            // The area is taken from the first loaded page object, while PageInfo receives the
            // second load. A page without its own area falls back to the document-wide page area.
            if(pageArea == null){
                pageArea = getOfdDocument().getCommonData().getPageArea();
            }
            ST_Box size = pageArea.getPhysicalBox();
            // 页码
            int pageNumber = pageIdx;
            // 默认page_n格式
            String resFileName = new ST_Loc(pageRelativeLoc.parent()).getFileName().toLowerCase();

            // The page number starts as the zero-based index. It is replaced when the lowercased
            // directory name is page_ followed by digits, so page_7 gives 7.
            if(resFileName.matches("page_\\d+")){ //匹配 page_N目录格式
                try {
                    // The pattern already requires digits, so this catch matters only for numbers
                    // too large for an int.
                    pageNumber = Integer.parseInt(resFileName.replace("page_", ""));
                } catch (NumberFormatException e){
                    // 不能解析为整型，使用页号作为页码
                }
            }
            // 页引用ID
            return new PageInfo()
                .setIndex(pageNum)
                .setId(pageRefs.get(pageIdx).getID())
                .setObj(pageObj_ori)
                .setSize(size.clone())
                .setPageAbsLoc(pageRelativeLoc)
                .setPageN(pageNumber);
        } catch (FileNotFoundException | DocumentException e) {
            // Missing files and XML parse errors are rethrown unchecked, with the cause kept.
            throw new RuntimeException("OFD解析失败，原因:" + e.getMessage(), e);
        }

    }
}
