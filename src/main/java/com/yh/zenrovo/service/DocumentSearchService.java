/*
 * Searches one document inside an OFD-style zip package for a keyword and returns the character
 * boxes of the matches on one page. search finds the document description file through
 * resolveDocPath and visits pages in the sequence built by pageOrder. For each page,
 * collectPageElements and collectTextObjects gather the text objects of the page and its
 * templates. OfdTextExtractor turns those objects into text and builds the result. Only the first
 * page in that sequence with a match yields boxes; with searchAll set, the remaining pages are
 * still read to count matches per page.
 */
package com.yh.zenrovo.service;

import com.google.common.collect.Lists;
import com.yh.zenrovo.search.SearchHit;
import com.yh.zenrovo.search.SearchResult;
import com.yh.zenrovo.util.OfdTextExtractor;
import com.yh.zenrovo.util.OfdXmlFactory;
import com.yh.zenrovo.util.YHHelp;
import com.yh.zenrovo.util.ZipUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * YH文件搜索服务
 *
 */
@Deprecated
@Service("yhSearchService")
public class DocumentSearchService {
    private static final Logger logger = LoggerFactory.getLogger(DocumentSearchService.class);

    /**
     * docId, pageId and orderBy are parsed with Integer.parseInt, so a non-numeric value throws
     * NumberFormatException before any page is read. pageId is a zero-based index into the Page
     * list. When no visited page contains the keyword, an empty SearchResult is returned rather
     * than null.
     */
    public SearchResult search(String file, String docId, int version, String pageId, String keyword, String orderBy, boolean searchAll) throws Exception {
        // 搜索结果
        SearchResult result = null;
        // 关键字出现的总次数
        int totalCount = 0;
        // 各页码关键字命中次数集合-key：页码对应的index，value：关键字出现次数
        Map<Integer, Integer> pageKeywordCountMap = new TreeMap<>();

        // A negative version skips the Versions lookup and uses the DocRoot of the selected
        // DocBody directly.
        String docVersionPath = resolveDocPath(Integer.parseInt(docId), version, file);
        byte[] docFileContent = ZipUtils.readEntryBytes(file, docVersionPath);
        if (null == docFileContent)
            throw new RuntimeException("doc version file [" + docVersionPath + "] is not exists");

        // 解析版本xml描述文件
        Document document = OfdXmlFactory.parseXml(new String(docFileContent, StandardCharsets.UTF_8));
        List<Element> pages = document.getRootElement().element("Pages").elements("Page");
        int pageIndex = Integer.parseInt(pageId);
        if (pageIndex < 0 || pageIndex > pages.size() - 1) throw new RuntimeException("page index [" + pageIndex + "] is not exists");

        // 页码顺序集合
        List<Integer> pageOrder = pageOrder(pageIndex, pages.size(), Integer.parseInt(orderBy));
        // 搜索当前页，是否包含有关键字
        for (Integer pageNo : pageOrder) {
            // Without searchAll, the loop ends at the first page that produced a result, so later
            // pages are never read.
            if (!searchAll && null != result) {
                break;
            }
            Element pageEle = pages.get(pageNo);
            String pagePath = YHHelp.resolvePath(pageEle.attributeValue("BaseLoc"), docVersionPath);
            byte[] pageContent = ZipUtils.readEntryBytes(file, pagePath);
            if (null == pageContent)
                throw new RuntimeException("page not exists, page path: " + pagePath);

            Element pageContentDoc = OfdXmlFactory.parseXml(new String(pageContent, StandardCharsets.UTF_8)).getRootElement();
            List<Element> textElements = collectPageElements(docVersionPath, document, file, pageContentDoc);
            OfdTextExtractor.ignoreElements(textElements);

            // Counting runs on every visited page, whether or not a result already exists, so
            // totalCount and the per-page map cover the whole document.
            if (searchAll) {
                // 获取当前页面文本内容
                String data = OfdTextExtractor.extractText(textElements);
                List<Integer> indexList = OfdTextExtractor.indexesOf(data, keyword);
                totalCount += indexList.size();
                if (indexList.size() > 0) {
                    pageKeywordCountMap.put(pageNo, indexList.size());
                }
                // Once a result exists, later pages in searchAll mode only contribute counts and
                // skip the box computation below.
                if (null != result) {
                    continue;
                }
            }

            if (null != result) {
                continue;
            }

            // buildTextPositions fills pos with one box string per character of data, in the same
            // order. That alignment lets startIndex + i address the box of each keyword character.
            List<String> pos = Lists.newArrayList();
            // 获取当前页面文本内容及每个字符的位置信息
            String data = OfdTextExtractor.buildTextPositions(pos, textElements);
            logger.info("当前搜索第【{}】页，页面内容【{}】", pageNo, data);

            List<SearchHit> hits = new ArrayList<>();
            for(String key : new String[]{keyword}) {
                // 查找关键字在文本内容data中出现的下标
                List<Integer> indexes = OfdTextExtractor.indexesOf(data, key);
                logger.info("关键字【{}】在内容中出现的次数为【{}】次", key, indexes.size());
                if(indexes.size() > 0) {
                    // 关键字 word在页面内容中命中
                    for(Integer startIndex : indexes) {
                        // 计算关键字位置信息，纵坐标按字高的0.15倍下移
                        List<String> rects = Lists.newArrayList();
                        for(int i =0; i < key.length(); i++) {
                            // Each box string is split on spaces. Field 1 is replaced by field 1
                            // plus 0.15 times field 3, passed through YHHelp.round with 4. For
                            // example, "10 20 5 4" becomes y = 20 + 0.6 = 20.6.
                            String[] box = pos.get(startIndex + i).split(" ");
                            box[1] = String.valueOf(YHHelp.round(Double.parseDouble(box[1]) + Double.parseDouble(box[3]) * 0.15, 4));
                            rects.add(String.join(" ", box));
                        }

                        // 填充 hits 集合
                        hits.add(
                                SearchHit.builder()
                                .x(0.0)
                                .y(0.0)
                                .keyword(key)
                                .rects(rects)
                                .build());
                    }
                }
            }
            if(hits.size() > 0) {
                // result is built from this page's hits only, and the null checks above keep later
                // pages from replacing it.
                result = OfdTextExtractor.toSearchResult(hits, pageNo);
            }
        }
        if (null != result) {
            result.setTotalCount(totalCount);
            // Gives each page the running count of matches on the pages before it, in ascending
            // page order from the TreeMap. For example, counts {1:2, 3:5, 4:1} become {1:0, 3:2,
            // 4:7}. Without searchAll the count map is empty, so this map is empty and totalCount
            // stays 0.
            Map<Integer, Integer> keywordIndexMap = new HashMap<>();
            int index = 0;
            for (Integer key : pageKeywordCountMap.keySet()) {
                keywordIndexMap.put(key, index);
                index += pageKeywordCountMap.get(key);
            }
            result.setPageKeywordIndexMap(keywordIndexMap);
        }

        return null == result ? new SearchResult() : result;
    }

    /**
     * 收集页面及其引用模板中的所有文本对象元素
     */
    private List<Element> collectPageElements(String pageDocPath, Document document, String docFilePath, Element page) throws Exception {
        // The returned list holds the text objects of the page root first, then those of each
        // template in declaration order.
        List<Element> templates = page.elements("Template");
        List<Element> elements = new ArrayList<>();
        elements.add(page);
        // 整理所有文本对象
        if (null != templates && templates.size() > 0) {
            for (Element template : templates) {
                String id = template.attributeValue("TemplateID");
                // A template is looked up by ID on the document description root. Its file path is
                // resolved against pageDocPath. A template whose element or file is missing is
                // skipped without error.
                Element ele = document.getRootElement().elementByID(id);
                if (null != ele) {
                    byte[] content = ZipUtils.readEntryBytes(docFilePath, YHHelp.resolvePath(ele.attributeValue("BaseLoc"), pageDocPath));
                    if (null != content) {
                        elements.add(OfdXmlFactory.parseXml(new String(content, StandardCharsets.UTF_8)).getRootElement());
                    }
                }
            }
        }
        List<Element> textElements = new ArrayList<>();
        // 找到所有的文本对象元素 TextObject
        for (Element element : elements) {
            collectTextObjects(textElements, element);
        }
        return textElements;
    }

    /**
     * 收集元素中的所有文本对象元素
     */
    private void collectTextObjects(List<Element> textOrTagObjects, Element element) {
        // Depth-first walk in document order. An element whose name contains "TextObject" is
        // collected and not descended into; any other element with children is recursed into.
        for (Element ele : element.elements()) {
            if (ele.getName().contains("TextObject")) {
                textOrTagObjects.add(ele);
            } else {
                List<Element> subElements = ele.elements();
                if (null != subElements && subElements.size() > 0) {
                    collectTextObjects(textOrTagObjects, ele);
                }
            }
        }
    }


    /**
     * 在当前页增加一些路径信息
     */
    private void addHighlightPaths(Document pageDocument, List<SearchHit> hits) {
        // Appends one PathObject per boundary string to the first Layer under Content of the given
        // page document.
        Element docContentLayer = pageDocument.getRootElement().element("Content").element("Layer");
        // IDs start at 1000 because incrementAndGet runs before each use, and they increase by one
        // per boundary across all hits.
        AtomicInteger index = new AtomicInteger(999);
        for (SearchHit hit : hits) {
            // One stroke colour is drawn per hit and shared by all of its boundaries. Each
            // component lies in 0 to 254, since the upper bound of nextInt is exclusive.
            int cr = ThreadLocalRandom.current().nextInt(0, 255);
            int cg = ThreadLocalRandom.current().nextInt(0, 255);
            int cb = ThreadLocalRandom.current().nextInt(0, 255);

            for (String boundary : hit.getBoundaries()) {
                Element pathObject = OfdXmlFactory.createOfdElement("PathObject")
                        .addAttribute("ID", String.valueOf(index.incrementAndGet()))
                        .addAttribute("LineWidth", "0.35")
                        .addAttribute("Boundary", boundary);

                // 颜色
                Element strokeColor = OfdXmlFactory.createOfdElement("StrokeColor")
                        .addAttribute("Value", cr + " " + cg + " " + cb);
                pathObject.add(strokeColor);

                // 设置获取得路径数据
                Element abbreviatedData = OfdXmlFactory.createOfdElement("AbbreviatedData");
                // The path is a closed rectangle from the origin, using boundary field 2 as width
                // and field 3 as height. For example, "10 20 30 5" gives "M 0 0 L 30 0 L 30 5 L 0
                // 5 C".
                abbreviatedData.setText("M 0 0 L " + boundary.split(" ")[2] + " 0 L " + boundary.split(" ")[2] + " " + boundary.split(" ")[3] + " L 0 " + boundary.split(" ")[3] + " C");
                pathObject.add(abbreviatedData);
                docContentLayer.add(pathObject);
            }
        }
    }

    //从当前页开始用orderby规则将pages排序

    private static List<Integer> pageOrder (int pageIndex, int pageCount, int orderBy) {
        // Every page index from 0 to pageCount - 1 appears exactly once, starting at pageIndex and
        // wrapping around. With pageIndex 2 and pageCount 5, orderBy 1 gives 2,3,4,0,1, and any
        // other value gives 2,1,0,4,3.
        List<Integer> order = new ArrayList<>();
        if (orderBy == 1) {
            //从起点到终点
            for (int i = pageIndex; i < pageCount; i++) {
                order.add(i);
            }
            //从第0页到起点之前
            if (pageIndex > 0) {
                for (int i = 0; i < pageIndex; i++) {
                    order.add(i);
                }
            }
        } else {
            //从pageIndex到第0页
            for (int i = pageIndex; i > -1; i--) {
                order.add(i);
            }
            // 从末尾页到当前页
            if (pageIndex < pageCount - 1) {
                for (int i = pageCount - 1; i > pageIndex; i--) {
                    order.add(i);
                }
            }
        }
        return order;
    }


    /**
     * 获取doc的版本
     *
     * @param docIndex  文档下标
     * @param version   版本号
     * @param docFilePath 文件路径
     * @return 正文描述文件路径
     */
    private String resolveDocPath(int docIndex, int version, String docFilePath) throws Exception {

        // Returns null when the package has no OFD.xml entry. Otherwise docIndex must be a valid
        // position in the DocBody list, or a RuntimeException is thrown.
        byte[] ofdDescFile = ZipUtils.readEntryBytes(docFilePath, "OFD.xml");
        if (null != ofdDescFile) {
            Document ofdDocument = OfdXmlFactory.parseXml(new String(ofdDescFile, StandardCharsets.UTF_8));
            List<Element> docBodies = ofdDocument.getRootElement().elements("DocBody");
            if (docIndex >= docBodies.size() || docIndex < 0)
                throw new RuntimeException("ofd doc index out of bounds: index: " + docIndex + ", size: " + docBodies.size());

            Element docBody = docBodies.get(docIndex);
            Element docVersions = docBody.element("Versions");
            String docDescPath = YHHelp.stripLeadingSlash(docBody.elementText("DocRoot"));
            // A version is applied only when the DocBody has a Versions element and version is not
            // negative. Otherwise the DocRoot path, with its leading slash stripped, is returned.
            if (null != docVersions && version >= 0) {
                Element docVersion = docVersions.elementByID(version + "");
                if (null == docVersion)
                    throw new RuntimeException("doc version " + version + " is not exists");

                // The version's BaseLoc names its own description file. That file's DocRoot is
                // then resolved relative to it, so the returned path points to the versioned
                // document description.
                docDescPath = YHHelp.stripLeadingSlash(docVersion.attributeValue("BaseLoc"));
                byte[] versionFileContent = ZipUtils.readEntryBytes(docFilePath, docDescPath);
                if (null == versionFileContent)
                    throw new RuntimeException("doc version " + version + " description file is not exists");

                // 解析版本xml描述文件
                Document versionDocument = OfdXmlFactory.parseXml(new String(versionFileContent, StandardCharsets.UTF_8));
                // 正文描述文件路径
                docDescPath = YHHelp.resolvePath(versionDocument.getRootElement().element("DocRoot").getTextTrim(), docDescPath);
            }

            return docDescPath;
        }
        return null;
    }
}
