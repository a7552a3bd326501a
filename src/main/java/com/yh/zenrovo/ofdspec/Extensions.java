/*
 * Root JAXB mapping for an extensions list file, holding its Extension entries as CTExtension
 * objects.
 */
package com.yh.zenrovo.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * 扩展信息列表 Extensions.xml
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Extensions")
public class Extensions {

    @XmlElement(name = "Extension")
    private List<CTExtension> extension = new ArrayList<>();
}
