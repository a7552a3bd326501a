/*
 * JAXB mapping of an OFD destination: a type string, the target page ID, and optional edge
 * coordinates and zoom.
 */
package com.yh.zenrovo.ofdspec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.Data;

/**
 * 目标区域
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class CTDest {

    @XmlAttribute(name = "Type")
    private String type;

    /**
     * Primitive long, so a missing PageID reads as 0. The Double fields stay null when absent.
     */
    @XmlAttribute(name = "PageID")
    private long pageID;

    @XmlAttribute(name = "Left")
    private Double left;

    @XmlAttribute(name = "Top")
    private Double top;

    @XmlAttribute(name = "Right")
    private Double right;

    @XmlAttribute(name = "Bottom")
    private Double bottom;

    @XmlAttribute(name = "Zoom")
    private Double zoom;
}
