/*
 * Converts between JAXB-bound objects and XML bytes, reusing one JAXBContext per class name from a
 * shared static map. Reading runs a SAX parser whose events pass through NamespaceFilter into the
 * JAXB unmarshaller handler, so input with any namespace or prefix binds to OFD-namespace classes.
 * Writing emits a UTF-8 XML declaration followed by the marshalled fragment. Failures are printed
 * and reported as a null return.
 */
package com.yh.zenrovo.util.xml;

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
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/** XML序列化工具。 */
public class XmlBinder {
    
    /** JAXB上下文缓存池。 */
    static Map<String, JAXBContext> jaxbContexts = new HashMap<String, JAXBContext>();
    
    /**
     * Returns null when bytes is null or when parsing or binding throws; the exception is only
     * printed.
     */
    public static <T> T unmarshal(byte[] bytes, Class<T> clazz) {
        
        if (bytes != null) {
        
            try {
    
                // Contexts are cached by class name, so each class builds its context once and
                // later calls reuse it.
                JAXBContext jaxbContext = XmlBinder.jaxbContexts.get(clazz.getName());
                if (jaxbContext == null) {
                    jaxbContext = JAXBContext.newInstance(clazz);
                    XmlBinder.jaxbContexts.put(clazz.getName(), jaxbContext);
                }
                
                NamespaceFilter xmlFilter = new NamespaceFilter();
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // 禁止加载外部实体
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                SAXParser sp = spf.newSAXParser();
                // The filter uses the parser's reader as its parent, and parsing through the
                // filter drives that reader, so every event passes through the namespace rewrite.
                xmlFilter.setParent(sp.getXMLReader());
    
                Unmarshaller um = jaxbContext.createUnmarshaller();
                UnmarshallerHandler umHandler = um.getUnmarshallerHandler();
                // JAXB's handler receives the rewritten events and builds the object tree.
                xmlFilter.setContentHandler(umHandler);
                InputSource inputsource = new InputSource(new ByteArrayInputStream(bytes));
                xmlFilter.parse(inputsource);
                // The cast is unchecked: if the bound root is not a T, the ClassCastException
                // occurs where the caller assigns the result, not here.
                Object obj = umHandler.getResult();
                @SuppressWarnings("unchecked")
                T t = (T)obj;
                return t;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Same pipeline as the byte-array overload; the stream is read but not closed here, so the
     * caller keeps ownership of it.
     */
    public static <T> T unmarshal(InputStream in, Class<T> clazz) {
        
        if (in != null) {
        
            try {
    
                JAXBContext jaxbContext = XmlBinder.jaxbContexts.get(clazz.getName());
                if (jaxbContext == null) {
                    jaxbContext = JAXBContext.newInstance(clazz);
                    XmlBinder.jaxbContexts.put(clazz.getName(), jaxbContext);
                }
                
                NamespaceFilter xmlFilter = new NamespaceFilter();
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // 禁止加载外部实体
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                SAXParser sp = spf.newSAXParser();
                xmlFilter.setParent(sp.getXMLReader());
    
                Unmarshaller um = jaxbContext.createUnmarshaller();
                UnmarshallerHandler umHandler = um.getUnmarshallerHandler();
                xmlFilter.setContentHandler(umHandler);
                InputSource inputsource = new InputSource(in);
                xmlFilter.parse(inputsource);
                Object obj = umHandler.getResult();
                @SuppressWarnings("unchecked")
                T t = (T)obj;
                return t;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 序列化对象。
     * 
     * @return XML数据。
     */
    public static byte[] marshal(Object obj) {

        try {
            // obj must not be null: getClass() would throw a NullPointerException, which the catch
            // below does not handle.
            JAXBContext jaxbContext = XmlBinder.jaxbContexts.get(obj.getClass().getName());
            if (jaxbContext == null) {
                jaxbContext = JAXBContext.newInstance(obj.getClass());
                XmlBinder.jaxbContexts.put(obj.getClass().getName(), jaxbContext);
            }

            Marshaller m = jaxbContext.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);  
            // Fragment mode stops JAXB writing its own declaration, so the one appended below is
            // the only header.
            m.setProperty(Marshaller.JAXB_FRAGMENT, true);

            StringWriter writer = new StringWriter();
            //添加头
            writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n    ");
            // The element is written after the declaration, newline and four spaces already in the
            // writer.
            m.marshal(obj, writer);

            return writer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JAXBException e) {
            e.printStackTrace();
        }

        // Reached only after a JAXBException; callers get null rather than an exception.
        return null;
    }
}
