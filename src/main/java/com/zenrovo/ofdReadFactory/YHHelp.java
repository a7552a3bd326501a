/*
 * Static string helpers that resolve resource paths inside a package relative to the XML file that
 * refers to them, test strings for content, expand a space-separated list written with a "g count
 * value" repeat form, and round doubles half-up.
 */
package com.zenrovo.ofdReadFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class YHHelp {
    /**
     * Removes only one leading slash: "/Doc_0/Doc.xml" becomes "Doc_0/Doc.xml".
     */
    public static String replacePathSlash(String href) {
        if (null != href && href.startsWith("/")) {
            href = href.substring(1);
        }
        return href;
    }
    /**
     * Example: href "Res/a.png" with fileHref "/Doc_0/Document.xml" gives "Doc_0/Res/a.png"; an
     * href starting with "/" is taken from the package root, and a null argument returns href
     * unchanged.
     */
    public static String getZipFilePath(String href, String fileHref) {
        if (null != href && null != fileHref) {
            if (href.startsWith("/")) {
                href = replacePathSlash(href);
            } else {
                String parentXmlPath = getXmlParentPath(fileHref);
                href = parentXmlPath.isEmpty() ? href : parentXmlPath + "/" + href;
            }
        }
        return href;
    }
    /**
     * Returns an empty string for a file at the package root, such as "OFD.xml" or "/OFD.xml".
     */
    private static String getXmlParentPath(String xmlPath) {
        xmlPath = replacePathSlash(xmlPath);
        if (null != xmlPath && xmlPath.contains("/")) {
            return xmlPath.substring(0, xmlPath.lastIndexOf("/"));
        }
        return "";
    }

    public static boolean isNotBlank(String str) {
        // Whitespace-only strings count as blank.
        return null != str && !"".equals(str.trim());
    }

    /**
     * 解析以空格分隔的列表，其中 "g 个数 值" 表示将该值重复指定个数
     */
    public static String[] getDeltaList(String param) {
        // Example: "1 2 g 3 5 4" yields 1, 2, 5, 5, 5, 4; the first "g" anywhere in the string
        // starts the repeat form, and tokens are split on single spaces.
        if (param == null) {
            return null;
        }
        param = param.trim();
        List<String> resultList = new ArrayList<>();
        int gIndex = param.indexOf("g");
        if (gIndex == -1) {
            return param.split(" ");
        } else if (gIndex != 0) {
            resultList.addAll(Arrays.asList(param.substring(0, gIndex).split(" ")));
            param = param.substring(gIndex);
            splitGIndex(param, resultList);
        } else if (gIndex == 0) {
            splitGIndex(param, resultList);
        }
        return resultList.toArray(new String[0]);
    }

    private static void splitGIndex(String param, List<String> resultList) {
        List<String> stringList = Arrays.asList(param.split(" "));
        // Needs at least three tokens and an integer count; otherwise get or parseInt throws.
        int repeatCount = Integer.parseInt(stringList.get(1));
        String repeatValue = stringList.get(2);
        for (int i = 0; i < repeatCount; i++) {
            resultList.add(repeatValue);
        }
        // Searches for the value after "g" and the count, so it is the third token that is found.
        int newIndex = param.indexOf(" ", param.indexOf(repeatValue, stringList.get(0).length() + stringList.get(1).length() + 2));
        // No space after the repeated value means it was the last token.
        if (newIndex == -1) {
            return;
        }
        String newParam = param.substring(newIndex + 1);
        int gIndex = newParam.indexOf("g");
        if (gIndex == -1) {
            resultList.addAll(Arrays.asList(newParam.split(" ")));
        } else if (gIndex != 0) {
            resultList.addAll(Arrays.asList(newParam.substring(0, gIndex).split(" ")));
            newParam = newParam.substring(gIndex);
            splitGIndex(newParam, resultList);
        } else if (gIndex == 0) {
            splitGIndex(newParam, resultList);
        }
    }

    /**
     * new BigDecimal(double) uses the exact binary value, so 2.675 with size 2 rounds to 2.67,
     * because the stored double is slightly below 2.675.
     */
    public static double getDecimal(double value,int size) {
        BigDecimal decimal = new BigDecimal(value);
        decimal = decimal.setScale(size, BigDecimal.ROUND_HALF_UP);
        return decimal.doubleValue();
    }
}
