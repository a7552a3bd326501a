/*
 * Root JAXB mapping for a page's Content.xml: the templates it uses, an optional page area, and a
 * Content element. The Content element's layers extend CTLayer with an ID attribute. Unmapped
 * children are kept as DOM elements.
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
 * 页面内容 Content.xml
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Page")
public class Page {

    @XmlElement(name = "Template")
    private List<Template> template = new ArrayList<>();

    @XmlElement(name = "Area")
    private CTPageArea area;

    @XmlAnyElement
    private List<Element> any = new ArrayList<>();

    /**
     * Holds the single Content element; it is null when the page has none.
     */
    @XmlElement(name = "Content")
    private Content content;

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Template {
        /**
         * This is a primitive, so a missing TemplateID reads as 0, unlike the nullable ID on
         * Layer.
         */
        @XmlAttribute(name = "TemplateID")
        private long templateID;

        @XmlAttribute(name = "ZOrder")
        private String zOrder;
    }

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Content {
        @XmlElement(name = "Layer")
        private List<Layer> layer = new ArrayList<>();

        @Data
        @EqualsAndHashCode(callSuper = true)
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Layer extends CTLayer {
            /**
             * This is boxed, so a layer without an ID attribute stays null here. Equality also
             * compares the CTLayer fields.
             */
            @XmlAttribute(name = "ID")
            private Long ID;
        }
    }
}
