/*
 * Models a forms template read from XML with JAXB field access, whose root Forms element holds
 * pages of positioned boxes, and adds read-only lookups over the parsed tree. Unmarshalling fills
 * pageList, and each page's boxList holds the Box subclass chosen by the element name, so the
 * helpers tell box kinds apart with instanceof. The helpers find pages by PageID, filter their
 * boxes by Name or kind, and getFontMap indexes the text-bearing boxes by font. They change
 * nothing, so after unmarshalling they can be called in any order.
 */
package com.yh.zenrovo.ofdspec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

/**
 * OFD
 **/
@Data
@XmlType(name = "ofd",namespace = "http://www.ofdspec.org/2016")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Forms")
public class TemplateForm {

    /**
     * One entry per Page element, in document order; it stays null when the XML has no Page, which
     * only getRealTemplatePageIdByPageId and getFontMap check for.
     */
    @XmlElement(name = "Page")
    private List<Page> pageList;
    /*--------------------------------------------工具方法---------------------------------------------*/

    /**
     * 根据页ID获取实际模板页ID
     * @param pageID 页ID
     * @return 实际模板页ID
     */
    public String getRealTemplatePageIdByPageId(String pageID){
        // An absent or empty page list returns null without looping.
        if(null != pageList && pageList.size()>0){
            for (Page page : pageList) {
                // The page ID comparison ignores case, unlike the other lookups, and a page whose
                // PageID is null throws here.
                if(page.getPageID().equalsIgnoreCase(pageID)
                    && null != page.getTemplatePageID()
                        && !"".equalsIgnoreCase(page.getTemplatePageID())){
                    // The first matching page with a non-empty TemplatePageID wins; a match with
                    // an empty one is passed over, so a later page with the same ID can still
                    // answer.
                    return page.getTemplatePageID();
                }
            }
        }
        // Null means no page matched or none of the matches names a template page.
        return null;
    }

    /**
     * 根据页ID、要素名称返回要素列表
     * @param pageID 页ID
     * @param boxName 要素名称
     * @return List
     */
    public List<Page.Box> getBoxListByPageIDAndName(String pageID,String boxName){
        // Starts empty so that an unknown page ID returns an empty list rather than null.
        List<Page.Box> boxList = new ArrayList<>();
        for (Page page : pageList) {
            // The match is case-sensitive, and every page is visited, so if two pages share an ID
            // the list from the last one replaces the earlier result.
            if(page.getPageID().equals(pageID)){
                // A box matches only when its Name equals boxName exactly; a box with no Name
                // never matches.
                boxList = page.getBoxList().stream().filter(item->boxName.equals(item.getName())).collect(Collectors.toList());
            }
        }
        return boxList;
    }


    /**
     * 根据页ID、要素名称返回要素列表中指定的元素项
     * @param pageID 页ID
     * @param boxName 要素名称
     * @param itemName 元素项名称
     * @return List
     */
    public List<Page.Box> getBoxListByPageIDAndName(String pageID,String boxName,String itemName){
        // Reuses the two-argument lookup, so the same last-page-wins rule applies.
        List<Page.Box> boxListByPageIDAndName = getBoxListByPageIDAndName(pageID, boxName);
        if(null != boxListByPageIDAndName && boxListByPageIDAndName.size()>0){
            // Only the first box with that name is examined; if it is not an Items box, or nothing
            // matched, the method returns null, not an empty list.
            if (boxListByPageIDAndName.get(0) instanceof Page.Box.Items)
            return ((Page.Box.Items)boxListByPageIDAndName.get(0)).getItemList()
                    .stream().filter(item->item.getName().equals(itemName)).collect(Collectors.toList());
        }
        // Callers must check for null here, while the two-argument overload returns an empty list.
        return null;
    }


    /**
     * 根据页ID，要素名称，获取元素项最多的Items
     * @param pageID 页ID
     * @param boxName 要素名称
     * @return Items
     */
    public Page.Box.Items getMaxItemBoxByPageIDAndName(String pageID,String boxName){
        // Stays null when no Items box with that name exists on any page with that ID.
        Page.Box.Items maxItems = null;
        for (Page page : pageList) {
            if(page.getPageID().equals(pageID)){

                // Filters every box on the page; a box without a Name does not match, a page
                // without boxes throws a NullPointerException; only Items boxes are
                // compared and the rest are skipped.
                List<Page.Box> boxes = page.getBoxList().stream().filter(item -> boxName.equals(item.getName())).collect(Collectors.toList());
                // Boxes from every page carrying the ID are compared together, not just the first
                // such page.
                for (Page.Box box : boxes) {
                    if(box instanceof Page.Box.Items){
                        Page.Box.Items items = (Page.Box.Items) box;
                        // Strictly greater keeps the earliest box on ties: item counts 3, 5, 5
                        // select the first box with 5 items.
                        if(null == maxItems || items.getItemList().size() > maxItems.getItemList().size()){
                            maxItems = items;
                        }
                    }
                }
            }
        }
        return maxItems;
    }


    /**
     * 根据页ID，获取序号boxlist
     * @param pageID 页ID
     * @return List
     */
    public List<Page.Box> getCountBoxListByPageIdAndEleName(String pageID){
        // As in the name lookup, an unknown page yields an empty list and the last page with a
        // repeated ID decides the result.
        List<Page.Box> countBoxList = new ArrayList<>();
        for (Page page : pageList) {
            if(page.getPageID().equals(pageID)){
                 // Only the box kind matters; the Name is not consulted, and Count boxes inside
                 // Items cannot occur because ItemList admits only TextBox, ImageBox and QRCode.
                 countBoxList = page.getBoxList().stream().filter(item -> item instanceof Page.Box.Count).collect(Collectors.toList());
            }
        }
        return countBoxList;
    }


    /**
     * 获取字体与使用该字体的要素的对应关系
     * @return HashMap
     */
    public Map<String, Set<String>> getFontMap() {
        // Maps each font name to a set of element keys; the set removes repeats, so two TextBoxes
        // named Title on page 1 in one font add "Title/1" once.
        Map<String, Set<String>> resultMap = new HashMap<>();
        if (null != pageList && pageList.size() > 0) {
            for (Page page : pageList) {
                String thisPageId = page.getPageID();
                for (Page.Box box : page.getBoxList()) {
                    // Each box starts from this default font literal; only the branches below
                    // replace it.
                    String defaultFont = "宋体";
                    String fontName = defaultFont;
                    List<String> itemNameList = new ArrayList<>();
                    // ImageBox and QRCode boxes are skipped entirely and add no entry.
                    if (box instanceof Page.Box.TextBox || box instanceof Page.Box.Items || box instanceof Page.Box.Count
                            || box instanceof Page.Box.PageCurrent || box instanceof Page.Box.PageCount) {
                        // A TextBox with no Font matches no branch and adds no key, but an entry
                        // for the default font is still created below with whatever set it already
                        // has.
                        if (box instanceof Page.Box.TextBox && null != ((Page.Box.TextBox) box).getFont()) {
                            fontName = ((Page.Box.TextBox) box).getFont();
                            // A TextBox named Title with Font Arial on page 1 gives Arial mapped
                            // to "Title/1".
                            itemNameList.add(box.getName() + "/" + thisPageId);
                        } else if (box instanceof Page.Box.Count && null != ((Page.Box.Count) box).getFont()) {
                            fontName = ((Page.Box.Count) box).getFont();
                            String itemName = "Count/" + thisPageId;
                            //Capital 为 true 时使用大写序号的键
                            if ("true".equals(((Page.Box.Count) box).getCapital())) {
                                itemName = "Count/Capital/" + thisPageId;
                            }
                            itemNameList.add(itemName);
                        } else if (box instanceof Page.Box.PageCurrent) {
                            // No null check here: a PageCurrent without Font is filed under a null
                            // map key, which HashMap allows.
                            fontName = ((Page.Box.PageCurrent) box).getFont();
                            itemNameList.add("PageCurrent/" + thisPageId);
                        } else if (box instanceof Page.Box.PageCount) {
                            fontName = ((Page.Box.PageCount) box).getFont();
                            itemNameList.add("PageCount/" + thisPageId);
                        } else if (box instanceof Page.Box.Items) {
                            // Item children are filed directly under their own fonts, while the
                            // Items box itself leaves fontName at the default with no key added.
                            Page.Box.Items itemsBox = (Page.Box.Items) box;
                            String boxName = itemsBox.getName();
                            for (Page.Box itemBox : itemsBox.getItemList()) {
                                // Only TextBox children with a Font count; ImageBox and QRCode
                                // children are ignored.
                                if (itemBox instanceof Page.Box.TextBox && null != ((Page.Box.TextBox) itemBox).getFont()) {
                                    String itemFont = ((Page.Box.TextBox) itemBox).getFont();
                                    String itemName = itemBox.getName();
                                    Set<String> set = resultMap.get(itemFont);
                                    if (null == set) {
                                        set = new HashSet<>();
                                        resultMap.put(itemFont, set);
                                    }
                                    // An Items box Lines holding a TextBox Amount on page 2 yields
                                    // the key "Lines/Amount/2".
                                    set.add(boxName + "/" + itemName +"/"+ thisPageId);
                                }
                            }
                        }
    
                        // This step runs for every box that passed the kind check, so the font key
                        // is created even when itemNameList is empty.
                        Set<String> set = resultMap.get(fontName);
                        if (null == set) {
                            set = new HashSet<>();
                            resultMap.put(fontName, set);
                        }
                        set.addAll(itemNameList);
                    }
    
                }
            }
        }
        return resultMap;
    }




    /**
     * The XmlElements list below is what lets JAXB build the right Box subclass per child element,
     * which all the instanceof tests above depend on.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlRootElement(name = "Page")
    public static class Page{
        /**
         * Every lookup above keys on this attribute; getPageID calls on a page without it throw.
         */
        @XmlAttribute(name = "PageID")
        private String PageID;

        /**
         * Read only by getRealTemplatePageIdByPageId.
         */
        @XmlAttribute(name = "TemplatePageID")
        private String TemplatePageID;

        /**
         * A page child element whose name is not listed here is not added to boxList.
         */
        @XmlElements(value = {@XmlElement(name = "TextBox",type = Box.TextBox.class)
        ,@XmlElement(name = "ImageBox",type = Box.ImageBox.class)
        ,@XmlElement(name = "QRCode",type = Box.QRCode.class)
        ,@XmlElement(name = "PageCurrent",type = Box.PageCurrent.class)
        ,@XmlElement(name = "PageCount",type = Page.Box.PageCount.class)
        ,@XmlElement(name = "Count",type = Page.Box.Count.class)
        ,@XmlElement(name = "Items",type = Page.Box.Items.class)
        })
        private List<Box> boxList;

        /**
         * Common attributes shared by every box kind; all are kept as unparsed strings.
         */
        @Data
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Box{
            @XmlAttribute(name = "ID")
            private String ID;

            @XmlAttribute(name = "Boundary")
            private String Boundary;

            @XmlAttribute(name = "Name")
            private String Name;

            @XmlAttribute(name = "Color")
            private String Color;

            @XmlAttribute(name = "Alpha")
            private String Alpha;

            @XmlAttribute(name = "TagName")
            private String TagName;

            @Data
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlRootElement(name = "ImageBox")
            public static class ImageBox extends Box {
                /**
                 * 从box转换为imageBox
                 *
                 * @param box 自带box
                 * @return imageBox
                 */
                public ImageBox toImageBox(Box box) {
                    // A null argument returns null rather than an empty ImageBox.
                    ImageBox imageBox = null;
                    if (null != box) {
                        // The new object ignores the receiver's own fields, and ID and TagName are
                        // not copied from the argument.
                        imageBox = new ImageBox();
                        imageBox.setColor(box.getColor());
                        imageBox.setAlpha(box.getAlpha());
                        imageBox.setBoundary(box.getBoundary());
                        imageBox.setName(box.getName());
                    }
                    return imageBox;
                }
            }

            @Data
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlRootElement(name = "TextBox")
            public static class TextBox extends Box {
                @XmlAttribute(name = "Font")
                private String Font;

                @XmlAttribute(name = "FontSize")
                private String FontSize;

                @XmlAttribute(name = "TextAlign")
                private String TextAlign;

                @XmlAttribute(name = "VerticalAlign")
                private String VerticalAlign;

                @XmlAttribute(name = "UnderlineStyle")
                private String UnderlineStyle;

                @XmlAttribute(name = "FontStyle")
                private String FontStyle;

                @XmlAttribute(name = "LineSpace")
                private String LineSpace;

                @XmlAttribute(name = "MultiLine")
                private String MultiLine;

                @XmlAttribute(name = "LineFeedType")
                private String LineFeedType;

                @XmlAttribute(name = "LineBreak")
                private String LineBreak;

                @XmlAttribute(name = "TextDirection")
                private String TextDirection;

                @XmlAttribute(name = "CompositionType")
                private String CompositionType;

                @XmlAttribute(name = "VerticalDirection")
                private String VerticalDirection;

                @XmlAttribute(name = "Model")
                private String Model;

                /**
                 * 从box转化成textbox
                 * @param box 自带box
                 * @return TextBox
                 */
                public TextBox toTextBox(Box box){
                    // Null input returns null; otherwise Name, Color, Alpha and Boundary are
                    // copied, while ID and TagName are left unset.
                    TextBox textBox = null;
                    if(null != box){
                        textBox = new TextBox();
                        textBox.setName(box.getName());
                        textBox.setColor(box.getColor());
                        textBox.setAlpha(box.getAlpha());
                        textBox.setBoundary(box.getBoundary());
                        //复制 Count、PageCount、PageCurrent 的字体和字号
                        if(box instanceof Count){
                            textBox.setFont(((Count)box).getFont());
                            textBox.setFontSize(((Count)box).getFontSize());
                        } else if(box instanceof PageCount){
                            textBox.setFont(((PageCount) box).getFont());
                            textBox.setFontSize(((PageCount) box).getFontSize());
                        }else if(box instanceof PageCurrent){
                            textBox.setFont(((PageCurrent) box).getFont());
                            textBox.setFontSize(((PageCurrent) box).getFontSize());
                        }
                    }
                    return textBox;
                }
            }

            /**
             * Carries only the shared Box attributes.
             */
            @Data
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlRootElement(name = "QRCode")
            public static class QRCode extends Box{

            }

            /**
             * getFontMap files its font under "PageCurrent/<pageId>".
             */
            @Data
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlRootElement(name = "PageCurrent")
            public static class PageCurrent extends Box {
                @XmlAttribute(name = "Font")
                private String Font;

                @XmlAttribute(name = "FontSize")
                private String FontSize;
            }

            /**
             * getFontMap files its font under "PageCount/<pageId>".
             */
            @Data
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlRootElement(name = "PageCount")
            public static class PageCount extends Box {
                @XmlAttribute(name = "Font")
                private String Font;

                @XmlAttribute(name = "FontSize")
                private String FontSize;
            }

            /**
             * Font and FontSize feed getFontMap and toTextBox; Capital selects the capital key in
             * getFontMap.
             */
            @Data
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlRootElement(name = "Count")
            public static class Count extends Box {
                @XmlAttribute(name = "Font")
                private String Font;

                @XmlAttribute(name = "FontSize")
                private String FontSize;

                @XmlAttribute(name = "Operate")
                private String Operate;

                @XmlAttribute(name = "Capital")
                private String Capital;
            }

            /**
             * A box that repeats its child boxes; getMaxItemBoxByPageIDAndName compares boxes of
             * this kind by the size of ItemList.
             */
            @Data
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlRootElement(name = "Items")
            public static class Items extends Box {
                /**
                 * Kept as strings and not used by the helpers here.
                 */
                @XmlAttribute(name = "MaxLine")
                private String MaxLine;

                @XmlAttribute(name = "StepY")
                private String StepY;

                /**
                 * Only these three kinds may appear as children, so Items cannot nest and
                 * getFontMap needs no recursion.
                 */
                @XmlElements(value = {@XmlElement(name = "TextBox",type = TextBox.class)
                        ,@XmlElement(name = "ImageBox",type = ImageBox.class),
                        @XmlElement(name = "QRCode",type = QRCode.class)
                })
                private List<Box> ItemList;

            }
        }
    }

}
