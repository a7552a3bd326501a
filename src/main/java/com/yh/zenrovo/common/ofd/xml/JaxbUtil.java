/*
 * Converts between XML and JAXB-bound objects and keeps one JAXBContext per class name in a shared
 * map, so repeated calls reuse it. unmarshalStream, and unmarshalBytes which wraps the bytes in a
 * stream and delegates to it, send SAX events through OfdNamespaceFilter so every element lands in
 * the OFD namespace. unmarshalBytesDirect instead hands a namespace-aware SAX source straight to
 * the Unmarshaller. The readers turn off external entities, print any exception and return null.
 * marshal does the same only for JAXBException.
 */
package com.yh.zenrovo.common.ofd.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.UnmarshallerHandler;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

/**
 * JAXB工具类，按类名缓存JAXBContext
 */
@SuppressWarnings("restriction")
public class JaxbUtil {

	/**
	 * Keyed by fully qualified class name and filled lazily on the first miss for each class; a
	 * plain HashMap with no locking.
	 */
	static Map<String, JAXBContext> contextCache =  new HashMap<>();
	
	
	/**
	 * xml转对象方法
	 * @param bytes
	 * @param returnClass
	 * @return
	 */
	public static <T> T unmarshalBytes(byte[] bytes, Class<T> returnClass){
		// A null array is not screened here, because the ByteArrayInputStream constructor reads
		// its length before unmarshalStream's null check is reached.
		return unmarshalStream(new ByteArrayInputStream(bytes), returnClass);
	}
	
	/**
	 * xml转对象方法(直接由Unmarshaller解析，不做命名空间过滤)
	 * @param bytes
	 * @param returnClass
	 * @return
	 */
	public static <T> T unmarshalBytesDirect(byte[] bytes, Class<T> returnClass){
		T result = null;
		// Null bytes skip parsing and the method returns null.
		if(bytes != null){
			try {
				JAXBContext context = contextCache.get(returnClass.getName());
				if(context == null){
					context = JAXBContext.newInstance(returnClass);
					contextCache.put(returnClass.getName(), context);
				}
				// 不解析外部实体
				SAXParserFactory parserFactory = SAXParserFactory.newInstance();
				// Element URIs reach JAXB unchanged on this path, because no filter rewrites them.
				parserFactory.setNamespaceAware(true);
				parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// Stops the parser from loading an external DTD named in a DOCTYPE;
				// unmarshalStream does not set this feature.
				parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				SAXSource source = new SAXSource(parserFactory.newSAXParser().getXMLReader(),
						new InputSource(new ByteArrayInputStream(bytes)));
				// Unchecked cast: the result is whatever root object JAXB builds, so a root bound
				// to another class shows up as a ClassCastException at the caller's assignment.
				result = (T)context.createUnmarshaller().unmarshal(source);	
			} catch (Exception e) {
				// Any failure, including parser configuration errors, is printed and null is
				// returned.
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * xml输入流转对象，元素统一为OFD命名空间
	 * @param stream
	 * @param returnClass
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T unmarshalStream(InputStream stream, Class<T> returnClass){
		T result = null;
		if(stream != null){
			try {
				JAXBContext context = contextCache.get(returnClass.getName());
				if(context == null){
					context = JAXBContext.newInstance(returnClass);
					contextCache.put(returnClass.getName(), context);
				}
			
				// Events flow from the parser to this filter and then to the unmarshaller handler.
				OfdNamespaceFilter filter = new OfdNamespaceFilter();
				// 不解析外部实体
				SAXParserFactory parserFactory = SAXParserFactory.newInstance();
				// Namespace awareness is left at the factory default here, because the filter sets
				// the OFD URI on every element anyway.
				parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			    // setParent makes the filter pull events from this reader, and filter.parse below
			    // drives that reader.
			    filter.setParent(parserFactory.newSAXParser().getXMLReader());
				Unmarshaller unmarshaller = context.createUnmarshaller();
			    UnmarshallerHandler unmarshallerHandler = unmarshaller.getUnmarshallerHandler();
	            // The handler must be attached before parse, since it is the consumer of the
	            // filtered events.
	            filter.setContentHandler(unmarshallerHandler);
			    filter.parse(new InputSource(stream));
			  	
				// getResult is valid only after parse finishes; it returns the unmarshalled root
				// object.
				result = (T)unmarshallerHandler.getResult();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * 转换成xml
	 * @param obj
	 * @return
	 */
	public static byte[] marshal(Object obj){
		try {
			JAXBContext context = contextCache.get(obj.getClass().getName());
			if(context == null){
				context = JAXBContext.newInstance(obj.getClass());
				contextCache.put(obj.getClass().getName(), context);
			}
			Marshaller marshaller =  context.createMarshaller(); 
			// Output is compact. JAXB_FRAGMENT suppresses JAXB's own XML declaration, so the
			// declaration written by hand below is the only one.
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
			StringWriter sw = new StringWriter();
			// The declaration is followed by a newline and four spaces, which appear before the
			// root element in the output.
			sw.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n    ");
			marshaller.marshal(obj, sw );
			// Encoded as UTF-8 to agree with the declaration written above.
			return sw.toString().getBytes(StandardCharsets.UTF_8);
		} catch (JAXBException e) {
			e.printStackTrace();
		}
		// Reached only after a JAXBException; other exceptions, such as from a null obj, propagate
		// to the caller.
		return null;
	}
}
