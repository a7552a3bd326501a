package com.yh.zenrovo.util;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * OFD XML文档工厂类
 * 提供创建和管理OFD（开放文档格式）XML文档的工具方法
 */
public class OfdXmlFactory {

	/** OFD文档命名空间URI */
	public static final String NAMESPACE_URI = "http://www.ofdspec.org/2016";
	
	/** OFD文档命名空间对象 */
	public static final Namespace NAMESPACE = new Namespace("ofd", NAMESPACE_URI);
	

	/**
	 * 创建OFD格式的XML文档
	 * 
	 * @param rootName 根元素名称
	 * @return 创建的Document对象
	 */
	public static Document createOfdDocument(String rootName) {
		Document doc = DocumentHelper.createDocument();
		// The root uses the ofd-prefixed namespace, so children made with createOfdElement share
		// the prefix and serialize as ofd:Name.
		doc.setRootElement(DocumentHelper.createElement(new QName(rootName, NAMESPACE))); 
		return doc;
	}

	/**
	 * 创建普通的XML文档（不使用命名空间）
	 * 
	 * @param rootName 根元素名称
	 * @return 创建的Document对象
	 */
	public static Document createPlainDocument(String rootName) {
		Document doc = DocumentHelper.createDocument();
		doc.setRootElement(DocumentHelper.createElement(rootName));
		return doc;
	}

	/**
	 * 解析XML字符串为Document对象
	 * 自动处理BOM（字节顺序标记）
	 * 
	 * @param text XML字符串内容
	 * @return 解析后的Document对象
	 * @throws DocumentException 文档解析异常
	 */
	public static Document parseXml(String text) throws DocumentException {

		// Every U+FEFF is removed, not only a leading one, because parseText rejects content
		// before the XML declaration.
		return  DocumentHelper.parseText(text.replaceAll("\ufeff", ""));   	
	}


	/**
	 * 创建元素
	 * 
	 * @param elementName 元素名称
	 * @param hasNameSpace 是否带命名空间
	 * @return 创建的Element对象
	 */
	public static Element createElement(String elementName,boolean hasNameSpace) {
		// Passing true here gives the same result as createOfdElement(elementName).
		return createElementWithAttributes(elementName, new HashMap<String, String>(),hasNameSpace);
	}
	
	
	/**
	 * 创建带命名空间的OFD元素
	 * 
	 * @param elementName 元素名称
	 * @return 创建的Element对象
	 */
	public static Element createOfdElement(String elementName) {
		return createElementWithAttributes(elementName, new HashMap<String, String>(), true);
	}

	/**
	 * 创建带属性和命名空间的元素
	 * 
	 * @param elementName 元素名称
	 * @param attributes 属性映射表
	 * @param hasNameSpace 是否带命名空间
	 * @return 创建的Element对象
	 */
	public static Element createElementWithAttributes(String elementName, Map<String, String> attributes, boolean hasNameSpace) {
		// Null or empty attributes add nothing. Attributes are added in the map's iteration order,
		// which for a HashMap is not insertion order.
		Element ele = null;
		if(hasNameSpace) {
			 ele = DocumentHelper.createElement(new QName(elementName, NAMESPACE));
			 if(null != attributes && attributes.size() > 0) {
					attributes.forEach(ele::addAttribute);
			}
		}else {
			 ele = DocumentHelper.createElement(elementName);
			 if(null != attributes && attributes.size() > 0) {
				 attributes.forEach(ele::addAttribute);
			}
		}
		return ele;
	
	}

	/**
	 * 创建带属性的OFD元素
	 * 
	 * @param elementName 元素名称
	 * @param attributes 属性映射表
	 * @return 创建的Element对象
	 */
	public static Element createOfdElementWithAttributes(String elementName, Map<String, String> attributes) {
		// Same as createElementWithAttributes with the namespace on. Callers build attribute maps
		// as HashMaps, so attribute order is not fixed.
		return createElementWithAttributes(elementName, attributes,true);

	}

	/**
	 * 创建带文本内容的OFD元素
	 * 
	 * @param elementName 元素名称
	 * @param text 文本内容
	 * @return 创建的Element对象
	 */
	public static Element createOfdTextElement(String elementName, String text) {
		return createElementWithText(elementName, text,true);
	}
	/**
	 * 创建文本元素
	 * 
	 * @param elementName 元素名称
	 * @param text  元素text值
	 * @param hasNameSpace 是否带命名空间
	 * @return 创建的Element对象
	 */
	public static Element createElementWithText(String elementName, String text,boolean hasNameSpace) {
		Element textElement = createElementWithAttributes(elementName, new HashMap<String, String>(),hasNameSpace);
		textElement.setText(text);
		return textElement;
	}
	
	
}
