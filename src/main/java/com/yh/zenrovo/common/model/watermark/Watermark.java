/*
 * Holds placement settings shared by text and image watermarks: coordinates with per-axis
 * alignment, rotation, a repeat flag, target pages and size, defaulting to zero, false or
 * ABSOLUTE, while pages starts null.
 */
package com.yh.zenrovo.common.model.watermark;

import com.yh.zenrovo.common.enums.Align;
import lombok.Data;

import java.io.Serializable;

@Data
public class Watermark implements Serializable {

    /**
     * 水印x轴坐标
     */
    private Double x = 0D;

    /**
     * 水印y轴坐标
     */
    private Double y = 0D;

    /**
     * 水印x轴位置对齐方式枚举
     */
    private Align alignX = Align.ABSOLUTE;

    /**
     * 水印y轴位置对齐方式枚举
     */
    private Align alignY = Align.ABSOLUTE;

    /**
     * 旋转角度
     */
    private Integer rotate = 0;

    /**
     * 是否重复
     */
    private Boolean repeat = false;

    /**
     * 指定页码
     */
    private String[] pages;

    /**
     * 水印宽
     */
    private Double width = 0D;

    /**
     * 水印高
     */
    private Double height = 0D;
}
