/*
 * Merges a list of OFD inputs into one output package whose merged document lives under Doc_0.
 * Each input is unpacked into a TempDirectory and each of its DocBody documents goes through
 * mergeDocument. mergeDocument handles resources, templates, pages, annotations, attachments,
 * custom tags and outlines in that order, because each later step looks up IDs recorded by an
 * earlier one. Every object gets a fresh ID from one shared counter. Old-to-new mappings are kept
 * per input position in pageIdMap and resIdMap, and fonts and media files are deduplicated by MD5.
 * loadOfd then serializes the collected XML, and merge writes the package to the stream and closes
 * it.
 */
package com.yh.zenrovo.process.ofd.combine;

import com.yh.zenrovo.common.process.TempDirectory;
import com.yh.zenrovo.common.ofd.xml.JaxbUtil;
import com.yh.zenrovo.ofdspec.Annotations;
import com.yh.zenrovo.ofdspec.Attachments;
import com.yh.zenrovo.ofdspec.CTAction;
import com.yh.zenrovo.ofdspec.CTAttachment;
import com.yh.zenrovo.ofdspec.CTDest;
import com.yh.zenrovo.ofdspec.CTDocInfo;
import com.yh.zenrovo.ofdspec.CTOutlineElem;
import com.yh.zenrovo.ofdspec.CustomTags;
import com.yh.zenrovo.ofdspec.Document;
import com.yh.zenrovo.ofdspec.DocumentRes;
import com.yh.zenrovo.ofdspec.OFD;
import com.yh.zenrovo.ofdspec.Pages;
import com.yh.zenrovo.ofdspec.PublicRes;
import com.yh.zenrovo.ofdspec.Res;
import com.yh.zenrovo.ofdspec.TemplatePage;
import com.yh.zenrovo.process.ofd.model.writer.FontInfo;
import com.yh.zenrovo.process.ofd.model.builder.OFDDocBuilder;
import com.yh.zenrovo.util.YHHelp;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FilenameUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * OFD文档合并组件
 *
 * 最终输出到OutputStream
 *
 */
public class OfdMerger extends OfdProcessBase {

    public static final String OFD_XML = "OFD.xml";
    public static final String PUBLIC_RES_XML = "PublicRes.xml";
    public static final String DOCUMENT_RES_XML = "DocumentRes.xml";

    /**
     * Keyed by the input's position in docList, each inner map sends an old page, template or
     * object ID of that input to its new ID; remapIds, remapOutlines and mergeAnnotation read it.
     */
    private final Map<Integer, Map<Long, Long>> pageIdMap = new HashMap<>();
    /**
     * Keyed by input position, each inner map sends an old font, color space, draw parameter or
     * multimedia ID to its new ID, so page content can be rewritten by remapIds.
     */
    private final Map<Integer, Map<Long, Long>> resIdMap = new HashMap<>();
    //多媒体资源重新合并后的名称，key为文件的md5，value为新文件名
    private final Map<String, String> mediaNameMap = new HashMap<>();
    //记录所有控件ID（包括PageBlock、Path、TextObject等所有控件）
    private final AtomicInteger idCounter = new AtomicInteger();

    /**
     * Collects the merged OFD, Document, resources, annotations, tags and attachments plus every
     * package entry until write is called.
     */
    private OFDDocBuilder ofdWriter;

    /**
     * Fonts already written to the package, with their MD5, so an identical font file from a later
     * input reuses the first one's ID instead of being stored again.
     */
    private List<FontInfo> fontList;
    //电子印章（StampAnnot）使用的ID
    private final AtomicInteger stampId = new AtomicInteger(1);
    private OutputStream output;

    public OfdMerger(String cacheKey, OutputStream output) {
        super(cacheKey, null);
        this.output = output;
    }

    /**
     * Returns the current counter value and then advances it; after merge resets the counter, the
     * first call gives 1, the next 2, and so on.
     */
    public Long nextId() {
        return (long) idCounter.getAndIncrement();
    }

    public void merge(List<Object> docList, Map<String, String> docInfoMap, String businessId) {
        // The reset makes IDs restart at 1 on every merge call, so one instance can merge again,
        // but only from one thread at a time.
        idCounter.set(1);
        this.fontList = new ArrayList<>();
        // Every merged part is stored under this single document folder, whatever folder each
        // input used.
        String outputDir = "Doc_0";
        try {
            this.ofdWriter = new OFDDocBuilder(getOfd());
            // 设置OFD基本头信息
            OFD ofd = ofdWriter.getOfd();
            ofd.setDocType("ofd");
            ofd.setVersion("2.0.0");

            // 设置文档信息
            OFD.DocBody docBody = new OFD.DocBody();
            // 设置基本信息
            CTDocInfo docInfo = buildDocInfo(docInfoMap);
            //处理每一个文件
            for (int docIndex = 0; docIndex < docList.size(); docIndex++) {
                logger.info("正在合并第【{}】个文件，业务标识【{}】", docIndex, businessId);
                Object document = docList.get(docIndex);
                // Each input is unpacked into its own TempDirectory and made the current cache, so
                // the reads and getDocDirectory calls that follow resolve against that input until
                // clean removes it.
                TempDirectory tempDirectory = new TempDirectory(getOfd(), document);
                try {
                    setCache(tempDirectory);
                    List<OFD.DocBody> docBodies = reloadOfd().getDocBody();
                    //Doc_0已经有DocBody->DocInfo信息了，需要添加其他Doc的信息进来，不能只取Doc_0的信息
                    for (int bodyIndex = 0; bodyIndex < docBodies.size(); bodyIndex++) {
                        OFD.DocBody sourceBody = docBodies.get(bodyIndex);
                        // CustomData entries from every body of every input are appended to the
                        // single DocInfo built from docInfoMap; a CustomDatas block is only
                        // attached once some source actually has entries.
                        CTDocInfo.CustomDatas customDatas = docInfo.getCustomDatas();
                        if (customDatas == null) {
                            customDatas = new CTDocInfo.CustomDatas();
                        }
                        CTDocInfo.CustomDatas sourceCustomDatas = sourceBody.getDocInfo().getCustomDatas();
                        if (sourceCustomDatas != null) {
                            customDatas.getCustomData().addAll(sourceCustomDatas.getCustomData());
                            docInfo.setCustomDatas(customDatas);
                        }
                        // 处理文档Document
                        mergeDocument(outputDir, sourceBody.getDocRoot(), docIndex, bodyIndex);
                    }
                } finally {
                    tempDirectory.clean();
                }
            }

            // 添加文档信息
            docBody.setDocInfo(docInfo);
            // 添加文档根路径
            docBody.setDocRoot(outputDir + "/" + "Document.xml");
            // All inputs end up in one DocBody whose root is Doc_0/Document.xml.
            ofd.getDocBody().add(docBody);

            // loadOfd must run after every input is merged, because it serializes the accumulated
            // resources and documents and takes MaxUnitID from the counter.
            loadOfd(outputDir);
            // The caller's docList is emptied and the ID and media maps are cleared; the font list
            // is rebuilt at the next merge call.
            docList.clear();
            mediaNameMap.clear();
            resIdMap.clear();
            pageIdMap.clear();
            // 生成文件
            ofdWriter.write(output);
        } catch (Exception exception) {
            // On failure, anything the packager has staged is cleaned before the exception is
            // rethrown.
            if (null != ofdWriter && null != ofdWriter.getPackager()) {
                ofdWriter.getPackager().clean();
            }
            throw exception;
        } finally {
            // The output stream is closed whether or not the merge succeeds, so the caller cannot
            // write more to it afterwards.
            IOUtils.closeQuietly(output);
        }
    }

    /**
     * Serializes the merged parts into package entries under Doc_0/: each optional XML file is
     * written, and linked from Document.xml, only when it has content. Document.xml follows, and
     * OFD.xml is added last at the package root.
     */
    private void loadOfd(String outputDir) {
        String dir = outputDir + "/";
        //设置PublicRes.xml
        Document.CommonData commonData = ofdWriter.getDocument().getCommonData();
        if (commonData == null) {
            commonData = new Document.CommonData();
        }
        // The merged resource files point BaseLoc at "Res", which is the folder fonts and media
        // were written to as Doc_0/Res/ during the merge.
        if (!ofdWriter.getPublicRes().getChildren().isEmpty()) {
            commonData.getPublicRes().add(PUBLIC_RES_XML);
            ofdWriter.getPublicRes().setBaseLoc("Res");
            ofdWriter.addEntry(dir + PUBLIC_RES_XML, JaxbUtil.marshal(ofdWriter.getPublicRes()));
        }
        if (!ofdWriter.getDocumentRes().getChildren().isEmpty()) {
            commonData.getDocumentRes().add(DOCUMENT_RES_XML);
            ofdWriter.getDocumentRes().setBaseLoc("Res");
            ofdWriter.addEntry(dir + DOCUMENT_RES_XML, JaxbUtil.marshal(ofdWriter.getDocumentRes()));
        }
        //设置Annotation
        if (Objects.nonNull(ofdWriter.getAnnotations()) && ofdWriter.getAnnotations().getPage().size() > 0) {
            ofdWriter.addEntry(dir + "Annotations.xml", JaxbUtil.marshal(ofdWriter.getAnnotations()));
            ofdWriter.getDocument().setAnnotations("Annotations.xml");
        }
        //设置CustomTag
        if (Objects.nonNull(ofdWriter.getCustomTags()) && ofdWriter.getCustomTags().getCustomTag().size() > 0) {
            ofdWriter.addEntry(dir + "CustomTags.xml", JaxbUtil.marshal(ofdWriter.getCustomTags()));
            ofdWriter.getDocument().setCustomTags("CustomTags.xml");
        }
        //设置Attachement
        if (Objects.nonNull(ofdWriter.getAttachments()) && ofdWriter.getAttachments().getAttachment().size() > 0) {
            ofdWriter.addEntry(dir + "Attachments.xml", JaxbUtil.marshal(ofdWriter.getAttachments()));
            ofdWriter.getDocument().setAttachments("Attachments.xml");
        }
        // nextId returns one past the last ID handed out, so if objects used IDs 1 to 57,
        // MaxUnitID is 58.
        ofdWriter.getDocument().getCommonData().setMaxUnitID(nextId());
        ofdWriter.addEntry(dir + "Document.xml", JaxbUtil.marshal(ofdWriter.getDocument()));
        // 设置OFD总入口
        ofdWriter.addEntry(OFD_XML, JaxbUtil.marshal(ofdWriter.getOfd()));
    }

    /**
     * Merges one DocBody of input docIndex. Resources go first because remapIds on templates and
     * pages looks up resIdMap, templates precede pages so TemplateID attributes resolve, and pages
     * precede annotations and outlines, which look up new page IDs. The first document that has
     * CommonData supplies the merged PageArea.
     */
    private void mergeDocument(String outputDir, String document, int docIndex, int docBodyIndex) {

        // 读取文档
        Document doc = readDocument(document);


        if (doc.getCommonData() != null) {
            // 处理文档信息
            if (ofdWriter.getDocument().getCommonData() == null) {
                // Only the PageArea is copied; resource and template lists are filled separately
                // as the parts are merged.
                Document.CommonData docCommonData = new Document.CommonData();
                docCommonData.setPageArea(doc.getCommonData().getPageArea());
                ofdWriter.getDocument().setCommonData(docCommonData);
            }

            // 处理PublicRes
            if (doc.getCommonData().getPublicRes() != null) {
                // Each PublicRes and DocumentRes file is parsed and fed to mergeResources, which
                // sorts its contents into the merged PublicRes or DocumentRes by resource type.
                for (String publicRes : doc.getCommonData().getPublicRes()) {
                    // 处理单个PublicRes
                    Res res = readDocXml(publicRes, PublicRes.class, docBodyIndex);
                    mergeResources(res, outputDir, docIndex, docBodyIndex);
                }
            }

            // 处理DocumentRes
            if (doc.getCommonData().getDocumentRes() != null) {
                for (String documentRes : doc.getCommonData().getDocumentRes()) {
                    // 处理单个DocumentRes
                    Res res = readDocXml(documentRes, DocumentRes.class, docBodyIndex);
                    mergeResources(res, outputDir, docIndex, docBodyIndex);
                }
            }

            // 处理TemplatePage
            List<TemplatePage> templatePages = doc.getCommonData().getTemplatePage();
            // Each template is rewritten and registered before any page, so a page's TemplateID
            // can be found in pageIdMap.
            if (templatePages != null) {
                for (TemplatePage templatePage : templatePages) {
                    mergeTemplate(templatePage, outputDir, docIndex, docBodyIndex);
                }
            }
        }

        // 处理页面
        List<Pages.Page> pages = doc.getPages().getPage();
        // Pages keep their source order and are appended after pages from earlier inputs.
        if (pages != null) {
            for (Pages.Page page : pages) {
                // 处理单个页面
                mergePage(page, outputDir, docIndex, docBodyIndex);
            }
        }

        // 处理页面注释
        if (doc.getAnnotations() != null) {
            // Each annotation page is handled by mergeAnnotation, which needs the page IDs
            // registered by mergePage above.
            Annotations annotations = readDocXml(doc.getAnnotations(), Annotations.class, docBodyIndex);
            if (annotations != null) {
                List<Annotations.Page> annotationsPage = annotations.getPage();
                for (Annotations.Page page : annotationsPage) {
                    // 处理单个页面注释
                    mergeAnnotation(page, outputDir, docIndex, docBodyIndex);
                }
            }
        }

        // 处理附件
        if (doc.getAttachments() != null) {
            Attachments attachments = readDocXml(doc.getAttachments(), Attachments.class, docBodyIndex);
            if (attachments != null) {
                List<CTAttachment> ctAttachments = attachments.getAttachment();
                for (CTAttachment attachment : ctAttachments) {
                    // 处理单个附件
                    mergeAttachment(attachment, outputDir, docIndex, docBodyIndex);
                }
            }
        }

        // 处理自定义标签
        if (doc.getCustomTags() != null) {
            CustomTags customTags = readDocXml(doc.getCustomTags(), CustomTags.class, docBodyIndex);
            if (customTags != null) {
                String prefix = "";
                // If the CustomTags file path starts with "Tags", each tag's FileLoc is read
                // relative to "Tags/"; for example, a tag file "Tag_1.xml" is then read from the
                // document folder plus "Tags/Tag_1.xml".
                if (doc.getCustomTags().startsWith("Tags")) {
                    prefix = "Tags/";
                }
                List<CustomTags.CustomTag> tags = customTags.getCustomTag();
                for (CustomTags.CustomTag customTag : tags) {
                    // 处理单个自定义标签
                    mergeCustomTag(customTag, outputDir, docIndex, docBodyIndex, prefix);
                }
            }
        }

        // 处理大纲
        if (doc.getOutlines() != null) {
            // The first input with outlines supplies the merged Outlines object, and later inputs
            // append their top-level entries to it after their Goto targets are remapped.
            remapOutlines(doc.getOutlines().getOutlineElem(), docIndex);
            if (null != ofdWriter.getDocument().getOutlines()) {
                ofdWriter.getDocument().getOutlines().getOutlineElem().addAll(doc.getOutlines().getOutlineElem());
            } else {
                ofdWriter.getDocument().setOutlines(doc.getOutlines());
            }
        }
    }

    /**
     * Walks the outline tree depth first, children before the element's own actions, and swaps
     * each Goto destination's PageID for the new ID recorded for this input.
     */
    private void remapOutlines(List<CTOutlineElem> outlineElems, int docIndex) {
        for (CTOutlineElem outlineElem : outlineElems) {
            List<CTOutlineElem> children = outlineElem.getOutlineElem();
            if (null != children) {
                remapOutlines(children, docIndex);
            }
            if (outlineElem.getActions() != null) {
                List<CTAction> ctActions = outlineElem.getActions().getAction();
                for (CTAction ctAction : ctActions) {
                    // 非跳转动作（如URI）没有目标页
                    if (null == ctAction.getGoto()) {
                        continue;
                    }
                    CTDest dest = ctAction.getGoto().getDest();
                    if (null != dest) {
                        // If the old page ID has no entry in the map, the destination's PageID
                        // becomes null.
                        dest.setPageID(pageIdMap.get(docIndex).get(ctAction.getGoto().getDest().getPageID()));
                    }
                }
            }
        }
    }


    /**
     * Rewrites the IDs in a template's content without registering them as page IDs, gives the
     * template a new ID and stores it at Templates/Temp_<id>/Content.xml. For example, template 2
     * of input 0 becoming 15 is stored as Templates/Temp_15/Content.xml, and pageIdMap[0] then
     * maps 2 to 15.
     */
    private void mergeTemplate(TemplatePage templatePage, String outputDir, int docIndex, int docBodyIndex) {

        // 获取单个页面路径
        String pagePath = getDocDirectory(docBodyIndex) + templatePage.getBaseLoc();
        // 读取文档
        byte[] content = readBytes(pagePath);
        org.dom4j.Document dom = parseDom(content);

        // 重命名 ID
        remapIds(dom.getRootElement(), docIndex, false);

        // 重命名文件
        long oldId = templatePage.getID();
        // The new template ID is drawn after its content was remapped, so it is higher than every
        // object ID inside it.
        templatePage.setID(nextId());
        String pageDir = "Templates/Temp_" + templatePage.getID();
        String fileLoc = pageDir + "/Content.xml";
        templatePage.setBaseLoc(fileLoc);
        // This mapping is what lets remapIds rewrite TemplateID attributes in the pages merged
        // next.
        putPageId(docIndex, oldId, templatePage.getID());

        // 添加页面到文档
        if (ofdWriter.getDocument().getCommonData() == null) {
            ofdWriter.getDocument().setCommonData(new Document.CommonData());
        }
        ofdWriter.addEntry(outputDir + "/" + fileLoc, dom.asXML().getBytes(StandardCharsets.UTF_8));
        ofdWriter.getDocument().getCommonData().getTemplatePage().add(templatePage);
    }

    /**
     * Rewrites a page's content with its object IDs also recorded in pageIdMap, then gives the
     * page a new ID and stores it at Pages/Page_<id>/Content.xml.
     */
    private void mergePage(Pages.Page page, String outputDir, int docIndex, int docBodyIndex) {

        // 获取单个页面路径
        String pagePath = getDocDirectory(docBodyIndex) + page.getBaseLoc();
        // 读取文档
        byte[] content = readBytes(pagePath);
        org.dom4j.Document dom = parseDom(content);

        // 重命名 ID
        remapIds(dom.getRootElement(), docIndex, true);

        // 重命名文件
        long oldId = page.getID();
        page.setID(nextId());
        // 注册页面 ID
        putPageId(docIndex, oldId, page.getID());
        // Registering the page after its content means that, if an object ID and the page's old ID
        // coincide, the mapping kept for that old ID is the page's new ID.
        String pageDir = "Pages/Page_" + page.getID();
        String fileLoc = pageDir + "/Content.xml";
        page.setBaseLoc(fileLoc);

        // 添加页面到文档
        if (ofdWriter.getDocument().getPages() == null) {
            ofdWriter.getDocument().setPages(new Pages());
        }
        ofdWriter.addEntry(outputDir + "/" + fileLoc, dom.asXML().getBytes(StandardCharsets.UTF_8));
        ofdWriter.getDocument().getPages().getPage().add(page);
    }

    /**
     * Copies one annotation file, rewriting its IDs and moving it under the folder of the page it
     * belongs to.
     */
    private void mergeAnnotation(Annotations.Page page, String outputDir, int docIndex, int docBodyIndex) {

        String annotPath = getDocDirectory(docBodyIndex) + page.getFileLoc();
        byte[] content = readBytes(annotPath);
        // When the annotation file cannot be read, the whole annotation page is left out of the
        // merged document.
        if (null != content) {
            org.dom4j.Document dom = parseDom(content);

            // 重命名 ID
            remapIds(dom.getRootElement(), docIndex, true);

            // 修改Page ID
            page.setPageID(pageIdMap.get(docIndex).get(page.getPageID()));

            // 重命名文件
            String fileLoc = String.format("Pages/Page_%d/Annotation_%d.xml", page.getPageID(), nextId());
            // The PageID has already been translated, so with PageID 1 mapped to 20 and nextId
            // returning 33, the file lands at Pages/Page_20/Annotation_33.xml.
            page.setFileLoc(fileLoc);

            // 添加注释到文档
            if (ofdWriter.getAnnotations() == null) {
                ofdWriter.setAnnotations(new Annotations());
            }
            ofdWriter.addEntry(outputDir + "/" + fileLoc, dom.asXML().getBytes(StandardCharsets.UTF_8));
            ofdWriter.getAnnotations().getPage().add(page);
        }
    }

    /**
     * Copies one custom tag file with remapped IDs into CustomTag/CustomTag_<docIndex>_<id>.xml;
     * the prefix only affects where the source is read.
     */
    private void mergeCustomTag(CustomTags.CustomTag customTag, String outputDir, int docIndex, int docBodyIndex, String prefix) {

        String tagPath = getDocDirectory(docBodyIndex) + prefix + customTag.getFileLoc();
        byte[] content = readBytes(tagPath);
        org.dom4j.Document dom = parseDom(content);

        // 重命名 ID
        remapIds(dom.getRootElement(), docIndex, true);

        // 重命名文件
        String fileLoc = "CustomTag/CustomTag_" + docIndex + "_" + nextId() + ".xml";

        // 添加自定义标签到文档
        if (ofdWriter.getCustomTags() == null) {
            ofdWriter.setCustomTags(new CustomTags());
        }
        ofdWriter.addEntry(outputDir + "/" + fileLoc, dom.asXML().getBytes(StandardCharsets.UTF_8));
        customTag.setFileLoc(fileLoc);
        ofdWriter.getCustomTags().getCustomTag().add(customTag);
    }

    private void mergeAttachment(CTAttachment attachment, String outputDir, int docIndex, int docBodyIndex) {

        String attachmentPath = getDocDirectory(docBodyIndex) + attachment.getFileLoc();
        // The source path is resolved from the original FileLoc before it is overwritten below,
        // and the file is copied into the package as is, without being parsed.
        Path source = resolveCachePath(attachmentPath);

        attachment.setID(String.valueOf(nextId()));
        // FilenameUtils.getName drops the source folders, so with new ID 41 an attachment at
        // "Attachs/a.txt" becomes "Attachs/41_a.txt".
        attachment.setFileLoc("Attachs/" + attachment.getID() + "_" + FilenameUtils.getName(attachment.getFileLoc()));
        ofdWriter.addEntry(outputDir + "/" + attachment.getFileLoc(), source);

        // 添加附件到文档
        if (ofdWriter.getAttachments() == null) {
            ofdWriter.setAttachments(new Attachments());
        }
        ofdWriter.getAttachments().getAttachment().add(attachment);
    }

    /**
     * Recursively rewrites the ID-bearing attributes of every descendant element, but not of the
     * element passed in, so a document's root keeps its own attributes. reassignPageId also
     * records each new object ID in pageIdMap.
     */
    private void remapIds(Element element, int docIndex, boolean reassignPageId) {

        // Leaf elements end the recursion; their attributes were already handled by the parent's
        // loop.
        if (element.elements().size() == 0) {
            return;
        }

        Iterator<Element> iterator = element.elementIterator();

        while (iterator.hasNext()) {
            Element next = iterator.next();
            // ID gets a fresh number; ResourceID, Font, DrawParam and ColorSpace are looked up in
            // resIdMap; TemplateID and PageRef are looked up in pageIdMap. All values are parsed
            // as longs, and a missing mapping is written as the text "null" by String.valueOf.
            Attribute id = next.attribute("ID"),
                    objId = next.attribute("ResourceID"),
                    font = next.attribute("Font"),
                    drawParam = next.attribute("DrawParam"),
                    colorSpace = next.attribute("ColorSpace"),
                    template = next.attribute("TemplateID"),
                    pageRef = next.attribute("PageRef");

            //图元Id重新生成
            if (id != null) {
                // The counter is advanced even for StampAnnot elements, and pageIdMap records the
                // counter value, not the fixed stamp value written below.
                long newId = nextId();
                if (reassignPageId) {
                    putPageId(docIndex, Long.parseLong(id.getValue()), newId);
                }
                id.setValue(String.valueOf(newId));
                //电子印章（StampAnnot）的ID使用固定值
                if (next.getName().equals("StampAnnot")) {
                    // stampId is only read in the shown code, so every StampAnnot ID becomes 1.
                    id.setValue(String.valueOf(stampId.get()));
                }
            }

            //资源id重新 映射
            if (objId != null) {
                // Resource references must point at IDs that mergeResources registered for this
                // same input.
                objId.setValue(String.valueOf(resIdMap.get(docIndex).get(Long.parseLong(objId.getValue()))));
            }

            if (font != null) {
                font.setValue(String.valueOf(resIdMap.get(docIndex).get(Long.parseLong(font.getValue()))));
            }

            if (drawParam != null) {
                drawParam.setValue(String.valueOf(resIdMap.get(docIndex).get(Long.parseLong(drawParam.getValue()))));
            }

            if (colorSpace != null) {
                colorSpace.setValue(String.valueOf(resIdMap.get(docIndex).get(Long.parseLong(colorSpace.getValue()))));
            }

            if (template != null) {
                template.setValue(String.valueOf(pageIdMap.get(docIndex).get(Long.parseLong(template.getValue()))));
            }

            if (pageRef != null) {
                // A PageRef element also carries a page ID as its text, which is remapped the same
                // way unless the text is "null", compared case-insensitively.
                pageRef.setValue(String.valueOf(pageIdMap.get(docIndex).get(Long.parseLong(pageRef.getValue()))));
                if (!next.getText().equalsIgnoreCase("null")) {
                    next.setText(String.valueOf(pageIdMap.get(docIndex).get(Long.parseLong(next.getText()))));
                }
            }

            // Descends after this element's own attributes are rewritten, so the tree is processed
            // parent first.
            remapIds(next, docIndex, reassignPageId);
        }
    }

    /**
     * Gives every font, color space, draw parameter and multimedia entry a new ID and records old
     * to new in resIdMap. Fonts and color spaces go to the merged PublicRes, and draw parameters
     * and media to DocumentRes, regardless of which file they came from. Other resource kinds are
     * ignored.
     */
    private void mergeResources(Res res, String outputDir, int docIndex, int docBodyIndex) {
        //资源可能为空，此处进行非空判断
        if (res == null) {
            return;
        }
        List<Object> children = res.getChildren();
        children.forEach(o -> {

            //字体资源页需要去重处理，使用MD5值比对
            if (o instanceof Res.Fonts) {

                Res.Fonts fonts = (Res.Fonts) o;
                ofdWriter.getPublicRes().getChildren().add(fonts);

                fonts.getFont().forEach(font -> {

                    long id = font.getID();
                    // Each font draws a fresh ID, even when it is later found to duplicate an
                    // earlier font file.
                    Long newId = nextId();
                    font.setID(newId);

                    //获取原始字体
                    if (font.getFontFile() != null) {
                        String src = getDocDirectory(docBodyIndex) + res.getBaseLoc() + "/" + font.getFontFile();
                        byte[] fontBytes = readBytes(src);
                        // Returning from the lambda skips only this font: it keeps its new ID, but
                        // no resId mapping is recorded for it.
                        if (fontBytes == null) {
                            logger.warn(font.getFontName() + "font resource file does not exist and has been skipped!");
                            return;
                        }
                        String hash = YHHelp.md5Hex(new ByteArrayInputStream(fontBytes));
                        String fontName = font.getFontName();

                        boolean existed = false;

                        // Fonts are matched by MD5 of the file bytes, not by name; on a match,
                        // references are mapped to the earlier font's ID, whose file is already in
                        // the package.
                        for (FontInfo fontInfo : fontList) {
                            if (fontInfo.getHash().equals(hash)) {
                                newId = fontInfo.getId();
                                existed = true;
                                break;
                            }
                        }
                        // New font files are stored as <newId>_<original name>; for example,
                        // font_3.ttf with ID 12 becomes Doc_0/Res/12_font_3.ttf.
                        if (!existed) {
                            fontList.add(new FontInfo(newId, fontName, fontBytes.length, hash));
                            ofdWriter.addEntry(outputDir + "/Res/" + newId + "_" + font.getFontFile(), fontBytes);
                            font.setFontFile(newId + "_" + font.getFontFile());
                        }
                    }

                    //记录idMap，后面替换
                    putResId(docIndex, id, newId);

                });
            }

            if (o instanceof Res.ColorSpaces) {
                Res.ColorSpaces colorSpaces = (Res.ColorSpaces) o;
                // Color spaces carry no file, so only their IDs are renumbered and recorded.
                ofdWriter.getPublicRes().getChildren().add(o);
                colorSpaces.getColorSpace().forEach(colorSpace -> {
                    long id = colorSpace.getID();
                    colorSpace.setID(nextId());
                    putResId(docIndex, id, colorSpace.getID());
                });
            }

            if (o instanceof Res.DrawParams) {
                //DocumentRes
                Res.DrawParams drawParams = (Res.DrawParams) o;
                // Draw parameters are renumbered in place and added to the merged DocumentRes.
                ofdWriter.getDocumentRes().getChildren().add(o);
                drawParams.getDrawParam().forEach(drawParam -> {
                    long id = drawParam.getID();
                    drawParam.setID(nextId());
                    putResId(docIndex, id, drawParam.getID());
                });
            }

            if (o instanceof Res.MultiMedias) {
                Res.MultiMedias multiMedias = (Res.MultiMedias) o;
                //DocumentRes
                ofdWriter.getDocumentRes().getChildren().add(o);
                multiMedias.getMultiMedia().forEach(multiMedia -> {
                    long id = multiMedia.getID();
                    String src = getDocDirectory(docBodyIndex) + res.getBaseLoc() + "/" + multiMedia.getMediaFile();
                    Path file = resolveCachePath(src);
                    // Media are matched by MD5 of the file content across all inputs of this
                    // merge, so identical images from different documents share one stored file.
                    String md5 = YHHelp.md5HexOfFile(file);
                    multiMedia.setID(nextId());
                    String newFileName = "YH_Img_" + multiMedia.getID() + "." + FilenameUtils.getExtension(multiMedia.getMediaFile());
                    //多媒体资源去重处理，使用md5比对，相同md5使用前边已导出的资源
                    if (mediaNameMap.get(md5) == null) {
                        // The first occurrence is written as YH_Img_<newId>.<ext>; for example,
                        // MultiMedia 5 with file Image_5.png and new ID 27 becomes
                        // Res/YH_Img_27.png.
                        String fileName = outputDir + "/Res/" + newFileName;
                        ofdWriter.addEntry(fileName, file);
                        mediaNameMap.put(md5, newFileName);
                    } else {
                        // A duplicate keeps its own new ID but points its MediaFile at the file
                        // already stored, so no second copy is written.
                        newFileName = mediaNameMap.get(md5);
                    }
                    multiMedia.setMediaFile(newFileName);
                    //记录idMap，后面替换
                    putResId(docIndex, id, multiMedia.getID());

                });
            }

        });
    }

    /**
     * Records one old-to-new page or object ID for input key, creating that input's map on first
     * use; a later call with the same old ID replaces the earlier value.
     */
    private void putPageId(int key, long oldId, long newId) {
        Map<Long, Long> idMap = new HashMap<>();
        idMap.put(oldId, newId);

        if (pageIdMap.get(key) == null) {
            pageIdMap.put(key, idMap);
        } else {
            pageIdMap.get(key).putAll(idMap);
        }
    }

    /**
     * Same as putPageId but for resource IDs; a later call for the same old ID replaces the
     * earlier value.
     */
    private void putResId(int key, long oldId, long newId) {
        Map<Long, Long> idMap = new HashMap<>();
        idMap.put(oldId, newId);
        if (resIdMap.get(key) == null) {
            resIdMap.put(key, idMap);
        } else {
            resIdMap.get(key).putAll(idMap);
        }
    }
}
