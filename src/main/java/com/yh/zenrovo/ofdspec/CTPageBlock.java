/*
 * JAXB mapping of a page block, whose content is one ordered list of text, path, image, composite
 * and nested block objects. Each element name is bound to its own subclass, so the Java type of a
 * child tells which element it came from. CTLayer and CTPattern.CellContent extend this class and
 * reuse the same list.
 */
package com.yh.zenrovo.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 页块，按顺序包含文字、图形、图像、复合对象与子页块
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class CTPageBlock {

    /**
     * Order in the list is drawing order from the XML, and items of different kinds are
     * interleaved. Callers must check the type of each item.
     */
    @XmlElements(value = {@XmlElement(name = "TextObject", type = TextObject.class)
            , @XmlElement(name = "PathObject", type = PathObject.class)
            , @XmlElement(name = "ImageObject", type = ImageObject.class)
            , @XmlElement(name = "CompositeObject", type = CompositeObject.class)
            , @XmlElement(name = "PageBlock", type = PageBlock.class)
    })
    private List<Object> children = new ArrayList<>();

    /**
     * Adds no fields; it exists so TextObject elements map to their own type.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class TextObject extends CTText {
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class PathObject extends CTPath {
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class ImageObject extends CTImage {
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class CompositeObject extends CTGraphicUnit {
        /**
         * Primitive long, so a missing ResourceID reads as 0.
         */
        @XmlAttribute(name = "ResourceID")
        private long resourceID;
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class PageBlock extends CTPageBlock {
        /**
         * Boxed Long, so a nested block without an ID reads as null.
         */
        @XmlAttribute(name = "ID")
        private Long ID;
    }
}
