/*
 * A page layer: the ordered children of CTPageBlock plus optional Type and DrawParam attributes.
 * Equality includes the inherited children because callSuper is true.
 */
package com.yh.zenrovo.ofdspec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 图层
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class CTLayer extends CTPageBlock {

    @XmlAttribute(name = "Type")
    private String type;

    @XmlAttribute(name = "DrawParam")
    private Long drawParam;
}
