package com.yh.zenrovo.model.shade;

import java.io.Serializable;

import lombok.Data;

/**
 * Shade参数
 *
 */
@Data
public class Shade implements Serializable {

    /**
     * TagName模式，指定的TagName
     */
    private String tagName;

    /**
     * 关键字模式，指定的关键字
     */
    private String content;

    /**
     * 当前处理的是OFD中的第几页
     */
    private Integer pageIndex;

    /**
     * 模式
     */
    private ShadeMode shadeMode;

    /**
     * 坐标范围，不同模式情况下代表不同意义
     */
    private String boundary;

    /**
     * 颜色
     */
    private String color;

    /**
     * 当前处于第几个OFD文档中
     */
    private Integer docIndex;

    /**
     * 当前页面的文件路径
     */
    private String pageContentPath;
}
