/*
 * Root JAXB mapping for a page annotation file: a flat list of Annot entries. Each entry has
 * identifying and descriptive attributes, an optional Appearance that extends CTPageBlock with ID
 * and Boundary attributes, and any unmapped child elements kept as DOM nodes.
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
import lombok.EqualsAndHashCode;
import org.w3c.dom.Element;

/**
 * 页面注释文件
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "PageAnnot")
public class PageAnnot {

    @XmlElement(name = "Annot")
    private List<Annot> annot = new ArrayList<>();

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Annot {
        /**
         * This is a primitive long, so an Annot without an ID attribute reads as 0.
         */
        @XmlAttribute(name = "ID")
        private long ID;

        @XmlAttribute(name = "Type")
        private String type;

        @XmlAttribute(name = "Creator")
        private String creator;

        /**
         * Kept as the raw attribute text; no date parsing happens here.
         */
        @XmlAttribute(name = "LastModDate")
        private String lastModDate;

        @XmlAttribute(name = "Subtype")
        private String subtype;

        @XmlAnyElement
        private List<Element> any = new ArrayList<>();

        @XmlElement(name = "Appearance")
        private Appearance appearance;

        @Data
        @EqualsAndHashCode(callSuper = true)
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Appearance extends CTPageBlock {
            /**
             * This is boxed, unlike Annot's own ID, so a missing value stays null.
             */
            @XmlAttribute(name = "ID")
            private Long ID;

            /**
             * Boundary stays the raw attribute string; it is never parsed into numbers.
             */
            @XmlAttribute(name = "Boundary")
            private String boundary;
        }
    }
}
