/*
 * Splits an OFD package into several smaller OFD packages, one per requested page selection, and
 * zips all of them into the caller's output stream. split() turns the odd/even scope or the page
 * segments into page-number lists and calls splitPages once per list. splitPages works on a fresh
 * per-split TempDirectory in a fixed order: it keeps the selected pages and their templates,
 * collects the resource IDs their graphics and annotations use, filters the resource files
 * (copyResources), trims the document's other parts (pruneDocument), and writes OFD.xml without
 * signatures (writeOfdXml). The result is written as one .ofd file inside the shared working
 * directory tempDir, which split() zips and then deletes. Graphics are walked recursively by
 * collectDrawIds together with collectColorIds, collectActionIds and collectClipIds, which call
 * back into it.
 */
package com.yh.zenrovo.process.ofd.combine;

import com.yh.zenrovo.common.license.LicenseVerifier;
import com.yh.zenrovo.common.license.ProductFeature;
import com.yh.zenrovo.common.model.param.SplitParam;
import com.yh.zenrovo.common.enums.CacheType;
import com.yh.zenrovo.common.ofd.xml.JaxbUtil;
import com.yh.zenrovo.common.ofd.xml.OfdXmlUtil;
import com.yh.zenrovo.common.process.TempDirectory;
import com.yh.zenrovo.common.util.DocumentUtils;
import com.yh.zenrovo.ofdspec.Annotations;
import com.yh.zenrovo.ofdspec.Attachments;
import com.yh.zenrovo.ofdspec.CTAction;
import com.yh.zenrovo.ofdspec.CTAttachment;
import com.yh.zenrovo.ofdspec.CTAxialShd;
import com.yh.zenrovo.ofdspec.CTClip;
import com.yh.zenrovo.ofdspec.CTColor;
import com.yh.zenrovo.ofdspec.CTDest;
import com.yh.zenrovo.ofdspec.CTExtension;
import com.yh.zenrovo.ofdspec.CTGraphicUnit;
import com.yh.zenrovo.ofdspec.CTImage;
import com.yh.zenrovo.ofdspec.CTOutlineElem;
import com.yh.zenrovo.ofdspec.CTPageBlock;
import com.yh.zenrovo.ofdspec.CTPath;
import com.yh.zenrovo.ofdspec.CTPattern;
import com.yh.zenrovo.ofdspec.CTRadialShd;
import com.yh.zenrovo.ofdspec.CTText;
import com.yh.zenrovo.ofdspec.CustomTags;
import com.yh.zenrovo.ofdspec.Document;
import com.yh.zenrovo.ofdspec.Extensions;
import com.yh.zenrovo.ofdspec.OFD;
import com.yh.zenrovo.ofdspec.Page;
import com.yh.zenrovo.ofdspec.PageAnnot;
import com.yh.zenrovo.ofdspec.Pages;
import com.yh.zenrovo.ofdspec.Res;
import com.yh.zenrovo.ofdspec.TemplatePage;
import com.yh.zenrovo.util.YHHelp;
import com.yh.zenrovo.util.ZipUtils;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Ofd拆分器
 */
public class OfdSplitter extends OfdProcessBase {
    // 拆分工作临时目录
    Path tempDir;
    /**
     * Fixed at 0, so the constructor only ever resolves the root of the first document in the
     * package.
     */
    private final int docIndex = 0;
    /**
     * Resolved once in the constructor; document-relative locations such as page, template,
     * annotation, resource, custom-tag, attachment and extension files are resolved against it.
     */
    private String documentLoc;
    private OutputStream outputStream;
    private SplitParam splitParam;
    private boolean verbose = false;
    /**
     * Filled by collectActionIds with the attachment IDs of GotoA actions and cleared at the end
     * of each splitPages call, so IDs from one split do not carry over into the next.
     */
    private Set<Object> attachIds = new HashSet<>();

    public OfdSplitter(String exCode, Object source, OutputStream outputStream, SplitParam splitParam) {
        super(exCode, source);
        this.outputStream = outputStream;
        this.splitParam = splitParam;
        this.documentLoc = this.getDocRoot(docIndex);
    }

    /**
     * 执行拆分任务
     *
     * @throws Exception
     */
    public void split() throws Exception {
        // At least one of scope or pages must be given; if both are set, the scope wins because it
        // overwrites segments further down.
        if (null == splitParam.getScope() && null == splitParam.getPages()) {
            throw new RuntimeException("缺少拆分参数");
        }
        LicenseVerifier.checkLicense(this.getName(), ProductFeature.OFD_PROCESS);
        // A random subdirectory of the OFD cache holds every .ofd produced by this call, so all of
        // them can be zipped together and removed in one step by the finally block.
        this.tempDir = Files.createDirectories(Paths.get(DocumentUtils.getCacheDir(this.getName(), CacheType.OFD_PROCESS), DocumentUtils.randomId()));
        try {
            Document document = readXmlFile(documentLoc, Document.class);
            Pages pages = document.getPages();
            // A document without pages is rejected before any split work starts.
            if (null == pages || null == pages.getPage() || pages.getPage().size() <= 0) {
                throw new RuntimeException("文档结构有误，不存在任何页面");
            }
            String[] segments = this.splitParam.getPages();
            if (null != this.splitParam.getScope()) {
                List<String> selectedPages = new ArrayList<>();
                for (int i = 0; i < pages.getPage().size(); i++) {
                    // Positions are 0-based but the page numbers built here are 1-based: for 5
                    // pages, Odd takes indices 0, 2, 4 and yields "1,3,5", while Even takes 1, 3
                    // and yields "2,4".
                    if (i % 2 == 0 && SplitParam.Scope.Odd.equals(this.splitParam.getScope())) {
                        selectedPages.add((i + 1) + "");
                    } else if (i % 2 != 0 && SplitParam.Scope.Even.equals(this.splitParam.getScope())) {
                        selectedPages.add((i + 1) + "");
                    }
                }
                // The scope is collapsed into a single comma-separated segment, so a scope split
                // always produces exactly one output file.
                segments = new String[]{String.join(",", selectedPages)};
            }
            // Each segment becomes one separate .ofd file inside tempDir.
            for (String pageNumbers : segments) {
                logger.info("正在提取拆分文件，页面【{}】", pageNumbers);
                List<Integer> pageList = DocumentUtils.parseNumberSegment(pageNumbers);
                // 提取页面列表出来
                splitPages(pages.getPage(), pageList, pageNumbers);
            }
            // Zips everything in the working directory, that is, every .ofd produced by the loop,
            // into the caller's stream.
            TempDirectory compressTemp = new TempDirectory(this.tempDir.toAbsolutePath().toString(), true);
            compressTemp.zipTo(this.outputStream, true);
            // 删除资源
            releaseResources();
        } finally {
            // 删除临时目录
            ZipUtils.deleteRecursively(tempDir.toString());
        }
    }

    /**
     * 拆分执行
     *
     * @param pageList      文档的全部页面
     * @param pageIndexList 需要拆分的页码列表
     * @param pageNumbers   页码描述
     * @throws Exception
     */
    @SuppressWarnings("Duplicates")
    private void splitPages(List<Pages.Page> pageList, List<Integer> pageIndexList, String pageNumbers) throws Exception {
        // The Document is read again for every split, and the steps below change this object (page
        // list, template pages, actions, bookmarks, outlines, resource lists) before it is written
        // out.
        Document document = readXmlFile(this.documentLoc, Document.class);
        // ####################### 提取需要拆分的页 #########################
        // 需要拆分的页面
        Map<Long, String> fileBaseLocMap = new LinkedHashMap<>();
        // Selection is by 1-based position in document order, not by page ID: with pageIndexList
        // [2, 4], the second and fourth Page entries are kept.
        for (int i = 0; i < pageList.size(); i++) {
            Pages.Page page = pageList.get(i);
            // 如果索引号包含在页面列表中，则提取该页面
            if (pageIndexList.contains(i + 1)) {
                // Keyed by page ID and kept in insertion order; template page IDs are added
                // further down, so the final keySet is the set of page IDs that pruneDocument
                // treats as kept.
                fileBaseLocMap.put(page.getID(), page.getBaseLoc());
            }
        }
        // 删除不需要导出的页面
        document.getPages().getPage().removeIf(page -> !fileBaseLocMap.containsKey(page.getID()));
        // 资源收集
        ResourceIdSets resourceIdSets = new ResourceIdSets();
        // 拆分工作目录
        TempDirectory tempDir = new TempDirectory(DocumentUtils.getCacheDir(this.getName(), CacheType.OFD_PROCESS));
        // Despite its name this list holds resolved template file locations; it ensures a template
        // shared by several pages is copied and scanned only once.
        List<String> needTemplatePageIdList = new ArrayList<>();
        List<TemplatePage> commonTemplatePageList = new ArrayList<>();
        // 依次收集各类资源（遍历副本，循环中会加入模板页）
        for (Map.Entry<Long, String> entry : new ArrayList<>(fileBaseLocMap.entrySet())) {
            String pageFileLoc = YHHelp.resolvePath(entry.getValue(), this.documentLoc);
            // （1）页面本身
            Page page = readXmlFile(pageFileLoc, Page.class);
            // 先写入临时目录
            tempDir.write(pageFileLoc, resolveCachePath(pageFileLoc));
            // （2）页面模板
            for (Page.Template template : page.getTemplate()) {
                // Only the first TemplatePage whose ID matches the page's TemplateID is used; if
                // none matches, the reference is skipped.
                List<TemplatePage> templatePages = document.getCommonData().getTemplatePage().stream().filter(templatePage -> template.getTemplateID() == templatePage.getID()).collect(Collectors.toList());
                if (templatePages.size() > 0) {
                    String templateFileLoc = YHHelp.resolvePath(templatePages.get(0).getBaseLoc(), this.documentLoc);
                    if (!needTemplatePageIdList.contains(templateFileLoc)) {
                        fileBaseLocMap.put(templatePages.get(0).getID(), templateFileLoc);
                        needTemplatePageIdList.add(templateFileLoc);
                        // 先写入临时目录
                        tempDir.write(templateFileLoc, resolveCachePath(templateFileLoc));
                        commonTemplatePageList.add(templatePages.get(0));
                        // 获取模板页面独有的资源
                        collectPageResources(templateFileLoc, resourceIdSets, fileBaseLocMap);
                    }
                }

            }
            // 获取页面独有的资源
            collectPageResources(pageFileLoc, resourceIdSets, fileBaseLocMap);
            // （3）页面注释
            collectAnnotations(entry.getKey(), resourceIdSets, tempDir, document);
        }
        // 拷贝各种资源到工作临时目录
        copyResources(resourceIdSets, tempDir, document);
        // 删除不需要的资源
        pruneDocument(resourceIdSets, tempDir, commonTemplatePageList, document, fileBaseLocMap.keySet());
        writeOfdXml(fileBaseLocMap, tempDir);
        this.attachIds.clear();
        // 写入到流
        String name = pageNumbers;
        // Ten or more pages are named by their first and last entries, so [3, 4, ..., 20] becomes
        // "3...20.ofd"; shorter lists keep the raw segment text, for example "1,3,5.ofd".
        if (pageIndexList.size() >= 10) {
            name = pageIndexList.get(0) + "..." + pageIndexList.get(pageIndexList.size() - 1);
        }
        name = name + ".ofd";
        Path outputBase = this.tempDir.toAbsolutePath().normalize();
        Path outputFile = outputBase.resolve(name).normalize();
        // A segment text containing path parts such as "../" could resolve outside the working
        // directory or onto the directory itself; such names are rejected instead of being
        // written.
        if (!outputFile.startsWith(outputBase) || outputFile.equals(outputBase)) {
            throw new RuntimeException("页码描述有误：" + pageNumbers);
        }
        try (OutputStream os = Files.newOutputStream(outputFile)) {
            // The whole per-split work directory is zipped into one .ofd file inside the working
            // directory.
            tempDir.zipTo(os, true);
        }
    }

    /**
     * 收集page本身的资源
     */
    private void collectPageResources(String pageFileLoc, ResourceIdSets resourceIdSets, Map<Long, String> fileBaseLocMap) {
        // 内容层
        Page page = readXmlFile(pageFileLoc, Page.class);
        // Pages without a Content element add no IDs; for each layer, its own DrawParam and every
        // resource ID found in its graphic objects go into usedIds.
        Page.Content content = page.getContent();
        if (null != content) {
            for (Page.Content.Layer layer : content.getLayer()) {
                if (null != layer.getDrawParam()) {
                    resourceIdSets.getUsedIds().add(layer.getDrawParam());
                }
                Set<Long> drawIds = new HashSet<>();
                collectDrawIds(layer.getChildren(), drawIds);
                resourceIdSets.getUsedIds().addAll(drawIds);
            }
        }
    }

    /**
     * 收集注释内容
     *
     * @param pageId
     * @param resourceIdSets
     * @param tempDir
     * @param document
     */
    @SuppressWarnings("Duplicates")
    private void collectAnnotations(Long pageId, ResourceIdSets resourceIdSets, TempDirectory tempDir, Document document) {
        // Does nothing when the document has no Annotations file.
        if (null != document.getAnnotations()) {
            String annotationLoc = YHHelp.resolvePath(document.getAnnotations(), this.documentLoc);
            Annotations annotations = readXmlFile(annotationLoc, Annotations.class);
            // A copy of this page's entries from the original index, appended to the work copy at
            // the end of this method.
            List<Annotations.Page> pageList = new ArrayList<>(annotations.getPageListByPageID(pageId));
            for (Annotations.Page page : pageList) {
                String annotLoc = YHHelp.resolvePath(page.getFileLoc(), annotationLoc);
                // 先提炼出资源ID
                if (!Files.exists(tempDir.resolve(annotLoc))) {
                    PageAnnot pageAnnot = readXmlFile(annotLoc, PageAnnot.class);
                    for (PageAnnot.Annot annot : pageAnnot.getAnnot()) {
                        if (null != annot.getAppearance()) {
                            Set<Long> drawIds = new HashSet<>();
                            this.collectDrawIds(annot.getAppearance().getChildren(), drawIds);
                            resourceIdSets.getUsedIds().addAll(drawIds);
                        }
                    }
                    // 先写入临时目录
                    tempDir.write(annotLoc, resolveCachePath(annotLoc));
                }
            }
            // 替换
            byte[] bytes = tempDir.readBytes(annotationLoc);
            // No work copy yet means this is the first page with annotations in this split: the
            // original index is emptied so only kept pages end up listed. Later calls reload the
            // work copy and append to it, so keeping pages 2 and 4 yields entries for 2 then 4.
            if (null == bytes) {
                annotations.getPage().clear();
            } else {
                annotations = JaxbUtil.unmarshalBytes(bytes, Annotations.class);
            }
            annotations.getPage().addAll(pageList);
            tempDir.write(annotationLoc, JaxbUtil.marshal(annotations));
        }
    }

    /**
     * 拷贝资源到临时工作目录
     *
     * @param resourceIdSets
     * @param tempDir
     * @param document
     */
    @SuppressWarnings("Duplicates")
    private void copyResources(ResourceIdSets resourceIdSets, TempDirectory tempDir, Document document) {
        Set<Long> usedIds = resourceIdSets.getUsedIds();
        // 提取依赖的资源
        List<String> files = new ArrayList<>();
        // With no used IDs, no resource files are inspected at all and the PublicRes and
        // DocumentRes lists are left as they are.
        if (usedIds.size() > 0) {
            files.addAll(document.getCommonData().getPublicRes());
            files.addAll(document.getCommonData().getDocumentRes());
        }
        // 提取该资源文件中的ID
        if (files.size() > 0) {
            // files is a separate list, so removing entries from the CommonData lists inside this
            // loop does not affect the iteration.
            for (String file : files) {
                String docResFileLoc = YHHelp.resolvePath(file, this.documentLoc);
                if (this.verbose) {
                    System.out.println("正在取得资源文件【" + docResFileLoc + "】内资源");
                }
                Res res = readXmlFile(docResFileLoc, Res.class);
                // resolvePath is given file locations as bases elsewhere in this class, so a
                // placeholder file name is appended here to make the BaseLoc directory act as the
                // parent for the profile, font and media paths below.
                String docResBaseLoc = YHHelp.resolvePath(res.getBaseLoc(), docResFileLoc) + "/test.test";
                // 删除未使用的资源
                // 删除颜色空间（ColorSpace）
                for (Iterator<Res.ColorSpaces.ColorSpace> it = res.getColorSpaces().getColorSpace().iterator(); it.hasNext(); ) {
                    Res.ColorSpaces.ColorSpace colorSpace = it.next();
                    if (!usedIds.contains(colorSpace.getID())) {
                        it.remove();
                    } else if (null != colorSpace.getProfile()) {
                        String resFileLoc = YHHelp.resolvePath(colorSpace.getProfile(), docResBaseLoc);
                        // 先写入临时目录
                        tempDir.write(resFileLoc, resolveCachePath(resFileLoc));
                    }
                }
                // 删除字体
                for (Iterator<Res.Fonts.Font> it = res.getFonts().getFont().iterator(); it.hasNext(); ) {
                    Res.Fonts.Font font = it.next();
                    if (!usedIds.contains(font.getID())) {
                        it.remove();
                    } else if (null != font.getFontFile()) {
                        String resFileLoc = YHHelp.resolvePath(font.getFontFile(), docResBaseLoc);
                        // 先写入临时目录
                        tempDir.write(resFileLoc, resolveCachePath(resFileLoc));
                    }
                }
                // 删除多媒体
                for (Iterator<Res.MultiMedias.MultiMedia> it = res.getMultiMedias().getMultiMedia().iterator(); it.hasNext(); ) {
                    Res.MultiMedias.MultiMedia multiMedia = it.next();
                    if (!usedIds.contains(multiMedia.getID())) {
                        it.remove();
                    } else if (null != multiMedia.getMediaFile()) {
                        String resFileLoc = YHHelp.resolvePath(multiMedia.getMediaFile(), docResBaseLoc);
                        // 先写入临时目录
                        tempDir.write(resFileLoc, resolveCachePath(resFileLoc));
                    }
                }
                // 提取后写回该配置文件
                if (res.getChildren().size() > 0) {
                    tempDir.write(docResFileLoc, JaxbUtil.marshal(res));
                } else {
                    // 删除无关的资源文件
                    document.getCommonData().getPublicRes().remove(file);
                    document.getCommonData().getDocumentRes().remove(file);
                }
            }
        }
    }

    /**
     * 精简化主文档
     *
     * @param resourceIdSets
     * @param tempDir
     * @param commonTemplatePage
     * @param document
     * @param usedPageIds        使用到的页面ID列表
     */
    @SuppressWarnings("Duplicates")
    private void pruneDocument(ResourceIdSets resourceIdSets, TempDirectory tempDir, List<TemplatePage> commonTemplatePage, Document document, Set<Long> usedPageIds) {
        // 删除多余的模板页面
        document.getCommonData().getTemplatePage().clear();
        // Keeps only the template pages that some kept page references, in the order they were
        // first met.
        document.getCommonData().getTemplatePage().addAll(commonTemplatePage);
        // 处理行为对象（删掉不需要跳转到的动作）
        if (null != document.getActions()) {
            // Only actions that jump to a page outside the split are removed; actions without a
            // Goto or without a Dest are kept.
            document.getActions().getAction().removeIf(action -> null != action.getGoto() &&
                    null != action.getGoto().getDest() &&
                    !usedPageIds.contains(action.getGoto().getDest().getPageID()));
        }
        // 处理自定义标注
        if (null != document.getCustomTags()) {
            String fileLoc = YHHelp.resolvePath(document.getCustomTags(), this.documentLoc);
            CustomTags customTags = readXmlFile(fileLoc, CustomTags.class);
            for (Iterator<CustomTags.CustomTag> it = customTags.getCustomTag().iterator(); it.hasNext(); ) {
                CustomTags.CustomTag customTag = it.next();
                boolean emptied = false;
                // A tag without FileLoc, with an unreadable file, or whose XML fails to parse is
                // kept unchanged; only a tag whose pruned content ends up empty is removed.
                if (null != customTag.getFileLoc()) {
                    String itemLoc = YHHelp.resolvePath(customTag.getFileLoc(), fileLoc);
                    byte[] bytes = this.readFileBytes(itemLoc);
                    if (null != bytes) {
                        // 提取元素
                        try {
                            // The tag file is handled as generic XML with dom4j and pruned by
                            // PageRef attributes rather than being mapped to a typed model.
                            org.dom4j.Document doc = OfdXmlUtil.parseDocument(new String(bytes, StandardCharsets.UTF_8));
                            List<Element> elementList = doc.getRootElement().elements();
                            // dom4j's elements() list is backed by the element, so removals inside
                            // pruneElements change doc itself before it is serialized.
                            this.pruneElements(elementList, usedPageIds);
                            if (null != elementList && elementList.size() > 0) {
                                // 写入临时目录
                                tempDir.write(itemLoc, doc.asXML().getBytes(StandardCharsets.UTF_8));
                            } else {
                                emptied = true;
                            }
                        } catch (DocumentException e) {
                            // 不处理
                        }
                    }
                }
                if (emptied) {
                    it.remove();
                }
            }
            // The custom-tags index is written to the work directory only while at least one tag
            // remains.
            if (customTags.getCustomTag().size() > 0) {
                // 写回配置文件
                tempDir.write(fileLoc, JaxbUtil.marshal(customTags));
            }
        }
        // 附件
        if (null != document.getAttachments()) {
            String fileLoc = YHHelp.resolvePath(document.getAttachments(), this.documentLoc);
            Attachments attachments = readXmlFile(fileLoc, Attachments.class);
            // Every attachment file is copied whatever pages were selected; a location for which
            // resolveCachePath returns null is skipped.
            for (CTAttachment attachment : attachments.getAttachment()) {
                if (null != attachment.getFileLoc()) {
                    // 提取并写入临时工作目录
                    String itemLoc = YHHelp.resolvePath(attachment.getFileLoc(), fileLoc);
                    Path source = this.resolveCachePath(itemLoc);
                    if (null != source) {
                        tempDir.write(itemLoc, source);
                    }
                }
            }
            // 写入临时目录
            tempDir.write(fileLoc, resolveCachePath(fileLoc));
        }
        // 目录
        if (null != document.getOutlines()) {
            List<CTOutlineElem> elems = document.getOutlines().getOutlineElem();
            // Outline entries are pruned in place on the document's own list; see pruneOutlines.
            pruneOutlines(elems, usedPageIds);
        }
        // 书签
        if (null != document.getBookmarks()) {
            // Bookmarks without a Dest are kept; those pointing to a page outside the split are
            // removed.
            document.getBookmarks().getBookmark().removeIf(bookmark -> null != bookmark.getDest() && !usedPageIds.contains(bookmark.getDest().getPageID()));
        }
        // 扩展
        if (null != document.getExtensions()) {
            String fileLoc = YHHelp.resolvePath(document.getExtensions(), this.documentLoc);
            Extensions extensions = readXmlFile(fileLoc, Extensions.class);
            for (CTExtension extension : extensions.getExtension()) {
                // Only String entries are treated as file locations, resolved relative to the
                // extensions file and copied when resolveCachePath finds them.
                for (Object obj : extension.getPropertyOrDataOrExtendData()) {
                    if (obj instanceof String) {
                        // 提取并写入临时工作目录
                        String itemLoc = YHHelp.resolvePath(obj.toString(), fileLoc);
                        Path source = this.resolveCachePath(itemLoc);
                        if (null != source) {
                            tempDir.write(itemLoc, source);
                        }
                    }
                }
            }
            // 写入临时目录
            tempDir.write(fileLoc, resolveCachePath(fileLoc));
        }
        // 写回配置
        tempDir.write(this.documentLoc, JaxbUtil.marshal(document));
    }

    /**
     * 写入OFD.xml文件
     */
    @SuppressWarnings("Duplicates")
    private void writeOfdXml(Map<Long, String> fileBaseLocMap, TempDirectory tempDir) {
        // OFD.xml is the package entry file at the archive root, so it is read and written by this
        // plain relative name.
        String entryFileName = "OFD.xml";
        // 读取文档文件
        OFD ofd = readXmlFile(entryFileName, OFD.class);
        // 清除签名
        OFD.DocBody docBody = ofd.getDocBody().get(0);
        // Only the first DocBody is handled, which matches reading the document root at docIndex 0.
        docBody.setSignatures(null);
        // 先写入临时目录
        tempDir.write(entryFileName, JaxbUtil.marshal(ofd));
    }

    /**
     * Walks a dom4j element list recursively: a container is pruned first and then removed if
     * nothing is left under it, while a leaf is removed only when its PageRef names a page outside
     * the split. For example, a group holding leaves with PageRef 5 and 7, with only page 5 kept,
     * keeps the first leaf and the group. Leaves without a PageRef are always kept.
     */
    @SuppressWarnings("Duplicates")
    private void pruneElements(List<Element> elementList, Set<Long> usedPageIds) {
        if (null != elementList && elementList.size() > 0) {
            for (Iterator<Element> it = elementList.iterator(); it.hasNext(); ) {
                Element element = it.next();
                // 检测元素内部是否包含节点元素
                List<Element> children = element.elements();
                if (null != children && children.size() > 0) {
                    pruneElements(children, usedPageIds);
                    // 提取后再次判定是否还有节点，如果没有，则也删除
                    if (null == element.elements() || element.elements().size() < 1) {
                        it.remove();
                    }
                } else {
                    // 判定是否包含指定的ID
                    String pageRef = element.attributeValue("PageRef");
                    // A PageRef is parsed as a decimal page ID with Long.parseLong.
                    if (null != pageRef && !usedPageIds.contains(Long.parseLong(pageRef))) {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * Static so it can be applied to any outline list. Outline entries themselves are never
     * removed; only Goto actions whose destination page is not kept are removed, and the Actions
     * node is set to null once it is empty. Sub-outlines are processed recursively whether or not
     * the parent had actions.
     */
    @SuppressWarnings("Duplicates")
    public static void pruneOutlines(List<CTOutlineElem> elems, Set<Long> usedPageIds) {
        for (CTOutlineElem elem : elems) {
            // 处理下级元素
            List<CTOutlineElem> subs = elem.getOutlineElem();
            // 处理行为
            CTOutlineElem.Actions actions = elem.getActions();
            if (null != actions) {
            for (Iterator<CTAction> it = actions.getAction().iterator(); it.hasNext(); ) {
                CTAction action = it.next();
                if (null != action.getGoto()) {
                    CTDest dest = action.getGoto().getDest();
                    if (null != dest && !usedPageIds.contains(dest.getPageID())) {
                        it.remove();
                    }
                }
            }
            // 没有剩余动作时移除动作节点
            if (actions.getAction().size() < 1) {
                elem.setActions(null);
            }
            }
            // Recursion depth follows the nesting depth of the outline tree.
            if (subs.size() > 0) {
                pruneOutlines(subs, usedPageIds);
            }
        }
    }

    /**
     * 递归收集图元中的资源ID
     *
     * @param elements
     */
    private void collectDrawIds(List<Object> elements, Set<Long> hashSet) {
        // Dispatches on the concrete graphic type and adds every resource ID it refers to into
        // hashSet. Null entries and unknown types match no branch and are skipped, which
        // collectClipIds relies on when it passes missing path or text values. Page blocks recurse
        // into their children, and pattern fills come back here through collectColorIds.
        if (null != elements && elements.size() > 0) {
            for (Object element : elements) {
                // 处理文字对象
                if (element instanceof CTText) {
                    CTText obj = (CTText) element;
                    // The font ID is added without a null check, unlike the optional DrawParam
                    // just below.
                    hashSet.add(obj.getFont());
                    if (null != obj.getDrawParam()) {
                        hashSet.add(obj.getDrawParam());
                    }
                    hashSet.addAll(this.collectColorIds(obj.getFillColor()));
                    hashSet.addAll(this.collectColorIds(obj.getStrokeColor()));
                    hashSet.addAll(this.collectActionIds(obj.getActions()));
                    hashSet.addAll(this.collectClipIds(obj.getClips()));
                }
                // 处理图像对象
                else if (element instanceof CTImage) {
                    CTImage obj = (CTImage) element;
                    // The image resource ID is added without a check, while Substitution,
                    // ImageMask and DrawParam are added only when present.
                    hashSet.add(obj.getResourceID());
                    if (null != obj.getSubstitution()) {
                        hashSet.add(obj.getSubstitution());
                    }
                    if (null != obj.getImageMask()) {
                        hashSet.add(obj.getImageMask());
                    }
                    if (null != obj.getDrawParam()) {
                        hashSet.add(obj.getDrawParam());
                    }
                    // 边框对象
                    if (null != obj.getBorder() && null != obj.getBorder().getBorderColor()) {
                        hashSet.addAll(this.collectColorIds(obj.getBorder().getBorderColor()));
                    }
                    // 动作对象
                    hashSet.addAll(this.collectActionIds(obj.getActions()));
                    hashSet.addAll(this.collectClipIds(obj.getClips()));
                }
                // 处理矢量对象
                else if (element instanceof CTPath) {
                    CTPath obj = (CTPath) element;
                    if (null != obj.getDrawParam()) {
                        hashSet.add(obj.getDrawParam());
                    }
                    hashSet.addAll(this.collectColorIds(obj.getFillColor()));
                    hashSet.addAll(this.collectColorIds(obj.getStrokeColor()));
                    hashSet.addAll(this.collectActionIds(obj.getActions()));
                    hashSet.addAll(this.collectClipIds(obj.getClips()));
                }
                // 处理复合对象
                else if (element instanceof CTPageBlock.CompositeObject) {
                    CTPageBlock.CompositeObject obj = (CTPageBlock.CompositeObject) element;
                    // The composite object's ResourceID, which names a composite graphic unit
                    // resource, is always added.
                    hashSet.add(obj.getResourceID());
                    if (null != obj.getDrawParam()) {
                        hashSet.add(obj.getDrawParam());
                    }
                    hashSet.addAll(this.collectActionIds(obj.getActions()));
                    hashSet.addAll(this.collectClipIds(obj.getClips()));
                }
                // 处理文字对象块、矢量块、复合块
                else if (element instanceof CTPageBlock.PageBlock) {
                    CTPageBlock.PageBlock obj = (CTPageBlock.PageBlock) element;
                    this.collectDrawIds(obj.getChildren(), hashSet);
                }
            }
        }

    }

    /**
     * 收集颜色的信息
     *
     * @param color
     * @return
     */
    private Set<Long> collectColorIds(CTColor color) {
        // Returns the IDs used by one color, from a fresh set per call: its color space, a
        // pattern's thumbnail and cell graphics, and the colors of shading segments, which are
        // collected recursively. A null color yields an empty set.
        Set<Long> hashSet = new HashSet<>();
        if (null != color) {
            if (null != color.getColorSpace()) {
                hashSet.add(color.getColorSpace());
            }
            // 平铺模式，提取有效资源ID
            if (null != color.getPattern()) {
                CTPattern.CellContent content = color.getPattern().getCellContent();
                if (null != content) {
                    if (null != content.getThumbnail()) {
                        hashSet.add(content.getThumbnail());
                    }
                    List<Object> objects = content.getChildren();
                    // Pattern cell content is made of ordinary graphic objects, so collectDrawIds
                    // adds their IDs directly into this color's set.
                    this.collectDrawIds(objects, hashSet);
                }
            }
            // 轴向渐变
            if (null != color.getAxialShd()) {
                for (CTAxialShd.Segment segment : color.getAxialShd().getSegment()) {
                    hashSet.addAll(this.collectColorIds(segment.getColor()));
                }
            }
            // 径向渐变
            if (null != color.getRadialShd()) {
                for (CTRadialShd.Segment segment : color.getRadialShd().getSegment()) {
                    hashSet.addAll(this.collectColorIds(segment.getColor()));
                }
            }
            // 网格渐变/三角渐变
            if (null != color.getGouraudShd()) {
                // For both Gouraud shading kinds only the back color is scanned here.
                hashSet.addAll(this.collectColorIds(color.getGouraudShd().getBackColor()));
            }
            // 网格渐变/三角渐变
            if (null != color.getLaGouraudShd()) {
                hashSet.addAll(this.collectColorIds(color.getLaGouraudShd().getBackColor()));
            }
        }
        return hashSet;
    }

    /**
     * 收集动作内的资源ID
     */
    private Set<Long> collectActionIds(CTGraphicUnit.Actions actions) {
        // Sound and movie resource IDs are returned to the caller, while GotoA attachment IDs are
        // recorded in the attachIds field instead of the returned set.
        Set<Long> collect = new HashSet<>();
        if (null != actions) {
            for (CTAction action : actions.getAction()) {
                if (null != action.getSound()) {
                    collect.add(action.getSound().getResourceID());
                }
                if (null != action.getMovie()) {
                    collect.add(action.getMovie().getResourceID());
                }
                if (null != action.getGotoA()) {
                    attachIds.add(action.getGotoA().getAttachID());
                }
            }
        }
        return collect;
    }

    /**
     * 收集裁剪的信息
     *
     * @param clips
     * @return
     */
    private Set<Long> collectClipIds(CTGraphicUnit.Clips clips) {
        // Each clip area contributes its DrawParam plus whatever its Path and Text objects use; a
        // missing path or text is added as null and then ignored by collectDrawIds. Null clips
        // yield an empty set.
        Set<Long> collect = new HashSet<>();
        List<Object> objectList = new ArrayList<>();
        if (null != clips) {
            for (CTClip clip : clips.getClip()) {
                for (CTClip.Area area : clip.getArea()) {
                    if (null != area.getDrawParam()) {
                        collect.add(area.getDrawParam());
                    }
                    objectList.add(area.getPath());
                    objectList.add(area.getText());
                }
            }
        }
        this.collectDrawIds(objectList, collect);
        return collect;
    }

    /**
     * Passed through a single splitPages call, so its usedIds set gathers the resource IDs of
     * every kept page, template and annotation, which copyResources then uses as its filter.
     */
    public static class ResourceIdSets {
        Set<Long> refIds = new HashSet<>();
        /**
         * Holds resource IDs from DrawParam, Font, ColorSpace, image, composite, media and pattern
         * references. Duplicates collapse in the set, so a resource shared by many pages is
         * counted once.
         */
        Set<Long> usedIds = new HashSet<>();

        public Set<Long> getRefIds() {
            return this.refIds;
        }

        public Set<Long> getUsedIds() {
            return this.usedIds;
        }
    }
}
