/*
 * Holds namespace URI constants; NamespaceFilter forces parsed elements into the OFD one.
 */
package com.yh.zenrovo.util.xml;

/** 常用命名空间。 */
public final class XmlNamespaces {

    /** OFD命名空间。 */
    public static final String OFD_NAMESPACE = "http://www.ofdspec.org/2016";
    
    /** XML命名空间。 */
    public static final String XML_SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

    private XmlNamespaces() {

    }
}
