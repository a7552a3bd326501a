/*
 * Maps a TextCode element. Its text content becomes value, X and Y are optional boxed coordinates,
 * and DeltaX and DeltaY stay as unparsed strings.
 */
package com.yh.zenrovo.ofdspec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

import lombok.Data;

/**
 * 文字内容
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class TextCode {

    @XmlValue
    private String value;

    @XmlAttribute(name = "X")
    private Double x;

    @XmlAttribute(name = "Y")
    private Double y;

    @XmlAttribute(name = "DeltaX")
    private String deltaX;

    @XmlAttribute(name = "DeltaY")
    private String deltaY;
}
