/*
 * JAXB mapping of a tiled pattern: cell size, step, reflect and relative-to attributes, a CTM
 * transform, and a CellContent block that holds the drawn cell.
 */
package com.yh.zenrovo.ofdspec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 底纹
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class CTPattern {

    /**
     * Primitive doubles, so a missing Width or Height reads as 0.0. XStep and YStep are boxed and
     * stay null.
     */
    @XmlAttribute(name = "Width")
    private double width;

    @XmlAttribute(name = "Height")
    private double height;

    @XmlAttribute(name = "XStep")
    private Double XStep;

    @XmlAttribute(name = "YStep")
    private Double YStep;

    @XmlAttribute(name = "ReflectMethod")
    private String reflectMethod;

    @XmlAttribute(name = "RelativeTo")
    private String relativeTo;

    @XmlAttribute(name = "CTM")
    private String CTM;

    @XmlElement(name = "CellContent")
    private CellContent cellContent;

    /**
     * Extends CTPageBlock, so a cell holds the same ordered mix of text, path, image, composite
     * and block children as a page.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class CellContent extends CTPageBlock {
        @XmlAttribute(name = "Thumbnail")
        private Long thumbnail;
    }
}
