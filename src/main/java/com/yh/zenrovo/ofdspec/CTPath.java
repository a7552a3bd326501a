/*
 * JAXB mapping of a path object. It adds stroke and fill flags, a fill rule, stroke and fill
 * colours, and the path data string to the CTGraphicUnit attributes.
 */
package com.yh.zenrovo.ofdspec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 图形对象
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class CTPath extends CTGraphicUnit {

    /**
     * Boxed flags, so an absent Stroke or Fill reads as null rather than false.
     */
    @XmlAttribute(name = "Stroke")
    private Boolean stroke;

    @XmlAttribute(name = "Fill")
    private Boolean fill;

    @XmlAttribute(name = "Rule")
    private String rule;

    @XmlElement(name = "StrokeColor")
    private CTColor strokeColor;

    @XmlElement(name = "FillColor")
    private CTColor fillColor;

    /**
     * The path data is kept as the raw element text.
     */
    @XmlElement(name = "AbbreviatedData")
    private String abbreviatedData;
}
