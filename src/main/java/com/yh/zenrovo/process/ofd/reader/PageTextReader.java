/*
 * Extracts plain text from selected pages of an OFD document. For each page, extractPageText reads
 * the page XML and adds the XML of any template pages it references. It collects every text object
 * from both, orders them top to bottom and then left to right by Boundary, and joins their
 * TextCode contents. Results are keyed by zero-based page index in page order, and the work
 * directory is deleted when extraction ends.
 */
package com.yh.zenrovo.process.ofd.reader;

import com.yh.zenrovo.common.ofd.xml.OfdXmlUtil;
import com.yh.zenrovo.common.util.DocumentUtils;
import com.yh.zenrovo.common.util.StringUtils2;
import com.yh.zenrovo.ofdspec.Pages;
import com.yh.zenrovo.util.YHHelp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PageTextReader extends OfdDocumentLoader {

    public PageTextReader(String name, Object ofd) { super(name, ofd); }

    public Map<Integer, String> extractPageText(String[] pageNums) throws Exception {
        if (null == document.getPages() || document.getPages().getPage().size() < 1) {
            throw new RuntimeException("该OFD文档未包含任何页面信息！");
        }
        Map<Integer, String> pageTextMap = new LinkedHashMap<>();
        try {
            // A null selection means every page. The selection is compared with i + 1, so it is
            // one-based, while results are keyed by the zero-based i: selected page 2 is stored
            // under key 1.
            List<Integer> pages = null == pageNums ? null : DocumentUtils.parsePageNumbers(pageNums);
            for (int i = 0; i < document.getPages().getPage().size(); i++) {
                if (null != pages && !pages.contains(i + 1)) {
                    continue;
                }
                Pages.Page page = document.getPages().getPage().get(i);
                String baseLoc = page.getBaseLoc();
                String targetPath = YHHelp.resolvePath(baseLoc, rootLoc);
                byte[] bytes = readBytes(targetPath);
                if (null == bytes) {
                    // A missing or empty page entry aborts the whole extraction; the index in the
                    // message is zero-based.
                    throw new RuntimeException("OFD文件结构有误，第【" + i + "】页内容指向文件【" + targetPath + "】不存在！！");
                }

                // The Document XML is re-read and re-parsed for each page, because
                // collectTemplates looks up template declarations by ID in it.
                String ofdContent = new String(readBytes(rootLoc), StandardCharsets.UTF_8);
                org.dom4j.Document ofdDoc = OfdXmlUtil.parseDocument(ofdContent);
                org.dom4j.Document pageDoc = OfdXmlUtil.parseDocument(new String(bytes, StandardCharsets.UTF_8));
                List<org.dom4j.Element> objects = collectTemplates(ofdDoc, pageDoc.getRootElement());
                sortByBoundary(objects);
                String pageText = joinTextCodes(objects);
                pageTextMap.put(i, pageText);
            }
        } finally {
            deleteWorkDir();
        }
        return pageTextMap;
    }

    // 收集页面及其引用的模板页中的全部文本对象
    private List<org.dom4j.Element> collectTemplates(org.dom4j.Document ofdDoc, org.dom4j.Element pageBlock) throws Exception {
        // Only direct Template children of the page root are considered. Each TemplateID is looked
        // up with dom4j's elementByID in the Document XML, and that element's BaseLoc names the
        // template page file.
        List<org.dom4j.Element> templates = pageBlock.elements("Template");
        List<org.dom4j.Element> pageBlocks = new ArrayList<>();
        pageBlocks.add(pageBlock);
        if (null != templates && templates.size() > 0) {
            for (org.dom4j.Element template : templates) {
                String templateId = template.attributeValue("TemplateID");
                org.dom4j.Element templatePage = ofdDoc.getRootElement().elementByID(templateId);
                // Unknown template IDs and missing template files are skipped silently, so the
                // page text simply lacks them.
                if (null != templatePage) {
                    String templateLoc = templatePage.attributeValue("BaseLoc");
                    byte[] bytes = readBytes(YHHelp.resolvePath(templateLoc, rootLoc));
                    if (null != bytes) {
                        org.dom4j.Document templateDoc = OfdXmlUtil.parseDocument(new String(bytes, StandardCharsets.UTF_8));
                        pageBlocks.add(templateDoc.getRootElement());
                    }
                }
            }
        }
        List<org.dom4j.Element> textObjects = new ArrayList<>();
        for (org.dom4j.Element root : pageBlocks) {
            collectTextObjects(textObjects, root);
        }
        return textObjects;
    }

    /**
     * 递归收集节点下的所有文本对象
     * @param resultList 传出值，收集完所有的TextObject标签的内容全部放入此result中
     * @param page 待处理的Page节点或者PageBlock节点
     */
    private void collectTextObjects(List<org.dom4j.Element> resultList, org.dom4j.Element page) {
        for (org.dom4j.Element node : page.elements()) {
            // Matching is by substring of the element name, and a matched element is kept whole,
            // so nothing inside a text object is searched further.
            if (node.getName().contains("TextObject")) {
                resultList.add(node);
            } else {
                List<org.dom4j.Element> list = node.elements();
                if (null != list && list.size() > 0) {
                    collectTextObjects(resultList, node);
                }
            }
        }
    }

    /**
     * 按Boundary从上到下、从左到右对文本块进行排序
     * @param textElements 待排序对象
     */
    public static void sortByBoundary(List<org.dom4j.Element> textElements) {
        textElements.sort((o1, o2) -> {
            String o1CTM = o1.attributeValue("CTM");
            double[] ctm1 = null;
            if (null != o1CTM) {
                ctm1 = parseDoubleArray(o1CTM);
            }
            String o2CTM = o2.attributeValue("CTM");
            double[] ctm2 = null;
            if (null != o2CTM) {
                ctm2 = parseDoubleArray(o2CTM);
            }
            // Each Boundary must be present with at least two single-space-separated numbers,
            // otherwise the sort throws; only its first two values, x and y, are compared.
            String[] boundary1 = o1.attributeValue("Boundary").split(" ");
            String[] boundary2 = o2.attributeValue("Boundary").split(" ");
            // Ordering is by y ascending, then x: Boundaries "30 10 5 5", "5 10 5 5" and "0 20 5
            // 5" sort as "5 10 5 5", "30 10 5 5", "0 20 5 5".
            int sub = Double.valueOf(boundary1[1]).compareTo (Double.parseDouble(boundary2[1]));
            if (sub == 0) {
                sub = Double.valueOf(boundary1[0]).compareTo(Double.valueOf(boundary2[0]));
            }
            return sub;
        });
    }

    public static double[] parseDoubleArray(String val) {
        if (StringUtils2.isNotBlank(val)) {
            // Splitting on a single space means consecutive spaces yield an empty token and a
            // NumberFormatException; blank input returns null instead.
            return Arrays.stream(val.split(" ")).mapToDouble(Double::parseDouble).toArray();
        }
        return null;
    }

    public static String joinTextCodes(List<org.dom4j.Element> textElements) {
        StringBuilder textBuf = new StringBuilder();
        // 用TextObject下的TextCode标签连接文本内容
        for (org.dom4j.Element text : textElements) {
            List<org.dom4j.Element> codes = text.elements("TextCode");
            if (null != codes && codes.size() > 0) {
                for (org.dom4j.Element textCode : codes) {
                    // Each TextCode is trimmed and appended with no separator, so " Hello " and "
                    // World" become "HelloWorld", and separate text objects run together too.
                    String txt = textCode.getTextTrim();
                    if (StringUtils2.isNotBlank(txt)) {
                        textBuf.append(txt);
                    }
                }
            }
        }
        return textBuf.toString();
    }

}
