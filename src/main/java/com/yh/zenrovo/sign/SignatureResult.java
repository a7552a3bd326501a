/*
 * Carries a signature's id and image data in a given format, together with the pages where it
 * appears; each page is identified by version, document and page index, with boundary and clip
 * strings.
 */
package com.yh.zenrovo.sign;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 包括了签名id，签名图像
 */
@Data
public class SignatureResult {
    /**
     * 签名编号
     */
    private Integer id;

    /**
     * 图像格式
     */
    private String format;

    /**
     * 图像数据
     */
    private String imageData;


    /**
     * Starts as an empty list, so callers can add pages without a null check.
     */
    private List<Page> page = new ArrayList<>();

    @Data
    public static class Page {

        /**
         * 版本索引
         */
        private Integer versionIndex;

        /**
         * 文档索引
         */
        private Integer docIndex;
        /**
         *  页码
         */
        private Integer pageIndex;

        /**
         * 签名范围
         */
        private String boundary;

        /**
         * 电子签章位置
         */
        private String clip;

    }

}
