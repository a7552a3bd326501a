/*
 * Describes one attachment entry. Identity, name, format, creation date, size, visibility and
 * usage are XML attributes, and FileLoc is child element text. Every attribute is a reference
 * type, so an absent one stays null.
 */
package com.yh.zenrovo.ofdspec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import lombok.Data;

/**
 * 附件
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class CTAttachment {

    /**
     * Upper-case field name, so Lombok generates getID and setID.
     */
    @XmlAttribute(name = "ID")
    private String ID;

    @XmlAttribute(name = "Name")
    private String name;

    @XmlAttribute(name = "Format")
    private String format;

    @XmlAttribute(name = "CreationDate")
    private String creationDate;

    /**
     * Boxed Double, so a missing Size reads as null rather than 0.
     */
    @XmlAttribute(name = "Size")
    private Double size;

    @XmlAttribute(name = "Visible")
    private Boolean visible;

    @XmlAttribute(name = "Usage")
    private String usage;

    @XmlElement(name = "FileLoc")
    private String fileLoc;
}
