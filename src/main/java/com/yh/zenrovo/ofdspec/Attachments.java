/*
 * JAXB root for Attachments.xml. Each Attachment child is mapped to a CTAttachment in document
 * order, and the list starts empty rather than null.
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
 * 附件列表 Attachments.xml
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Attachments")
public class Attachments {

    @XmlElement(name = "Attachment")
    private List<CTAttachment> attachment = new ArrayList<>();
}
