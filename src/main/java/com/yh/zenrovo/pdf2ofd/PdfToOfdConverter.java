/*
 * Converts one or more PDF files into a single OFD package written to an output stream. convert
 * merges the inputs with PDFBox into one document, and writeOfd builds the OFD from it in stages:
 * document info first, then page rendering through PageRenderTask, then page actions, text links,
 * annotations, attachments, permissions, the open action, view preferences and outlines. Rendering
 * fills the shared maps annotationsByPage and linkTargetsByPage, which the metadata step reads
 * afterwards, so every page must finish rendering before that step begins. When
 * OfdConstants.verbose is true, pages render on a shared scheduled pool and the converter waits
 * for all of them; otherwise they render one by one on the calling thread.
 */
package com.yh.zenrovo.pdf2ofd;

import com.yh.zenrovo.common.license.LicenseVerifier;
import com.yh.zenrovo.common.license.LicensedProcess;
import com.yh.zenrovo.common.license.ProductFeature;
import com.yh.zenrovo.common.util.DocumentUtils;
import com.yh.zenrovo.common.enums.CacheType;
import com.yh.zenrovo.constants.OfdConstants;
import com.yh.zenrovo.ofd.util.OfdUtils;
import com.yh.zenrovo.ofd.util.PdfOfdConverter;
import com.yh.zenrovo.page.render.PageRenderTask;
import com.yh.zenrovo.pdf.PdfPageUtils;
import com.yh.zenrovo.render.Font;
import com.yh.zenrovo.render.RenderableOfdDoc;
import com.yh.zenrovo.util.ZipUtils;
import org.ofdrw.core.action.Actions;
import org.ofdrw.core.action.CT_Action;
import org.ofdrw.core.action.EventType;
import org.ofdrw.core.action.actionType.OFDAction;
import org.ofdrw.core.action.actionType.actionGoto.CT_Dest;
import org.ofdrw.core.action.actionType.actionGoto.Goto;
import org.ofdrw.core.basicStructure.doc.Document;
import org.ofdrw.core.basicStructure.doc.permission.CT_Permission;
import org.ofdrw.core.basicStructure.doc.vpreferences.CT_VPreferences;
import org.ofdrw.core.basicStructure.ofd.docInfo.CT_DocInfo;
import org.ofdrw.core.basicStructure.outlines.Outlines;
import org.ofdrw.core.basicStructure.pageObj.layer.CT_Layer;
import org.ofdrw.core.basicStructure.pageObj.layer.PageBlockType;
import org.ofdrw.core.basicStructure.pageObj.layer.block.CT_PageBlock;
import org.ofdrw.core.basicStructure.pageObj.layer.block.PathObject;
import org.ofdrw.core.basicStructure.pageObj.layer.block.TextObject;
import org.ofdrw.core.basicStructure.pageTree.Page;
import org.ofdrw.core.text.TextCode;
import org.ofdrw.layout.PageLayout;
import org.ofdrw.layout.VirtualPage;
import com.yh.zenrovo.render.Annotation;
import com.yh.zenrovo.render.Attachment;
import org.ofdrw.pkg.container.PagesDir;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;

/**
 * Per-conversion state lives in instance fields that convert reassigns on each call. The taskId
 * given to the constructor goes to the licensed base class and to every license check made during
 * conversion.
 */
public class PdfToOfdConverter extends LicensedProcess {
    static {
        // 关闭commons-logging日志
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
    }

    /**
     * 源文档
     */
    private PDDocument sourceDocument;
    /**
     * 合并进来的各个源文档，合并后的文档仍引用它们的数据，关闭合并文档时一并关闭
     */
    private final List<PDDocument> mergedSources = new ArrayList<>();
    /**
     * OFD写入器
     */
    private RenderableOfdDoc ofdWriter;
    private String sourceName;
    // 每一页的注解
    private Map<Integer, List<Annotation>> annotationsByPage = new ConcurrentHashMap<>();

    // 每一页的链接区域：矩形、动作和目标
    private Map<Integer, Map<String, Map<String, Object>>> linkTargetsByPage = new ConcurrentHashMap<>();

    /**
     * Static, so every converter instance shares one pool; the first constructor call creates it
     * and later instances reuse it.
     */
    private static ScheduledExecutorService executor;

    /**
     * Passed to LicenseVerifier.checkLicense, before page rendering and again before the metadata
     * copy.
     */
    private String taskId;

    public PdfToOfdConverter(String taskId) {
        super(taskId);
        this.taskId = taskId;
        // The pool has 16 threads and is built only when the field is still null. Its threads are
        // daemons, so idle pool threads do not keep the JVM running.
        if (null == executor) {
            executor = new ScheduledThreadPoolExecutor(16, new BasicThreadFactory.Builder()
                    .namingPattern("convertor-schedule-pool-%d").daemon(true).build());
        }
    }

    /**
     * Returns true only after the OFD has been written to out; any exception is printed and turned
     * into false. Page order in the result follows the order of the source list, output is the
     * location handed to the OFD container, and out receives the final package.
     */
    public boolean convert(List<Path> source, Path output, OutputStream out) {
        try {
            // 1. 加载PDF文档
            if (!mergeSources(source)) {
                return false;
            }

            // 直接输出
            writeOfd(output, out);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on success and on failure, so sources that were loaded before a mid-merge
            // failure are still closed.
            closeSource();
        }
    }

    /**
     * 加载并合并PDF文档
     *
     * @param source 源Pdf路径
     * @return 是否加载成功
     */
    private boolean mergeSources(List<Path> source) throws IOException {
        // An empty target document, filled by appending each source in list order. For example,
        // two files of 3 and 2 pages become indices 0 to 4, and the second file's first page lands
        // at index 3.
        sourceDocument = new PDDocument();
        PDFMergerUtility merger = new PDFMergerUtility();
        for (Path p : source) {
            // If a load throws, the exception reaches convert, which returns false; sources
            // already in mergedSources are then closed by closeSource.
            PDDocument srcDoc = PDDocument.load(p.toFile());
            // The merged document reads page content from the source, so each source stays open
            // until closeSource.
            mergedSources.add(srcDoc);
            merger.appendDocument(sourceDocument, srcDoc);
        }
        return sourceDocument != null;
    }

    /**
     * 关闭PDF文档
     */
    private void closeSource() {
        // A failed close is only printed, so one failure does not stop the remaining documents
        // from being closed.
        if (sourceDocument != null) {
            try {
                sourceDocument.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        for (PDDocument srcDoc : mergedSources) {
            try {
                srcDoc.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Emptying the list means a later convert on the same instance does not close these
        // documents a second time.
        mergedSources.clear();
    }

    /**
     * 写入ofd文件
     *
     * @param output ofd文件
     */
    private void writeOfd(Path output, OutputStream out) throws Exception {
        // A scratch directory under the PDF_TO_OFD cache, made unique with a random id;
        // attachments are extracted into it, and it is deleted in the finally block.
        final Path tmpWorkDir = Paths.get(DocumentUtils.getCacheDir(getName(), CacheType.PDF_TO_OFD), DocumentUtils.randomId());
        try {
            Files.createDirectories(tmpWorkDir);
            // 新建OFD容器（文件系统方式）
            ofdWriter = new RenderableOfdDoc(output);

            Document ofdDocument = ofdWriter.getOfdDocument();
            // 转换文档属性
            CT_DocInfo docInfo = PdfOfdConverter.toDocInfo(sourceDocument.getDocumentInformation());
            // Document info such as title and author is copied before any page is created.
            ofdWriter.getOfdDir().getOfd().getDocBody().setDocInfo(docInfo);

            // 解析页面
            convertPages();

            // In verbose mode the pages were prebuilt by prebuildPages instead. This step runs
            // before copyDocumentMeta, which reads the OFD page list to map page indexes to page
            // ids.
            if (OfdConstants.verbose == false) {
                ofdWriter.parseVirtualPages();
            }

            // 复制文档信息
            copyDocumentMeta(ofdDocument, tmpWorkDir);

            // Writing happens only after pages and metadata are complete, because the package is
            // serialized in this single call.
            ofdWriter.writeTo(out);
        } finally {
            // Cleanup runs even if conversion failed; cleanDir is called only when the writer was
            // actually constructed.
            ZipUtils.deleteRecursively(tmpWorkDir.toString());
            if (null != ofdWriter) {
                ofdWriter.cleanDir();
            }
        }

    }

    /**
     * 解析页面内容
     *
     * @throws Exception 解析异常
     */
    private void convertPages() throws Exception {
        // 1. PDF页面渲染
        PDPageTree pageTree = sourceDocument.getPages();
        // The license is checked before any page content is read.
        LicenseVerifier.checkLicense(taskId, ProductFeature.PDF_TO_OFD);

        List<PDSignature> signatures = sourceDocument.getSignatureDictionaries();
        handleSignatures(signatures);

        // An empty PDF adds no pages, but writeOfd still goes on to copy the document metadata and
        // write the package.
        if (pageTree.getCount() <= 0) {
            System.err.println("Source pdf page is empty");
            return;
        }

        // 取第一页信息设置默认页大小
        final int pageCount = pageTree.getCount();
        // The first page's art box sets the default OFD page size. Each page still gets its own
        // layout later, in the render loop.
        final PDRectangle firstPageArtBox = PdfPageUtils.getFirstPageArtBox(sourceDocument);
        PageLayout pageLayout = new PageLayout(
                OfdUtils.pointsToMmRounded(firstPageArtBox.getWidth()),
                OfdUtils.pointsToMmRounded(firstPageArtBox.getHeight())
        );
        // 设置页面布局信息
        ofdWriter.setDefaultPageLayout(pageLayout);

        // One font map is shared by every render task, so a font gathered here can be reused by
        // all pages.
        final Map<String, Font> xobjectType = new HashMap<>();
        // 提前完成字体收集
        if (OfdConstants.verbose == false) {
            for (PDPage docPage : pageTree) {
                new PageRenderTask(docPage, xobjectType).collectFonts(docPage, xobjectType);
            }
        } else {
            final PDPage docPage = pageTree.get(0);
            new PageRenderTask(docPage, xobjectType).collectFonts(docPage, xobjectType);
        }

        // Pages are created up front because pool tasks can finish in any order, while the OFD
        // page order must match the PDF page order.
        if (OfdConstants.verbose) {
            // 多线程时提前生成页面，保证页面顺序
            ofdWriter.prebuildPages(pageCount);
        }

        List<PageRenderTask> pageRenderTasks = new ArrayList<>();
        VirtualPage lastVPage = null;

        // Pages are visited in document order. The zero-based index from indexOf is the key the
        // tasks use in linkTargetsByPage and annotationsByPage.
        for (PDPage docPage : pageTree) {
            // 页面序号
            final int pageIndex = pageTree.indexOf(docPage);
            // 2.1 转换页面尺寸/大小
            PageLayout pageLayout_ = PdfPageUtils.getPageLayout(docPage);
            // 2.2 新建虚拟页面对象供渲染
            VirtualPage vPage = new VirtualPage(pageLayout_);
            // 2.3 将页面对象纳入虚拟页面
            ofdWriter.addVPage(vPage);

            /**
             * 3. 新建任务
             */
            PageRenderTask pageRenderTask = new PageRenderTask(pageIndex, docPage, vPage, xobjectType,
                    sourceDocument, ofdWriter, linkTargetsByPage, annotationsByPage, false, 0.0F);
            // In verbose mode each task is scheduled with zero delay and kept in a list so its
            // state can be polled; otherwise the page renders synchronously before the next page
            // starts.
            if (OfdConstants.verbose) {
                pageRenderTasks.add(pageRenderTask);
                executor.schedule(pageRenderTask, 0L, TimeUnit.MILLISECONDS);
            } else {
                /**
                 * 2.4 渲染页面
                 */
                pageRenderTask.renderPage(docPage, pageIndex, vPage, xobjectType);
            }
        }

        // Loops until every task reports state 2 or 3, rescanning the whole list from the start on
        // each pass; the metadata step that follows depends on the maps these tasks fill.
        if (OfdConstants.verbose) {
            // 等待所有任务结束（状态2或3）
            boolean tasksOK;
            do {
                tasksOK = true;
                for (PageRenderTask prt : pageRenderTasks) {
                    if (prt.getState() != 2 && prt.getState() != 3) {
                        tasksOK = false;
                        break;
                    }
                }
            } while (!tasksOK);
        }
    }

    private void handleSignatures(List<PDSignature> signatures) {
        for (PDSignature signature : signatures) {

        }
    }

    /**
     * 复制/转换文档信息
     * <p>
     * 包括文档权限、动作、大纲、是否打开时全屏放缩页面等特性信息等
     *
     * @param ofdDocument ofd文档
     * @throws Exception 解析异常
     */
    private void copyDocumentMeta(Document ofdDocument, Path tmpWorkDir) throws Exception {
        // 记录页面ofd：id == pdf:idx
        Map<Integer, Object> pageRefMap = new HashMap<>();
        // Maps each zero-based page index to its OFD page id; the action, destination and outline
        // converters use this map to resolve page targets.
        List<Page> pList = ofdWriter.getOfdDocument().getPages().getPages();
        for (int i = 0; i < pList.size(); i++) {
            Page pg = pList.get(i);
            pageRefMap.put(i, pg.getID().getId());
        }

        // A second license check, made before the document metadata is copied.
        LicenseVerifier.checkLicense(taskId, ProductFeature.PDF_TO_OFD);

        List<org.ofdrw.core.basicStructure.pageObj.Page> ofdPages = new ArrayList<>();
        List<PageLayout> originPageLayouts = new ArrayList<>();
        PDPageTree pageTree = sourceDocument.getPages();
        // Builds ofdPages and originPageLayouts in the same order, so index i in both lists, and
        // the key i in linkTargetsByPage, all refer to the same page.
        for (PDPage docPage : pageTree) {
            // 页面序号
            final int pageIndex = pageTree.indexOf(docPage);
            // 获取页面尺寸/大小信息
            originPageLayouts.add(PdfPageUtils.getPageLayout(docPage));
            // 对页面数据转换
            PagesDir pagesDir = ofdWriter.getOfdDir().obtainDocDefault().getPages();
            // When the OFD has no pages, nothing is collected here, and attachTextLinks then
            // receives an empty list.
            Integer maxPageIndex = pList.size();
            if (maxPageIndex > 0) {
                // Fetches the OFD page at the same zero-based index as the PDF page.
                org.ofdrw.core.basicStructure.pageObj.Page ofdPage = pagesDir.getByIndex(pageIndex).getContent();
                ofdPages.add(ofdPage);
                // 动作
                CT_Action action = PdfOfdConverter.toPageAction(sourceDocument, docPage.getActions(), pageRefMap);
                // Only pages whose PDF actions convert to a non-null action receive an Actions
                // element.
                if (action != null) {
                    Actions actions = new Actions();
                    actions.addAction(action);
                    ofdPage.setActions(actions);
                }
            }
        }

        // Runs after the loop above, because it needs the full lists of pages and layouts.
        attachTextLinks(ofdPages, pageRefMap, originPageLayouts, pageTree);

        // 2.3 添加附注
        for (Map.Entry<Integer, List<Annotation>> entry : annotationsByPage.entrySet()) {
            // The map key is the page index the render task recorded. A ConcurrentHashMap does not
            // guarantee that its entries come out in page order.
            for (Annotation a : entry.getValue()) {
                ofdWriter.renderAnnotation(entry.getKey(), a);
            }
        }

        // 添加附件
        List<Attachment> attachmentList = PdfPageUtils.getAttachments(sourceDocument, tmpWorkDir.toAbsolutePath().toString());
        // Attachments are extracted into the scratch directory, which must still exist when they
        // are added here.
        if (!attachmentList.isEmpty()) {
            for (Attachment attachment : attachmentList) {
                ofdWriter.addAttachment(attachment);
            }
        }

        // 权限
        AccessPermission permission = sourceDocument.getCurrentAccessPermission();
        // Permissions are taken from the access permission PDFBox reports for the loaded document.
        CT_Permission ctPermission = PdfOfdConverter.toPermission(permission);
        // 打开时动作
        CT_Action openAction = PdfOfdConverter.toAction(sourceDocument, sourceDocument.getDocumentCatalog().getOpenAction(), pageRefMap);
        // An Actions element is created only when an open action exists, so the document gets no
        // empty Actions.
        Actions actions = null;
        if (openAction != null) {
            actions = new Actions();
            actions.addAction(openAction);
        }
        // 视图首选项，指定文档应如何在视图窗口中显示
        CT_VPreferences viewPreferences = PdfOfdConverter.toViewPreferences(sourceDocument.getDocumentCatalog());

        // 大纲/书签
        Outlines outlines = null;
        // A PDF without an outline leaves outlines null, and no outline is set.
        PDDocumentOutline catalog = sourceDocument.getDocumentCatalog().getDocumentOutline();
        if (catalog != null) {
            outlines = PdfOfdConverter.toOutlines(sourceDocument, catalog, pageRefMap);
        }

        ofdDocument.setPermissions(ctPermission)
                .setVPreferences(viewPreferences);
        if (actions != null) {
            ofdDocument.setActions(actions);
        }
        // An outline that converted to no elements is also left off the document.
        if (outlines != null && !outlines.getOutlineElems().isEmpty()) {
            ofdDocument.setOutlines(outlines);
        }
    }

    /**
     * For each page with recorded link areas, looks only at the top-level blocks of the first
     * layer. For each CT_PageBlock whose first child is a TextObject, it compares the first text
     * code with every link key. When a key contains that text and one of two position tests
     * passes, a click action is set on the text object.
     */
    @SuppressWarnings("unchecked")
    private void attachTextLinks(List<org.ofdrw.core.basicStructure.pageObj.Page> pages, Map<Integer, Object> pageRefMap, List<PageLayout> originPageLayouts, PDPageTree pageTree) throws Exception {
        // 为文本对象附加链接动作
        for (int i = 0; i < pages.size(); i++) {
            org.ofdrw.core.basicStructure.pageObj.Page ofdPage = pages.get(i);

            // Pages without content, and pages for which rendering recorded no links, are skipped.
            if (ofdPage.getContent() == null || !this.linkTargetsByPage.containsKey(i)) {
                continue;
            }

            PageLayout pageLayout = originPageLayouts.get(i);
            Map<String, Map<String, Object>> linkTargets = this.linkTargetsByPage.get(i);

            List<CT_Layer> layers = ofdPage.getContent().getLayers();
            if (layers == null || layers.isEmpty()) {
                continue;
            }
            // Only the first layer is examined; blocks in any other layer never get link actions.
            List<PageBlockType> blockList = layers.get(0).getPageBlocks();
            if (blockList == null || blockList.isEmpty()) {
                continue;
            }
            for (PageBlockType block : blockList) {
                if (block instanceof CT_PageBlock) {
                    CT_PageBlock ctBlock = (CT_PageBlock) block;
                    // 转换内部的页面块

                    List<PageBlockType> ctBlockList = ctBlock.getPageBlocks();
                    if (ctBlockList.isEmpty()) {
                        continue;
                    }
                    Object ctBlockInnerObj = ctBlockList.get(0);
                    if (ctBlockInnerObj instanceof TextObject) {
                        TextObject text = (TextObject) ctBlockInnerObj;
                        List<TextCode> codeList = text.getTextCodes();
                        // Only the first text code of the object takes part in the matching and in
                        // the position tests.
                        TextCode code = codeList.get(0);

                        String codeText = code.getContent();
                        for (Map.Entry<String, Map<String, Object>> entry : linkTargets.entrySet()) {
                            // The match is a substring test on the link key. A key such as "see
                            // chapter 2" matches the code text "chapter", and an empty code text
                            // matches every key.
                            if (entry.getKey().contains(codeText)) {
                                Map<String, Object> linkTarget = entry.getValue();
                                PDRectangle rect = (PDRectangle) linkTarget.get("rectangle");

                                // Turns the OFD top-down position into a bottom-up y. With a page
                                // height of 297, a block top of 50 and a code y of 10, y is 297 -
                                // 50 - 10 = 237.
                                float y = pageLayout.getHeight().floatValue() - text.getBoundary().getTopLeftY().floatValue() - code.getY().floatValue();
                                // Starts as the block's top edge; it is used below to build the
                                // text's rectangle.
                                float yOfd = text.getBoundary().getTopLeftY().floatValue();

                                // CTM首项小于1表示有缩放，按缩放比例修正y坐标
                                if (null != text.getCTM() && Double.parseDouble(text.getCTM().getArray().get(0)) < 1) {

                                    // With a scale factor s below 1, the code's y offset is
                                    // multiplied by s, so the flipped y is page height minus the
                                    // block top minus the scaled offset.
                                    y = (float) (
                                            pageLayout.getHeight().floatValue() - text.getBoundary().getTopLeftY().floatValue() - code.getY() * Double.parseDouble(text.getCTM().getArray().get(0))
                                    );

                                    // The same scale applies to the code offset here. With a scale
                                    // of 0.5, a top of 50 and a code y of 10, yOfd is 50 + 5 = 55,
                                    // and y above is 297 - 50 - 5 = 242.
                                    yOfd = (float) (
                                            text.getBoundary().getTopLeftY().floatValue() + code.getY() * Double.parseDouble(text.getCTM().getArray().get(0))
                                    );
                                }

                                // Builds a bottom-up rectangle from the text boundary. With a
                                // height of 297, a yOfd of 55 and a boundary height of 8, it spans
                                // y from 234 to 242, starting at the boundary's left x and running
                                // for its width.
                                PDRectangle linkAnnotRect = new PDRectangle();
                                linkAnnotRect.setLowerLeftX(text.getBoundary().getTopLeftX().floatValue());
                                linkAnnotRect.setLowerLeftY(pageLayout.getHeight().floatValue() - yOfd - text.getBoundary().getHeight().floatValue());
                                linkAnnotRect.setUpperRightX(linkAnnotRect.getLowerLeftX() + text.getBoundary().getWidth().floatValue());
                                linkAnnotRect.setUpperRightY(linkAnnotRect.getLowerLeftY() + text.getBoundary().getHeight().floatValue());
                                // The second test: whether the text's rectangle contains the
                                // lower-left corner of the link area.
                                boolean rectContain = linkAnnotRect.contains(rect.getLowerLeftX(), rect.getLowerLeftY());

                                // A link applies when the link area contains the text's left x at
                                // the flipped y, or when the second test passed.
                                if (rect.contains(text.getBoundary().getTopLeftX().floatValue(), y) || rectContain) {
                                    // When the link has both an action and a destination that
                                    // convert successfully, the Goto set next replaces this
                                    // action, because setActions is called again. Any later
                                    // matching key likewise overwrites what was set here.
                                    PDAction action = (PDAction) linkTarget.get("action");
                                    if (action != null) {
                                        OFDAction ofdAction = PdfOfdConverter.toOfdAction(sourceDocument, action, pageRefMap);
                                        if (ofdAction != null) {
                                            CT_Action ct_action = new CT_Action().setEvent(EventType.CLICK).setAction(ofdAction);
                                            Actions actions = new Actions();
                                            actions.addAction(ct_action);
                                            text.setActions(actions);
                                        }
                                    }
                                    PDDestination dest = (PDDestination) linkTarget.get("destination");
                                    if (dest != null) {
                                        CT_Dest ctDest = PdfOfdConverter.toDest(sourceDocument, dest, pageRefMap);
                                        if (ctDest != null) {
                                            Goto gotoAction = new Goto().setDest(ctDest);
                                            CT_Action ct_action = new CT_Action().setEvent(EventType.CLICK).setAction(gotoAction);
                                            Actions actions = new Actions();
                                            actions.addAction(ct_action);
                                            text.setActions(actions);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (block instanceof PathObject) {

                }
            }
        }
    }

}
