/*
 * Root JAXB mapping for OFD.xml: Version and DocType attributes plus one DocBody per document.
 * Each DocBody names its document info, the location of its Document.xml and an optional
 * Signatures location.
 */
package com.yh.zenrovo.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import org.w3c.dom.Element;

/**
 * OFD.xml 主入口
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "OFD")
public class OFD {

    @XmlAttribute(name = "Version")
    private String version;

    @XmlAttribute(name = "DocType")
    private String docType;

    /**
     * Callers choose a document by its index in this list; an index past the end throws from
     * List.get.
     */
    @XmlElement(name = "DocBody")
    private List<DocBody> docBody = new ArrayList<>();

    @XmlAnyElement
    private List<Element> any = new ArrayList<>();

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class DocBody {
        @XmlElement(name = "DocInfo")
        private CTDocInfo docInfo;

        /**
         * The package path of the document's Document.xml, possibly with a leading slash that
         * readers strip.
         */
        @XmlElement(name = "DocRoot")
        private String docRoot;

        @XmlAnyElement
        private List<Element> any = new ArrayList<>();

        @XmlElement(name = "Signatures")
        private String signatures;
    }
}
