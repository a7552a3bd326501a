/*
 * Sits in a SAX pipeline and rewrites each element event so that its namespace URI is the OFD one,
 * which lets documents in any namespace bind to classes in the OFD namespace. Start tags also lose
 * any prefix from their qualified name, while local names and attributes pass through unchanged.
 */
package com.yh.zenrovo.common.ofd.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * 重写元素为标准OFD命名空间
 *
 */
public final class OfdNamespaceFilter extends XMLFilterImpl {

	/**
	 * 重写，修改其中的命名空间为标准的OFD命名空间。
	 */
    @Override
    public final void endElement(String uri, String localName, String qName) throws SAXException {
        // End tags keep their qName as given; only the URI is replaced.
        super.endElement(OfdNamespaces.ofdNamespaceUri, localName, qName);
    }

    /**
	 * 重写，修改其中的命名空间为标准的OFD命名空间，并去掉限定名的前缀。
	 */
    @Override
    public final void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    	int seperatorIndex = 0;
    	// Because lastIndexOf is used, "ofd:Page" becomes "Page", and a name with no colon is left
    	// as it is.
    	if((seperatorIndex = qName.lastIndexOf(":")) != -1) {
	    	qName = qName.substring(seperatorIndex + 1);
    	}
        super.startElement(OfdNamespaces.ofdNamespaceUri, localName, qName, atts);
    }
}
