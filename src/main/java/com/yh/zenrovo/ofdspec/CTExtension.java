/*
 * JAXB mapping of an extension block: application, company, version, date and RefId attributes,
 * followed by a mixed, ordered list of Property elements and ExtendData locations.
 */
package com.yh.zenrovo.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import lombok.Data;

/**
 * 扩展信息；ExtendData 为扩展数据文件的位置
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class CTExtension {

    @XmlAttribute(name = "AppName")
    private String appName;

    @XmlAttribute(name = "Company")
    private String company;

    @XmlAttribute(name = "AppVersion")
    private String appVersion;

    @XmlAttribute(name = "Date")
    private String date;

    @XmlAttribute(name = "RefId")
    private String refId;

    /**
     * Property elements unmarshal as Property objects and ExtendData elements as plain Strings,
     * mixed in one list in document order. Readers must check each item's type before casting.
     */
    @XmlElements(value = {@XmlElement(name = "Property", type = Property.class)
            , @XmlElement(name = "ExtendData", type = String.class)
    })
    private List<Object> propertyOrDataOrExtendData = new ArrayList<>();

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Property {
        /**
         * Name and Type are attributes, and the element's text content is stored in value.
         */
        @XmlAttribute(name = "Name")
        private String name;

        @XmlAttribute(name = "Type")
        private String type;

        @XmlValue
        private String value;
    }
}
