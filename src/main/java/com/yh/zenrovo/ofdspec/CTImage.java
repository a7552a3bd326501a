/*
 * JAXB mapping of an image object. It adds a resource ID, optional substitution and mask resource
 * IDs, and an optional Border to the CTGraphicUnit attributes.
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
 * 图像对象
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class CTImage extends CTGraphicUnit {

    /**
     * Primitive long, so a missing ResourceID reads as 0. The Long fields below stay null when
     * absent.
     */
    @XmlAttribute(name = "ResourceID")
    private long resourceID;

    @XmlAttribute(name = "Substitution")
    private Long substitution;

    @XmlAttribute(name = "ImageMask")
    private Long imageMask;

    @XmlElement(name = "Border")
    private Border border;

    /**
     * Border line width, corner radii and dash settings are optional attributes, and the border
     * colour is a nested CTColor element.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Border {
        @XmlAttribute(name = "LineWidth")
        private Double lineWidth;

        @XmlAttribute(name = "HorizonalCornerRadius")
        private Double horizonalCornerRadius;

        @XmlAttribute(name = "VerticalCornerRadius")
        private Double verticalCornerRadius;

        @XmlAttribute(name = "DashOffset")
        private Double dashOffset;

        @XmlAttribute(name = "DashPattern")
        private String dashPattern;

        @XmlElement(name = "BorderColor")
        private CTColor borderColor;
    }
}
