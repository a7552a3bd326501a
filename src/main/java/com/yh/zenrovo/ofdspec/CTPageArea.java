/*
 * JAXB mapping of a page area. The physical, application, content and bleed boxes are each kept as
 * raw element text, and an absent box stays null.
 */
package com.yh.zenrovo.ofdspec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Data;

/**
 * 页面区域
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class CTPageArea {

    @XmlElement(name = "PhysicalBox")
    private String physicalBox;

    @XmlElement(name = "ApplicationBox")
    private String applicationBox;

    @XmlElement(name = "ContentBox")
    private String contentBox;

    @XmlElement(name = "BleedBox")
    private String bleedBox;
}
