/*
 * JAXB mapping of an OFD action: an Event attribute plus typed children Goto, GotoA, Sound and
 * Movie. Goto wraps a CTDest target, GotoA names an attachment by AttachID, and Sound and Movie
 * share the Media type.
 */
package com.yh.zenrovo.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import org.w3c.dom.Element;

/**
 * 动作
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class CTAction {

    @XmlAttribute(name = "Event")
    private String event;

    /**
     * Collects child elements not bound to a named field as raw DOM elements, so unrecognised
     * content is kept rather than dropped.
     */
    @XmlAnyElement
    private List<Element> any = new ArrayList<>();

    /**
     * goto is a reserved word in Java, so the field is named _goto, and the hand-written getGoto
     * and setGoto below expose it under the usual name.
     */
    @XmlElement(name = "Goto")
    private Goto _goto;

    @XmlElement(name = "GotoA")
    private GotoA gotoA;

    @XmlElement(name = "Sound")
    private Media sound;

    @XmlElement(name = "Movie")
    private Media movie;

    public Goto getGoto() {
        return _goto;
    }

    public void setGoto(Goto value) {
        this._goto = value;
    }

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Goto {
        @XmlElement(name = "Dest")
        private CTDest dest;

        /**
         * Keeps any Goto children other than Dest as raw DOM elements.
         */
        @XmlAnyElement
        private List<Element> any = new ArrayList<>();
    }

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class GotoA {
        @XmlAttribute(name = "AttachID")
        private String attachID;

        @XmlAttribute(name = "NewWindow")
        private Boolean newWindow;
    }

    /**
     * 播放声音或视频
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Media {
        /**
         * Primitive long, so a missing ResourceID reads as 0. The other Media attributes are boxed
         * and stay null when absent.
         */
        @XmlAttribute(name = "ResourceID")
        private long resourceID;

        @XmlAttribute(name = "Volume")
        private Integer volume;

        @XmlAttribute(name = "Repeat")
        private Boolean repeat;

        @XmlAttribute(name = "Synchronous")
        private Boolean synchronous;

        @XmlAttribute(name = "Operator")
        private String operator;
    }
}
