/*
 * Helpers for building OFD image pages. They read watermark settings from the classpath file
 * watermark.xml into a map, build a page XML that places one image by resource ID, and decode
 * base64 image text into raw bytes. The XML elements come from OfdXmlFactory, so every page
 * element is in the ofd namespace.
 */
package com.yh.zenrovo.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.tomcat.util.codec.binary.Base64;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * OFD 图片工具类
 * 提供OFD文档图片处理相关功能，包括水印配置读取、页面XML构建、Base64图片解码等
 */
public class OfdImageUtil {
	public static byte[] cachedBytes = null;

	/**
	 * 还原Base64中被错误替换的加号
	 * 将字符串中的空格替换为加号，用于修复URL传输过程中被转义的Base64字符
	 * 
	 * @param value 包含可能被错误转义Base64内容的字符串
	 * @return 修复后的字符串
	 */
	public static String restorePlusSigns(String value) {
		// The single-space pattern matches literally, so each space becomes a plus sign, e.g. "ab
		// c d" becomes "ab+c+d".
		return value.replaceAll(" ", "+");
	}
	
	
	/**
	 * 读取水印配置文件
	 * 从watermark.xml配置文件中读取水印相关设置参数
	 * 
	 * @return 包含水印配置的Map，包括是否使用水印、水印文字、字体大小、是否旋转、旋转角度等
	 */
	public static Map<String,String> readWatermarkConfig() {
		Map<String, String>  map = new HashMap<>();
		Resource resource = new ClassPathResource("watermark.xml");
		SAXReader saxReader = new SAXReader();
		Document doc = null;

		String useWatermark = null;
		String text = null; 
		String cfontSize = null;
		String ifRotation = null;
		String crotation = null;

		// Any read or parse failure is swallowed and leaves doc null, so all five map keys are
		// still present but hold null.
		try {
			InputStream input = resource.getInputStream();
			doc = saxReader.read(input);
			input.close();
		} catch (Exception e) {
		}
		if(doc != null) {
			// dom4j's element() returns null for a missing child, so a file lacking any one of
			// these five elements throws NullPointerException here.
			useWatermark = doc.getRootElement().element("useWatermark").getStringValue();
			text = doc.getRootElement().element("text").getStringValue();
			cfontSize = doc.getRootElement().element("fontSize").getStringValue();
			ifRotation = doc.getRootElement().element("ifRotation").getStringValue();
			crotation = doc.getRootElement().element("rotation").getStringValue();
		}

		map.put("useWatermark", useWatermark);
		map.put("text", text);
		map.put("fontSize", cfontSize);
		map.put("ifRotation", ifRotation);
		map.put("rotation", crotation);
		return map;
	}

	/**
	 * 构建OFD页面XML文档
	 * 生成包含图像对象的OFD页面描述XML文档，设置页面区域和图像位置信息
	 * 
	 * @param imageId 图像资源ID
	 * @return UTF-8编码的页面XML文档字节数组
	 * @throws UnsupportedEncodingException 编码异常
	 */
	public static byte[] buildPageXml(String imageId) throws UnsupportedEncodingException {
		// imageId must parse as an integer. The counter starts there, so for "5" the Layer ID is
		// 6, the ImageObject ID is 7 and ResourceID stays "5".
		AtomicInteger atomicInteger = new AtomicInteger(Integer.valueOf(imageId));

		final Document document = OfdXmlFactory.createOfdDocument("Page");
		final Element area = OfdXmlFactory.createOfdElement("Area");
		final Element physicalBox = OfdXmlFactory.createOfdTextElement("PhysicalBox", "0 0 210 297");
		area.add(physicalBox);
		final Element content = OfdXmlFactory.createOfdElement("Content");
		final Map<String, String> layerAttrs = new HashMap<>();
		layerAttrs.put("ID", atomicInteger.incrementAndGet() + "");
		layerAttrs.put("Type", "Body");
		final Element layer = OfdXmlFactory.createOfdElementWithAttributes("Layer", layerAttrs);
		final Map<String, String> imageObjectAttrs = new HashMap<>();
		imageObjectAttrs.put("ID", atomicInteger.incrementAndGet() + "");
		imageObjectAttrs.put("Boundary", "86.8312 130.3312 36.3375 36.3375");
		// The CTM scale equals the Boundary width and height, so the image's unit square is
		// stretched to fill its box.
		imageObjectAttrs.put("CTM", "36.3375 0 0 36.3375 0 0");
		imageObjectAttrs.put("ResourceID", imageId);
		imageObjectAttrs.put("Alpha", "255");
		final Element imageObject = OfdXmlFactory.createOfdElementWithAttributes("ImageObject", imageObjectAttrs);
		layer.add(imageObject);
		content.add(layer);
		document.getRootElement().add(area);
		document.getRootElement().add(content);

		// The returned bytes are the serialized page, encoded as UTF-8.
		return document.asXML().getBytes("UTF-8");
	}
	
	/**
	 * 解码Base64图片数据
	 * 将Base64编码的图片字符串解码为二进制图片数据，处理负数字节值
	 * 
	 * @param imgBase64 Base64编码的图片字符串，可能包含"base64,"前缀
	 * @return 解码后的图片二进制数据
	 */
	public static byte[]decodeBase64Image(String imgBase64) {
		try {
			// Drops everything up to and including "base64," (7 characters), so
			// "data:image/png;base64,iVBOR" becomes "iVBOR"; input without the marker is decoded
			// whole.
			int index = imgBase64.indexOf("base64,");
			if(index != -1) {
				imgBase64 =imgBase64.substring(index+7);
			}
			byte[] data= Base64.decodeBase64(imgBase64);
			for(int i=0;i<data.length;i++) {
				if(data[i]<0) {
					data[i]+=256;
				}
			}
			ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
			outputStream.write(data);
			outputStream.flush();
			outputStream.close();
			return outputStream.toByteArray();
        } catch (Exception e) {
        	e.printStackTrace();
        	throw new RuntimeException("base64转换图片异常"+e.getMessage());
        }
		
	}
	
}
