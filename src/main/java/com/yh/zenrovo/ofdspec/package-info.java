/**
 * OFD 文档结构（GB/T 33190）的 JAXB 映射类
 */
@XmlSchema(namespace = "http://www.ofdspec.org/2016", elementFormDefault = XmlNsForm.QUALIFIED,
        xmlns = @XmlNs(prefix = "ofd", namespaceURI = "http://www.ofdspec.org/2016"))
package com.yh.zenrovo.ofdspec;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
