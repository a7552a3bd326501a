/*
 * Maps a text object onto CTText, extending CTGraphicUnit with font, size and rendering
 * attributes, optional fill and stroke colours, and a list of TextCode children. Equality includes
 * the inherited fields.
 */
package com.yh.zenrovo.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.w3c.dom.Element;

/**
 * 文字对象
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class CTText extends CTGraphicUnit {

    /**
     * This is a primitive, so a missing Font attribute reads as 0 and can't be told apart from an
     * explicit 0; Size behaves the same way.
     */
    @XmlAttribute(name = "Font")
    private long font;

    @XmlAttribute(name = "Size")
    private double size;

    @XmlAttribute(name = "Stroke")
    private Boolean stroke;

    @XmlAttribute(name = "Fill")
    private Boolean fill;

    @XmlAttribute(name = "HScale")
    private Double hScale;

    @XmlAttribute(name = "ReadDirection")
    private Integer readDirection;

    @XmlAttribute(name = "CharDirection")
    private Integer charDirection;

    @XmlAttribute(name = "Weight")
    private Integer weight;

    @XmlAttribute(name = "Italic")
    private Boolean italic;

    @XmlElement(name = "FillColor")
    private CTColor fillColor;

    @XmlElement(name = "StrokeColor")
    private CTColor strokeColor;

    /**
     * Child elements with no mapping here are kept as DOM elements, so marshalling writes them
     * back out.
     */
    @XmlAnyElement
    private List<Element> any = new ArrayList<>();

    /**
     * Only TextCode elements are bound into this list, in document order.
     */
    @XmlElements(value = {@XmlElement(name = "TextCode", type = TextCode.class)})
    private List<Object> children = new ArrayList<>();
}
