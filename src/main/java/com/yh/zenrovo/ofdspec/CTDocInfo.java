/*
 * JAXB mapping of document metadata. Named fields cover ID, title, author, subject, creation date
 * and creator. Any other child element is kept as a raw DOM element, and CustomDatas holds name
 * and value pairs.
 */
package com.yh.zenrovo.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import lombok.Data;
import org.w3c.dom.Element;

/**
 * 文档元数据
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class CTDocInfo {

    @XmlElement(name = "DocID")
    private String docID;

    @XmlElement(name = "Title")
    private String title;

    @XmlElement(name = "Author")
    private String author;

    @XmlElement(name = "Subject")
    private String subject;

    /**
     * Kept as the raw element text, with no date parsing here.
     */
    @XmlElement(name = "CreationDate")
    private String creationDate;

    @XmlElement(name = "Creator")
    private String creator;

    /**
     * Catches child elements with no matching named field, so they are kept as DOM nodes instead
     * of being lost.
     */
    @XmlAnyElement
    private List<Element> any = new ArrayList<>();

    @XmlElement(name = "CustomDatas")
    private CustomDatas customDatas;

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class CustomDatas {
        /**
         * Starts empty, and entries keep document order.
         */
        @XmlElement(name = "CustomData")
        private List<CustomData> customData = new ArrayList<>();

        @Data
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class CustomData {
            /**
             * The Name attribute labels the entry, and the element's text content becomes value
             * through XmlValue.
             */
            @XmlAttribute(name = "Name")
            private String name;

            @XmlValue
            private String value;
        }
    }
}
