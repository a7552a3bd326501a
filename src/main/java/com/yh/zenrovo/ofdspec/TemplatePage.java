/*
 * JAXB mapping for one template page entry in a document's common data: a primitive ID that reads
 * as 0 when absent, plus name, z-order and base location as raw strings.
 */
package com.yh.zenrovo.ofdspec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.Data;

/**
 * 模板页
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class TemplatePage {

    @XmlAttribute(name = "ID")
    private long ID;

    @XmlAttribute(name = "Name")
    private String name;

    @XmlAttribute(name = "ZOrder")
    private String zOrder;

    @XmlAttribute(name = "BaseLoc")
    private String baseLoc;
}
