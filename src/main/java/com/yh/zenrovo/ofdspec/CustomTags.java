/*
 * Root JAXB mapping for the custom tag list file: a CustomTags root holding zero or more CustomTag
 * entries, each with a NameSpace attribute and SchemaLoc and FileLoc elements.
 */
package com.yh.zenrovo.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

/**
 * 自定义标引入口 CustomTags.xml
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "CustomTags")
public class CustomTags {

    @XmlElement(name = "CustomTag")
    private List<CustomTag> customTag = new ArrayList<>();

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class CustomTag {
        @XmlAttribute(name = "NameSpace")
        private String nameSpace;

        @XmlElement(name = "SchemaLoc")
        private String schemaLoc;

        @XmlElement(name = "FileLoc")
        private String fileLoc;
    }
}
