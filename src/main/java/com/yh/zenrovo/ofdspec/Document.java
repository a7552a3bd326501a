/*
 * Root JAXB mapping for Document.xml. Common data (unit ID counter, page area, resource and
 * template page lists), the page tree, outlines, actions and bookmarks are bound as objects.
 * Annotations, Attachments, CustomTags and Extensions are kept only as location strings, so
 * readers must resolve and load those files separately. Unmapped children are preserved in the any
 * list.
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
 * Document.xml 文档根节点
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Document")
public class Document {

    @XmlElement(name = "CommonData")
    private CommonData commonData;

    @XmlElement(name = "Pages")
    private Pages pages;

    @XmlElement(name = "Outlines")
    private Outlines outlines;

    @XmlAnyElement
    private List<Element> any = new ArrayList<>();

    @XmlElement(name = "Actions")
    private CTGraphicUnit.Actions actions;

    @XmlElement(name = "Bookmarks")
    private Bookmarks bookmarks;

    /**
     * This holds a location string, not parsed content. AttachmentAppender resolves it against the
     * Document.xml path and reads the file it names.
     */
    @XmlElement(name = "Annotations")
    private String annotations;

    @XmlElement(name = "Attachments")
    private String attachments;

    @XmlElement(name = "CustomTags")
    private String customTags;

    @XmlElement(name = "Extensions")
    private String extensions;

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class CommonData {
        /**
         * AttachmentAppender gives new objects IDs by incrementing this value and then writes the
         * final value back. It is a primitive, so a missing element reads as 0.
         */
        @XmlElement(name = "MaxUnitID")
        private long maxUnitID;

        @XmlElement(name = "PageArea")
        private CTPageArea pageArea;

        /**
         * Each entry is a resource file location. OfdZipDocumentLoader resolves it against the
         * Document.xml path.
         */
        @XmlElement(name = "PublicRes")
        private List<String> publicRes = new ArrayList<>();

        @XmlElement(name = "DocumentRes")
        private List<String> documentRes = new ArrayList<>();

        @XmlElement(name = "TemplatePage")
        private List<TemplatePage> templatePage = new ArrayList<>();

        @XmlAnyElement
        private List<Element> any = new ArrayList<>();
    }

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Outlines {
        @XmlElement(name = "OutlineElem")
        private List<CTOutlineElem> outlineElem = new ArrayList<>();
    }

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Bookmarks {
        @XmlElement(name = "Bookmark")
        private List<Bookmark> bookmark = new ArrayList<>();

        @Data
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Bookmark {
            @XmlAttribute(name = "Name")
            private String name;

            @XmlElement(name = "Dest")
            private CTDest dest;
        }
    }
}
