/*
 * Parses an XML string into a dom4j Document after stripping byte-order marks, with external
 * entity and external DTD loading switched off.
 */
package com.zenrovo.ofdReadFactory;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * dom 处理类
 *
 */
public class DomUtil {
    /**将xml文本转换为document
     * @param xmlText
     * @return
     * @throws Exception
     */
    public static Document parseText(String xmlText) throws Exception{

        // Removes every U+FEFF anywhere in the text, so a decoded byte-order mark cannot break
        // parsing.
        xmlText = xmlText.replaceAll("\uFEFF","");
        SAXReader reader = new SAXReader();
        // 禁止加载外部实体和外部DTD
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        StringReader in = new StringReader(xmlText);
        return reader.read(in);
    }


}
