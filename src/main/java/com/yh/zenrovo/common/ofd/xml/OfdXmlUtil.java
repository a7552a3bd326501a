/*
 * Builds and reads dom4j trees for OFD XML, and qualifies the elements it creates with the OFD
 * namespace under the ofd prefix. The creation helpers build documents, and elements with optional
 * attributes or text. getOrCreateElement walks a slash-separated path, reusing children that exist
 * and adding those that are missing. Both parsers switch off external entities and external DTD
 * loading. parseDocument throws on failure, while readRootElement prints the error, closes the
 * stream and returns null.
 */
package com.yh.zenrovo.common.ofd.xml;

import com.yh.zenrovo.common.util.DocumentUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 定义OFD格式的Namespace，在其他类中引用
 */
public class OfdXmlUtil {
	/**
	 * ofd命名空间
	 */
	public static final String ofdNamespaceUri = "http://www.ofdspec.org/2016";

	/**
	 * ofd命名空间，定义前缀为ofd
	 */
	public static final Namespace ofdNamespace = new Namespace("ofd", ofdNamespaceUri);

	/**
	 * 创建一个指定根元素名称（OFD命名空间）的XML文档
	 * 
	 * @param rootElementName 根元素的名称
	 * @return XML文档
	 */
	public static Document createDocument(String rootElementName) {
		Document document = DocumentHelper.createDocument();
		// The root element takes the ofd prefix and the OFD URI.
		QName qName = new QName(rootElementName, ofdNamespace);
		Element rootElement = DocumentHelper.createElement(qName);
		document.setRootElement(rootElement);
		return document;
	}

	/**
	 * 创建一个指定根元素名称（有命名空间）的XML文档
	 * 
	 * @param rootElementName  根元素的名称
	 * @param rootElemenetNameSpace 根元素的命名空间
	 * @return XML文档
	 */
	public static Document createDocument(String rootElementName, Namespace rootElemenetNameSpace) {
		Document document = DocumentHelper.createDocument();
		QName qName = new QName(rootElementName, rootElemenetNameSpace);
		Element rootElement = DocumentHelper.createElement(qName);
		document.setRootElement(rootElement);
		return document;
	}

	/**
	 * 将给定的XML字符串转换为XML文档
	 * 
	 * @param xmlString XML字符串
	 * @return XML文档
	 * @throws DocumentException 如果解析XML字符串出错
	 */
	public static Document parseDocument(String xmlString) throws DocumentException {
		SAXReader saxReader = new SAXReader();
		// 不解析外部实体
		try {
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// Feature setup failures are rethrown as DocumentException, so callers handle a single
			// exception type.
			throw new DocumentException(e.getMessage(), e);
		}
		// The XML is read through a StringReader, so it is parsed as characters and any encoding
		// in its declaration does not re-decode it.
		return saxReader.read(new InputSource(new StringReader(xmlString)));
	}

	/**
	 * 根据元素名称创建元素（命名空间为OFD标准空间）
	 * 
	 * @param elementName 元素名称
	 * @return 创建的元素
	 */
	public static Element createElement(String elementName) {
		// Passes an empty map, so no attributes are added.
		return createElement(elementName, new HashMap<String, String>());
	}

	/**
	 * 根据元素名称和属性创建元素（命名空间为OFD标准空间）
	 * 
	 * @param elementName 元素名称
	 * @param attributes  属性对象
	 * @return 创建的元素
	 */
	public static Element createElement(String elementName, Map<String, String> attributes) {
		Element element = DocumentHelper.createElement(new QName(elementName, ofdNamespace));
		if (null != attributes && attributes.size() > 0) {
			// Attributes are added without a namespace, in the map's iteration order; a null or
			// empty map adds none.
			attributes.forEach((k, v) -> element.addAttribute(k, v));
		}
		return element;
	}

	/**
	 * 创建有文本值的元素（命名空间为OFD标准空间）
	 * 
	 * @param elementName 元素名称
	 * @param text        元素的文本值
	 * @return 创建的元素
	 */
	public static Element createElementWithText(String elementName, String text) {
		Element element = createElement(elementName, new HashMap<String, String>());
		element.setText(text);
		return element;
	}

	/**
	 * 根据父元素和给定的节点路径，获取子元素，如果子元素不存在，则递归地创建路径经过的所有节点。
	 * 
	 * @param parentElement 父元素
	 * @param nodePath      节点路径，如`directory/file`
	 * @return 子元素
	 */
	public static Element getOrCreateElement(Element parentElement, String nodePath) {
		Element element = null;
		nodePath = DocumentUtils.trimSlashes(nodePath);
		// Example: for "a/b/c", the child a is looked up or added under the parent, the call
		// recurses on "b/c" from that child, and the last segment c is looked up or added and then
		// returned.
		if (nodePath.contains("/")) {
			String firstPart = nodePath.split("/")[0];
			// element(name) returns the first matching child, so when names repeat, only the first
			// child with that name is followed.
			Element firstElement = parentElement.element(DocumentUtils.trimSlashes(firstPart));
			if (null == firstElement) {
				firstElement = createElement(DocumentUtils.trimSlashes(firstPart));
				parentElement.add(firstElement);
			}
			// Drops the first segment and the slash after it, and passes the rest of the path on
			// to the child.
			element = getOrCreateElement(firstElement, nodePath.substring(firstPart.length() + 1));
		} else {
			element = parentElement.element(DocumentUtils.trimSlashes(nodePath));
			if (null == element) {
				// A missing last segment is created in the OFD namespace and appended after any
				// existing children.
				element = createElement(DocumentUtils.trimSlashes(nodePath));
				parentElement.add(element);
			}
		}
		return element;
	}

	/**
	 * 根据XML文档输入流，返回XML文档的根节点元素，输入流读取后关闭。
	 * 
	 * @param inputStream XML文件输入流
	 * @return 根节点元素，解析失败时返回null
	 */
	public static Element readRootElement(InputStream inputStream) {
		SAXReader saxReader = new SAXReader();
		saxReader.setEncoding("UTF-8");
		// 不解析外部实体
		try {
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// A feature failure here is only printed, and parsing continues with the reader's
			// defaults.
			e.printStackTrace();
		}

		try {
			Document document = saxReader.read(inputStream);
			return document.getRootElement();
		} catch (DocumentException e) {
			e.printStackTrace();
		}finally {
			try {
				// The stream is closed on both success and failure, so callers must not reuse it.
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached only when parsing fails with a DocumentException.
		return null;
	}
}
