/*
 * JAXB base for drawable OFD objects. It holds shared attributes such as ID, boundary, transform,
 * drawing-parameter reference, line style and alpha, plus optional Actions and Clips wrappers.
 * CTImage, CTPath and CTPageBlock.CompositeObject extend it, so these attributes are read and
 * written for each of them.
 */
package com.yh.zenrovo.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

/**
 * 图元对象基类
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class CTGraphicUnit {

    /**
     * Primitive long, so a missing ID reads as 0. The boxed attributes below stay null when
     * absent.
     */
    @XmlAttribute(name = "ID")
    private long ID;

    @XmlAttribute(name = "Boundary")
    private String boundary;

    @XmlAttribute(name = "Name")
    private String name;

    @XmlAttribute(name = "Visible")
    private Boolean visible;

    @XmlAttribute(name = "CTM")
    private String CTM;

    /**
     * Refers to a drawing-parameter resource by ID.
     */
    @XmlAttribute(name = "DrawParam")
    private Long drawParam;

    @XmlAttribute(name = "LineWidth")
    private Double lineWidth;

    @XmlAttribute(name = "Cap")
    private String cap;

    @XmlAttribute(name = "Join")
    private String join;

    @XmlAttribute(name = "MiterLimit")
    private Double miterLimit;

    @XmlAttribute(name = "DashOffset")
    private Double dashOffset;

    /**
     * Kept as the raw attribute string; the value is not split into numbers here.
     */
    @XmlAttribute(name = "DashPattern")
    private String dashPattern;

    @XmlAttribute(name = "Alpha")
    private Integer alpha;

    @XmlElement(name = "Actions")
    private Actions actions;

    @XmlElement(name = "Clips")
    private Clips clips;

    /**
     * Wrapper for the Actions element, whose Action children become a list that starts empty.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Actions {
        @XmlElement(name = "Action")
        private List<CTAction> action = new ArrayList<>();
    }

    /**
     * Wrapper for the Clips element; each Clip child becomes a CTClip in document order.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Clips {
        @XmlElement(name = "Clip")
        private List<CTClip> clip = new ArrayList<>();
    }
}
