/*
 * Reads document information from an XML description and writes it into a loaded PDF's information
 * dictionary, and reports that dictionary as a name-to-value map. The constructor loads the bytes
 * through the holder superclass and keeps the information object. loadFromXml fills that object,
 * and toMap reads it back through bean introspection.
 */
package com.yh.zenrovo.process.pdf;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.yh.zenrovo.common.ofd.xml.OfdXmlUtil;
import com.yh.zenrovo.common.util.StringUtils2;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.dom4j.Element;

/**
 * pdf基础信息写入处理类
 */
public class PdfMetadataWriter extends PdfDocumentHolder {
    /**
     * 文档信息内容
     */
    private final PDDocumentInformation info;

    public PdfMetadataWriter(byte[] pdf) throws IOException {
        super(pdf);
        info = document.getDocumentInformation();
    }

    /**
     * 读取xml中的文档信息并写入pdf
     *
     * @param ofd 文件输入流
     */
    public void loadFromXml(InputStream ofd) {
        Element rootElement = OfdXmlUtil.readRootElement(ofd);
        // Only the root's direct children are examined. A name matching no case below is ignored,
        // and a repeated name overwrites the earlier value.
        Iterator<Element> elements = rootElement.elementIterator();

        // One calendar serves both date fields. Hour, minute and second keep the moment of
        // creation because only year, month and day are set.
        Calendar calendar = new GregorianCalendar();

        //1.遍历信息,按照规范给PDDocumentInformation对象赋值
        while (elements.hasNext()) {
            Element element = elements.next();
            if (element.getName().equals("Title")) {
                info.setTitle(element.getText());
            }
            if (element.getName().equals("Author")) {
                info.setAuthor(element.getText());
            }
            if (element.getName().equals("Subject")) {
                info.setSubject(element.getText());
            }
            if (element.getName().equals("CreationDate")) {
                // The text must split on hyphens into exactly three parts; any other count leaves
                // the date unset, and a non-numeric part throws NumberFormatException. The month
                // is reduced by one because Calendar months start at zero, so a month of 5 becomes
                // index 4.
                String[] dateStr = element.getText().split("-");
                if (dateStr.length == 3) {
                    calendar.set(Integer.parseInt(dateStr[0]), Integer.parseInt(dateStr[1]) - 1, Integer.parseInt(dateStr[2]));
                    info.setCreationDate(calendar);
                }
            }
            if (element.getName().equals("ModDate")) {
                String[] dateStr = element.getText().split("-");
                if (dateStr.length == 3) {
                    calendar.set(Integer.parseInt(dateStr[0]), Integer.parseInt(dateStr[1]) - 1, Integer.parseInt(dateStr[2]));
                    info.setModificationDate(calendar);
                }
            }
            if (element.getName().equals("Creator")) {
                info.setCreator(element.getText());
            }
            if (element.getName().equals("Keywords")) {
                // Each child's trimmed text becomes one keyword, joined with commas, so children
                // with texts a and b give a,b.
                Iterator<Element> keywords = element.elementIterator();
                List<String> keywordList = new ArrayList<>();
                while (keywords.hasNext()) {
                    keywordList.add(keywords.next().getTextTrim());
                }
                info.setKeywords(StringUtils2.join(keywordList, ","));
            }
            if (element.getName().equals("CustomDatas")) {
                // Each CustomData child becomes a custom entry named by its Name attribute, with
                // its trimmed text as value.
                List<Element> customDatas = element.elements("CustomData");
                if (null != customDatas) {
                    for (Element customData : customDatas) {
                        info.setCustomMetadataValue(customData.attributeValue("Name"), customData.getTextTrim());
                    }
                }
            }
        }
    }

    /**
     * Each bean property of the information class (title, author, creationDate and so on) is
     * mapped to the result of its getter.
     */
    public Map<String, Object> toMap() {
        // Names come from the information class's bean descriptors, stopping below Object, and
        // each value is read through invokeGetter; an unreadable value is stored as null.
        Map<String, Object> map = new HashMap<>(16);
        Class <?> clazz = info.getClass();
        try {
            for (PropertyDescriptor property : Introspector.getBeanInfo(clazz, Object.class).getPropertyDescriptors()) {
                map.put(property.getName(), invokeGetter(property.getName(), info));
            }
        } catch (IntrospectionException e) {
            throw new RuntimeException(e);
        }
        return map;
    }

    private static Object invokeGetter(String name, Object ob) {
        Object val;
        try {
            // The getter name upper-cases the first letter, so property title calls getTitle. A
            // missing method or a failing call yields null after a printed message.
            String path = name.substring(0, 1).toUpperCase();
            String getName = "get" + path + name.substring(1);
            Method method = ob.getClass().getMethod(getName);
            val = method.invoke(ob);
        } catch (Exception e) {
            System.out.println("\u83b7\u53d6\u5c5e\u6027\u503c\u5931\u8d25\uff01" + e);
            val = null;
        }
        return val;
    }
}
