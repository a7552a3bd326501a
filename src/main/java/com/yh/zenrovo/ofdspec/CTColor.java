/*
 * JAXB mapping of an OFD colour: value, index, colour-space reference and alpha as attributes,
 * plus optional pattern or gradient children. A gradient element refers back to CTColor, so
 * colours nest recursively.
 */
package com.yh.zenrovo.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import org.w3c.dom.Element;

/**
 * 颜色
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class CTColor {

    /**
     * Kept as the raw attribute string, with no parsing here.
     */
    @XmlAttribute(name = "Value")
    private String value;

    @XmlAttribute(name = "Index")
    private Integer index;

    @XmlAttribute(name = "ColorSpace")
    private Long colorSpace;

    @XmlAttribute(name = "Alpha")
    private Integer alpha;

    @XmlElement(name = "Pattern")
    private CTPattern pattern;

    @XmlElement(name = "AxialShd")
    private CTAxialShd axialShd;

    @XmlElement(name = "RadialShd")
    private CTRadialShd radialShd;

    /**
     * GouraudShd and LaGouraudShd elements are bound to the same nested type, so only the element
     * name tells them apart.
     */
    @XmlElement(name = "GouraudShd")
    private GouraudShd gouraudShd;

    @XmlElement(name = "LaGouraudShd")
    private GouraudShd laGouraudShd;

    /**
     * 高洛德渐变与格构高洛德渐变，只映射背景色，其余内容原样保留
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class GouraudShd {
        /**
         * Everything except BackColor is held as raw DOM elements, so vertices and other child
         * content are kept without typed access.
         */
        @XmlAnyElement
        private List<Element> any = new ArrayList<>();

        @XmlElement(name = "BackColor")
        private CTColor backColor;
    }
}
