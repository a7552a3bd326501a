/*
 * JAXB mapping for a radial shading element. It inherits CTAxialShd's fields and adds four
 * optional numeric attributes, each left null when the attribute is absent; equality also compares
 * the inherited fields.
 */
package com.yh.zenrovo.ofdspec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 径向渐变：在轴向渐变的基础上增加起止半径、离心率与角度
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class CTRadialShd extends CTAxialShd {

    @XmlAttribute(name = "StartRadius")
    private Double startRadius;

    @XmlAttribute(name = "EndRadius")
    private Double endRadius;

    @XmlAttribute(name = "Eccentricity")
    private Double eccentricity;

    @XmlAttribute(name = "Angle")
    private Double angle;
}
