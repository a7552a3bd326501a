/*
 * JAXB mapping of the OFD Annotations.xml index. It holds a list of Page entries, each pairing a
 * page ID with the location of that page's annotation file.
 */
package com.yh.zenrovo.ofdspec;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

/**
 * 注释入口文件 Annotations.xml
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Annotations")
public class Annotations {

    /**
     * Starts as an empty list, so the lookup below does not meet null unless a setter replaces it.
     */
    @XmlElement(name = "Page")
    private List<Page> page = new ArrayList<>();

    /**
     * 按页ID取注释页列表，没有时为空列表
     */
    public List<Page> getPageListByPageID(long pageID) {
        // Scans linearly and keeps every match in document order, so several entries for one page
        // ID are all returned.
        return page.stream().filter(p -> p.getPageID() == pageID).collect(Collectors.toList());
    }

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Page {
        /**
         * Primitive long, so a missing PageID attribute reads as 0.
         */
        @XmlAttribute(name = "PageID")
        private long pageID;

        @XmlElement(name = "FileLoc")
        private String fileLoc;
    }
}
