package com.yh.zenrovo.common.model.watermark;

import com.yh.zenrovo.common.enums.Align;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.InputStream;

@EqualsAndHashCode(callSuper = true)
@Data
public class TextWatermark extends Watermark {

    /**
     * 字体名称
     * 一般情况下，可以指定系统内置字体
     * 默认 String fontName = "宋体";
     */
    private String fontName = "宋体";

    /**
     * 字体大小
     * 默认 Double fontSize = 5.0;
     */
    private Double fontSize = 5.0;

    /**
     * 字体文件
     */
    private InputStream fontFile;

    /**
     * 字体颜色
     * 默认 String color = "#000000";
     */
    private String color = "#000000";

    /**
     * 水印内容
     */
    private String content;

    /**
     * 字间距
     * 默认 Double wordSpace = 1.0;
     */
    private Double wordSpace = 1.0;

    /**
     * 最简构造方法
     * @param content 水印内容
     * @param fontName 字体名称
     * @param fontSize 字体大小
     * @param color 字体颜色
     * @param pages 水印页码
     */
    public TextWatermark(String content, String fontName, Double fontSize, String color, String[] pages){
        // Each argument replaces its field default, so passing null for fontName, fontSize or
        // color gives null, not the defaults of 宋体, 5.0 and #000000.
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.color = color;
        this.content = content;
        super.setPages(pages);
    }

    /**
     * 重载构造方法
     * @param rotate 旋转角度
     */
    public TextWatermark(String content, String fontName, Double fontSize, String color, String[] pages, int rotate) {
        // Same as the simplest constructor, but it also sets rotate; position stays at 0 with
        // ABSOLUTE alignment.
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.color = color;
        this.content = content;
        super.setPages(pages);
        super.setRotate(rotate);
    }

    /**
     * 重载构造方法
     * @param alignX 水印x轴位置对齐方式枚举
     * @param alignY 水印y轴位置对齐方式枚举
     * @param x 水印x轴坐标
     * @param y 水印y轴坐标
     */
    public TextWatermark(String content, String fontName, Double fontSize, String color, String[] pages, int rotate, double x, double y, Align alignX, Align alignY){
        // This is the only constructor that sets position; x and y are read together with alignX
        // and alignY.
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.color = color;
        this.content = content;
        super.setPages(pages);
        super.setRotate(rotate);
        super.setX(x);
        super.setY(y);
        super.setAlignX(alignX);
        super.setAlignY(alignY);
    }

}
