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
 * 径向渐变
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class CTRadialShd {

    @XmlAttribute(name = "MapType")
    private String mapType;

    @XmlAttribute(name = "MapUnit")
    private Double mapUnit;

    @XmlAttribute(name = "Extend")
    private Integer extend;

    @XmlAttribute(name = "StartPoint")
    private String startPoint;

    @XmlAttribute(name = "EndPoint")
    private String endPoint;

    @XmlAttribute(name = "StartRadius")
    private Double startRadius;

    @XmlAttribute(name = "EndRadius")
    private Double endRadius;

    @XmlAttribute(name = "Eccentricity")
    private Double eccentricity;

    @XmlAttribute(name = "Angle")
    private Double angle;

    @XmlElement(name = "Segment")
    private List<Segment> segment = new ArrayList<>();

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Segment {
        @XmlAttribute(name = "Position")
        private Double position;

        @XmlElement(name = "Color")
        private CTColor color;
    }
}
