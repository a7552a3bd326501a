/*
 * JAXB mapping of a clipping region as an ordered list of areas. Each Area may hold a path or a
 * text object plus its own DrawParam and CTM transform.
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
 * 裁剪区
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class CTClip {

    @XmlElement(name = "Area")
    private List<Area> area = new ArrayList<>();

    /**
     * Both path and text are mapped, and the binding does not require exactly one, so either or
     * both may be null after reading.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Area {
        @XmlAttribute(name = "DrawParam")
        private Long drawParam;

        /**
         * Upper-case field name, so Lombok generates getCTM and setCTM.
         */
        @XmlAttribute(name = "CTM")
        private String CTM;

        @XmlElement(name = "Path")
        private CTPath path;

        @XmlElement(name = "Text")
        private CTText text;
    }
}
