/*
 * JAXB mapping for the page tree: an ordered list of page entries, each pairing a numeric ID with
 * a BaseLoc string.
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
 * 页树
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class Pages {

    @XmlElement(name = "Page")
    private List<Page> page = new ArrayList<>();

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Page {
        @XmlAttribute(name = "ID")
        private long ID;

        @XmlAttribute(name = "BaseLoc")
        private String baseLoc;
    }
}
