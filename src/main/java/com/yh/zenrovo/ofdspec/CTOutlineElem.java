/*
 * JAXB mapping of an outline node with a title, count, expanded flag, optional actions, and child
 * OutlineElem nodes that form a recursive tree.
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
 * 大纲节点
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class CTOutlineElem {

    @XmlAttribute(name = "Title")
    private String title;

    @XmlAttribute(name = "Count")
    private Integer count;

    @XmlAttribute(name = "Expanded")
    private Boolean expanded;

    @XmlElement(name = "Actions")
    private Actions actions;

    /**
     * Children nest to any depth in document order, and the list starts empty.
     */
    @XmlElement(name = "OutlineElem")
    private List<CTOutlineElem> outlineElem = new ArrayList<>();

    /**
     * Same shape as CTGraphicUnit.Actions but a separate class, so the two cannot be used in place
     * of each other.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Actions {
        @XmlElement(name = "Action")
        private List<CTAction> action = new ArrayList<>();
    }
}
