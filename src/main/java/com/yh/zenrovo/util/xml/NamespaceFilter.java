/*
 * SAX filter that places every element in the OFD namespace, whatever namespace the document
 * declares, so JAXB bindings for that namespace match. Start tags also lose any prefix from their
 * qualified name.
 */
package com.yh.zenrovo.util.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/** 命名空间过滤器。 */
public final class NamespaceFilter extends XMLFilterImpl {

    @Override
    public final void endElement(String uri, String localName, String qName)
            throws SAXException {
        super.endElement(XmlNamespaces.OFD_NAMESPACE, localName, qName);
    }

    @Override
    public final void startElement(String uri, String localName, String qName,
            Attributes atts) throws SAXException {
        int index;
        // Example: "ofd:Page" becomes "Page", while localName is passed on unchanged.
        if ((index = qName.lastIndexOf(":")) != -1) {
            qName = qName.substring(index + 1);
        }
        super.startElement(XmlNamespaces.OFD_NAMESPACE, localName, qName, atts);
    }
}
