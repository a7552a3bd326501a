/*
 * Root JAXB mapping for a resource file, used for both public and document resources. The resource
 * groups are read into one mixed children list in document order, and the typed getters pick a
 * group out of that list by class.
 */
package com.yh.zenrovo.ofdspec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

/**
 * 资源文件（PublicRes.xml / DocumentRes.xml）
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Res")
public class Res {

    @XmlAttribute(name = "BaseLoc")
    private String baseLoc;

    @XmlElements(value = {@XmlElement(name = "ColorSpaces", type = ColorSpaces.class)
            , @XmlElement(name = "DrawParams", type = DrawParams.class)
            , @XmlElement(name = "Fonts", type = Fonts.class)
            , @XmlElement(name = "MultiMedias", type = MultiMedias.class)
            , @XmlElement(name = "CompositeGraphicUnits", type = CompositeGraphicUnits.class)
    })
    private List<Object> children = new ArrayList<>();

    /**
     * 取资源列表中的颜色空间，没有时返回不在列表中的空对象
     */
    public ColorSpaces getColorSpaces() {
        // The empty default is built on every call, even when a match exists. It is never put into
        // children, so anything added to it is lost.
        return child(ColorSpaces.class, new ColorSpaces());
    }

    public Fonts getFonts() {
        // The first Fonts group wins. A file with two Fonts elements exposes only the first
        // through this getter.
        return child(Fonts.class, new Fonts());
    }

    public MultiMedias getMultiMedias() {
        return child(MultiMedias.class, new MultiMedias());
    }

    /**
     * Scans children in order and returns the first instance of type, or empty when none matches.
     * Example: children [Fonts, ColorSpaces, ColorSpaces] with type ColorSpaces yields the element
     * at index 1.
     */
    private <T> T child(Class<T> type, T empty) {
        return children.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(empty);
    }

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class ColorSpaces {
        @XmlElement(name = "ColorSpace")
        private List<ColorSpace> colorSpace = new ArrayList<>();

        @Data
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class ColorSpace {
            /**
             * This ID is boxed, so a colour space without one stays null. Font, MultiMedia and
             * CompositeGraphicUnit use primitive IDs instead, which read as 0 when missing.
             */
            @XmlAttribute(name = "ID")
            private Long ID;

            @XmlAttribute(name = "Type")
            private String type;

            @XmlAttribute(name = "BitsPerComponent")
            private Integer bitsPerComponent;

            @XmlAttribute(name = "Profile")
            private String profile;

            @XmlElement(name = "Palette")
            private Palette palette;

            @Data
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class Palette {
                /**
                 * Palette colour values are kept as raw CV text, one string per entry, with no
                 * parsing.
                 */
                @XmlElement(name = "CV")
                private List<String> cv = new ArrayList<>();
            }
        }
    }

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class DrawParams {
        @XmlElement(name = "DrawParam")
        private List<DrawParam> drawParam = new ArrayList<>();

        @Data
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class DrawParam {
            /**
             * OfdZipDocumentLoader uses this boxed value as its draw parameter map key, even when
             * it is null.
             */
            @XmlAttribute(name = "ID")
            private Long ID;

            @XmlAttribute(name = "Relative")
            private Long relative;

            @XmlAttribute(name = "LineWidth")
            private Double lineWidth;

            @XmlAttribute(name = "Join")
            private String join;

            @XmlAttribute(name = "Cap")
            private String cap;

            @XmlAttribute(name = "DashOffset")
            private Double dashOffset;

            /**
             * The dash pattern stays the raw attribute string and is not split into numbers here.
             */
            @XmlAttribute(name = "DashPattern")
            private String dashPattern;

            @XmlAttribute(name = "MiterLimit")
            private Double miterLimit;

            @XmlElement(name = "FillColor")
            private CTColor fillColor;

            @XmlElement(name = "StrokeColor")
            private CTColor strokeColor;
        }
    }

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Fonts {
        @XmlElement(name = "Font")
        private List<Font> font = new ArrayList<>();

        @Data
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Font {
            /**
             * OfdZipDocumentLoader uses this value, boxed, as its font map key. Two fonts with the
             * same ID therefore leave only the one collected later.
             */
            @XmlAttribute(name = "ID")
            private long ID;

            @XmlAttribute(name = "FontName")
            private String fontName;

            @XmlAttribute(name = "FamilyName")
            private String familyName;

            @XmlAttribute(name = "Charset")
            private String charset;

            @XmlAttribute(name = "Italic")
            private Boolean italic;

            @XmlAttribute(name = "Bold")
            private Boolean bold;

            @XmlAttribute(name = "Serif")
            private Boolean serif;

            @XmlAttribute(name = "FixedWidth")
            private Boolean fixedWidth;

            @XmlElement(name = "FontFile")
            private String fontFile;
        }
    }

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class MultiMedias {
        @XmlElement(name = "MultiMedia")
        private List<MultiMedia> multiMedia = new ArrayList<>();

        @Data
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class MultiMedia {
            @XmlAttribute(name = "ID")
            private long ID;

            @XmlAttribute(name = "Type")
            private String type;

            @XmlAttribute(name = "Format")
            private String format;

            @XmlElement(name = "MediaFile")
            private String mediaFile;
        }
    }

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class CompositeGraphicUnits {
        @XmlElement(name = "CompositeGraphicUnit")
        private List<CompositeGraphicUnit> compositeGraphicUnit = new ArrayList<>();

        @Data
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class CompositeGraphicUnit {
            /**
             * This primitive ID is the key in OfdZipDocumentLoader's composite unit map.
             */
            @XmlAttribute(name = "ID")
            private long ID;

            @XmlAttribute(name = "Width")
            private Double width;

            @XmlAttribute(name = "Height")
            private Double height;

            /**
             * Thumbnail and Substitution are element text bound as boxed Long values; each is null
             * when its element is absent.
             */
            @XmlElement(name = "Thumbnail")
            private Long thumbnail;

            @XmlElement(name = "Substitution")
            private Long substitution;

            /**
             * Content reuses CTPageBlock, the same type that PageAnnot.Appearance extends.
             */
            @XmlElement(name = "Content")
            private CTPageBlock content;
        }
    }
}
