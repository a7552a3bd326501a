/*
 * Holds namespace URI constants only, and the private constructor prevents instances;
 * OfdNamespaceFilter applies the OFD URI.
 */
package com.yh.zenrovo.common.ofd.xml;

/**
 * 公用命名空间
 *
 */
public final class OfdNamespaces {
    private OfdNamespaces() {
    }

    /**
     * 2001 XML Schema
     */
    public static final String xmlSchemaNamespaceUri = "http://www.w3.org/2001/XMLSchema";

    public static final String ofdNamespaceUri = "http://www.ofdspec.org/2016";
}
